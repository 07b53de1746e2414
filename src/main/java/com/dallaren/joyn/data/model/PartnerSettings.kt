/*
 * Parcelable record of one partner membership: number, barcode, expiry, notification flag and
 * subscription type, kept only as a deprecated model.
 */
package com.dallaren.joyn.data.model

import android.os.Parcelable
import java.util.Date
import kotlinx.android.parcel.Parcelize

/**
 * Notifications and SubscriptionType have no defaults, so every caller must pass them.
 */
@Parcelize
@Deprecated("use custom fields")
data class PartnerSettings(
        val JoynMemberId: Int? = null,
        val JoynPartnerId: Int? = null,
        val Name: String? = null,
        var MembershipNumber: String? = null,
        var Barcode: String? = null,
        var ExpireDate: Date? = null,
        var Notifications: Boolean,
        var BarcodeType: String? = null,
        var SubscriptionType: SubscriptionType
) : Parcelable{
        /**
         * Copies Value and Type from the given barcode; passing null clears both fields to null.
         */
        fun setBarcode(value: Barcode?){
                Barcode = value?.Value
                BarcodeType = value?.Type
        }
}
