package com.calnevia.internal.models.config;

import org.json.JSONObject;

/**
 * Timing of the scans: one scan of periodMillis, a pause of betweenPeriodMillis, repeated for
 * totalPeriod seconds, every interval seconds.
 */
public class ScanIntervalConfig {

    private final JSONObject json;

    ScanIntervalConfig(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public long getPeriodMillis() {
        return json.optLong("periodMillis", 6000L);
    }

    public long getBetweenPeriodMillis() {
        return json.optLong("betweenPeriodMillis", 6000L);
    }

    public long getTotalPeriod() {
        return json.optLong("totalPeriod", 30L);
    }

    public long getInterval() {
        return json.optLong("interval", 900L);
    }

    public long getPreventDuplicatesPeriod() {
        return json.optLong("preventDuplicatesPeriod", 10L);
    }
}
