/*
 * CardModel combines a provider's card definition with a user's membership into one flat object
 * for display. merge first copies the membership through fromMembership, which parses its JSON
 * into the data map. It then picks one card definition and copies its look and profile lists.
 * Finally it fills placeholders in tile URLs and card text lines from data, and copies matching
 * data values into profile fields and consents. Most getters read the shared data map through
 * getDynamicDataField, and validTo reloads that map from the default Realm before reading it.
 */
package com.dallaren.joyn.data.model

import android.text.TextUtils
import com.google.gson.Gson
import com.dallaren.joyn.utils.isBarcodeFormatValid
import com.dallaren.joyn.utils.parseDateToDisplayDate
import io.realm.Realm
import java.text.ParseException
import java.util.Date
import java.util.HashMap
import java.util.UUID

/**
 * Junction between Card and Membership
 */
class CardModel {

    var providerId: String = ""
    var providerSettings: ProviderSettings? = ProviderSettings()

    var cardId: String = ""
    var imageUrl: String = ""
    var textColorHex: String = "#FFFFFF"
    var barcodePropertyName: String = ""
    var createdAtUtcCard: String = ""
    var updatedAtUtcCard: String = ""
    var tiles: List<CardTile> = emptyList()
    var profileFields: List<Field>? = null
    var profileConsents: List<Consents>? = null
    var locationServicesEnabledByUser: Boolean? = null

    //Membership
    var membershipId: String = ""
    var customerBarcodeType: String = ""
    var status: String = ""
    var membershipType: String = ""
    var createdAtUtcMembership: String = ""
    var updatedAtUtcMembership: String = ""

    var frontImageUrl: String? = null
    var backImageUrl: String? = null

    /**
     * Holds the membership's JSON data as parsed by Gson. It is replaced only when parsing yields
     * a non-null map; otherwise the previous map stays.
     */
    var data: HashMap<String, Any>? = HashMap()
    var cardTextLineOne: String = ""
    var cardTextLineTwo: String = ""
    var cardTextLineThree: String = ""

    val isPartnerCard: Boolean get() {
        return membershipType == "Partner"
    }

    val isBasicCard: Boolean get() {
        return membershipType == "Manual"
    }

    val isManualCard: Boolean get() {
        // A card with an empty providerId counts as manual, and uuid then reads membershipId
        // instead.
        return TextUtils.isEmpty(providerId)
    }

    val isPending: Boolean get() {
        return status == "Pending"
    }

    val isPendingDeletion: Boolean get() {
        return status == "PendingDeletion"
    }

    val isDeleted: Boolean get() {
        return status == "Deleted"
    }

    fun merge(
        card: Card,
        membership: Membership
    ) {
        this.providerId = card.providerId
        providerSettings = card.providerSettings
        val cardDefinitions = card.cardDefinitions
        var cardDefinition: CardDefinition? = null

        // This must run before matching, because the matching below reads values from data through
        // getDynamicDataField.
        fromMembership(membership)

        // With exactly one definition it is used as is, whatever its matchingValue.
        if (cardDefinitions.size == 1) {
            cardDefinition = cardDefinitions.first()
        } else {
            // A definition matches when its non-blank matchingValue equals the data value named by
            // memberMatchingProperty. If several match, forEach keeps overwriting, so the last one
            // wins.
            cardDefinitions.forEach { definition ->
                if (providerSettings != null && definition.matchingValue != null && definition.matchingValue!!.isNotBlank() &&
                    definition.matchingValue == getDynamicDataField(providerSettings!!.memberMatchingProperty)
                ) {
                    cardDefinition = definition
                }
            }
            // The fallback is the last definition whose matchingValue is null. If there is none,
            // cardDefinition stays null, and every card field keeps its previous value.
            if (cardDefinition == null) {
                cardDefinitions.forEach {
                    if (it.matchingValue == null) {
                        cardDefinition = it
                    }
                }
            }
        }

        cardDefinition?.let {
            this.cardId = it.id
            this.imageUrl = it.imageUrl
            this.textColorHex = it.textColorHex
            this.barcodePropertyName = it.barcodePropertyName
            this.profileFields = it.profileFields
            this.profileConsents = it.profileConsents
            this.createdAtUtcCard = it.createdAtUtc
            this.updatedAtUtcCard = it.updatedAtUtc
            this.tiles = it.tiles

            this.tiles.forEach { cardTile ->
                cardTile.apply {
                    if (!webUrl.isNullOrBlank()) {
                        // URLs are rewritten in place on the CardTile objects taken from the
                        // definition's tiles list.
                        webUrl = buildFormattedUrl(webUrl!!)
                    }
                }
            }
            // This overrides the value fromMembership set. It becomes "" when settings or its
            // customBarcodeType is null.
            this.customerBarcodeType = membership.settings?.customBarcodeType ?: ""
        }

        cardDefinition?.let {
            this.cardTextLineOne = buildFormattedString(it.cardTextLineOne)
            this.cardTextLineTwo = buildFormattedString(it.cardTextLineTwo)
            this.cardTextLineThree = buildFormattedString(it.cardTextLineThree)
        }

        // This runs after the profile lists are assigned, so it fills the lists of the chosen
        // definition.
        mergeDynamicDataFields()

    }

    /**
     * Each pass resolves the first "{" and the first "}", and replace swaps every copy of that
     * token. For example, "a/${id}" with id = 7 gives the token "${id}", so the result is "a/7". A
     * "{" at index 0, or one with no "}", makes substring throw.
     */
    private fun buildFormattedUrl(url: String): String {
        var formattedUrl = url
        while (formattedUrl.indexOf("{") != -1) {
            val startIndex = formattedUrl.indexOf("{")
            val endIndex = formattedUrl.indexOf("}")

            // The replaced token also swallows the character right before "{"
            val entireToken = formattedUrl.substring(startIndex - 1, endIndex + 1)
            val placeholderName = formattedUrl.substring(startIndex + 1, endIndex )

            val dynamicValue = getDynamicDataField(placeholderName)
            formattedUrl = formattedUrl.replace(entireToken, dynamicValue)
        }
        return formattedUrl
    }

    /**
     * For example, "[issuer] [membershipNumber]" with issuer = Acme and membershipNumber = 12
     * gives "Acme 12". A missing key adds an empty word, so inner spaces can double.
     */
    private fun buildFormattedString(text: String): String {
        var formattedString = ""
        // Each space-separated word is a placeholder wrapped in one delimiter character on each side
        text.trim().split(" ").forEach {
            // An empty line or a one-character word holds no placeholder.
            if (it.length < 2) return@forEach
            formattedString += "${getDynamicDataField(it.substring(1, it.length - 1))} "
        }

        return formattedString.trim()
    }

    private fun mergeDynamicDataFields() {
        this.profileFields?.forEach {
            // Values go through toString. A number that Gson parsed into a Double therefore
            // becomes a string such as "12.0".
            this.data?.get(it.memberProperty)?.let { dynamicDataField -> it.value = dynamicDataField.toString() }
        }

        this.profileConsents?.forEach {
            this.data?.get(it.memberProperty)?.let { dynamicDataField -> it.value = dynamicDataField.toString() }
        }
    }

    fun fromMembership(
        membership: Membership,
        isManual: Boolean = false
    ) {
        // A manual card gets fresh ProviderSettings so that its name can be set to the issuer
        // below.
        if (isManual) providerSettings = ProviderSettings()

        this.customerBarcodeType = membership.customerBarcodeType
        membership.data?.let {
            val data = Gson().fromJson(it, HashMap<String, Any>()::class.java)
            if (data != null) this.data = data
        }

        this.status = membership.status
        this.membershipId = membership.id
        this.createdAtUtcMembership = membership.createdAtUtc
        this.updatedAtUtcMembership = membership.updatedAtUtc
        this.backImageUrl = membership.backImageUrl
        this.frontImageUrl = membership.frontImageUrl
        this.membershipType = membership.membershipType
        this.locationServicesEnabledByUser = membership.settings?.locationServicesEnabledByUser

        // cardId falls back to the membership id only while no definition has set it. Inside merge
        // this runs first, so a chosen definition then overwrites it.
        if (this.cardId.isEmpty()) {
            this.cardId = membership.id

            if (isManual) {
                providerSettings?.name = issuer
            }
        }

    }

    val uuid: UUID get() {
        if (!isManualCard) {
            // UUID.fromString throws IllegalArgumentException when the id is not in UUID form.
            return UUID.fromString(providerId)
        } else {
            return UUID.fromString(membershipId)
        }
    }

    /**
     * The barcode type is looked up in this order: customer type, then provider default, then the
     * "joyn:barcodeType" data key. Only "joyn:barcode" is checked, unlike barcodeValue, which also
     * falls back to "barcode".
     */
    fun hasValidBarcode(): Boolean {
        if (data.isNullOrEmpty()) return false

        val barcode = data!!["joyn:barcode"]
        var barcodeType = if (customerBarcodeType.isEmpty()) {
            providerSettings?.defaultBarcodeType ?: ""
        } else {
            customerBarcodeType
        }
        if (barcodeType.isBlank()) {
            // The cast throws ClassCastException when the stored value is not a string.
            barcodeType = data!!["joyn:barcodeType"] as String? ?: ""
        }

        return !(barcode == null || barcode.toString().isBlank() ||
                !isBarcodeFormatValid(barcodeType))
    }

    val isExpired: Boolean get() {
        // This is false when validTo is null, either because the date is missing or because it
        // fails to parse. Reading validTo also reloads data from Realm.
        return validTo?.compareTo(Date())?.let { it < 0 } ?: false
    }

    val barcodeValue: String? get() {
        if (data.isNullOrEmpty()) return null

        var barcode = data!!["joyn:barcode"]
        // A missing or blank "joyn:barcode" falls back to "barcode". The result is null only when
        // data is empty, and "" when neither key holds a value.
        if (barcode == null || barcode.toString().isBlank()) {
            barcode = data!!["barcode"]
        }

        if (barcode == null) {
            return ""
        }

        return barcode.toString()
    }

    val issuer: String get() {
        return getDynamicDataField("issuer")
    }

    val membershipNumber: String? get() {
        return getDynamicDataField("membershipNumber")
    }

    val validTo: Date? get() {
        // Partner and Manual memberships read externalExpiryDateUtc, while every other type reads
        // validTo. Only a ParseException is turned into null.
        val validToDate =
            if (isPartnerCard || isBasicCard) {
                getDynamicDataField("externalExpiryDateUtc", true)
            } else {
                getDynamicDataField("validTo", true)
            }
        return try {
            parseDateToDisplayDate(validToDate)
        } catch (e: ParseException) {
            null
        }
    }

    /**
     * This returns "" when data is empty, when the key is absent or when its value is null. With
     * forceRefresh, data is replaced only if the stored membership exists, has data, and that data
     * parses to a non-null map.
     */
    private fun getDynamicDataField(field: String, forceRefresh: Boolean = false): String {
        // This reloads the membership from the default Realm, so data reflects the latest stored
        // copy before it is read. The instance is closed once the copy is read.
        if (forceRefresh) {
            Realm.getDefaultInstance().use { realm ->
                val newMembership = realm
                    .where(Membership::class.java).equalTo("id", membershipId).findFirst()
                if (newMembership?.data != null) {
                    val newData = Gson().fromJson(newMembership.data, HashMap<String, Any>()::class.java)
                    if (newData != null) this.data = newData
                }
            }
        }

        if (data.isNullOrEmpty()) return ""

        val result = data!![field]
        result?.let {
            return it.toString()
        }
        return ""
    }

    /**
     * Falls back from customer type to provider default, then to the "joyn:barcodeType" data key,
     * then to the "barcodeType" key, returning "" if none is set.
     */
    var barcodeType: String? get() {
        val barcode: String? = if (customerBarcodeType.isEmpty()) {
            providerSettings?.defaultBarcodeType
        } else {
            customerBarcodeType
        }

        return if (!barcode.isNullOrBlank()) barcode else {
            getDynamicDataField("joyn:barcodeType")
                .ifBlank {
                    getDynamicDataField("barcodeType")
                }
        }
    }
    set(barcodeType) {
        // Setting null stores "", so the getter falls back to the provider default again.
        this.customerBarcodeType = barcodeType ?: ""
    }

    /**
     * Returns the first invalid field, or null when all fields are valid or profileFields is null.
     */
    fun findInvalidField() = profileFields?.find { it.isNotValid() }

    fun findInvalidConsent() = profileConsents?.find { it.isNotValid }
}
