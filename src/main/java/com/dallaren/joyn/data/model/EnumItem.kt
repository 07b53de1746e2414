/*
 * Pairs a string Id with a string Value, both defaulting to null.
 */
package com.dallaren.joyn.data.model

data class EnumItem(
    val Id: String? = null,
    val Value: String? = null
)
