/*
 * Describes one SMS delivery outcome; every field is nullable and defaults to null, so partial
 * reports still construct.
 */
package com.dallaren.joyn.data.model

import java.time.LocalDateTime

data class SmsDeliveryReport(
    val Id: String? = null,
    val RefId: String? = null,
    val Operator: String? = null,
    val SentTimestamp: LocalDateTime? = null,
    val Timestamp: LocalDateTime? = null,
    val ResultCode: Int? = null,
    val OperatorResultCode: String? = null,
    val Segments: Int? = null
)
