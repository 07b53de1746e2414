package com.calnevia.internal.scan;

import android.content.Context;

import com.calnevia.internal.ResultCallback;
import com.calnevia.internal.models.config.ScanIntervalConfig;

/**
 * One kind of radio scan that ScanManager runs.
 */
public interface Scanner {

    void init(Context context);

    /**
     * Scans as the config times it and calls callback with true when done, also when it could
     * not scan.
     */
    void startScanning(ScanIntervalConfig config, ResultCallback callback);

    void stop();

    void destroy();

    void release();

    boolean isSupported();

    boolean isEnabled();
}
