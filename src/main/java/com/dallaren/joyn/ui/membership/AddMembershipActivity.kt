/*
 * Hosts the add-membership flow and chooses its first fragment from the launching intent. The
 * three create factories build a view intent carrying a URI, an intent with a membershipId extra,
 * or one with a parcelled MembershipForRegistration. On a fresh start, an id from the extra or
 * from the URI's last path segment is loaded through AddMembershipViewModel.getMembership and
 * shown in AddPartnerPromotionFragment. Otherwise the parcelled membership opens
 * AddMembershipFragment for a basic subscription and AddPartnerPromotionFragment for any other.
 */
package com.dallaren.joyn.ui.membership

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.ui.common.BaseActivity
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.withExtras
import com.dallaren.joyn.viewmodel.AddMembershipViewModel

import io.reactivex.functions.Consumer

import java.util.NoSuchElementException

class AddMembershipActivity : BaseActivity() {

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ViewModelProviders.of(this).get(AddMembershipViewModel::class.java).run {
            // Fragments are only added on a fresh start. After recreation the fragment manager
            // restores the ones already there.
            if (savedInstanceState == null) {
                val deepLink = intent.data
                val membershipId = intent.extras?.getString("membershipId")
                // A non-blank membershipId extra takes precedence over a deep link.
                val isBrandInvite = membershipId != null && membershipId.isNotBlank()
                if (isBrandInvite || (intent.action == Intent.ACTION_VIEW &&
                                deepLink != null && deepLink.lastPathSegment != null)) {
                    try {
                        // An id of "42" becomes 42. A non-numeric id throws NumberFormatException,
                        // which the catch below swallows, leaving the activity with no fragment.
                        val id: Int = if (isBrandInvite)
                            membershipId!!.toInt()
                        else deepLink!!.lastPathSegment!!.toInt()
                        // The subscription is added to the activity's disposable, so it is tied to
                        // the activity.
                        this@AddMembershipActivity.disposable.add(getMembership(id)
                                .applySchedulers()
                                .subscribe(Consumer<MembershipForRegistration> {
                                    // commitAllowingStateLoss lets the transaction run even if the
                                    // result arrives after the activity state has been saved.
                                    supportFragmentManager.beginTransaction()
                                            .replace(android.R.id.content,
                                                    AddPartnerPromotionFragment.create(it),
                                                    AddPartnerPromotionFragment::class.java.simpleName)
                                            .addToBackStack(AddPartnerPromotionFragment::class.java
                                                    .simpleName).commitAllowingStateLoss()
                                }, Consumer {
                                    // A NoSuchElementException is reported as an already existing
                                    // card, and any other error goes to ErrorHandler. The activity
                                    // finishes in both cases.
                                    if (it is NoSuchElementException)
                                        Toast.makeText(this@AddMembershipActivity, R.string.card_already_exists,
                                            Toast.LENGTH_SHORT).show()
                                    else ErrorHandler.show(it)
                                    finish()
                                }))
                    } catch (e: Throwable) {
                        // an id that is not a number is ignored
                    }
                } else {
                    // A view link without an id and without a membership has nothing to show.
                    val membership = intent.getParcelableExtra<MembershipForRegistration>(MEMBERSHIP)
                            ?: return finish()
                    // isBasic picks the fragment here, and the same test below picks the matching
                    // tag for the transaction.
                    val fragment = if (membership.SubscriptionType.isBasic())
                        AddMembershipFragment.create(membership)
                    else AddPartnerPromotionFragment.create(membership)
                    if (membership.SubscriptionType.isBasic()){
                            supportFragmentManager.beginTransaction()
                            .replace(android.R.id.content, fragment,
                                    AddMembershipFragment::class.java.simpleName)
                            .addToBackStack(AddMembershipFragment::class.java
                                    .simpleName).commitAllowingStateLoss()
                    } else {
                        supportFragmentManager.beginTransaction()
                            .replace(android.R.id.content, fragment,
                                    AddPartnerPromotionFragment::class.java.simpleName)
                            .addToBackStack(AddPartnerPromotionFragment::class.java
                                    .simpleName).commitAllowingStateLoss()
                    }
                }
            }
        }
    }

    /**
     * The first fragment is also pushed on the back stack. A count of 1 therefore means only the
     * initial screen remains, and popping it would leave empty content, so the activity finishes
     * instead.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 1)
        supportFragmentManager.popBackStack()
        else
            finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful return from the profile screen pops the top fragment.
        if (requestCode == REQUEST_UPDATE_PROFILE && resultCode == Activity.RESULT_OK){
            supportFragmentManager?.popBackStack()
        }
    }

    /**
     * Returns true for every item, including those passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem?):Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object {
        /**
         * Extra key for the parcelled MembershipForRegistration read in onCreate.
         */
        const val MEMBERSHIP = "AvailableMembership"
        /** The profile screen started from AddMembershipPartnerUpdateProfileFragment. */
        const val REQUEST_UPDATE_PROFILE = 1

        /**
         * JvmStatic exposes this factory as a static method to Java callers. onCreate reads the id
         * from the URI's last path segment.
         */
        @JvmStatic
        fun create(context: Context, uri: Uri): Intent =
            Intent(context, AddMembershipActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = uri
            }

        /**
         * The "membershipId" key must match the one onCreate reads.
         */
        fun create(context: Context, membershipId: String): Intent =
            Intent(context, AddMembershipActivity::class.java).withExtras("membershipId" to membershipId)

        fun create(context: Context, membership: MembershipForRegistration) =
            Intent(context, AddMembershipActivity::class.java).putExtra(MEMBERSHIP, membership)
    }
}
