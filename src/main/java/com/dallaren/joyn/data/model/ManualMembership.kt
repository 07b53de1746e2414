/*
 * Holds a manually entered membership card, parcelable for passing between Android components,
 * whose barcode value and type are set together.
 */
package com.dallaren.joyn.data.model

import kotlinx.android.parcel.Parcelize
import android.os.Parcelable
import java.util.UUID

@Parcelize
data class ManualMembership (

    val ManualMembershipGuid: UUID,
    var Issuer: String,
    var MembershipNumber: String? = null,
    var Barcode: String? = null,
    var BarcodeType: String? = null,
    var ValidTo: String? = null
) : Parcelable {
    /**
     * A null barcode clears both fields.
     */
    fun setBarcode(value: Barcode?) {
        Barcode = value?.Value
        BarcodeType = value?.Type
    }
}
