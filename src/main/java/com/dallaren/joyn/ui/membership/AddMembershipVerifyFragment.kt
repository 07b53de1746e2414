/*
 * Submits one existing membership, passed in through the fragment arguments, for verification and
 * opens its card when that succeeds. When the membership needs no fields it is sent as soon as the
 * view exists; otherwise the form adapters are attached and the submit button sends it once the
 * form validates. The request goes through an activity-scoped view model. Success reloads
 * memberships through DataManager and starts CardActivity for the returned card id. Failure
 * re-enables the button and shows a dialog for HTTP 403 or the shared error handler for anything
 * else.
 */
package com.dallaren.joyn.ui.membership

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View

import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataCallback
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.MembershipForConnectionModel
import com.dallaren.joyn.ui.common.CustomFieldsFragment
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.viewmodel.AddMembershipVerifyViewModel

import kotlinx.android.synthetic.main.add_membership_partner_verify.*

import retrofit2.HttpException

class AddMembershipVerifyFragment : CustomFieldsFragment<AddMembershipVerifyViewModel>(R.layout.add_membership_partner_verify) {

    internal val membership: MembershipForConnectionModel by lazy {
        // Reads the key written by create(); if the argument is missing or of another type the
        // cast throws on first access.
        arguments?.get("AvailableMembership") as MembershipForConnectionModel
    }

    /**
     * The factory only runs when the activity has no AddMembershipVerifyViewModel yet; otherwise
     * the existing instance is returned and this fragment's membership is not used to build it.
     */
    override fun attachModel(): AddMembershipVerifyViewModel = ViewModelProviders.of(activity!!, object : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T =
            AddMembershipVerifyViewModel(activity!!.application!!, membership) as T
    }).get(AddMembershipVerifyViewModel::class.java)

    fun getTitle(): String = membership.Name

    override fun isRegistration() = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing to fill in, so the membership is submitted right away
        if (membership.FieldsRequired.isEmpty()) {
            submit()
        } else {
            btnSubmit.setOnClickListener {
                if (validateForm()) {
                    submit()
                }
            }
            formList.adapter = adapter
            consentsFormList.adapter = adapterConsents
        }
    }

    private fun submit() {
        Analytics.logEvent(
            "add_card",
            "engagement",
            membership.Name
        )
        // Disabled while the request is in flight so a second tap cannot send the membership
        // twice; only the error paths turn it back on.
        btnSubmit.isEnabled = false
        disposable.add(
            model.addExistingMembership(membership)
                .applySchedulers()
                .subscribe(
                    {
                        // The block runs only while the fragment still has a fragment manager, so
                        // a result arriving after detach does nothing.
                        fragmentManager?.apply {
                            // The partner guid is passed as the card id, with false where the base
                            // add flow passes isManualSubmition().
                            DataManager.reloadMembershipsAndGetNewCard(membership.PartnerGuid.toString(), false, object : DataCallback<String> {
                                override fun onSuccess(data: String) {
                                    // The intent is null when the fragment has lost its context.
                                    val intent = context?.let {
                                        CardActivity.create(it, data)
                                    }
                                    startActivity(intent)
                                    // Pops the back stack of the manager captured above and then
                                    // closes the host activity.
                                    popBackStack()
                                    activity?.finish()
                                }
                            })
                        }
                    },
                    {
                        // A 403 gets its own dialog, which uses the message string as its title.
                        // Every other failure goes to ErrorHandler.
                        if (it is HttpException && it.code() == 403) {
                            AlertDialog.Builder(context!!)
                                .setTitle(R.string.Add_partner_existing_data_could_not_verify_body)
                                .setPositiveButton(android.R.string.ok, null)
                                .show()
                            btnSubmit.isEnabled = true
                        } else {
                            btnSubmit.isEnabled = true
                            ErrorHandler.show(it)
                        }
                    }
                )
        )
    }

    companion object {
        const val TAG = "AddMembershipVerifyFragment"

        /**
         * Stores the membership under the same key that the membership property reads.
         */
        fun create(membership: MembershipForConnectionModel) = AddMembershipVerifyFragment().withArgs(
            "AvailableMembership" to membership
        )
    }

}
