/*
 * Holds one membership offer or message record as an immutable value (text, icon and image data,
 * timing, publication flags, counts), with a nested enum giving each message type an Int code.
 */
package com.dallaren.joyn.data.model

import java.time.LocalDateTime
import java.util.UUID

/**
 * Every property defaults to null, so callers may pass any subset by name; the generated equals,
 * hashCode and copy cover all of them.
 */
data class MembershipOfferAdmin (
    val Id: UUID? = null,
    val Name: String? = null,
    val Description: String? = null,
    val Title: String? = null,
    val Ingress: String? = null,
    val Body: String? = null,
    val IconUrl: String? = null,
    val ImageUrl: String? = null,
    val MessageType: MessageTypeE? = null,
    val CreatedAtUtc: LocalDateTime? = null,
    val UpdatedAtUtc: LocalDateTime? = null,
    val IsPublished: Boolean? = null,
    val IsStopped: Boolean? = null,
    val IsAnOffer: Boolean? = null,
    val IsImportant: Boolean? = null,
    val Status: String? = null,
    val StartTimeUtc: LocalDateTime? = null,
    val ExpirationTimeUtc: LocalDateTime? = null,
    val RecieversCount: Int? = null,
    val ReadCount: Int? = null,
    val IsPublicOffer: Boolean? = null,
    val SendAppPush: Boolean? = null,
    val SegmentId:Int? = null,
    val IconBase64: String? = null,
    val ImageBase64: String? = null,
    val SelectionId: UUID? = null,
    val SendingId: UUID? = null
) {
    /**
     * Each constant stores its Int in value, set apart from its ordinal; for example COUPON
     * carries 3.
     */
    enum class MessageTypeE(val value: Int) {
        ALL(0),
        OFFER(1),
        INFO(2),
        COUPON(3)
    }
}
