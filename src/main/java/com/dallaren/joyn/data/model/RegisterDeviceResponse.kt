/*
 * Carries the two identifiers returned on device registration; either may be null.
 */
package com.dallaren.joyn.data.model

data class RegisterDeviceResponse(
    val AppDeviceId : String? = null,
    val PartitionId : String? = null
)
