/*
 * Nullable language record: id, name and code, each defaulting to null.
 */
package com.dallaren.joyn.data.model

data class Language(
    val Id: Int? = null,
    val Name: String? = null,
    val LanguageCode: String? = null)
