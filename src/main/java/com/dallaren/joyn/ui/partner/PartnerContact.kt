/*
 * Hosts the partner contact screen: create puts the partner id in an Intent under EXTRA_UID, and
 * onCreate passes the intent's extras unchanged as the arguments of a PartnerContactFragment.
 */
package com.dallaren.joyn.ui.partner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dallaren.joyn.ui.common.BaseActivity

class PartnerContact : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is added only on first creation, because after a configuration change the
        // fragment manager restores it and adding again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().run {
                add(android.R.id.content, PartnerContactFragment().apply {
                    arguments = this@PartnerContact.intent.extras
                })
                commitAllowingStateLoss()
            }
        }
    }

    companion object {
        fun create(context: Context, partnerId: Int): Intent {
            return Intent(context,
                    PartnerContact::class.java).putExtra(Intent.EXTRA_UID, partnerId)
        }
    }
}
