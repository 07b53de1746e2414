package com.calnevia.internal.core;

import com.calnevia.internal.DeviceStateMonitor;

/**
 * Base of the detectors of app state: tells the device state monitor each change it detects.
 */
public class Detector {

    private volatile DeviceStateMonitor monitor;

    /**
     * Sets the monitor that is told whether the app is in the foreground.
     */
    public void setMonitor(DeviceStateMonitor monitor) {
        this.monitor = monitor;
    }

    protected void updateState(boolean inForeground) {
        DeviceStateMonitor current = monitor;
        if (current != null) {
            current.setInForeground(inForeground);
        }
    }
}
