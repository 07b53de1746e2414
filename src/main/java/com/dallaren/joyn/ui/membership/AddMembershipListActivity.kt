/*
 * Shows AddMembershipListFragment full screen in android.R.id.content. create builds the Intent
 * that starts this activity.
 */
package com.dallaren.joyn.ui.membership

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.dallaren.joyn.ui.common.BaseActivity

/**
 * Hosts AddMembershipListFragment. Its adapters push the custom-card and verify screens over it
 * into android.R.id.content.
 */
class AddMembershipListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on first creation. After recreation the fragment manager restores the
        // fragment, and replacing it would discard the restored one and its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, AddMembershipListFragment())
                .commit()
        }
    }

    companion object {
        fun create(context: Context): Intent = Intent(context, AddMembershipListActivity::class.java)
    }
}
