/*
 * Optional promotion fields, made Parcelable by @Parcelize so instances can travel in Intents or
 * Bundles.
 */
package com.dallaren.joyn.data.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class PromotionInformation(
    val PartnerId: Int? = null,
    val CampaignImageUrl: String? = null,
    val Body: String? = null
) : Parcelable
