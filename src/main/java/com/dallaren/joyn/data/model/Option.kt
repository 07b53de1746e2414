/*
 * Label/value pair stored by Realm and read from JSON by Gson, printed as its label.
 */
package com.dallaren.joyn.data.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class Option : RealmObject {
    @SerializedName("label")
    var label: String = ""

    @SerializedName("value")
    var value: String = ""
    override fun toString(): String {
        return label
    }

    /**
     * Realm requires this empty constructor; both fields then keep their empty-string defaults.
     */
    constructor()

    constructor(label_: String, value_: String) : this() {
        this.label = label_
        this.value = value_
    }
}
