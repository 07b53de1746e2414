/*
 * Holds one membership record that Gson fills from JSON by the serialized key names and Realm can
 * persist, with status checks exposed as derived flags.
 */
package com.dallaren.joyn.data.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

/**
 * Every parameter has a default, so Kotlin also generates the no-argument constructor Realm
 * requires; the class stays open so Realm can subclass it.
 */
open class Membership(
    @SerializedName("id")
    var id: String = "",

    @SerializedName("backImageUrl")
    var backImageUrl: String? = null,

    @SerializedName("frontImageUrl")
    var frontImageUrl: String? = null,

    @SerializedName("providerId")
    var providerId: String = "",

    @SerializedName("customerBarcodeType")
    var customerBarcodeType: String = "",

    @SerializedName("locationServicesEnabledByUser")
    var locationServicesEnabledByUser: Boolean = false,

    @SerializedName("data")
    var data: String = "",

    @SerializedName("settings")
    var settings: Settings? = null,

    @SerializedName("status")
    var status: String = "",

    @SerializedName("type")
    var membershipType: String = "",

    @SerializedName("createdAtUtc")
    var createdAtUtc: String = "",

    @SerializedName("updatedAtUtc")
    var updatedAtUtc: String = ""

) : RealmObject() {

    /**
     * Each flag is an exact, case-sensitive string match, so an unknown status leaves all three
     * false.
     */
    val isPending: Boolean
        get() = status == "Pending"

    val isPendingDeletion: Boolean
        get() = status == "PendingDeletion"

    val isDeleted: Boolean
        get() = status == "Deleted"

}
