/*
 * Holds settings nested inside a temporary membership, read by Gson from the named keys.
 */
package com.dallaren.joyn.data.model

import com.google.gson.annotations.SerializedName

class TemporarySettings {
    /**
     * Stays null when the key is absent.
     */
    @SerializedName("locationServicesEnabledByUser")
    var locationServicesEnabledByUser: Boolean? = null
    @SerializedName("customBarcodeType")
    var customBarcodeType: String = ""
}
