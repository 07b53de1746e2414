/*
 * Holds a membership change set that Gson reads from the JSON keys "changed", "deleted" and
 * "timestamp"; the timestamp defaults to 0.
 */
package com.dallaren.joyn.data.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmList

open class AllUserMemberships(
    @SerializedName("changed")
    var changed: RealmList<TemporaryMembership>? = null,
    @SerializedName("deleted")
    var deleted: RealmList<String>? = null,
    @SerializedName("timestamp")
    var timestamp: Long = 0
)
