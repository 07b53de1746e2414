package com.calnevia.internal.models.config;

import org.json.JSONObject;

/**
 * Which sightings are gathered.
 */
public class GatherPolicy {

    private final JSONObject json;

    GatherPolicy(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    /** Battery percentage below which no scan starts. */
    public int getMinBatteryLevel() {
        return json.optInt("minBatteryLevel", 15);
    }

    /** Whether Wi-Fi results are taken as the system delivers them. */
    public boolean isWifiChange() {
        return json.optBoolean("wifiChange", true);
    }

    /** In dBm, as ScanResult.level. */
    public int getWifiMinimumLevel() {
        return json.optInt("wifiMinimumLevel", -90);
    }

    /** In seconds. */
    public int getWifiIgnoreDuplicatesPeriod() {
        return json.optInt("wifiIgnoreDuplicatesPeriod", 60);
    }
}
