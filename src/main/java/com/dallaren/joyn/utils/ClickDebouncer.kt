package com.dallaren.joyn.utils

import android.os.SystemClock

/**
 * A single timestamp shared by every caller of this object.
 */
object ClickDebouncer {
    private var lastClickTime = 0L

    fun debounceClick(action: () -> Unit) {
        if (!lastClickTime.hasTimePassed(700L)) {
            return
        }

        // Stamped before action runs, so the window counts from this click even if action throws.
        lastClickTime = SystemClock.elapsedRealtime()
        action()
    }
}

/**
 * True once interval ms have passed since this SystemClock.elapsedRealtime() stamp.
 */
fun Long.hasTimePassed(interval: Long) = SystemClock.elapsedRealtime() - this >= interval
