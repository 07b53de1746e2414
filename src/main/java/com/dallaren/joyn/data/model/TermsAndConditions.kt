/*
 * Holds one terms-and-conditions text: only Id, GroupId and Text are required, and the rest may be
 * null.
 */
package com.dallaren.joyn.data.model

import java.util.Date

data class TermsAndConditions(
    val Id: Int,
    val GroupId: Int,
    val Published: Boolean? = null,
    val Text: String,
    val Description: String? = null,
    val Version: String? = null,
    val LanguageCode: String? = null,
    val RegDateUtc: Date? = null
)
