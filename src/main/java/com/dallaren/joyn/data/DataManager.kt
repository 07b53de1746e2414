package com.dallaren.joyn.data

/**
 * Changing this string stops reads from finding values saved under the old key.
 */
const val KEY_LAST_FETCH_TIMESTAMP: String = "lastFetchTimestamp"
