/*
 * Carries one membership's registration details as a Parcelable data class; several nullable
 * fields default to null.
 */
package com.dallaren.joyn.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.util.UUID

/**
 * Parcelize builds the parcel code; ShowRegistrationNotFound, the only var, starts false.
 */
@Parcelize
data class MembershipForRegistration(
		val Id: Int,
		val ParterGuid: UUID,
		val Name: String,
		val LogoUrl: String? = null,
		val BrandColorHex: String,
		val SubscriptionType: SubscriptionType,
		val PromotionInfo: PromotionInformation?,
		val MembershipNotFoundText: String? = null,
		val RegistrationUrl: String? = null,
		val AllowInAppRegistration: Boolean? = null,
		var ShowRegistrationNotFound: Boolean = false
) : Parcelable
