/*
 * Sends app events and screen views to both Google Analytics and Firebase Analytics. The two
 * clients and the Google tracker are built lazily from JoynApp.appContext on first use, so that
 * context must be set before any method runs. start can force the tracker to be built up front.
 */
package com.dallaren.joyn.utils

import android.app.Activity
import android.os.Bundle
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.firebase.analytics.FirebaseAnalytics
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R

object Analytics {

    private val googleAnalytics by lazy {
        val analytics = GoogleAnalytics.getInstance(JoynApp.appContext)
        analytics.setDryRun(false)
        analytics

    }

    /**
     * Auto activity tracking and exception reporting are turned on once, when the tracker is first
     * created.
     */
    private val googleTracker by lazy {
        googleAnalytics.newTracker(R.xml.global_tracker).also {
            it.enableAutoActivityTracking(true)
            it.enableExceptionReporting(true)
        }
    }

    private val firebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(JoynApp.appContext)
    }

    @JvmStatic
    fun log(
        event: String,
        itemId: String? = null,
        itemName: String? = null,
        contentType: String? = null
    ) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)
        firebaseAnalytics.logEvent(event, bundle)
        googleTracker.send(HitBuilders.EventBuilder().apply {
            setAction(event)
            // All three keys exist in the bundle even when their values are null. Null values are
            // skipped here, so the Google hit carries only the fields that were supplied.
            for (key in bundle.keySet()) {
                val value = bundle.get(key)
                value?.let {
                    set(key, it.toString())
                }
            }
        }.build())
    }

    @JvmStatic
    fun setScreenName(activity: Activity, name: String) {
        // The tracker keeps this name, so the screen view sent next and any later hits are
        // attributed to it.
        googleTracker.setScreenName(name)
        googleTracker.send(
            HitBuilders.ScreenViewBuilder()
                .build()
        )

        Analytics.firebaseAnalytics.setCurrentScreen(activity, name, null)
    }

    @JvmStatic
    fun start() {
        // Reading googleTracker runs its lazy initializer if it has not run yet.
        assert(googleTracker != null)
    }

    @JvmStatic
    fun logEvent(
        event: String,
        category: String?,
        label: String? = null,
        value: Long? = null,
        bundleExtra: Bundle? = null
    ) {
        googleTracker.send(
            HitBuilders.EventBuilder().apply {
                setAction(event)
                if (!category.isNullOrBlank()) {
                    setCategory(category)
                }
                if (!label.isNullOrBlank()) {
                    setLabel(label)
                }
                value?.let {
                    setValue(it)
                }
            }.build()
        )

        // Firebase gets only bundleExtra's entries, never category, label or value; a null
        // bundleExtra yields an empty bundle.
        val bundle = Bundle()
        if (bundleExtra != null) {
            bundle.putAll(bundleExtra)
        }
        firebaseAnalytics.logEvent(event, bundle)
    }

    const val engagement = "engagement"
}
