/*
 * Holds a card definition that Realm stores and Gson fills from JSON, with each field bound to the
 * key named in its SerializedName. There are plain text fields, a list of tiles, and optional
 * profile fields and consents. The init block fills every non-null field, so the object is
 * complete before any data is assigned.
 */
package com.dallaren.joyn.data.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmObject

open class CardDefinition : RealmObject() {
    @SerializedName("providerId")
    lateinit var providerId: String
    @SerializedName("id")
    lateinit var id: String
    @SerializedName("imageUrl")
    lateinit var imageUrl: String
    @SerializedName("cardTextLineOne")
    lateinit var cardTextLineOne: String
    @SerializedName("cardTextLineTwo")
    lateinit var cardTextLineTwo: String
    @SerializedName("cardTextLineThree")
    lateinit var cardTextLineThree: String
    @SerializedName("textColorHex")
    lateinit var textColorHex: String
    @SerializedName("barcodePropertyName")
    lateinit var barcodePropertyName: String
    @SerializedName("createdAtUtc")
    lateinit var createdAtUtc: String
    @SerializedName("updatedAtUtc")
    lateinit var updatedAtUtc: String
    @SerializedName("tiles")
    lateinit var tiles: RealmList<CardTile>
    /**
     * These three fields are nullable and start as null, unlike the fields above, so readers must
     * check for null.
     */
    @SerializedName("profileFields")
    var profileFields: RealmList<Field>? = null
    @SerializedName("profileConsents")
    var profileConsents: RealmList<Consents>? = null
    @SerializedName("matchingValue")
    var matchingValue: String? = null

    /**
     * Gives each lateinit field a value at construction, so reading one before data arrives yields
     * "" or an empty list instead of throwing.
     */
    init {
        providerId = ""
        id = ""
        imageUrl = ""
        cardTextLineOne = ""
        cardTextLineTwo = ""
        cardTextLineThree = ""
        textColorHex = ""
        barcodePropertyName = ""
        createdAtUtc = ""
        updatedAtUtc = ""
        tiles = RealmList()
    }
}
