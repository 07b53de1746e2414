/*
 * Realm-persisted preferences; the class is open with mutable properties, as Realm model classes
 * require.
 */
package com.dallaren.joyn.data.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

open class Settings : RealmObject() {
    @SerializedName("customBarcodeType")
    var customBarcodeType : String? = ""

    /**
     * Nullable, so unset stays distinct from an explicit false.
     */
    @SerializedName("locationServicesEnabledByUser")
    var locationServicesEnabledByUser : Boolean? = null
}
