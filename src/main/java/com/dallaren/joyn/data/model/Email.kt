/*
 * Wraps one non-null string in a data class whose single property shares the class's name.
 */
package com.dallaren.joyn.data.model

data class Email(
    val Email: String
)
