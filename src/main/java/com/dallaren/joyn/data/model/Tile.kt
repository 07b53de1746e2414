/*
 * Holds a tile's name, icon, notification count and optional per-platform store and app links.
 * @Parcelize generates the Parcelable code from the constructor properties.
 */
package com.dallaren.joyn.data.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Tile(
    val Id: Int,
    val Type: String,
    val Icon: String,
    var Name: String,
    var Notifications: Int,
    var IosStoreUrl: String? = null,
    var IosAppUrl: String? = null,
    var AndroidStoreUrl: String? = null,
    var AndroidAppUrl: String? = null,
    @SerializedName("CreatedAtUtc")
    var CreatedAtUtc: String? = "",
    @SerializedName("UpdatedAtUtc")
    var UpdatedAtUtc: String? = ""
) : Parcelable
