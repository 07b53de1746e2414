/*
 * Hosts the sign-in and sign-up flow as a series of fragments in android.R.id.content, and returns
 * the outcome either to an AccountManager authenticator caller or by opening MainActivity. The
 * flow begins at WelcomeFragment. After that, onSmsSent shows PinCodeFragment and onUserVerified
 * either finishes or shows SocialSecurityFragment or RegisterFragment. onUserRegistered then shows
 * AutomaticSearchFragment and starts the model's search, which ends in a dialog, an error or the
 * timeout. Every exit goes through finish, which reads model.resultBundle to decide between
 * success and cancellation.
 */
package com.dallaren.joyn.ui.signin

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View

import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.User
import com.dallaren.joyn.log.LogEvent
import com.dallaren.joyn.ui.MainActivity
import com.dallaren.joyn.ui.common.BaseActivity
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.viewmodel.SignInViewModel

class SignupActivity : BaseActivity() {

    /**
     * Set only when the activity was started by the authenticator factory; finish clears it after
     * reporting so the caller hears back at most once.
     */
    private var accountAuthenticatorResponse: AccountAuthenticatorResponse? = null

    private lateinit var model: SignInViewModel
    /**
     * Built in onCreate and started from finish only when there is no authenticator response and
     * resultBundle is non-null.
     */
    private lateinit var nextIntent: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        accountAuthenticatorResponse =
            intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)
        nextIntent = MainActivity.create(this)
        // A data string that fails to parse is logged and dropped, so nextIntent then carries no
        // data URI.
        intent.getStringExtra(ARG_DATA)?.let { data ->
            val uri = try {
                Uri.parse(data)
            } catch (t: Throwable) {
                Log.e("SignupActivity", data)
                null
            }
            uri?.let { nextIntent.setData(it) }
        }
        // Tells AccountManager that the request is still in progress while the user goes through
        // the flow.
        accountAuthenticatorResponse?.onRequestContinued()
        model = ViewModelProviders.of(this).get(SignInViewModel::class.java)
        // After recreation the fragment manager restores the back stack itself, so WelcomeFragment
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, WelcomeFragment(), "WelcomeFragment")
                .addToBackStack("WelcomeFragment")
                .commit()
        }
    }

    override fun onBackPressed() {
        // A count of 1 means only WelcomeFragment is left; finishing avoids popping to an empty
        // container.
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    fun onSmsSent(phoneNumber: String) {
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, PinCodeFragment.newInstance(phoneNumber))
            .addToBackStack("PinCodeFragment")
            .commit()
    }

    /**
     * For an inactive user, the top entry (the PIN screen) is popped and then replaced by the
     * screen chosen by needSsn for the user's country code.
     */
    fun onUserVerified(user: User) {
        if (user.Active) {
            finish()
        } else if (user.Active.not()) {
            supportFragmentManager.popBackStack()

            val fragment = if (SignInViewModel.needSsn(user.CountryCode))
                SocialSecurityFragment() else RegisterFragment()

            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    fun onUserRegistered() {
        // A search error is shown and ends the activity through finish.
        disposable.add(model.startAutomaticSearch().subscribe(
            { onAutomaticSearchDone() },
            { ErrorHandler.show(it); finish() })
        )
        // Added without a back stack entry; commitAllowingStateLoss lets the swap happen even if
        // the activity state has already been saved.
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, AutomaticSearchFragment())
            .commitAllowingStateLoss()
        // Give up if the search has found nothing by the time limit
        findViewById<View>(android.R.id.content).postDelayed({
            // After 30 s, finish only if nothing was found and nothing finished it yet. A search
            // that completes empty shows no dialog and relies on this timer.
            if (!isFinishing && model.automaticSearchResult.isEmpty()) {
                finish()
            }
        }, AUTOMATIC_SEARCH_TIMEOUT)
    }

    private fun onAutomaticSearchDone() {
        var title = getString(R.string.background_search_found_memberships_title)
        // "%name%" becomes the user's first name, or an empty string when there is no user or no
        // name.
        val name: String = model.user?.FirstName ?: ""
        title = title.replace("%name%", name)

        // Both OK and cancel finish the activity.
        if (model.automaticSearchResult.isNotEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(R.string.background_search_found_memberships_body)
                .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
        }

        // The tutorial flag is stored whether or not any memberships were found.
        getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit().run {
            putBoolean(START_TUTORIAL, true)
            apply()
        }
    }

    fun continueToRegister() {
        // Pushed under RegisterFragment.TAG so that back returns to the previous screen.
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, RegisterFragment())
            .addToBackStack(RegisterFragment.TAG)
            .commit()
    }

    override fun finish() {
        // A null bundle counts as cancellation: the authenticator gets ERROR_CODE_CANCELED, and
        // without an authenticator MainActivity is not opened.
        val resultBundle = model.resultBundle()

        if (accountAuthenticatorResponse != null) {
            if (resultBundle != null) {
                accountAuthenticatorResponse!!.onResult(resultBundle)
            } else {
                accountAuthenticatorResponse!!.onError(
                    AccountManager.ERROR_CODE_CANCELED,
                    "canceled"
                )
            }
            accountAuthenticatorResponse = null
        } else if (resultBundle != null) {
            startActivity(nextIntent)
        }
        // The sign-in event is logged on every finish, including cancellations.
        com.dallaren.joyn.log.Log.logEvent(LogEvent.EVENT_SIGN_IN)

        super.finish()
    }

    companion object {
        private const val ARG_AUTHTOKEN_TYPE = "authtoken_type"

        const val ARG_DATA = "data"
        /**
         * Thirty seconds in milliseconds, used by the fallback timer in onUserRegistered.
         */
        const val AUTOMATIC_SEARCH_TIMEOUT = 30_000L

        /**
         * Factory used for the authenticator flow; the other overload carries a data string
         * instead, which onCreate turns into nextIntent's data URI.
         */
        fun create(context: Context, authTokenType: String?, response: AccountAuthenticatorResponse): Intent =
            Intent(context, SignupActivity::class.java)
                .putExtra(ARG_AUTHTOKEN_TYPE, authTokenType)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)

        fun create(context: Context, authTokenType: String?, data: String?): Intent =
            Intent(context, SignupActivity::class.java)
                .putExtra(ARG_AUTHTOKEN_TYPE, authTokenType)
                .putExtra(ARG_DATA, data)
    }
}
