/*
 * Holds one partner endpoint's connection, status and template values; each field defaults to null
 * when not supplied.
 */
package com.dallaren.joyn.data.model

data class RecruitmentPartnerAPI(
    val ApiKey : String? = null,
    val Url : String? = null,
    val ContentType : String? = null,
    val OKStatus : String? = null,
    val ExistsStatus : String? = null,
    val RequestTemplate : String? = null,
    val ResponseTemplate : String? = null,
    val UserName : String? = null,
    val Password : String? = null
)
