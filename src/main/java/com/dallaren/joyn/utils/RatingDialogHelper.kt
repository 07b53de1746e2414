/*
 * Decides whether a rating dialog should be shown, keeping an entry counter, the first-start time,
 * the last-shown time and the last feedback type in shared preferences. Each shouldShowDialog call
 * counts an app entry. The first call only records the first start and returns false. Until a
 * dialog has been shown, it needs 24 hours since first start and at least three entries. After
 * that, the saved feedback decides: positive never again, negative after 30 days, none after 7
 * days. A true result already records the show time, and the caller reports the outcome through
 * saveLastFeedbackType.
 */
package com.dallaren.joyn.utils

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import com.dallaren.joyn.JoynApp
import java.util.Calendar

object RatingDialogHelper {

    private const val FIRST_FEEDBACK_HOURS_THRESHOLD = 24
    private const val NEGATIVE_FEEDBACK_HOURS_THRESHOLD = 30 * 24
    private const val DISMISSED_FEEDBACK_HOURS_THRESHOLD = 7 * 24
    private const val ENTRIES_THRESHOLD = 3

    /**
     * Sentinel for timestamps that were never stored.
     */
    private const val FIRST_TIMER = -1L

    private const val KEY_FEEDBACK_TYPE = "joynFeedbackType"
    private const val KEY_LAST_SHOWN_TIME = "joynLastTimeShown"
    private const val KEY_FIRST_START = "joynFirstStart"
    private const val KEY_APP_ENTRY = "joynAppEntry"

    enum class FeedbackType {
        POSITIVE {
            override fun toString() = "positive"
        },
        NEGATIVE {
            override fun toString() = "negative"
        },
        NONE {
            override fun toString() = "none"
        };

        companion object {
            /**
             * Null, the empty default from preferences and any unknown text all map to NONE.
             */
            fun getFeedbackType(feedbackType: String?): FeedbackType {
                if (feedbackType == null) return NONE
                FeedbackType.values().forEach {
                    if (it.toString() == feedbackType) return it
                }
                return NONE
            }
        }
    }

    private val preferences: SharedPreferences = JoynApp.appContext.getSharedPreferences("com.dallaren.joyn", Context.MODE_PRIVATE)

    fun saveLastFeedbackType(feedbackType: FeedbackType) {
        preferences.edit().putString(KEY_FEEDBACK_TYPE, feedbackType.toString()).apply()
    }

    private fun saveAppEntry() = preferences.edit().putInt(KEY_APP_ENTRY, getAppEntries() + 1).apply()

    private fun getAppEntries() = preferences.getInt(KEY_APP_ENTRY, 0)

    private fun getLastFeedbackType() = FeedbackType.getFeedbackType(preferences.getString(KEY_FEEDBACK_TYPE, ""))

    private fun saveFeedbackShown() = preferences.edit().putLong(KEY_LAST_SHOWN_TIME, Calendar.getInstance().timeInMillis).apply()

    private fun getFirstStart() = preferences.getLong(KEY_FIRST_START, FIRST_TIMER)

    private fun saveFirstStart() = preferences.edit().putLong(KEY_FIRST_START, Calendar.getInstance().timeInMillis).apply()

    private fun getLastTimeFeedbackShown() = preferences.getLong(KEY_LAST_SHOWN_TIME, FIRST_TIMER)

    fun shouldShowDialog(): Boolean {
        // Counted before any check, so the very first call already counts as one entry.
        saveAppEntry()

        //On first start we will not show dialog immediately
        val firstTimer = getFirstStart()
        if (firstTimer == FIRST_TIMER) {
            saveFirstStart()
            return false
        }

        val lastTimeFeedbackShown = getLastTimeFeedbackShown()
        return if (lastTimeFeedbackShown == FIRST_TIMER) {
            // Example: the first start was at T and this call comes at T+25h. With three entries
            // it returns true and saves the show time. With two it returns false and saves
            // nothing, so a later call tries again.
            calculateDiff(firstTimer, FIRST_FEEDBACK_HOURS_THRESHOLD, true)
        } else {
            when (RatingDialogHelper.getLastFeedbackType()) {
                // Once positive feedback is saved, the dialog is never offered again.
                RatingDialogHelper.FeedbackType.POSITIVE -> false
                RatingDialogHelper.FeedbackType.NEGATIVE -> calculateDiff(lastTimeFeedbackShown, NEGATIVE_FEEDBACK_HOURS_THRESHOLD)
                RatingDialogHelper.FeedbackType.NONE -> calculateDiff(lastTimeFeedbackShown, DISMISSED_FEEDBACK_HOURS_THRESHOLD)
            }
        }
    }

    private fun calculateDiff(startTime: Long, upperThreshold: Int, isFirstTimer: Boolean = false): Boolean {
        val today = Calendar.getInstance()
        // Integer division truncates, so 23h59m counts as 23 hours and stays below the 24-hour
        // threshold.
        val diffInHours = (today.timeInMillis - startTime).toHours
        if (diffInHours >= upperThreshold) {
            return if (isFirstTimer) {
                if (getAppEntries() >= ENTRIES_THRESHOLD) {
                    saveFeedbackShown()
                    true
                } else {
                    false
                }
            } else {
                saveFeedbackShown()
                true
            }
        }
        return false
    }

    private val Long.toHours get() = this / DateUtils.HOUR_IN_MILLIS
}
