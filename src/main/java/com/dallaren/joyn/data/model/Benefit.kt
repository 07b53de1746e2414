/*
 * Parcelable benefit record holding its display text, image, publish state and UTC validity
 * window, with every field nullable.
 */
package com.dallaren.joyn.data.model

import android.os.Parcelable
import java.util.Date
import kotlinx.android.parcel.Parcelize

/**
 * The last five properties have no defaults, so each constructor call must pass them, even as
 * null.
 */
@Parcelize
data class Benefit (
        val Id: Int?,
        val Name: String?,
        val HeaderText: String? = null,
        val Ingress: String? = null,
        val Url: String? = null,
        val ImageBase64: String? = null,
        val Body: String? = null,
        val CreatedAtUtc: Date? = null,
        val UpdatedAtUtc: Date? = null,
        val IsPublished: Boolean? = null,
        val IsStopped: Boolean? = null,
        val Status: String? = null,
        val StartTimeUtc: Date?,
        val ExpirationTimeUtc: Date?,
        val ShowPublic: Boolean?,
        val ShowDetailsPublic: Boolean?,
        val ExternalUrl: String?
) : Parcelable
