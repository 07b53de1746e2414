/*
 * Holds an error text in Message, which ApiError uses as its message.
 */
package com.dallaren.joyn.network

data class ErrorMessage(
    val Message: String
)
