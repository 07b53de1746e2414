/*
 * Carries a partner's promotion edits: a Base64 image string, its update time, and body text.
 */
package com.dallaren.joyn.data.model

import java.time.LocalDateTime

data class PromotionInformationEdit(
    val PartnerId: Int? = null,
    val ImageUpdatedAtUtc: LocalDateTime? = null,
    val ImageBase64: String? = null,
    val Body: String? = null
)
