/*
 * Exception that wraps an HTTP failure: its message is err when non-null, otherwise the cause's
 * message, and code holds the HTTP status.
 */
package com.dallaren.joyn.network

import retrofit2.HttpException

class ApiError(cause: HttpException, err: String?) : Exception(err?.let { it } ?: cause.localizedMessage, cause) {

    constructor(cause: HttpException, err: ErrorMessage) : this(cause, err.Message)

    val code: Int = cause.code()
}
