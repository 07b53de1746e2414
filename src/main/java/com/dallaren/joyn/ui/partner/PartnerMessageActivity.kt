/*
 * Shows InboxFragment in android.R.id.content and passes it the starting intent's extras as its
 * arguments. create stores the partner's int id under Intent.EXTRA_UID and the message type's enum
 * name under "type".
 */
package com.dallaren.joyn.ui.partner

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dallaren.joyn.data.model.MembershipOfferAdmin
import com.dallaren.joyn.ui.common.BaseActivity
import com.dallaren.joyn.ui.main.InboxFragment
import com.dallaren.joyn.utils.withExtras

/**
 * One partner's messages and offers: InboxFragment with the extras as its arguments.
 */
class PartnerMessageActivity : BaseActivity() {

    companion object {
        fun create(activity: Activity, providerIntId: Int, type: MembershipOfferAdmin.MessageTypeE): Intent =
                Intent(activity, PartnerMessageActivity::class.java)
                        .withExtras(Intent.EXTRA_UID to providerIntId, "type" to type.name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation, when the fragment is restored. commitAllowingStateLoss avoids an
        // exception if state was already saved, though the commit may then be lost.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, InboxFragment().apply { arguments = intent.extras })
                    .commitAllowingStateLoss()
        }
    }
}
