/*
 * Card member details that can be parcelled between Android components, with a check that the
 * barcode is usable.
 */
package com.dallaren.joyn.data.model

import android.os.Parcelable
import com.dallaren.joyn.utils.isBarcodeFormatValid
import kotlinx.android.parcel.Parcelize
import java.util.Date

@Parcelize
data class CardMember(
    val Name: String?,
    val Number: String?,
    val ExpirationDate: Date?,
    val Barcode: Barcode?
) : Parcelable {
    /**
     * True only when the barcode's Value is non-blank and its Type passes isBarcodeFormatValid;
     * the && stops before Barcode!! when Barcode is null.
     */
    val hasValidBarcode: Boolean
        get() = Barcode?.Value.isNullOrBlank().not() && isBarcodeFormatValid(Barcode!!.Type)
}
