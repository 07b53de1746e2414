/*
 * Shows a screen for a membership that could not be found and points the user to their profile.
 * create packs the membership name and its not-found text into the arguments, and onViewCreated
 * uses them for the activity title and the body text. Tapping the notification background opens
 * the profile screen for a result. Cancel or the home button leaves the screen.
 */
package com.dallaren.joyn.ui.membership

import android.content.Intent
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.ui.common.FullscreenFragment
import com.dallaren.joyn.ui.useraccount.UserAccountProfileActivity
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.views.JoynTextView

class AddMembershipPartnerUpdateProfileFragment : FullscreenFragment(R.layout.add_membership_partner_update_profile) {

    companion object {
        /**
         * Both values are stored under Intent extra keys that onViewCreated reads back.
         */
        fun create(membership: MembershipForRegistration) = AddMembershipPartnerUpdateProfileFragment().withArgs(
            Intent.EXTRA_TITLE to membership.Name,
            Intent.EXTRA_TEXT to membership.MembershipNotFoundText
        )
    }

    /**
     * The title is set from the arguments in onViewCreated rather than from a resource.
     */
    override val titleRes = 0

    override val screenName = "Add membership - not found"

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when (item?.itemId) {
        android.R.id.home -> {
            activity?.onBackPressed()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
            true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set Title
        activity?.title = arguments?.getString(Intent.EXTRA_TITLE)

        // Navigate to profile screen
        view.findViewById<View>(R.id.joynPlusMembershipExpiredNotificationBackground).setOnClickListener {
            // Started from the activity, whose onActivityResult leaves this screen once the profile
            // is saved.
            activity?.startActivityForResult(Intent(context, UserAccountProfileActivity::class.java),
                    AddMembershipActivity.REQUEST_UPDATE_PROFILE)
        }

        this.view!!.findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener {
            activity?.onBackPressed()
        }

        val body = arguments?.getString(Intent.EXTRA_TEXT)
        // With a null or blank body the layout's own text stays in place. ScrollingMovementMethod
        // lets a long body scroll within the view.
        if (!body.isNullOrBlank()) {
            this.view!!.findViewById<JoynTextView>(R.id.membershipNotFoundTextBody).apply {
                text = body
                movementMethod = ScrollingMovementMethod()
            }
        }
    }

}
