/*
 * Pairs an Int Id with a string Value, both defaulting to null.
 */
package com.dallaren.joyn.data.model

data class EnumItemIntId(
    val Id: Int? = null,
    val Value: String? = null
)
