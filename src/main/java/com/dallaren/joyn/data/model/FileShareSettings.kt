/*
 * Holds an optional endpoint, share and last file match, all null by default.
 */
package com.dallaren.joyn.data.model

data class FileShareSettings(
    val Endpoint: String? = null,
    val Share: String? = null,
    val LastFileMatch: String? = null
)
