/*
 * Holds a benefit's header, ingress, body, URL, three LocalDateTime timestamps and a details flag;
 * every property defaults to null, so any omitted value stays null.
 */
package com.dallaren.joyn.data.model

import java.time.LocalDateTime

data class ClientBenefit(
    val Id: Int? = null,
    val HeaderText: String? = null,
    val Ingress: String? = null,
    val Url: String? = null,
    val Body: String? = null,
    val UpdatedAtUtc: LocalDateTime? = null,
    val StartTimeUtc: LocalDateTime? = null,
    val ExpirationTimeUtc: LocalDateTime? = null,
    val ShowDetails: Boolean? = null
)
