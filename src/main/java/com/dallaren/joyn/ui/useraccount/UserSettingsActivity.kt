package com.dallaren.joyn.ui.useraccount

import android.os.Bundle
import co.lokalise.android.sdk.LokaliseSDK
import com.dallaren.joyn.ui.common.BaseActivity
import java.util.Locale

class UserSettingsActivity : BaseActivity() {

    fun reapplyConfig(selectedLanguage: Locale) {
        LokaliseSDK.setLocale(selectedLanguage.language, selectedLanguage.country)
        // Kept in resultCode so that onSaveInstanceState carries it across the recreate() below.
        resultCode = LANGUAGE_CHANGED
        setResult(resultCode)
        recreate()
    }

    var resultCode: Int = 0

    companion object {
        /**
         * Returned to the caller after a language change. 0 means no change.
         */
        const val LANGUAGE_CHANGED = 10
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putInt("resultCode", resultCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is added only on first creation. On recreation it is restored from saved
        // state, and the saved result is kept and set again for the new instance.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .add(android.R.id.content, UserAccountSettingsFragment())
                    .commit()
        } else {
            resultCode = savedInstanceState.getInt("resultCode", 0)
            setResult(resultCode)
        }
    }
}
