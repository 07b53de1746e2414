/*
 * Holds what BeaconFormat read from one advertisement: identifiers already turned into strings and
 * data fields as unsigned longs. Only type and lastSeen can be changed after construction.
 */
package com.calnevia.internal.beacon;

import android.text.TextUtils;

import java.util.List;

/**
 * A beacon read from one advertisement by a {@link BeaconFormat}.
 */
public class BeaconResult {

    private String type;
    private final List<String> identifiers;
    private final List<Long> dataFields;
    private final Integer txPower;
    private final int rssi;
    private final String address;
    /**
     * Stays 0 until setLastSeen is called.
     */
    private long lastSeen;

    BeaconResult(String type, List<String> identifiers, List<Long> dataFields, Integer txPower, int rssi, String address) {
        this.type = type;
        this.identifiers = identifiers;
        this.dataFields = dataFields;
        this.txPower = txPower;
        this.rssi = rssi;
        this.address = address;
    }

    /** The same beacon gives the same key in every advertisement. */
    public String getKey() {
        // For example, type "ibeacon" with identifiers [uuid, "1", "2"] gives "ibeacon:uuid:1:2".
        // With no identifiers, the key is "ibeacon:". Calling setType changes the key.
        return type + ":" + TextUtils.join(":", identifiers);
    }

    public List<Long> getDataFields() {
        return dataFields;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setType(String type) {
        this.type = type;
    }
}
