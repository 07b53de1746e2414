/*
 * Shows a partner card's settings screen, driven by a ViewModel shared across the host activity.
 * newInstance puts the card into the arguments, and attachModel reads it back to build the
 * ViewModel. onViewCreated wires the notifications switch and the image-section observer.
 * onActivityCreated then hides that section by default, attaches the adapter and routes
 * partnerSettings updates to displayPartnerSettings, which picks the visible controls from the
 * subscription type.
 */
package com.dallaren.joyn.ui.partner

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.TextView
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.NewCard
import com.dallaren.joyn.data.model.PartnerSettings
import com.dallaren.joyn.ui.adapters.FieldRecyclerAdapter
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.viewmodel.BasePartnerSettingsViewModel
import com.dallaren.joyn.viewmodel.PartnerSettingsViewModel
import com.dallaren.joyn.views.buttons.SpinnerButton

class PartnerSettingsFragment : BasePartnerSettingsFragment<PartnerSettingsViewModel>(R.layout.partner_settings_fragment) {

    /**
     * Scoping to the activity lets fragments of that activity share one instance; the cast
     * succeeds only if the factory built a PartnerSettingsViewModel for this card.
     */
    override fun attachModel(): PartnerSettingsViewModel = ViewModelProviders.of(activity!!, BasePartnerSettingsViewModel.factory(activity!!, arguments!!.getParcelable(Intent.EXTRA_STREAM))).get(BasePartnerSettingsViewModel::class.java) as PartnerSettingsViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Stays hidden until hideImageLayout delivers false; LiveData dispatches only once the
        // view lifecycle is started, which comes after this call.
        view!!.findViewById<ConstraintLayout>(R.id.cardImagesView).visibility = View.GONE
        view!!.findViewById<View>(R.id.dividerLine).visibility = View.GONE

        model.partnerSettings.observe(viewLifecycleOwner, Observer(::displayPartnerSettings))
        view!!.findViewById<RecyclerView>(R.id.custom_fields).adapter = adapter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<SwitchCompat>(R.id.notifications_radio).setOnCheckedChangeListener { _, isChecked ->
            model.setNotifications(isChecked)
        }
        // A null value matches neither branch, so visibility stays as it was.
        model.hideImageLayout.observe(viewLifecycleOwner, Observer { hide ->
            if (hide == true) {
                this.view!!.findViewById<ConstraintLayout>(R.id.cardImagesView).visibility = View.GONE
                this.view!!.findViewById<View>(R.id.dividerLine).visibility = View.GONE
            } else if (hide == false) {
                this.view!!.findViewById<ConstraintLayout>(R.id.cardImagesView).visibility = View.VISIBLE
                this.view!!.findViewById<View>(R.id.dividerLine).visibility = View.VISIBLE
            }
        })
    }

    private fun displayPartnerSettings(value: PartnerSettings?) {
        if (value !== null) {
            // Type 1 keeps only the save button, type 2 hides notifications and save, type 3 hides
            // just save and leaves the notifications controls as they were, and any other id
            // changes nothing; the save button's resulting visibility then decides whether the
            // adapter's fields are editable, so type 1 enables them and types 2 and 3 disable
            // them.
            when (value.SubscriptionType.Id) {
                1 -> {
                    view!!.findViewById<TextView>(R.id.txtNotificationsLabel).visibility = View.GONE
                    view!!.findViewById<SwitchCompat>(R.id.notifications_radio).visibility = View.GONE
                    view!!.findViewById<SpinnerButton>(R.id.btnSave).visibility = View.VISIBLE
                }
                2 -> {
                    view!!.findViewById<TextView>(R.id.txtNotificationsLabel).visibility = View.GONE
                    view!!.findViewById<SwitchCompat>(R.id.notifications_radio).visibility = View.GONE
                    view!!.findViewById<SpinnerButton>(R.id.btnSave).visibility = View.GONE
                }
                3 -> {
                    view!!.findViewById<SpinnerButton>(R.id.btnSave).visibility = View.GONE
                }
            }

            (view!!.findViewById<RecyclerView>(R.id.custom_fields).adapter as FieldRecyclerAdapter?)?.enabled = view!!.findViewById<SpinnerButton>(R.id.btnSave).visibility == View.VISIBLE

            activity?.title = value.Name
            // Changing isChecked here fires the listener set in onViewCreated, so a differing
            // value is passed straight back to model.setNotifications.
            view!!.findViewById<SwitchCompat>(R.id.notifications_radio).isChecked = value.Notifications
        }
    }

    companion object {
        const val TAG = "PartnerSettingsFragment"

        /**
         * Stores the card under the same key that attachModel reads it from.
         */
        fun newInstance(memberCard: NewCard) = PartnerSettingsFragment().withArgs(Intent.EXTRA_STREAM to memberCard)
    }
}
