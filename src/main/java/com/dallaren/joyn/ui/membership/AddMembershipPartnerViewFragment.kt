/*
 * Shows a partner membership offer and sends the user on to sign-up, profile update, field
 * verification or direct linking of an existing membership. The membership comes in through the
 * fragment arguments. onViewCreated starts a request for its connection status and stores the
 * result in connectionStatus, which the click handlers read later. Until that request succeeds,
 * the handlers act as if no status exists. Every route replaces android.R.id.content and adds the
 * new screen to the back stack, except submit, which links directly and then opens the card
 * screen.
 */
package com.dallaren.joyn.ui.membership

import android.os.Bundle
import android.support.constraint.Group
import android.support.design.button.MaterialButton
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataCallback
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.models.membership.MembershipConnectionStatus
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.views.JoynTextView

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import java.util.Locale

import retrofit2.HttpException

class AddMembershipPartnerViewFragment : BaseFragment(R.layout.add_membership_partnerview) {

    /**
     * Stays null until getConnectionForExisting emits, and remains null if that request fails.
     */
    private var connectionStatus: MembershipConnectionStatus? = null
    private lateinit var membership: MembershipForRegistration

    companion object {
        /**
         * Stores the item under "AvailableMembership", the key onViewCreated reads back with
         * getParcelable.
         */
        fun create(item: MembershipForRegistration): AddMembershipPartnerViewFragment {
            return AddMembershipPartnerViewFragment().withArgs("AvailableMembership" to item)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            android.R.id.home -> activity?.onBackPressed() // toolbar arrow
            else -> super.onOptionsItemSelected(item)
        }
        // Returns true for every item, whether or not it was handled here.
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if arguments are absent; must run before the handlers and the request below, all
        // of which read membership.
        membership = arguments!!.getParcelable("AvailableMembership")

        view.findViewById<MaterialButton>(R.id.becomeMemberButton).setOnClickListener {
            val hostActivity = activity ?: return@setOnClickListener
            Analytics.logEvent(
                "register",
                "engagement",
                membership.Name
            )

            val status = connectionStatus?.status

            // "Found" goes through alreadyMemberClicked, which reaches goToRegistration;
            // "NotFound", any other value, or a null status from an unfinished or failed request
            // opens AddMembershipFragment instead.
            if ("Found" == status) {
                alreadyMemberClicked()
            } else {
                // The transaction actually committed is the one built on fragmentManager inside
                // this block; commitAllowingStateLoss lets it go through even after state has been
                // saved.
                hostActivity.supportFragmentManager.beginTransaction().apply {
                    fragmentManager!!.beginTransaction()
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

        // These visibilities are fixed here and do not depend on the fetched status.
        requireView().findViewById<MaterialButton>(R.id.becomeMemberButton).visibility =
                View.VISIBLE
        requireView().findViewById<Group>(R.id.foundGroup).visibility = View.VISIBLE
        requireView().findViewById<Group>(R.id.notFoundGroup).visibility = View.INVISIBLE

        requireView().findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<JoynTextView>(R.id.notAMemberJoynTextView).setOnClickListener {
            Analytics.logEvent(
                "already_member",
                "engagement",
                membership.Name
            )
            alreadyMemberClicked()
        }

        // The result is only written to the field, with no UI refresh, so it only affects clicks
        // made after it arrives; on error the message is shown and the field stays null.
        disposable.add(
            getApi().getConnectionForExisting(membership.Id).applySchedulers().subscribe(
                Consumer { status -> connectionStatus = status },
                Consumer { error ->
                    ErrorHandler.show(error)
                }
            )
        )

        val alreadyMemberText =
            SpannableString(getString(R.string.Add_partner_manually_already_a_member))
        // Underlines the whole string, from index 0 to its length.
        alreadyMemberText.setSpan(UnderlineSpan(), 0, alreadyMemberText.length, 0)
        requireView().findViewById<JoynTextView>(R.id.notAMemberJoynTextView).text = alreadyMemberText

        // Inserts the membership name into the description format using Locale.US formatting
        // rules.
        requireView().findViewById<JoynTextView>(R.id.mainLabelTextView).text = String.format(
            Locale.US, getString(R.string.Add_partner_manually_desc),
            membership.Name
        )
    }

    private fun alreadyMemberClicked() {
        // A null status falls to the else branch, and goToRegistration then shows the
        // no-connection toast.
        when (connectionStatus?.status) {
            "NotFound" -> goToNeedProfileUpdate()
            else -> goToRegistration()
        }
    }

    override fun onResume() {
        super.onResume()
        // Safe to read here because onViewCreated, which sets membership, runs before onResume.
        activity!!.title = membership.Name
    }

    private fun goToRegistration() {
        val status = connectionStatus

        if (status == null) {
            Toast.makeText(activity, R.string.no_connection_body, Toast.LENGTH_SHORT).show()
        } else {
            // With an empty FieldsRequired list nothing needs to be collected, so linking happens
            // at once; otherwise the verification screen receives status.connection.
            if (status.connection.FieldsRequired.isEmpty()) {
                submit()
            } else {
                fragmentManager!!.beginTransaction()
                    .replace(
                        android.R.id.content,
                        AddMembershipVerifyFragment.create(status.connection),
                        AddMembershipVerifyFragment::class.java.simpleName
                    )
                    .addToBackStack(AddMembershipVerifyFragment::class.java.simpleName)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commitAllowingStateLoss()
            }
        }
    }

    private fun submit() {
        Analytics.logEvent(
            "add_card",
            "engagement",
            membership.Name
        )
        // Sends an empty field map, since this path is only reached when no fields are required.
        disposable.add(
            getApi()
                .addExistingMembership(membership.Id, membership.ParterGuid, LinkedHashMap<String, String>())
                .applySchedulers()
                .subscribe(
                    Action {
                        // After the link succeeds, reloads memberships and passes the returned
                        // string to CardActivity, then finishes the host activity so the add flow
                        // is closed.
                        DataManager.reloadMembershipsAndGetNewCard(membership.ParterGuid.toString(), false, object : DataCallback<String> {
                            override fun onSuccess(data: String) {
                                startActivity(context?.let { CardActivity.create(it, data) })
                                activity?.finish()
                            }
                        })
                    },
                    Consumer { error ->
                        if (error is HttpException && error.code() == 403) {
                            AlertDialog.Builder(context!!)
                                .setTitle(R.string.Add_partner_existing_data_could_not_verify_body)
                                .setPositiveButton(android.R.string.ok, null)
                                .show()
                        } else {
                            ErrorHandler.show(error)
                        }
                    }
                )
        )
    }

    private fun goToNeedProfileUpdate() {
        // Uses plain commit rather than commitAllowingStateLoss, unlike the other transactions
        // here.
        fragmentManager!!.beginTransaction()
            .replace(
                android.R.id.content,
                AddMembershipPartnerUpdateProfileFragment.create(membership),
                AddMembershipPartnerUpdateProfileFragment::class.java.simpleName
            )
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .addToBackStack(AddMembershipPartnerUpdateProfileFragment::class.java.simpleName)
            .commit()
    }
}
