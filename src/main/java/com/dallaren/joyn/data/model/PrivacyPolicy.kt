/*
 * Holds one privacy policy text with its publish flag, version, language and region.
 */
package com.dallaren.joyn.data.model

data class PrivacyPolicy(
    val Id: Int,
    val Published: Boolean,
    val Text: String,
    val Description: String,
    val Version: String,
    val LanguageCode: String,
    val Region: Country
)
