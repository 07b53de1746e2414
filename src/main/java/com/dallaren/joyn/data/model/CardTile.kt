/*
 * Realm-stored tile record that Gson fills from JSON keys of the same names. Keys missing from the
 * JSON keep the defaults of -1 or an empty string. A notification count is kept locally outside
 * the Realm schema. The display label is looked up by name, and the raw name is used when the
 * lookup fails.
 */
package com.dallaren.joyn.data.model

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.dallaren.joyn.ui.adapters.LabelLokaliseTiles
import io.realm.RealmObject
import io.realm.annotations.Ignore

open class CardTile : RealmObject() {

    @SerializedName("id")
    var id = -1

    @SerializedName("type")
    var type = ""

    @SerializedName("icon")
    var icon = ""

    @SerializedName("name")
    var name = ""

    @SerializedName("notifications")
    var notifications = -1

    @SerializedName("iosStoreUrl")
    var iosStoreUrl = ""

    @SerializedName("iosAppUrl")
    var iosAppUrl = ""

    @SerializedName("androidStoreUrl")
    var androidStoreUrl = ""

    @SerializedName("androidAppUrl")
    var androidAppUrl = ""

    @SerializedName("createdAtUtc")
    var createdAtUtc: String? = ""

    @SerializedName("updatedAtUtc")
    var updatedAtUtc: String? = ""

    @SerializedName("webUrl")
    var webUrl: String? = ""

    /**
     * Ignored by Realm, so this count is never written to or read from the database.
     */
    @Ignore
    var notificationsLocal = 0

    /**
     * Any Throwable from the lookup falls back to the raw name, so callers always get a string.
     */
    fun getLokaliseLabel(context: Context?): String {
        return try {
            LabelLokaliseTiles.getKey(context, name)
        } catch (t: Throwable) {
            name
        }
    }
}
