package com.dallaren.joyn.network

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ISO 8601 in UTC with milliseconds, as in 2020-01-31T14:05:09.123Z, for dates sent as query
 * parameters. A new formatter each call, since the sync thread calls it.
 */
fun Date.toIso8601(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }
    .format(this)
