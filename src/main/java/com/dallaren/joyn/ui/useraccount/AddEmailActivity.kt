/*
 * Shows UserAccountProfileAddEmailFragment. When onEmailSent is called, the activity closes with
 * RESULT_OK and no data.
 */
package com.dallaren.joyn.ui.useraccount

import android.app.Activity
import android.os.Bundle
import com.dallaren.joyn.ui.common.BaseActivity

/**
 * Hosts UserAccountProfileAddEmailFragment; a sent address returns RESULT_OK to the profile.
 */
class AddEmailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .add(android.R.id.content, UserAccountProfileAddEmailFragment())
                    .commit()
        }
    }

    fun onEmailSent(email: String) {
        // The result is set before finish, so the starting activity receives RESULT_OK.
        setResult(Activity.RESULT_OK)
        finish()
    }
}
