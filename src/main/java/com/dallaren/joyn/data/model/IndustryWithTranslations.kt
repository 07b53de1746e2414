/*
 * Adds a Translations array to Id and Text; the generated equals compares that array by reference.
 */
package com.dallaren.joyn.data.model

data class IndustryWithTranslations(
    val Id: Int? = null,
    val Text: String? = null,
    val Translations: Array<Translation>? = null
)
