/*
 * Hosts the support page, which shows two description lines, a version label and four rows that
 * each log an event before opening FAQ, terms, privacy or the tutorial. FAQ and privacy are
 * fragments that replace android.R.id.content and are added to the back stack, so onBackPressed
 * and onSupportNavigateUp pop them and restore the support title. Terms opens a separate web
 * activity. The tutorial row resets the showcase, writes start flags to shared preferences and
 * launches the main activity. Terms, privacy and tutorial run through ClickDebouncer; FAQ does
 * not.
 */
package com.dallaren.joyn.ui.support

import android.content.Context
import android.os.Bundle
import android.widget.RelativeLayout
import com.dallaren.joyn.R
import com.dallaren.joyn.log.Log
import com.dallaren.joyn.log.LogEvent
import com.dallaren.joyn.ui.MainActivity
import com.dallaren.joyn.ui.TaCWebActivity
import com.dallaren.joyn.ui.common.BaseActivity
import com.dallaren.joyn.utils.ClickDebouncer
import com.dallaren.joyn.views.JoynTextView
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

class SupportActivity : BaseActivity() {


    override fun onSupportNavigateUp(): Boolean {
        return try {
            // Up acts as back only when a fragment is stacked; with an empty back stack, or if
            // anything throws, the default up navigation runs.
            if (supportFragmentManager.backStackEntryCount > 0) {
                onBackPressed()
                setTitle(R.string.Support_page_title_text)
                true
            } else {
                super.onSupportNavigateUp()
            }
        } catch (t: Throwable) {
            super.onSupportNavigateUp()
        }
    }

    override fun onBackPressed() {
        try {
            // The title is set before popping, so it is restored even when the popped fragment had
            // changed it; any Throwable from the pop is caught with no further action.
            setTitle(R.string.Support_page_title_text)
            super.onBackPressed()
        } catch (t: Throwable) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_account_support_fragment)


        findViewById<JoynTextView>(R.id.name).text =
                getString(R.string.Support_description1_text) + "\n" + getString(R.string.Support_description2_text)

        findViewById<JoynTextView>(R.id.details).text =
                "v1.2.983\n" + getString(R.string.Support_description3_text)

        findViewById<RelativeLayout>(R.id.faq).setOnClickListener {
            Log.logEvent(LogEvent.EVENT_TAB_PROFILE_SUPPORT_FAQ)
            // commitAllowingStateLoss lets this transaction go through even after state is saved,
            // whereas the plain commit used by the privacy row throws in that case.
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, UserAccountFAQFragment(), "UserAccountFAQFragment")
                    .addToBackStack("UserAccountFAQFragment")
                    .commitAllowingStateLoss()
        }

        findViewById<RelativeLayout>(R.id.terms).setOnClickListener {
            ClickDebouncer.debounceClick {
                Log.logEvent(LogEvent.EVENT_TAB_PROFILE_SUPPORT_TAC)
                startActivity(TaCWebActivity.createButtonless(this))
            }
        }

        findViewById<RelativeLayout>(R.id.privacy).setOnClickListener {
            ClickDebouncer.debounceClick {
                Log.logEvent(LogEvent.EVENT_TAB_PROFILE_SUPPORT_PRIVACY)
                supportFragmentManager.beginTransaction()
                        .replace(android.R.id.content, UserAccountPrivacyPolicyFragment())
                        .addToBackStack("UserAccountPrivacyPolicyFragment")
                        .commit()
            }
        }

        findViewById<RelativeLayout>(R.id.tutorial).setOnClickListener {
            ClickDebouncer.debounceClick {
                Log.logEvent(LogEvent.EVENT_TAB_PROFILE_SUPPORT_TUTORIAL)
                // Clearing the single-use record under this id lets the main screen showcase
                // appear again.
                MaterialShowcaseView.resetSingleUse(this, "MAIN SCREEN SHOWCASE")
                getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
                        .edit()
                        .apply {
                            // Tab 0 and the tutorial flag are written with apply, which persists
                            // asynchronously, just before MainActivity is started.
                            putInt(OPEN_AT_TAB, 0)
                            putBoolean(START_TUTORIAL, true)
                            apply()
                        }
                startActivity(MainActivity.create(this))
            }
        }
    }

}
