/*
 * Holds a card as a Parcelable value so it can pass between Android components, and derives its
 * state from ProviderId, the private Status text and the member's expiration date.
 */
package com.dallaren.joyn.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.util.Date
import java.util.UUID

@Parcelize
data class NewCard(
    val BrandColorHex       : String?,
    val BrandNameColorHex   : String?,
    val ProviderLogoUrl     : String?,
    val ProviderId          : Int,
    val Id                  : UUID,
    val Name                : String?,
    val Member              : CardMember,
    val ImgUrl              : String?,
    val TextColor           : String?,
    val LocationServicesEnabledByUser   : Boolean?,
    val LocationServicesSupportedByProvider : Boolean?,
    val IsPartner           : Boolean,
    val SupportsMembershipDeletion  : Boolean = false,
    val MembershipDeletionNotSupportedText  : String? = null,
    private val Status      : String,
    val Tiles               : List<Tile>?,
    var Notifications       : Int
) : Parcelable {
    /**
     * A ProviderId of zero marks the card as manual.
     */
    fun isManualCard() = ProviderId == 0

    fun isPending() = Status == "Pending"
    /**
     * Expired only when an expiration date exists and is before the current time; a null date
     * counts as not expired.
     */
    fun isExpired() = Member.ExpirationDate?.let {
        it.compareTo(Date()) < 0
    } ?: false
    fun isPendingDeletion() = Status == "PendingDeletion"
    fun isDeleted() = Status == "Deleted"
}
