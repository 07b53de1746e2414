/*
 * Bundles a partner's sync options: scalar choices as nullable Ints and Booleans, nested settings
 * objects, and arrays of EnumItemIntId entries.
 */
package com.dallaren.joyn.data.model

/**
 * Generated equals and hashCode compare the array properties by identity, so two instances with
 * equal array contents are unequal.
 */
data class PartnerSyncSettings(
    val JoynPartnerId: Int? = null,
    val AllowAutoRegistration: Boolean? = null,
    val ImediateResponse: Boolean? = null,
    val SyncType: Int? = null,
    val SyncFormat: Int? = null,
    val RecruitmentType: Int? = null,
    val NotifyJoynAppUserType: Int? = null,
    val Formats: FormatSettings? = null,
    val SyncSettings: SyncSettings? = null,
    val RecruitmentSettings: RecruitmentSettings? = null,
    val SyncTypes: Array<EnumItemIntId>? = null,
    val SyncFormats: Array<EnumItemIntId>? = null,
    val RecruitmentTypes: Array<EnumItemIntId>? = null,
    val JoynAppUserNotificationTypes: Array<EnumItemIntId>? = null
)
