/*
 * Immutable label/value pair like Option but not a Realm object; prints as its label.
 */
package com.dallaren.joyn.data.model

open class OptionTemporary(
        val label: String,
        val value: String
){
    override fun toString(): String {
        return label
    }
}
