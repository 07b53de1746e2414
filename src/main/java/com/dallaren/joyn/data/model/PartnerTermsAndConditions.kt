/*
 * Holds one partner's terms text, with optional description, version, language and registration
 * timestamp.
 */
package com.dallaren.joyn.data.model

import java.util.Date

data class PartnerTermsAndConditions(
    val Id: Int,
    val Description: String? = null,
    val Text: String,
    val Version: String? = null,
    val LanguageCode: String? = null,
    val RegDateUtc: Date? = null
)
