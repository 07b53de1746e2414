/*
 * Immutable summary of one partner; every property is nullable and defaults to null, so any subset
 * can be set.
 */
package com.dallaren.joyn.data.model

import java.util.UUID

data class PartnerShort(
    val Id: Int? = null,
    val GroupId: Int? = null,
    val PartnerId: Int? = null,
    val PartnerGuid: UUID? = null,
    val DisplayName: String? = null,
    val TextColorHex: String? = null,
    val SubscriptionType: SubscriptionType? = null,
    val Active: Boolean? = null
)
