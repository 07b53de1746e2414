package com.dallaren.joyn.auth

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Bundle

import com.dallaren.joyn.BuildConfig
import com.dallaren.joyn.R
import com.dallaren.joyn.ui.signin.SignupActivity

import timber.log.Timber

const val TOKEN_TYPE = "JOYN"

/**
 * Account authenticator for this app's account type. Adding an account and fetching a token both
 * answer with an intent to SignupActivity.
 */
class Authenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    /*
     * The user has requested to add a new account to the system.  We return an intent that will launch our signup flow.
     */
    @SuppressLint("MissingPermission")
    override fun addAccount(response: AccountAuthenticatorResponse, accountType: String, authTokenType: String?, requiredFeatures: Array<String>?, options: Bundle?): Bundle? {

        val mAccountManager = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager

        // Prevent to add another user on this device
        val existingAccounts = mAccountManager.getAccountsByType(accountType)
        // When an account of this type already exists, an empty bundle is returned. It carries no
        // intent, so no signup screen opens and the device keeps a single account.
        if (existingAccounts.isNotEmpty()) return Bundle()

        // The response is passed so the signup flow can report the new account back to
        // AccountManager.
        val intent = SignupActivity.create(context, TOKEN_TYPE, response)

        val bundle = Bundle()
        bundle.putParcelable(AccountManager.KEY_INTENT, intent)
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);

        return bundle
    }

    /*
     * Confirming credentials is not supported.
     *
     * @see android.accounts.AbstractAccountAuthenticator#confirmCredentials(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, android.os.Bundle)
     */
    override fun confirmCredentials(response: AccountAuthenticatorResponse, account: Account, options: Bundle?): Bundle {
        throw UnsupportedOperationException()
    }

    /*
     * Editing properties is not supported.
     *
     * @see android.accounts.AbstractAccountAuthenticator#editProperties(android.accounts.AccountAuthenticatorResponse, java.lang.String)
     */
    override fun editProperties(response: AccountAuthenticatorResponse, accountType: String): Bundle {
        throw UnsupportedOperationException()
    }

    /*
     * The system has asked us to fetch an auth token for the account type specified
     *
     * @return Bundle with the intent to prompt for PIN, or an error message
     *
     * @see android.accounts.AbstractAccountAuthenticator#getAuthToken(android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String, android.os.Bundle)
     */
    @TargetApi(23)
    override fun getAuthToken(response: AccountAuthenticatorResponse, account: Account, authTokenType: String, loginOptions: Bundle): Bundle {
        val result = Bundle()

        // Only JOYN is allowed
        if (authTokenType != TOKEN_TYPE) {
            // Any other token type gets only an error message and no intent.
            putError(result, "invalid authTokenType:" + authTokenType)
            return result
        }

        // No stored token is ever returned. Callers always get an intent that must be launched to
        // prompt for the PIN.
        try {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            result.putString(AccountManager.KEY_ACCOUNT_TYPE,BuildConfig.ACCOUNT_TYPE)

            // We need to prompt for PIN

            Timber.i("prompt password")
            val intent = SignupActivity.create(context, account.type, response)

            val bundle = Bundle()
            bundle.putParcelable(AccountManager.KEY_INTENT, intent)
            return bundle
        } catch (e: Exception) {
            Timber.e(e, "getAuthToken")
            // Reached only if building the intent throws. The error is then returned together with
            // the account name and type set above.
            result.putString(AccountManager.KEY_ERROR_MESSAGE, e.message)
        }

        return result
    }

    private fun putError(result: Bundle, message: String) {
        Timber.e(message)
        result.putString(AccountManager.KEY_ERROR_MESSAGE, message)
    }

    /**
     * The same label is used for every token type.
     */
    override fun getAuthTokenLabel(authTokenType: String): String {
        return context.getString(R.string.app_name)
    }

    override fun hasFeatures(response: AccountAuthenticatorResponse, account: Account, features: Array<String>): Bundle {
        val result = Bundle()
        // Reports every requested feature as unsupported.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)
        return result
    }

    override fun updateCredentials(response: AccountAuthenticatorResponse, account: Account, authTokenType: String, loginOptions: Bundle): Bundle {
        throw UnsupportedOperationException()
    }
}
