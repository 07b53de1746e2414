package com.calnevia.internal.models;

import com.calnevia.internal.beacon.BeaconResult;
import com.calnevia.internal.beacon.TelemetryResult;

/**
 * One beacon sighting, with the last telemetry its device sent, if any.
 */
public class BleEntry {

    private final BeaconResult beacon;
    private final TelemetryResult telemetry;

    private BleEntry(BeaconResult beacon, TelemetryResult telemetry) {
        this.beacon = beacon;
        this.telemetry = telemetry;
    }

    public static BleEntry fromResult(BeaconResult beacon, TelemetryResult telemetry) {
        return beacon == null ? null : new BleEntry(beacon, telemetry);
    }
}
