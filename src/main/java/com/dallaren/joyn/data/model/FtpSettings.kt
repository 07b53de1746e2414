/*
 * Holds optional server address, port, login, last file match and date, a delete-after-sync flag
 * and a template. All are null by default.
 */
package com.dallaren.joyn.data.model

import java.time.LocalDateTime

data class FtpSettings(
    val Address: String? = null,
    val Port: Int? = null,
    val User: String? = null,
    val Pass: String? = null,
    val LastFileMatch: String? = null,
    val LastDate: LocalDateTime? = null,
    val DeleteAfterSync: Boolean? = null,
    val Template: String? = null
)
