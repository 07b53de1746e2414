/*
 * Shows the signed-in user's settings and lets them switch app notifications, switch notifications
 * per partner, change region or delete the account. onResume requests the settings and the country
 * list separately. Each result is stored and triggers displayUserSettings, which waits for
 * settings and fills in the region name only once countries are also known. Edits change the
 * cached UserSettings object in place and post the whole object back, then redraw on success.
 * Every subscription is added to disposable.
 */
package com.dallaren.joyn.ui.useraccount

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.TextView
import com.dallaren.joyn.R
import com.dallaren.joyn.auth.logOutUser
import com.dallaren.joyn.data.model.Country
import com.dallaren.joyn.data.model.UserSettings
import com.dallaren.joyn.log.Log
import com.dallaren.joyn.log.LogEvent
import com.dallaren.joyn.log.LogEventKey
import com.dallaren.joyn.ui.TaCWebActivity
import com.dallaren.joyn.ui.adapters.RadioButtonItem
import com.dallaren.joyn.ui.adapters.RadioButtonsRecyclerAdapter
import com.dallaren.joyn.ui.adapters.RegionDialogListAdapter
import com.dallaren.joyn.ui.common.FullscreenFragment
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.views.ButtonHolderView

class UserAccountSettingsFragment : FullscreenFragment(R.layout.user_account_settings_fragment) {
    // set while the loaded values are being shown
    private var suppressPost: Boolean = false

    /**
     * Null until the first load; all edit handlers do nothing while it is null. They all change
     * this same instance.
     */
    private var userSettings: UserSettings? = null
    /**
     * Feeds the region picker and maps the stored CountryCode to a name to display.
     */
    private var countries: List<Country>? = null

    override val titleRes: Int
        get() = R.string.Settings_tile_page_title_text

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MaterialButton>(R.id.remove_user).setOnClickListener {
            askRemoveUser()
        }

        view.findViewById<SwitchCompat>(R.id.notifications_joyn_radio).setOnClickListener {
            // The cast gives access to isChecked, which already holds the switch's new state when
            // the click arrives.
            it as Checkable
            // continue to update settings only when they data is loaded
            userSettings?.let { onlineSettings ->
                Log.builder
                    .add(LogEventKey.EVENT_KEY_ALLOWED, view.findViewById<SwitchCompat>(R.id.notifications_joyn_radio).isChecked)
                    .logEvent(LogEvent.EVENT_TAB_PROFILE_YOUR_SETTINGS_NOTIFICATION)

                // The change is written before the request. displayUserSettings runs only on
                // success, so after a failure the view is not redrawn.
                onlineSettings.ReceiveSystemNotifications = it.isChecked
                updateUserSettings(onlineSettings) { displayUserSettings() }
            }
        }

        view.findViewById<ButtonHolderView>(R.id.regionButtonHolderView).setClickListener {
            val adapter = RegionDialogListAdapter(activity, countries)
            AlertDialog.Builder(activity)
                    .setTitle(R.string.Profile_settings_region_label)
                    .setAdapter(adapter) { dialog, which ->
                        // ask for confirmation only when another region was picked
                        if (view.findViewById<ButtonHolderView>(R.id.regionButtonHolderView).getContent() != adapter.getItem(which).Name) {
                            askChangeRegion(adapter.getItem(which))
                        }
                    }
                    .create().show()
        }

        view.findViewById<ButtonHolderView>(R.id.regionButtonHolderView).setRightDrawable(R.drawable.ic_triangle)
    }

    internal fun askChangeRegion(country: Country) {
        val builder = android.app.AlertDialog.Builder(context)
                .setTitle(R.string.change_region)
                .setView(R.layout.dialog_change_region)

        val dialog = builder.create()
        // The dialog is shown first because the custom layout's views are only set up then, and
        // findViewById below needs them.
        dialog.show()

        val textView = dialog.findViewById<TextView>(R.id.txtMessage)
        textView.text = getString(R.string.region_change_format, country.Name)

        val checkbox = dialog.findViewById<CheckBox>(R.id.checkbox)
        val viewTaC = dialog.findViewById<View>(R.id.view_tac)
        viewTaC.setOnClickListener { startActivity(TaCWebActivity.createButtonless(context!!, country)) }

        val yesButton = dialog.findViewById<View>(R.id.yesDialogButton)
        // Stays disabled until the terms checkbox is ticked (see the listener further down).
        yesButton.setEnabled(false)

        yesButton.setOnClickListener {
            userSettings?.let { settings ->
                val previousCountryCode = settings.CountryCode
                settings.CountryCode = country.CountryCode
                Log.builder.add(LogEventKey.EVENT_KEY_NEW_REGION, country.CountryCode).logEvent(LogEvent.EVENT_TAB_PROFILE_YOUR_SETTINGS_NEW_REGION)
                // The new region is shown right away, before the server confirms it; a failure
                // puts the previous region back.
                displayUserSettings()
                // andThen starts the terms acceptance only after the settings update completes. A
                // failure in either step reaches the error handler below.
                val tacRequest = api.updateSettings(settings).andThen(api._acceptTermsAndConditions())
                disposable.add(applySchedulers(tacRequest)
                        .subscribe({}, {
                            // Reverts the shared settings object so the redraw shows the old
                            // region again.
                            settings.CountryCode = previousCountryCode
                            displayUserSettings()
                            ErrorHandler.show(it)
                        }))
                // Closes the dialog at once, without waiting for the server's answer.
                dialog.dismiss()
            }
        }

        checkbox.setOnCheckedChangeListener { _, isChecked -> yesButton.setEnabled(isChecked) }

        dialog.findViewById<View>(R.id.noDialogButton).setOnClickListener { dialog.cancel() }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so changes made while away, for example in the terms web page,
        // are picked up.
        getUserSettings()
        getCountries()
    }

    private fun getUserSettings() {
        disposable.add(applySchedulers(api.userSettings)
                .subscribe(
                        {
                            userSettings = it
                            displayUserSettings()
                        },
                        { ErrorHandler.show(it) }))
    }

    private fun getCountries() {
        disposable.add(applySchedulers(api.getCountries())
                .subscribe(
                        {
                            countries = it
                            displayUserSettings()
                        },
                        { ErrorHandler.show(it) }))
    }

    internal fun displayUserSettings() {
        // Returns with nothing drawn until settings have loaded. A countries result that arrives
        // first is only stored.
        val onlineSettings = userSettings ?: return
        suppressPost = true
        // Matches codes ignoring case, so "se" matches "SE". If countries are not loaded or no
        // entry matches, the region field keeps its old text.
        countries?.firstOrNull { it.CountryCode.equals(onlineSettings.CountryCode, true) }?.let {
            view!!.findViewById<ButtonHolderView>(R.id.regionButtonHolderView).setContent(it.Name)
        }
        // Builds a list of name/state pairs, taken from the settings at this moment, for the
        // adapter.
        val partnerNotificationItems = onlineSettings.PartnerNotifications.map { RadioButtonItem(it.PartnerName, it.RecieveNotifications) }

        view!!.findViewById<SwitchCompat>(R.id.notifications_joyn_radio).isChecked = onlineSettings.ReceiveSystemNotifications

        view!!.findViewById<RecyclerView>(R.id.partnerList).layoutManager = LinearLayoutManager(context)
        // A new adapter is attached on every redraw, so the list always reflects the cached
        // settings.
        view!!.findViewById<RecyclerView>(R.id.partnerList).adapter = RadioButtonsRecyclerAdapter(partnerNotificationItems) { changedPosition, isChecked ->
            userSettings?.let {
                // A callback that reports the state already held sends no request, which avoids a
                // post loop after redraws.
                if (it.PartnerNotifications[changedPosition].RecieveNotifications == isChecked) {
                    return@RadioButtonsRecyclerAdapter
                }
                it.PartnerNotifications[changedPosition].RecieveNotifications = isChecked
                updateUserSettings(it) { displayUserSettings() }
            }
        }
        suppressPost = false
    }

    /**
     * Shows a blocking progress dialog for each request. doFinally closes it on success, error or
     * disposal. onComplete runs only on success.
     */
    internal fun updateUserSettings(settings: UserSettings, onComplete: () -> Any) {
        val dialog = ProgressDialog(context)
        dialog.show()

        disposable.add(applySchedulers(api.updateSettings(settings))
                .doFinally { dialog.dismiss() }
                .subscribe({ onComplete() }, { ErrorHandler.show(it) })
        )
    }

    private fun askRemoveUser() {
        val builder = android.app.AlertDialog.Builder(context)
                .setView(R.layout.dialog_remove_account)

        val dialog = builder.create()
        dialog.show()

        val checkbox = dialog.findViewById<CheckBox>(R.id.checkbox)
        val yesButton = dialog.findViewById<View>(R.id.yesDialogButton)
        yesButton.isEnabled = false

        yesButton.setOnClickListener {
            // On success the dialog closes and the user is logged out. On error the dialog stays
            // open so the user can retry.
            disposable.add(applySchedulers(api.deleteUser())
                    .subscribe({
                        dialog.dismiss()
                        activity?.let { activity -> logOutUser(activity, false, true) }
                    }, {
                        ErrorHandler.show(it)
                    }))
            // Logged on every tap, whether or not the deletion succeeds.
            Analytics.logEvent("delete_user", "engagement")
        }

        // Confirmation works the same way as the region change: Yes is enabled only while the box
        // is ticked.
        checkbox.setOnCheckedChangeListener { _, isChecked -> yesButton.isEnabled = isChecked }

        dialog.findViewById<View>(R.id.noDialogButton).setOnClickListener { dialog.cancel() }
    }
}
