@file:JvmName("ConsentsKt")

package com.dallaren.joyn.data.model

/**
 * A null receiver gives an empty map; duplicate keys keep the last value.
 */
fun Iterable<Consents>?.toFieldMap(): Map<String, String> =
    (this?.associate { consent -> consent.memberProperty to (consent.value ?: "") } ?: emptyMap()).toMutableMap()

fun Iterable<Consents>?.toRegistrationFields() = RegistrationFields(toFieldMap())
