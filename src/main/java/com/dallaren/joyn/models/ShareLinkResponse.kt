/*
 * Gson maps the JSON field shareUrl here, and its value may be null.
 */
package com.dallaren.joyn.models

import com.google.gson.annotations.SerializedName

data class ShareLinkResponse(
    @SerializedName("shareUrl")
    val shareUrl: String? = ""
)
