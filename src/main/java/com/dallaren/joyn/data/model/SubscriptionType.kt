/*
 * Parcelable subscription type classified by Id alone; Ids other than 1 and 3 match neither check.
 */
package com.dallaren.joyn.data.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class SubscriptionType(
    val Id : Int,
    val Text: String? = null
): Parcelable {
    fun isBasic(): Boolean {
        return Id == 1
    }

    fun isLoyalty(): Boolean {
        return Id == 3
    }
}
