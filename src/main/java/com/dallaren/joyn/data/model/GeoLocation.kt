/*
 * Holds optional latitude and longitude coordinates, each defaulting to null.
 */
package com.dallaren.joyn.data.model

data class GeoLocation(
        val Latitude: Double? = null,
        val Longitude: Double? = null
)
