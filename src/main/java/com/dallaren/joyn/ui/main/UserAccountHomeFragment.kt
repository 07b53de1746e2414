/*
 * Shows the signed-in user's name and contact details on an account tab, and routes taps to the
 * profile, settings, support, feedback and sign-out flows. Each tap goes through ClickDebouncer
 * and logs an event before it acts. Settings and feedback are started for a result, so
 * onActivityResult can either recreate the host activity or switch the MainActivity tab host to
 * its first tab. User data is read again each time the fragment resumes, and the host activity is
 * finished when none is returned.
 */
package com.dallaren.joyn.ui.main

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View

import com.dallaren.joyn.R
import com.dallaren.joyn.auth.getUserData
import com.dallaren.joyn.auth.logOutUser
import com.dallaren.joyn.data.model.User
import com.dallaren.joyn.log.Log
import com.dallaren.joyn.log.LogEvent
import com.dallaren.joyn.ui.MainActivity
import com.dallaren.joyn.ui.common.FullscreenFragment
import com.dallaren.joyn.ui.support.FeedbackActivity
import com.dallaren.joyn.ui.support.FeedbackType
import com.dallaren.joyn.ui.support.SupportActivity
import com.dallaren.joyn.ui.useraccount.UserAccountProfileActivity
import com.dallaren.joyn.ui.useraccount.UserSettingsActivity
import com.dallaren.joyn.utils.ClickDebouncer
import com.dallaren.joyn.utils.withExtras
import kotlinx.android.synthetic.main.user_account_home_fragment.*

class UserAccountHomeFragment : FullscreenFragment(R.layout.user_account_home_fragment) {

    override val screenName = "tab:User home"

    override val titleRes = R.string.Profile_overview_page_title_text

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        profile.setOnClickListener {
            ClickDebouncer.debounceClick {
                Log.logEvent(LogEvent.EVENT_TAB_PROFILE_YOUR_PROFILE)
                startActivity(Intent(context, UserAccountProfileActivity::class.java))
            }
        }

        settings.setOnClickListener {
            ClickDebouncer.debounceClick {
                Log.logEvent(LogEvent.EVENT_TAB_PROFILE_YOUR_SETTINGS)
                startActivityForResult(Intent(context, UserSettingsActivity::class.java), USER_ACCOUNT_SETTINGS)
            }
        }

        support.setOnClickListener {
            ClickDebouncer.debounceClick {
                Log.logEvent(LogEvent.EVENT_TAB_PROFILE_SUPPORT)
                startActivity(Intent(context, SupportActivity::class.java))
            }
        }

        feedback.setOnClickListener {
            ClickDebouncer.debounceClick {
                Log.logEvent(LogEvent.EVENT_TAB_PROFILE_FEEDBACK)
                // The "feedback" extra carries FeedbackType.NONE, and REQ_CODE_FEEDBACK tags the
                // result so onActivityResult can tell it apart from the settings result.
                startActivityForResult(Intent(context, FeedbackActivity::class.java).withExtras("feedback" to FeedbackType.NONE), REQ_CODE_FEEDBACK)
            }
        }

        logout.setOnClickListener {
            ClickDebouncer.debounceClick {
                askLogout()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Reading here rather than in onViewCreated means edits made in the profile or settings
        // screens show on return; context!! throws if the fragment is detached.
        val user = getUserData(context!!)
        if (user == null) {
            activity?.finish()
            return
        }

        displayUserInfo(user)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only LANGUAGE_CHANGED from settings recreates the host activity; any other result leaves
        // it as it is.
        if (requestCode == USER_ACCOUNT_SETTINGS && resultCode == UserSettingsActivity.LANGUAGE_CHANGED) {
            activity?.recreate()
        } else if (requestCode == REQ_CODE_FEEDBACK && resultCode == 2) {
            // The cast is unchecked, so the host must be a MainActivity; only a feedback result
            // code of 2 reaches this branch.
            val tabHost = (activity as MainActivity).getTabHost()

            // Open the first tab
            tabHost.currentTab = 0
        }
    }

    private fun displayUserInfo(user: User) {
        name.text = "${user.FirstName} ${user.LastName}"

        // With CountryCode 44 and LocalMsisdn 12345, details start as "+44 12345"; a non-null
        // Email is then added on its own line with a trailing newline.
        var details = "+${user.CountryCode} ${user.LocalMsisdn}"

        if (user.Email != null) {
            details += "\n${user.Email!!}\n"
        }

        this.details.text = details
    }

    // Only the positive button logs the sign-out event and calls logOutUser; the negative button
    // just closes the dialog. Both context!! and activity!! require the fragment to be attached.
    fun askLogout() {
        AlertDialog.Builder(context!!)
                .setMessage(R.string.Sign_out_title_text)
                .setPositiveButton(getString(R.string.Sign_out_yes_button), DialogInterface.OnClickListener { dialog, which ->
                    Log.logEvent(LogEvent.EVENT_TAB_PROFILE_SIGN_OUT)
                    logOutUser(activity!!, true)
                })
                .setNegativeButton(getString(R.string.Sign_out_cancel_button), null)
                .show()
    }

    companion object {

        const val TAG = "UserAccountHomeFragment"

        /**
         * This code must differ from REQ_CODE_FEEDBACK (1), or onActivityResult could not route
         * the two results apart.
         */
        private const val USER_ACCOUNT_SETTINGS = 5

        /**
         * ID for launching an activity into [FeedbackActivity]
         */
        const val REQ_CODE_FEEDBACK = 1
    }
}
