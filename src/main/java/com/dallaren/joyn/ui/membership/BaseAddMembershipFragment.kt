/*
 * Provides the shared submit flow for add-membership screens that use the activity-scoped
 * AddMembershipViewModel. Subclasses supply the title, the manual flag and the request that yields
 * the new card's UUID. This class wires the submit button, optionally validates the form, and runs
 * the request. On success it reloads memberships, opens CardActivity, sets RESULT_OK and finishes
 * the activity. onViewCreated must run before submit(), because submit() uses btnSubmit.
 */
package com.dallaren.joyn.ui.membership

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.design.button.MaterialButton
import android.view.View

import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataCallback
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.log.Log
import com.dallaren.joyn.log.LogEvent
import com.dallaren.joyn.ui.common.CustomFieldsFragment
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.viewmodel.AddMembershipViewModel

import io.reactivex.Single

import java.util.UUID

abstract class BaseAddMembershipFragment(@LayoutRes layoutRes: Int) : CustomFieldsFragment<AddMembershipViewModel>(layoutRes) {

    /**
     * Assigned in onViewCreated. Reading it before then throws.
     */
    lateinit var btnSubmit: MaterialButton

    override fun isRegistration() = true

    abstract fun getTitle(): String

    override fun onResume() {
        super.onResume()
        // Set in onResume so the title is restored each time this fragment returns to the
        // foreground.
        activity!!.title = getTitle()
    }

    abstract fun isManualSubmition(): Boolean

    override fun attachModel(): AddMembershipViewModel = ViewModelProviders.of(activity!!).get(AddMembershipViewModel::class.java)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every subclass layout must contain updateInfoMembershipButton, or this line throws.
        btnSubmit = view.findViewById<MaterialButton>(R.id.updateInfoMembershipButton)!!
        // Starts hidden. Nothing in this class makes it visible again.
        btnSubmit.visibility = View.GONE
        btnSubmit.setOnClickListener { submit() }
    }

    abstract fun makeApiRequest(withFields: Boolean = true): Single<UUID>

    open fun submit(withFields: Boolean = true) {
        // Calling submit(false) skips validation, and the request is told not to include fields.
        if (withFields && !validateForm()) return

        btnSubmit.isEnabled = false

        disposable.add(
            makeApiRequest(withFields)
                .applySchedulers()
                .subscribe(
                    { newCardId ->
                        activity?.let { activity ->
                            if (isManualSubmition()) {
                                Log.logEvent(LogEvent.EVENT_TAB_ADD_MEMBERSHIPS_MANUAL_CARD_ADDED)
                            }

                            // If the fragment has no context, the success handler returns without
                            // reloading or opening the card.
                            val context = context ?: return@subscribe
                            // The manual flag is passed along so the reload matches how the card
                            // was added.
                            DataManager.reloadMembershipsAndGetNewCard(newCardId.toString(), isManualSubmition(), object : DataCallback<String> {
                                override fun onSuccess(data: String) {
                                    activity.startActivity(CardActivity.create(context, data))
                                    activity.setResult(Activity.RESULT_OK)

                                    // Finishes whichever activity currently hosts the fragment, if
                                    // any. The activity captured above has already received
                                    // RESULT_OK.
                                    this@BaseAddMembershipFragment.activity?.finish()
                                }
                            })
                        }
                    },
                    {
                        btnSubmit.isEnabled = true
                        ErrorHandler.show(it)
                    }
                )
        )
    }
}
