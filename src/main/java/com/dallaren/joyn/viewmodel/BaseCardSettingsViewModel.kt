/*
 * Base for card settings screens. It holds the card, exposes the card's notification settings, and
 * deletes either the card or its membership, sending any failure to showError. The companion
 * factory chooses the manual or the regular settings view model from the card's isManualCard flag.
 */
package com.dallaren.joyn.viewmodel

import android.app.Activity
import android.app.Application
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.data.model.CardNotificationSettings
import com.dallaren.joyn.utils.PublisherLiveData
import com.dallaren.joyn.utils.applySchedulers
import io.reactivex.functions.Action
import java.util.UUID

abstract class BaseCardSettingsViewModel(app: Application, val card: CardModel) : BaseViewModel(app) {
    val providerGuid = card.providerId
    val isPartnerCard = card.isPartnerCard

    val notifSettings: PublisherLiveData<CardNotificationSettings> by lazy {
        // providerId must parse as a UUID, or UUID.fromString throws. Because the property is
        // lazy, that happens on first access and not at construction.
        PublisherLiveData(api.getCardNotificationSettings(UUID.fromString(providerGuid)).toFlowable())
    }

    /**
     * Manual cards are deleted by their own uuid and all other cards by the provider id. Both
     * branches use the same endpoint with a different key.
     */
    fun deleteCard(onSuccess: Action) {
        if (card.isManualCard) {
            disposable.add(api.deleteCard(card.uuid)
                    .applySchedulers()
                    .subscribe(onSuccess, showError))
        } else {
            disposable.add(api.deleteCard(UUID.fromString(providerGuid))
                    .applySchedulers()
                    .subscribe(onSuccess, showError))
        }
    }

    fun deleteMembership(onSuccess: Action) {
        disposable.add(api.deleteMembership(UUID.fromString(providerGuid))
                .applySchedulers()
                .subscribe(onSuccess, showError))
    }

    companion object {

        @JvmStatic
        fun factory(activity: Activity, card: CardModel): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // modelClass is not consulted, so the card alone decides which subclass is built.
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return (if (card.isManualCard) CardSettingsManualViewModel(activity.application, card)
                else CardSettingsViewModel(activity.application, card)) as T
            }
        }
    }
}
