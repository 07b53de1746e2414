/*
 * Holds a membership record that Gson fills from the JSON key in each annotation; the key "type"
 * goes to membershipType. Fields absent from JSON keep their empty-string, null or empty-map
 * defaults.
 */
package com.dallaren.joyn.data.model

import com.google.gson.annotations.SerializedName

open class TemporaryMembership(
    @SerializedName("id")
    var id: String = "",
    @SerializedName("providerId")
    var providerId: String = "",
    @SerializedName("customerBarcodeType")
    var customerBarcodeType: String = "",
    @SerializedName("settings")
    var settings: TemporarySettings? = null,
    @SerializedName("backImageUrl")
    var backImageUrl: String? = null,
    @SerializedName("frontImageUrl")
    var frontImageUrl: String? = null,
    @SerializedName("data")
    var data: Map<String, Any> = emptyMap(),
    @SerializedName("status")
    var status: String = "",
    @SerializedName("type")
    var membershipType: String = "",
    @SerializedName("createdAtUtc")
    var createdAtUtc: String = "",
    @SerializedName("updatedAtUtc")
    var updatedAtUtc: String = ""
) {
    /**
     * Each status check is an exact, case-sensitive match, so the empty default or any unlisted
     * status makes all three return false.
     */
    fun isPending() = status == "Pending"
    fun isPendingDeletion() = status == "PendingDeletion"
    fun isDeleted() = status == "Deleted"
}
