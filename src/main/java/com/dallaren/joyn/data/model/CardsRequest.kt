/*
 * Request body that Gson serializes as a JSON object holding a providerIds array.
 */
package com.dallaren.joyn.data.model

import com.google.gson.annotations.SerializedName

data class CardsRequest(
    @SerializedName("providerIds")
    val providerIds: List<String>
)
