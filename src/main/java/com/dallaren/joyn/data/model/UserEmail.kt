/*
 * Describes one email address of a user, with its id, verification state and primary flag, all
 * required.
 */
package com.dallaren.joyn.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class UserEmail (
        val Id :Int,
        val Email :String,
        val Verified :Boolean,
        val IsPrimary :Boolean) : Parcelable
