/*
 * Holds the values for an admin update of a partner; every field defaults to null, so a caller
 * sets only the ones it has.
 */
package com.dallaren.joyn.data.model

data class UpdatePartnerAdmin(
        val Id: Int? = null,
        val PartnerId: Int? = null,
        val GroupId: Int? = null,
        val Active: Boolean? = null,
        val DisplayName: String? = null,
        val CountryId: Int? = null,
        val IndustryId: Int? = null,
        val SubscriptionTypeId: Int? = null,
        val BarcodeType: String? = null,
        val ShowInListing: Boolean? = null,
        val ShowInSearch: Boolean? = null
)
