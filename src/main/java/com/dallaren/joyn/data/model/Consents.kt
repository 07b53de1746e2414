/*
 * Realm-stored consent entries parsed by Gson, each with a value that is not stored. Extensions
 * turn a list of entries into a property-to-value map or RegistrationFields.
 */
package com.dallaren.joyn.data.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.Ignore

open class Consents : RealmObject() {

    @SerializedName("isRequired")
    var isRequired = false

    @SerializedName("isEditable")
    var isEditable = false

    @SerializedName("memberProperty")
    var memberProperty = ""

    @SerializedName("text")
    var text = ""

    @Ignore
    var value: String? = ""

    /**
     * True only for consents that are both editable and required and whose value is NotSet, false,
     * null or blank; such a consent with value "true" is valid.
     */
    val isNotValid: Boolean
        get() = isEditable && isRequired && isEditable && (value == "NotSet" || value == "false" || value.isNullOrBlank())
}

/**
 * A null iterable gives an empty map and a null value becomes an empty string. When memberProperty
 * repeats, the last entry's value is kept.
 */
fun Iterable<Consents>?.toFieldMap(): Map<String, String> =
    (this?.associate { consent -> consent.memberProperty to (consent.value ?: "") } ?: emptyMap()).toMutableMap()

fun Iterable<Consents>?.toRegistrationFields() = RegistrationFields(toFieldMap())
