/*
 * Holds one membership message as a plain data class, without Parcelable, typed by
 * MembershipOfferAdmin.MessageTypeE.
 */
package com.dallaren.joyn.data.model

import java.util.Date
import java.util.UUID

/**
 * Equality and hashCode cover every field, including IsRead.
 */
data class MembershipMessage(
		val Id: UUID,
		val PartnerId: Int,
		val InstanceId: Long,
		val Title: String,
		val Ingress: String? = null,
		val Body: String? = null,
		val IconUrl: String? = null,
		val ImageUrl: String? = null,
		val SendtAtUtc: Date,
		val ValidToUtc: Date,
		val IsRead: Boolean,
		val IsImportant: Boolean,
		val Type: MembershipOfferAdmin.MessageTypeE,
		val UrlContent: String?
)
