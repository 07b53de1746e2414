/*
 * Holds one required token string; it has no default, unlike the other models here.
 */
package com.dallaren.joyn.data.model

data class PushTokenRequest(
    val PushToken: String
)
