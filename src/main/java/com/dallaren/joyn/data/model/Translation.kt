/*
 * Pairs a text with the language code it is written in; both values default to null.
 */
package com.dallaren.joyn.data.model

data class Translation (
        val LangCode :String? = null,
        val Text :String? = null
)
