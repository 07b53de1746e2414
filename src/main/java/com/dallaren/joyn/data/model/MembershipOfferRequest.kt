/*
 * Carries a membership offer's texts, Base64 icon and image, delivery flags, time window and
 * segment or selection targeting; all fields are nullable and default to null.
 */
package com.dallaren.joyn.data.model

data class MembershipOfferRequest(
	val Id: java.util.UUID? = null,
	val Name: String? = null,
	val Description: String? = null,
	val Title: String? = null,
	val Ingress: String? = null,
	val Body: String? = null,
	val IconBase64: String? = null,
	val ImageBase64: String? = null,
	val ImageAspectRatio: Double? = null,
	val IsAnOffer: Boolean? = null,
	val IsImportant: Boolean? = null,
	val SendAppPush: Boolean? = null,
	val SendToNewUsersWithinTimespan: Boolean? = null,
	val SendToExistingUsers: Boolean? = null,
	val StartTimeUtc: java.time.LocalDateTime? = null,
	val ExpirationTimeUtc: java.time.LocalDateTime? = null,
	val IsPublicOffer: Boolean? = null,
	val SegmentId: Int? = null,
	val SelectionId: java.util.UUID? = null)
