/*
 * Singleton front for analytics: initialize keeps the Firebase instance, builder hands out a fresh
 * LogBuilder on each read, and logEvent passes an event to every LogSystem value.
 */
package com.dallaren.joyn.log

import android.app.Activity
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.HashMap

object Log {

    private var isInitialized = false

    private lateinit var firebaseAnalyticsInstance: FirebaseAnalytics

    public val firebaseAnalytics: FirebaseAnalytics
            get() = firebaseAnalyticsInstance

    public val builder: LogBuilder
        get() = LogBuilder(this)

    /**
     * Call this before logging, because reading the lateinit field before it is set throws.
     */
    fun initialize(activity: Activity) {
        firebaseAnalyticsInstance = FirebaseAnalytics.getInstance(activity)
        isInitialized = true
    }

    fun logEvent(logEvent: LogEvent, map: HashMap<String, Any>? = null) {
        LogSystem.values().forEach {
            it.logEvent(Log, logEvent, map)
        }
    }
}
