/*
 * Converts date text between backend forms (a UTC timestamp or a year-first date) and display
 * forms (day-month-year or month-year), and formats Date objects. Each parser tries zuluFormat
 * first, then checks whether the first dash-separated part has four characters to choose the
 * backend date format. Otherwise it returns the text unchanged or reads it in display format. The
 * shared formatters keep parse state, so calls must not overlap across threads.
 */
package com.dallaren.joyn.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates in text fields as the backend reads and writes them (an ISO 8601 date; a time after it is
 * not read), and as the app shows them. Text is told apart by its first dash-separated part:
 * four digits mean backend format (see transform).
 */
val backendDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
val displayFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
val displayFormatShort = SimpleDateFormat("MM-yyyy", Locale.getDefault())

/**
 * ISO 8601 in UTC, as in 2020-01-31T14:05:09Z.
 */
val zuluFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

@Throws(ParseException::class)
fun parseDateToDisplayFormat(incomingDateString: String): String {
    return try {
        val parsedDate = zuluFormat.parse(incomingDateString)
        displayFormat.format(parsedDate)
    } catch (ex: Exception) {
        // Example: "2020-01-31" fails zuluFormat because it has no T, and "2020" has four
        // characters, so it becomes "31-01-2020". "31-01-2020" is returned unchanged. A failing
        // backend parse throws ParseException.
        return if (incomingDateString.split("-")[0].length == 4) {
            val parsedDate = backendDateFormat.parse(incomingDateString)
            displayFormat.format(parsedDate)
        } else incomingDateString
    }
}

fun parseDateToShortDisplayFormat(incomingDateString: String): String {
    return try {
        val parsedDate = zuluFormat.parse(incomingDateString)
        displayFormatShort.format(parsedDate)
    } catch (ex: Exception) {
        // Example: "2020-01-31" becomes "01-2020".
        return if (incomingDateString.split("-")[0].length == 4) {
            val parsedDate = backendDateFormat.parse(incomingDateString)
            displayFormatShort.format(parsedDate)
        } else incomingDateString
    }
}

fun parseDateToDisplayDate(incomingDateString: String): Date {
    var parsedDate: Date
    try {
        val isoDate = zuluFormat.parse(incomingDateString)
        val toDisplayString = displayFormat.format(isoDate)
        // Formatting and then re-parsing drops the time of day, so the result is midnight in the
        // device time zone on the local calendar day.
        parsedDate = displayFormat.parse(toDisplayString)
    } catch (ex: Exception) {
        parsedDate = transform(incomingDateString, backendDateFormat, displayFormat)
    }
    return parsedDate
}

fun parseDateToDisplayDateShort(incomingDateString: String?): Date? {
    if (incomingDateString == null) return null
    var parsedDate: Date
    try {
        val isoDate = zuluFormat.parse(incomingDateString)
        val toDisplayString = displayFormatShort.format(isoDate)
        // Going through month-year truncates to the first of the month, so "2020-01-31T14:05:09Z"
        // gives 1 Jan 2020 at local midnight in a UTC zone.
        parsedDate = displayFormatShort.parse(toDisplayString)
    } catch (ex: Exception) {
        parsedDate = transform(incomingDateString, backendDateFormat, displayFormatShort)
    }
    return parsedDate
}

// Year-first strings are read with sourceFormat and normalised through targetFormat; anything else is parsed by targetFormat directly.
fun transform(incomingDateString: String, sourceFormat: SimpleDateFormat, targetFormat: SimpleDateFormat): Date {
    // Example with displayFormatShort: "2020-01-31" becomes "01-2020", which gives 1 Jan 2020.
    // Text that is not year-first must already match targetFormat, or ParseException propagates.
    return if (incomingDateString.split("-")[0].length == 4)
        targetFormat.parse(
            targetFormat.format(
                sourceFormat.parse(
                    incomingDateString
                )
            )
        )
    else targetFormat.parse(incomingDateString)
}

@Throws(ParseException::class)
fun parseDateToBackEndFormat(incomingDateString: String): String {
    // Input must be day-month-year, so "31-01-2020" becomes "2020-01-31".
    val parsedDate = displayFormat.parse(incomingDateString)
    return backendDateFormat.format(parsedDate)
}

fun parseDateObjectToStringDisplayFormat(incomingDateObject: Date): String {
    return displayFormat.format(incomingDateObject)
}

fun parseDateObjectToStringDisplayFormatShort(incomingDateObject: Date): String {
    return displayFormatShort.format(incomingDateObject)
}

fun parseDateObjectToStringBackEndFormat(incomingDateObject: Date?): String? {
    // A null input gives null instead of throwing.
    return incomingDateObject?.let { backendDateFormat.format(it) }
}
