/*
 * Turns failures into a long toast plus a log entry, using the app-wide context. HTTP errors go
 * through RetrofitApi.errorConverter to get a readable message, and both a 504 and an unknown host
 * show the no-connection text. Any other error shows its own localized message. A Bundle extension
 * formats key/value pairs for logging.
 */
package com.dallaren.joyn.utils

import android.os.Bundle
import android.support.annotation.MainThread
import android.widget.Toast
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.network.RetrofitApi
import retrofit2.HttpException
import timber.log.Timber
import java.io.IOException
import java.net.UnknownHostException

class ErrorHandler {
	companion object {
		@JvmStatic
		@Throws(IOException::class)
		fun convert(it: Throwable): Throwable {
			return if (it is HttpException) {
				// The !! throws if the converter returns null; errors that are not HTTP errors
				// come back unchanged.
				RetrofitApi.errorConverter.convert(it)!!
			} else it
		}

		@JvmStatic
		@MainThread
		fun show(error: String) {
			Toast.makeText(JoynApp.appContext, error, Toast.LENGTH_LONG).show()
			Timber.e(error)
		}

		@JvmStatic
		@MainThread
		fun show(it: Throwable) {
			var error: String? = it.localizedMessage
			if (it is HttpException) {
				// A 504 and an unknown host both show the no-connection text. Other HTTP codes
				// show the message from the converted body; a null result throws.
				if (it.code() == 504) {
					error = JoynApp.appContext.getString(R.string.no_connection_body)
				} else {
					error = RetrofitApi.errorConverter.convert(it)!!.localizedMessage
				}
			}
			// Checked on its own because an unknown host is not an HttpException; it replaces the
			// exception's own localized message.
			if (it is UnknownHostException) {
				error = JoynApp.appContext.getString(R.string.no_connection_body)
			}

			Toast.makeText(JoynApp.appContext, error, Toast.LENGTH_LONG).show()
			Timber.e(it)
		}
	}
}

fun Bundle.toLogString(): String {
    val sb = StringBuilder("Bundle{")
    // Each entry ends with a quote and a space, so a bundle holding a=1 gives "Bundle{a=1' }".
    keySet().forEach { key -> sb.append("$key=" + get(key) + "\' ") }
    return sb.append("}").toString()
}
