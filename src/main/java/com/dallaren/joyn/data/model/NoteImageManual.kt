/*
 * Immutable image record with URLs and optional Base64 content; every property defaults to null.
 */
package com.dallaren.joyn.data.model

data class NoteImageManual (

    val Id: Int? = null,
    val FileName: String? = null,
    val FileType: String? = null,
    val Url: String? = null,
    val ThumbnailUrl: String? = null,
    val ImageAsBase64String: String? = null

    )
