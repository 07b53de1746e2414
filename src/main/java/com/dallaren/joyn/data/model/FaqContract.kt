/*
 * Describes one FAQ entry whose id, published flag and text are required, while description,
 * version, language code and both java.util.Date timestamps may be null.
 */
package com.dallaren.joyn.data.model

import java.util.Date

data class FaqContract(
    val Id: Int,
    val Published: Boolean,
    val Text: String,
    val Description: String? = null,
    val Version: String? = null,
    val LanguageCode: String? = null,
    val RegDateUtc: Date? = null,
    val LastModifiedAtUtc: Date? = null
)
