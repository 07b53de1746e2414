/*
 * Settings view model for non-manual cards that saves changes to the push-notification switch.
 * setNotifications changes the current notifSettings object in place and then calls saveCard.
 * saveCard sends the settings only for partner cards, and on success reports the location-services
 * flag to DataManager.
 */
package com.dallaren.joyn.viewmodel

import android.app.Application
import android.os.Parcelable
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.utils.applySchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.UUID

class CardSettingsViewModel(app: Application, card: CardModel) :
    BaseCardSettingsViewModel(app, card) {
    fun setNotifications(checked: Boolean) {
        val value = notifSettings.value ?: return
        // If the value is unchanged, no request is sent.
        if (value.ReceivePushNotifications == checked) {
            return
        }
        // The object is changed in place without setting the LiveData again, so observers of
        // notifSettings are not notified.
        value.ReceivePushNotifications = checked
        // The callbacks are empty, and saveCard never calls them; failures are still shown through
        // showError.
        saveCard(Consumer {}, Consumer{})
    }

    private fun saveCard(onSuccess: Consumer<Parcelable>, onError: Consumer<Void>) {
        // For other cards the change stays only in memory.
        if (!isPartnerCard)
        //we only save partner cards
        {
            return
        }
        val settings = notifSettings.value ?: return
        val providerId = UUID.fromString(card.providerId)
        disposable.add(
            api.updateCardNotificationSettings(providerId, settings)
                .applySchedulers()
                .subscribe(Action {
                    DataManager.onMembershipNotificationsUpdated(
                        providerId, settings.LocationServicesEnabled?:false
                    )
                }, Consumer<Throwable> { showError(it) }))
    }
}
