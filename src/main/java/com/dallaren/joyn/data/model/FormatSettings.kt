/*
 * Holds date and gender format strings, both nullable and null by default.
 */
package com.dallaren.joyn.data.model

data class FormatSettings(
    val DateFormat: String? = null,
    val GenderFormat: String? = null
)
