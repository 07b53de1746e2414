/*
 * Holds SMTP connection, login, addressing and message-template settings; every field, including
 * the nullable Secure flag, defaults to null, which marks it as unset.
 */
package com.dallaren.joyn.data.model

data class EmailSettings(
    val SmtpServer: String? = null,
    val Port: Int? = null,
    val User: String? = null,
    val Pass: String? = null,
    val Secure: Boolean? = null,
    val Recipient: String? = null,
    val Sender: String? = null,
    val SubjectTemplate: String? = null,
    val BodyTemplate: String? = null
)
