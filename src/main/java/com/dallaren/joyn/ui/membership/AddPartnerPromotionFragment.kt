/*
 * Shows a partner membership's promotion page, built from the MembershipForRegistration passed in
 * the fragment arguments, and sends the register button to one of several follow-up screens.
 * onViewCreated reads that argument, fills the promotion image and text, and starts two background
 * requests: the partner's public benefits and the user's existing-connection status. Benefit
 * results are kept in mBenefits and drawn by displayBenefits into at most two cells plus a "see
 * all" link. The connection status is kept in connectionStatus and read only on a register click;
 * a "Found" status leads to verification or to a direct addExistingMembership call, whose success
 * opens the card screen and finishes this activity.
 */
package com.dallaren.joyn.ui.membership

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.text.util.Linkify
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataCallback
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.Benefit
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.models.membership.MembershipConnectionStatus
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.ui.partner.PartnerBenefitsFragment
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.withArgs
import kotlinx.android.synthetic.main.add_partner_promotion.*
import retrofit2.HttpException

class AddPartnerPromotionFragment : BaseFragment(R.layout.add_partner_promotion) {
    companion object
    {
        // The item is stored under the "AvailableMembership" key, which onViewCreated reads back,
        // so both strings must stay identical.
        fun create(item: MembershipForRegistration): AddPartnerPromotionFragment = AddPartnerPromotionFragment().withArgs("AvailableMembership" to item)
    }

    /**
     * Set at the start of onViewCreated; every other method reads it, so it must not be touched
     * before the view is created.
     */
    private lateinit var membership: MembershipForRegistration

    /**
     * Stays null until getConnectionForExisting succeeds, so a register click before then fails
     * the "Found" check and follows the AllowInAppRegistration routing instead.
     */
    private var connectionStatus : MembershipConnectionStatus? = null
    /**
     * Benefits cache kept on the fragment instance, so when the view is rebuilt (for example on
     * return from the back stack) getPublicBenefits redraws from it without a new request.
     */
    private var mBenefits: List<Benefit>? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if the fragment was created without arguments, as happens when create is
        // bypassed.
        membership = this.arguments!!.getParcelable("AvailableMembership")

        getPublicBenefits()

        aboutPartnerTextView.text = String.format(getString(R.string.add_membership_partner_benefits_about), membership.Name)

        // Expanding animates the button and shade to alpha 0 rather than changing their
        // visibility, then lifts the line limit so the full body shows.
        readMoreButton.setOnClickListener {
            readMoreButton.animate().alpha(0f)
            shadeView.animate().alpha(0f)
            promotionDescTextView.maxLines = Integer.MAX_VALUE
        }
        Linkify.addLinks(promotionDescTextView, Linkify.ALL)

        // Captured once into a local val so the null check below smart-casts it for the Glide
        // call.
        val context = context

        btnRegister.setOnClickListener {
            // activity is null once the fragment is detached, in which case the click does
            // nothing.
            val activity = activity ?: return@setOnClickListener

            Analytics.logEvent("register", "engagement", membership.Name)
            if (connectionStatus?.status == "Found") {
                alreadyMemberClicked()
                return@setOnClickListener
            }

            activity.supportFragmentManager.beginTransaction()


            // Comparing with == false means only an explicit false opens the profile page; any
            // other value takes the in-app branch.
            if (membership.AllowInAppRegistration == false) {
                //here we need to create partner register user profile page
                val fragmentManager = fragmentManager ?: return@setOnClickListener

                fragmentManager.beginTransaction()
                    .replace(
                        android.R.id.content,
                        AddMembershipPartnerUpdateProfileFragment.create(membership),
                        AddMembershipPartnerUpdateProfileFragment::class.java.simpleName
                    )
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(AddMembershipPartnerUpdateProfileFragment::class.java.simpleName)
                    .commit()
            } else {
                // Within in-app registration, this flag picks the partner view screen over the
                // plain add-membership form.
                if (membership.ShowRegistrationNotFound) {
                    val fragmentManager = fragmentManager ?: return@setOnClickListener

                    fragmentManager.beginTransaction()
                        .replace(
                            android.R.id.content,
                            AddMembershipPartnerViewFragment.create(membership),
                            AddMembershipPartnerViewFragment::class.java.simpleName
                        )
                        .addToBackStack(AddMembershipPartnerViewFragment::class.java.simpleName)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commitAllowingStateLoss()

                } else {
                    val fragmentManager = fragmentManager ?: return@setOnClickListener

                    fragmentManager.beginTransaction()
                        .replace(
                            android.R.id.content,
                            AddMembershipFragment.create(membership),
                            AddMembershipFragment::class.java.simpleName
                        )
                        .addToBackStack(AddMembershipFragment::class.java.simpleName)
                        .commitAllowingStateLoss()
                }
            }
        }

        // this is AddExistingMembership promotion page

        val promotionInfo = membership.PromotionInfo

        if (promotionInfo != null) {

            // Returning here leaves onViewCreated early, so the connection-status request at the
            // end is not started either.
            if (context == null) return

            Glide
                .with(context)
                .load(promotionInfo.CampaignImageUrl)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                .into(promotionImageView)
            
            promotionDescTextView.text = promotionInfo.Body

            // lineCount is only meaningful after layout, so the check is posted to run once the
            // text view has been measured.
            promotionDescTextView.post {
                // For example, a body that wraps to 5 lines makes the read-more button and shade
                // visible, while one of 2 lines leaves them as they are.
                if (promotionDescTextView.lineCount > 2) {
                    readMoreButton.visibility = View.VISIBLE
                    shadeView.visibility = View.VISIBLE
                }
            }

        }
        else {
            // INVISIBLE, unlike GONE, keeps the label's space in the layout.
            popularCardPartnerLabel.visibility = View.INVISIBLE
            promotionImageView.visibility = View.GONE
            // Without promotion info, this fixed placeholder text is shown in place of a body.
            promotionDescTextView.text = "[promotion-info missing]"
        }

        // Added to the shared disposable alongside the benefits request; on error the message is
        // shown and connectionStatus stays null.
        disposable.add(
            api.getConnectionForExisting(membership.Id)
                .applySchedulers()
                .subscribe(
                   { status -> connectionStatus = status; },
                   { error -> ErrorHandler.show(error); }
                )
        )
    }


    /*
     * The user clicks on "register" on the promotion page, when he is already a member
     */
    private fun alreadyMemberClicked() {
        // Any status other than "NotFound" goes to registration; since the click handler calls
        // this only for "Found", that path reaches goToRegistration.
        if (connectionStatus?.status != "NotFound") {
            goToRegistration()
        } else {
            goToNeedProfileUpdate()
        }
    }

    override fun onResume() {
        super.onResume()
        // The !! throws if the fragment is resumed while not attached to an activity.
        activity!!.setTitle(membership.Name)
    }

    private fun getPublicBenefits() {
        // Fetches only on the first call; later calls reuse the cached list and redraw
        // immediately.
        if (mBenefits == null) {
            disposable.add(
                api.getPublicBenefits(membership.Id)
                    .applySchedulers()
                    .subscribe(
                        { result -> mBenefits = result; displayBenefits() },
                        { error -> ErrorHandler.show(error) }
                    )
            )
        } else {
            displayBenefits()
        }
    }

    private fun displayBenefits() {
        // Nothing is drawn until the benefits request has succeeded.
        val benefits = mBenefits ?: return

        // Each listener captures the current list; the first cell and the see-all link pass no
        // index, while the second cell passes 2 to prepareBundle.
        firstBenefitHolder.setOnClickListener {
            fragmentNavigator?.toPartnerBenefits(android.R.id.content, true, PartnerBenefitsFragment.prepareBundle(benefits, membership.Name))
        }

        secondBenefitHolder.setOnClickListener {
            fragmentNavigator?.toPartnerBenefits(android.R.id.content, true, PartnerBenefitsFragment.prepareBundle(benefits, membership.Name, 2))
        }

        seeAllTextView.setOnClickListener {
            fragmentNavigator?.toPartnerBenefits(android.R.id.content, true, PartnerBenefitsFragment.prepareBundle(benefits, membership.Name))
        }

        // The branches cover every size: 0 hides the whole section, 1 and 2 fill that many cells,
        // and more than 2 adds the see-all link.
        if (benefits.isEmpty()) {
            benefitsTextView.visibility = View.GONE
            firstBenefitGroup.visibility = View.GONE
            secondBenefitGroup.visibility = View.GONE
            seeAllGroup.visibility = View.GONE
        }
        else if (benefits.size == 1) {
            benefitsTextView.visibility = View.VISIBLE
            populateBenefitCell(benefits[0], 0)
            firstBenefitGroup.visibility = View.VISIBLE
            secondBenefitGroup.visibility = View.GONE
            seeAllGroup.visibility = View.GONE
        }
        else if (benefits.size == 2) {
            benefitsTextView.visibility = View.VISIBLE
            populateBenefitCell(benefits[0], 0)
            populateBenefitCell(benefits[1], 1)
            firstBenefitGroup.visibility = View.VISIBLE
            secondBenefitGroup.visibility = View.VISIBLE
            seeAllGroup.visibility = View.GONE
        }
        else if (benefits.size > 2) {
            benefitsTextView.visibility = View.VISIBLE
            populateBenefitCell(benefits[0], 0)
            populateBenefitCell(benefits[1], 1)
            secondBenefitGroup.visibility = View.VISIBLE
            // With 5 benefits, the see-all label is formatted with the count 5.
            seeAllTextView.text = String.format(getString(R.string.add_membership_partner_benefits_all_benefits), benefits.size)
            firstBenefitGroup.visibility = View.VISIBLE
            seeAllGroup.visibility = View.VISIBLE
        }
    }

    private fun populateBenefitCell(benefit: Benefit, index: Int) {
        // Only indices 0 and 1 map to cells; any other index is silently ignored.
        when(index) {
            0 -> {
                firstBenefitTitleTextView.text = benefit.HeaderText
                firstBenefitDescTextView.text = benefit.Body
            }
            1 -> {
                secondBenefitTitleTextView.text = benefit.HeaderText
                secondBenefitDescTextView.text = benefit.Body
            }
        }
    }

    private fun goToRegistration() {
        // Without a loaded status there is nothing to verify against, so the call is a no-op.
        val connectionStatus = connectionStatus ?: return

        // When the partner needs no extra fields, verification is skipped and the membership is
        // added at once.
        if (connectionStatus.connection.FieldsRequired.isEmpty()) {
            submit()
            return
        }

        val verifyFragment = AddMembershipVerifyFragment.create(connectionStatus.connection)

        // The !! throws if the fragment has already been detached from its manager.
        fragmentManager!!.beginTransaction()
            .replace(
                android.R.id.content,
                verifyFragment,
               AddMembershipVerifyFragment::class.simpleName
            )
            .addToBackStack(AddMembershipVerifyFragment::class.simpleName)
            .commitAllowingStateLoss()
    }

    private fun submit() {
        Analytics.logEvent("add_card", "engagement", membership.Name)

        // The progress dialog stays up until the success callback or the error handler dismisses
        // it.
        val dialog = ProgressDialog(context)
        dialog.show()

        // An empty field map is sent, matching the case reached only when FieldsRequired is empty.
        disposable.add(
            api.addExistingMembership(membership.Id, membership.ParterGuid, mutableMapOf()).applySchedulers().subscribe(
                {
                    // After the server adds the membership, memberships are reloaded and the new
                    // card's identifier comes back as data for the card screen.
                    DataManager.reloadMembershipsAndGetNewCard(membership.ParterGuid.toString(), false, object: DataCallback<String> {
                        override fun onSuccess(data: String) {

                            val activity = activity

                            // The fragment may have been detached or its activity may be finishing
                            // while the requests ran, so the card screen is opened only if the
                            // activity is still live.
                            if (activity != null && !activity.isFinishing) {
                                startActivity(
                                    context?.let { CardActivity.create(it, data) }
                                )

                                // Finishing the host activity keeps the back button from returning
                                // to this promotion flow.
                                this@AddPartnerPromotionFragment.activity?.finish()
                            }

                            dialog.dismiss()
                        }

                    })
                },
                { error ->
                    if (error is HttpException && error.code() == 403) {
                        dialog.dismiss()
                        AlertDialog
                            .Builder(context!!)
                            .setTitle(R.string.Add_partner_existing_data_could_not_verify_body)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    } else {
                        dialog.dismiss()
                        ErrorHandler.show(error)
                    }
                }
            )
        )
    }

    private fun goToNeedProfileUpdate() {
        // Unlike the other navigations, this replace passes no tag, so the fragment cannot be
        // looked up by tag later.
        val fragment = AddMembershipPartnerUpdateProfileFragment.create(membership)

        fragmentManager!!.beginTransaction()
            .replace(
                android.R.id.content,
                fragment
            )
            .addToBackStack(AddMembershipPartnerUpdateProfileFragment::class.simpleName)
            .commitAllowingStateLoss()
    }
}
