/*
 * One report row: msisdn, display name and creation time, all nullable.
 */
package com.dallaren.joyn.data.model

data class MembercardReportData(
	val Msisdn: String? = null,
	val DisplayName: String? = null,
	val Created: java.time.LocalDateTime? = null)
