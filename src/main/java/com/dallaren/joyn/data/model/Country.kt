/*
 * Immutable country record holding a country code, an ISO code, a number-pattern string and enable
 * flags.
 */
package com.dallaren.joyn.data.model

data class Country(
    val Id: Int,
    val Name: String,
    val CountryCode: String,
    val HasLimitedFunctionality: Boolean,
    val IsoCode: String,
    val ValidMsisdnPattern: String,
    val Enabled: Boolean
) {

}
