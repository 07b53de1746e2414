/*
 * Location record with a string id and name, both null by default.
 */
package com.dallaren.joyn.data.model

data class Location(
    val Id: String? = null,
    val Name: String? = null)
