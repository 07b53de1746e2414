/*
 * Stores one provider's display and feature settings as a Realm object, and each @SerializedName
 * key lets Gson fill the same fields from JSON.
 */
package com.dallaren.joyn.data.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

/**
 * Saving the Provider Settings into Realm DB.
 */
open class ProviderSettings : RealmObject() {

    /**
     * Defaults to -1 until a value is read or assigned.
     */
    @SerializedName("region")
    var region: Int = -1

    @SerializedName("name")
    var name = ""

    @SerializedName("logoImageUrl")
    var logoImageUrl = ""

    @SerializedName("providerIntId")
    var providerIntId: Int = -1

    /**
     * Grey fallback hex string, kept until a brand color is supplied.
     */
    @SerializedName("brandColorHex")
    var brandColorHex = "#C1C1C1"

    @SerializedName("brandTextColorHex")
    var brandTextColorHex = "#FFFFFF"

    @SerializedName("isLocationServicesEnabled")
    var isLocationServicesEnabled: Boolean = false

    @SerializedName("isCardPicturesEnabled")
    var isCardPicturesEnabled: Boolean = false

    @SerializedName("isTermsEnabled")
    var isTermsEnabled: Boolean = false

    /**
     * Nullable, unlike the other strings, so an absent barcode type stays distinct from an empty
     * one.
     */
    @SerializedName("defaultBarcodeType")
    var defaultBarcodeType: String? = null

    @SerializedName("membershipDeletionNotSupportedText")
    var membershipDeletionNotSupportedText = ""

    @SerializedName("memberMatchingProperty")
    var memberMatchingProperty = ""

    @SerializedName("supportsMembershipDeletion")
    var supportsMembershipDeletion: Boolean = false
}
