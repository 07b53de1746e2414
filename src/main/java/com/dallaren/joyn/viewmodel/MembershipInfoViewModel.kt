/*
 * Loads a provider-backed card's profile fields into the base view model and saves membership
 * changes for that provider. Profile fields are set at construction and again by refresh. Both
 * need a nonzero provider id and a card with profile fields, consents, barcode type and provider
 * settings all present. saveCard stops with a dialog for pending or pending-deletion cards.
 * Otherwise it runs the base updateMembership for providerId and reloads memberships on success
 * before calling onSuccess with null. Each failure path clears updating and calls onError with
 * null.
 */
package com.dallaren.joyn.viewmodel

import android.app.Activity
import android.app.Application
import android.os.Parcelable
import android.support.v7.app.AlertDialog
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataCallback
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.utils.applySchedulers
import io.reactivex.functions.Consumer

class MembershipInfoViewModel(app: Application, card: CardModel) : BaseMembershipInfoViewModel(app, card) {

    /**
     * ProviderId to update
     */
    val providerId: Int? = card.providerSettings?.providerIntId

    init {
        // A provider id of 0 is treated the same as a missing one, so no profile fields are
        // loaded.
        if (providerId != null && (providerId?.equals(0) == false) && cardModel != null) {
            val profileFields = cardModel!!.profileFields
            val profileConsents = cardModel!!.profileConsents
            val barcodeType = cardModel!!.barcodeType
            val providerSettings = cardModel!!.providerSettings
            // If any of the four values is missing, setProfileFields is skipped and the base
            // defaults remain.
            if (profileFields != null &&
                    profileConsents != null &&
                    barcodeType != null &&
                    providerSettings != null) {
                setProfileFields(profileFields,
                        profileConsents,
                        barcodeType,
                        providerSettings.isCardPicturesEnabled)
            }
        }
    }


    override fun saveCard(activity: Activity, onSuccess: Consumer<Parcelable>, onError: Consumer<Void>) {
        //Check if is pending or pending deletion
        if (cardModel != null && cardModel!!.isPendingDeletion || cardModel?.isPending == true) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.pending_deletion_title)
                .setMessage(R.string.pending_deletion_body)
                .setPositiveButton(activity.getString(R.string.Generic_ok)) { dialog, whichButton -> }.show()
            return
        }

        updating.value = true

        providerId?.let {
            // Adding the subscription to disposable lets it be disposed together with the view
            // model's other work.
            disposable.add(updateMembership(it)
                    .applySchedulers()
                    .doFinally { updating.value = false }
                    .subscribe({
                        // The reload is keyed by the card's providerId, not by the providerIntId
                        // field above; if that is null, neither callback fires.
                        cardModel?.providerId?.let {
                            DataManager.reloadMembershipsAndGetNewCard(it, false,
                                    object : DataCallback<String> {
                                        override fun onSuccess(data: String) {
                                            onSuccess.accept(null)
                                        }

                                        override fun onFail(errorMessage: String?) {
                                            // A failed reload is reported through onError like a
                                            // failed update.
                                            updating.value = false
                                            onError.accept(null)
                                        }
                                    })
                        }
                    }) {
                        // Also shows the throwable through showError, while a failed reload
                        // reports only onError.
                        updating.value = false
                        onError.accept(null)
                        showError(it)
                    })
        } ?: run {
            // Without provider settings there is nothing to update.
            updating.value = false
            onError.accept(null)
        }
    }


   fun refresh() {
       // A card id is needed to look up the reloaded card in DataManager.
       if (cardModel?.cardId == null) return

        // This local shadows the field, so the checks below use its non-null value.
        val providerId = providerId ?: return
        if ((providerId == null || providerId != 0).not()) return
        // Reads DataManager's stored copy; the four checks below match the ones in init.
        val refreshCardModel = DataManager.getCard(cardModel!!.cardId!!) ?: return
        val profileFields = refreshCardModel.profileFields ?: return
        val profileConsents = refreshCardModel.profileConsents ?: return
        val barcodeType = refreshCardModel.barcodeType ?: return
        val providerSettings = refreshCardModel.providerSettings ?: return
        setProfileFields(profileFields,
                profileConsents,
                barcodeType,
                providerSettings.isCardPicturesEnabled)
    }



}
