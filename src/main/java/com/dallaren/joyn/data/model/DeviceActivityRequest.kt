/*
 * Pairs a device's push token with its app version as one value whose fields are read-only.
 */
package com.dallaren.joyn.data.model

data class DeviceActivityRequest(
    val PushToken: String,
    val AppVersion: String
)
