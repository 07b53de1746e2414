/*
 * Immutable data class holding one partner's contact text, map position and per-section display
 * flags.
 */
package com.dallaren.joyn.data.model

/**
 * Text fields default to null, but both map coordinates and all five Show flags have no default
 * and must be passed to the constructor.
 */
data class PartnerContactTile(
    val JoynPartnerId: Int? = null,
    val DisplayName: String? = null,
    val Website: String? = null,
    val Street: String? = null,
    val PostCode: String? = null,
    val City: String? = null,
    val Phone: String? = null,
    val Email: String? = null,
    val MapLatitude: Double,
    val MapLongitude: Double,
    val ShowPhoneField: Boolean,
    val ShowEmailField: Boolean,
    val ShowAddressField: Boolean,
    val ShowMapField: Boolean,
    val ShowBodyField: Boolean,
    val MarkdownBody: String? = null
)
