/*
 * Lets the user edit a card's issuer, membership number, barcode and expiry date, and saves the
 * edits as a ManualMembership through the API. The setters write only into the manualMembership
 * object, which starts as a copy of the card. saveCard shows a dialog and stops if the card is
 * pending deletion. Otherwise it sends manualMembership, reloads memberships through DataManager,
 * reports success and calls refresh. refresh rebuilds manualMembership from the reloaded card, so
 * tempIssuer and manualMembership follow that card after a save.
 */
package com.dallaren.joyn.viewmodel

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Parcelable
import android.support.v7.app.AlertDialog
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataCallback
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.data.model.ManualMembership
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.parseDateObjectToStringBackEndFormat
import io.reactivex.functions.Consumer
import java.util.Date

class MembershipInfoManualViewModel(application: Application, card: CardModel) : BaseMembershipInfoViewModel(application, card) {
    /**
     * This class's own card reference, replaced by refresh; saveCard checks the base class's
     * cardModel instead.
     */
    var card: CardModel
    var tempIssuer: String = ""
    var manualMembership: ManualMembership
    /**
     * Assigning null throws NullPointerException; a non-null date is first written into
     * manualMembership.ValidTo in backend format, then stored.
     */
    var selectedDate: Date? = null
        set(date) {
            if (date == null) throw NullPointerException()
            setDate(date)
            field = date
        }

    init {
        this.card = card
        // The validTo date is converted to the backend string format here, so every edit goes into
        // this copy until saveCard sends it.
        manualMembership = ManualMembership(card.uuid, card.issuer, card.membershipNumber, card.barcodeValue, card.barcodeType, parseDateObjectToStringBackEndFormat(card.validTo))
        loadFrontOfCard.value = true
        loadBackOfCard.value = true
        tempIssuer = card.issuer
    }

    fun setIssuerName(value: String) {
        manualMembership.Issuer = value
        tempIssuer = value
    }

    fun setMemberNumber(value: String) {
        manualMembership.MembershipNumber = value
    }

    fun setDate(date: Date) {
        manualMembership.ValidTo = parseDateObjectToStringBackEndFormat(date)
    }

    @SuppressLint("CheckResult")
    override fun saveCard(activity: Activity, onSuccess: Consumer<Parcelable>, onError: Consumer<Void>) {
        // No update is sent for a card pending deletion, and neither callback runs; the OK button
        // only closes the dialog.
        if (cardModel != null && cardModel!!.isPendingDeletion) {
            AlertDialog.Builder(activity)
                    .setTitle(R.string.pending_deletion_title)
                    .setMessage(R.string.pending_deletion_body)
                    .setPositiveButton(activity.getString(R.string.Generic_ok)) { _, _ -> }
                    .show()
            return
        }

        updating.value = true
        // A barcode in the base class's barcode value, if present, replaces the one copied from
        // the card.
        if (barcode.value != null) manualMembership.setBarcode(barcode.value!!)
        // doFinally clears updating after both success and error.
        api.updateManualMembership(manualMembership).applySchedulers().doFinally { updating.value = false }.subscribe({
            // If cardModel or its membershipId is null, onSuccess is never called.
            cardModel?.membershipId?.let {
                DataManager.reloadMembershipsAndGetNewCard(it, true, object : DataCallback<String> {
                    override fun onSuccess(data: String) {
                        onSuccess.accept(manualMembership)
                        refresh()
                    }
                })
            }
        }) { throwable: Throwable ->
            onError.accept(null)
            showError(throwable)
        }
    }

    fun refresh() {
        // If DataManager has no card for this id, the current state is kept.
        val refreshCard = DataManager.getCard(card.cardId) ?: return

        card = refreshCard
        tempIssuer = card.issuer
        // Rebuilding from the stored card discards any edits made after the last save.
        manualMembership = ManualMembership(card.uuid, card.issuer, card
                .membershipNumber, card.barcodeValue, card.barcodeType, parseDateObjectToStringBackEndFormat(card.validTo))
    }
}
