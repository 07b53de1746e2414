/*
 * Bundles column-mapping text with optional FTP and file-share settings; every field defaults to
 * null.
 */
package com.dallaren.joyn.data.model

data class SyncSettings(
    val ColumnMappings : String? = null,
    val Ftp : FtpSettings? = null,
    val Share : FileShareSettings? = null
)
