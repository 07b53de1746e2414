/*
 * Parcelable holder for one note image's file details, links and optional Base64 content.
 */
package com.dallaren.joyn.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parcel code from these properties, all of which may be null.
 */
@Parcelize
data class NoteImage (
    val Id: Int? = null,
    var FileName: String? = null,
    var FileType: String? = null,
    var Url: String? = null,
    var ThumbnailUrl: String? = null,
    var ImageAsBase64String: String? = null): Parcelable
