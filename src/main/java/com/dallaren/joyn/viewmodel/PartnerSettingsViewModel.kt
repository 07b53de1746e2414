/*
 * Loads partner settings and custom profile fields for the card's provider, lets the user toggle
 * notifications, and saves the settings through the API. For cards that are not partner cards, a
 * save also updates the membership after the settings call completes. onSuccess receives the
 * settings object.
 */
package com.dallaren.joyn.viewmodel

import android.app.Application
import android.os.Parcelable
import com.dallaren.joyn.data.model.NewCard
import com.dallaren.joyn.data.model.PartnerSettings
import com.dallaren.joyn.utils.PublisherLiveData
import com.dallaren.joyn.utils.applySchedulers
import io.reactivex.functions.Consumer

class PartnerSettingsViewModel(app: Application, memberCard: NewCard) : BasePartnerSettingsViewModel(app, memberCard) {

    /**
     * The property is lazy, so the request is built on first read, after providerId below has been
     * initialized.
     */
    internal val partnerSettings: PublisherLiveData<PartnerSettings> by lazy {
        PublisherLiveData(
                api.getPartnerSettingsTile(providerId).toFlowable())
    }

    private val providerId = memberCard.ProviderId
    private val isPartnerCard = memberCard.IsPartner

    init {
        disposable.add(api.getCustomProfileFields(providerId)
                .applySchedulers()
                .subscribe({ setProfileFields(it) }, showError))
    }

    fun setNotifications(checked: Boolean) {
        // Nothing happens until the settings have loaded, and an unchanged value skips the save.
        val settings = partnerSettings.value ?: return
        if (settings.Notifications == checked) {
            return // No need to make a server call.
        }
        settings.Notifications = checked
        // The empty consumer means the toggle is saved without a success callback.
        saveCard(Consumer { })
    }

    override fun saveCard(onSuccess: Consumer<Parcelable>) {
        updating.value = true
        val settings = partnerSettings.value ?: return
        settings.setBarcode(barcode.value)

        var updateCall = api.updatePartnerSettings(settings)

        if (!isPartnerCard) {
            // The membership is updated after the settings have been saved.
            updateCall = updateCall.andThen(updateMembership(providerId))
        }

        disposable.add(updateCall
                .applySchedulers()
                .doFinally { updating.value = false }
                .subscribe({ onSuccess.accept(settings) }, showError))
    }
}
