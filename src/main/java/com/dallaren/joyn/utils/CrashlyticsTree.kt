package com.dallaren.joyn.utils

import com.crashlytics.android.Crashlytics
import timber.log.Timber

/**
 * Sends every Timber line to Crashlytics, and a logged throwable as a non-fatal exception.
 */
class CrashlyticsTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Crashlytics.log(priority, tag, message)
        t?.let { Crashlytics.logException(it) }
    }
}
