/*
 * Groups phone, key and device details, each optional; every field defaults to null, so callers
 * may set any subset by name.
 */
package com.dallaren.joyn.data.model

data class DeviceRegistration(
    val CountryCode: String? = null,
    val Msisdn: String? = null,
    val Algorithm: String? = null,
    val PublicKey: String? = null,
    val DeviceModel: String? = null,
    val OsType: String? = null,
    val OsVersion: String? = null,
    val Language: String? = null
)
