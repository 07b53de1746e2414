/*
 * Wraps a non-null string-to-string map of registration field values.
 */
package com.dallaren.joyn.data.model

data class RegistrationFields(
    val RegistrationFields: Map<String, String>
)
