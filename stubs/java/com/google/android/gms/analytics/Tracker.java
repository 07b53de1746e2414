// Stand-in for Google Analytics (play-services-analytics): a tracker that writes each hit to the Android log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final GoogleAnalytics analytics;
    private final int configResId;
    private final Map<String, String> fields = new HashMap<>();
    private boolean autoActivityTracking;
    private boolean exceptionReporting;

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        this.configResId = configResId;
    }

    /** Kept only; the stand-in records no screens by itself. */
    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    /** Kept only; the stand-in reports no exceptions. */
    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    /** Sent with every later hit, as "screenName". */
    public void setScreenName(String screenName) {
        fields.put("screenName", screenName);
    }

    public void send(Map<String, String> hit) {
        if (analytics.isDryRun()) return;
        Map<String, String> all = new HashMap<>(fields);
        all.putAll(hit);
        Log.d(TAG, "tracker " + configResId + " hit " + all);
    }
}
