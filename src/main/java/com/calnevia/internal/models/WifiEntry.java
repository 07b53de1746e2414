package com.calnevia.internal.models;

import android.net.wifi.ScanResult;

import com.calnevia.internal.utils.TimeUtils;

/**
 * One Wi-Fi network seen in a scan.
 */
public class WifiEntry {

    private final String bssid;
    private final String ssid;
    private final int level;
    private final int frequency;
    private final int timestamp;

    private WifiEntry(String bssid, String ssid, int level, int frequency) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.level = level;
        this.frequency = frequency;
        this.timestamp = TimeUtils.toEpochSeconds(System.currentTimeMillis());
    }

    public static WifiEntry fromScanResult(ScanResult result) {
        return new WifiEntry(result.BSSID, result.SSID, result.level, result.frequency);
    }

    /** The access point's address: one network seen twice has the same id. */
    public String getDuplicateId() {
        return bssid;
    }

    public int getLevel() {
        return level;
    }
}
