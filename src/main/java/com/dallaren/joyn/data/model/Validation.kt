/*
 * Realm-stored regular expression and error message, each read by Gson from a same-named JSON
 * field.
 */
package com.dallaren.joyn.data.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class Validation: RealmObject() {

    @SerializedName("regularExpression")
    var regularExpression: String = ""

    @SerializedName("errorMessage")
    var errorMessage: String = ""
}
