/*
 * Pairs an industry's Int Id with its Text, both defaulting to null.
 */
package com.dallaren.joyn.data.model

data class Industry(
    val Id: Int? = null,
    val Text: String? = null
)
