package com.calnevia.internal.beacon;

import java.util.List;

/**
 * Reads the data fields of an Eddystone TLM frame: version, battery voltage (mV), temperature
 * (signed 8.8 fixed point, degrees Celsius), advertisement count and uptime (tenths of a second).
 */
public class TelemetryParser {

    public TelemetryResult parse(BeaconResult beacon) {
        List<Long> data = beacon.getDataFields();
        if (data.size() < 5) {
            return null;
        }
        return new TelemetryResult(data.get(0), data.get(1), (short) data.get(2).intValue() / 256.0,
                data.get(3), data.get(4) / 10.0);
    }
}
