/*
 * Nullable registration setup: two permission flags plus a Field array, all defaulting to null.
 */
package com.dallaren.joyn.data.model

data class SetupRegistration(
    val AllowAutomaticUpdate: Boolean? = null,
    val AllowInAppRegistration: Boolean? = null,
    val RegistrationFields: Array<Field>? = null
)
