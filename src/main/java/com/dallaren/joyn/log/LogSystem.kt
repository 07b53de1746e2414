package com.dallaren.joyn.log

import android.os.Bundle
import java.util.HashMap

enum class LogSystem {
    FIREBASE {
        override fun logEvent(log: Log, logEvent: LogEvent, map: HashMap<String, Any>?) {
            val firebase = log.firebaseAnalytics
            // A null map logs the event with no parameters.
            if (map != null)
                firebase.logEvent(logEvent.toString(), map.toBundle())
            else
                firebase.logEvent(logEvent.toString(), null)
        }
    };

    /**
     * A new constant here receives every Log.logEvent call as well.
     */
    abstract fun logEvent(log: Log, logEvent: LogEvent, map: HashMap<String, Any>? = null)
}

/**
 * Each value goes in as its text, so analytics receives every parameter as a string.
 */
fun Map<String, Any>.toBundle() = Bundle().apply { forEach { (key, value) -> putString(key, value.toString()) } }
