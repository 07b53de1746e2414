/*
 * Holds one partner record as an immutable value, with plain fields plus nested SubscriptionType,
 * Industry and Country objects beside their numeric ids.
 */
package com.dallaren.joyn.data.model

import java.time.LocalDateTime
import java.util.UUID

/**
 * Every property is nullable and defaults to null, so any subset can be supplied and the rest stay
 * null. Equality and copy cover all properties, nested objects included. Nothing links each id to
 * its nested object, and the LocalDateTime values carry no zone or offset.
 */
data class Partner(
    val Id: Int? = null,
    val PartnerGuid: UUID? = null,
    val GroupId: Int? = null,
    val PartnerId: Int? = null,
    val DisplayName: String? = null,
    val Website: String? = null,
    val Street: String? = null,
    val PostCode: String? = null,
    val City: String? = null,
    val SubscriptionTypeId: Int? = null,
    val SubscriptionType: SubscriptionType? = null,
    val CountryId: Int? = null,
    val Active: Boolean? = null,
    val IndustryId: Int? = null,
    val Industry: Industry? = null,
    val Country: Country? = null,
    val Phone: String? = null,
    val Email: String? = null,
    val LogoImgUrl: String? = null,
    val AllowAutomaticUpdate: Boolean? = null,
    val AllowInAppRegistration: Boolean? = null,
    val TextColorHex: String? = null,
    val CreatedAtUtc: LocalDateTime? = null,
    val MembercardUpdatedAtUtc: LocalDateTime? = null,
    val BarcodeType: String? = null,
    val ShowInListing: Boolean? = null,
    val ShowInSearch: Boolean? = null
)
