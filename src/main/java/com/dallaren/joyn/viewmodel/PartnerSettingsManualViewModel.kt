/*
 * Edits a manual membership that is built from the card's fields when the view model is created,
 * then sends it to the API on save. The setters write straight into manualMembership. saveCard
 * copies in the current barcode first, then passes that same object to onSuccess once the update
 * completes.
 */
package com.dallaren.joyn.viewmodel

import android.app.Application
import android.os.Parcelable
import com.dallaren.joyn.data.model.ManualMembership
import com.dallaren.joyn.data.model.NewCard
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.parseDateObjectToStringBackEndFormat
import io.reactivex.functions.Consumer
import java.util.Date

class PartnerSettingsManualViewModel(application: Application, card: NewCard) : BasePartnerSettingsViewModel(application, card) {

    var selectedDate: Date? = null
        set(value) {
            // Assigning null throws here, before the field changes. setDate runs first, so the
            // membership's ValidTo always matches the stored date.
            setDate(value!!)
            field = value
        }

    /**
     * card.Name must be non-null, or construction throws.
     */
    val manualMembership: ManualMembership = ManualMembership(card.Id, card.Name!!,
            card.Member.Number, card.Member.Barcode?.Value, card.Member.Barcode?.Type,
            parseDateObjectToStringBackEndFormat(card.Member.ExpirationDate))

    init {
        loadFrontOfCard.value = true
        loadBackOfCard.value = true
    }

    fun setIssuerName(value: String) {
        manualMembership.Issuer = value
    }

    fun setMemberNumber(value: String) {
        manualMembership.MembershipNumber = value
    }

    fun setDate(date: Date) {
        manualMembership.ValidTo = parseDateObjectToStringBackEndFormat(date)
    }

    override fun saveCard(onSuccess: Consumer<Parcelable>) {
        updating.value = true
        manualMembership.setBarcode(barcode.value)
        api.updateManualMembership(manualMembership)
                .applySchedulers()
                .doFinally { updating.value = false }
                .subscribe({ onSuccess.accept(manualMembership) }, showError)
    }
}
