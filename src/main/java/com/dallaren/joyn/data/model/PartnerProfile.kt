/*
 * Immutable data class describing a partner's profile, subscription type and listing visibility.
 */
package com.dallaren.joyn.data.model

import java.time.LocalDateTime

/**
 * Every property is nullable and defaults to null, so PartnerProfile() with no arguments is valid;
 * Created, a LocalDateTime, holds no time zone or offset.
 */
data class PartnerProfile(
    val Id: Int? = null,
    val PartnerId: Int? = null,
    val BillingId: Int? = null,
    val PartnerName: String? = null,
    val OrgNo: String? = null,
    val ServiceProvider: String? = null,
    val Active: Boolean? = null,
    val Created: LocalDateTime? = null,
    val Type: SubscriptionType? = null,
    val Industry: String? = null,
    val ShowInListing: Boolean? = null,
    val ShowInSearch: Boolean? = null
)
