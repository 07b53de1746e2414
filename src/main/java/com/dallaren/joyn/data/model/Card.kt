/*
 * Realm-stored card, mapped to JSON by Gson, linking card definitions to a provider and its
 * settings.
 */
package com.dallaren.joyn.data.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmObject

open class Card : RealmObject() {
    @SerializedName("cardDefinitions")
    var cardDefinitions: RealmList<CardDefinition> = RealmList()

    @SerializedName("providerId")
    var providerId: String = ""

    @SerializedName("providerSettings")
    var providerSettings: ProviderSettings? = ProviderSettings()

    /**
     * An empty providerId, which is also its default, marks a manual card.
     */
    fun isManualCard() : Boolean {
        return providerId == ""
    }
}
