/*
 * Immutable display data holding a name, a Base64-encoded image and membercard with their own
 * update times, and listing flags; every property defaults to null.
 */
package com.dallaren.joyn.data.model

import java.time.LocalDateTime

data class NameAndLogo (

    val DisplayName: String? = null,
    val ImageBase64: String? = null,
    val ImageUpdatedAt: LocalDateTime? = null,
    val MembercardBase64: String? = null,
    val MembercardUpdatedAtUtc: LocalDateTime? = null,
    val TextColor: String? = null,
    val ShowInListing: Boolean? = null,
    val ShowInSearch: Boolean? = null,
    val BarcodeType: String? = null

    )
