/*
 * Hosts `PartnerBenefitsFragment` full screen, passing on the partner id that `create` puts under
 * `EXTRA_UID`.
 */
package com.dallaren.joyn.ui.partner

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.dallaren.joyn.ui.common.BaseActivity

class PartnerBenefits : BaseActivity(){

    companion object {
        fun create(context: Context, partnerId: Int) =
                Intent(context, PartnerBenefits::class.java).apply {
                    putExtra(Intent.EXTRA_UID, partnerId)
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the activity is recreated, the existing fragment is restored instead of a new one
        // being added.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, PartnerBenefitsFragment().apply { arguments = intent.extras })
                    .commitAllowingStateLoss()
        }
    }
}
