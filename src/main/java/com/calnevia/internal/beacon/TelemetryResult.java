/*
 * Keeps the five TLM values TelemetryParser decodes, already converted. Temperature is in degrees
 * Celsius: raw 0x1680 gives 22.5. Uptime is in seconds: raw 1234 tenths gives 123.4.
 */
package com.calnevia.internal.beacon;

/**
 * The state an Eddystone beacon reports in its telemetry (TLM) frame.
 */
public class TelemetryResult {

    private final long version;
    private final long batteryMilliVolts;
    private final double temperature;
    private final long advertisementCount;
    private final double uptimeSeconds;

    TelemetryResult(long version, long batteryMilliVolts, double temperature, long advertisementCount, double uptimeSeconds) {
        this.version = version;
        this.batteryMilliVolts = batteryMilliVolts;
        this.temperature = temperature;
        this.advertisementCount = advertisementCount;
        this.uptimeSeconds = uptimeSeconds;
    }
}
