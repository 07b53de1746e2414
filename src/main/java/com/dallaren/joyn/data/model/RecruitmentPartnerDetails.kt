/*
 * Bundles nullable registration details; every field defaults to null, so an empty instance is
 * valid.
 */
package com.dallaren.joyn.data.model

import java.time.LocalDateTime

data class RecruitmentPartnerDetails(
    val FullMsisdn: String? = null,
    val LastRegDate: LocalDateTime? = null,
    val LastRegStatus: Int? = null,
    val Events: Array<Int>? = null,
    val Members: Array<Member>? = null
)
