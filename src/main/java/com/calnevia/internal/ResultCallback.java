package com.calnevia.internal;

/**
 * Told when a scan or a scheduled task has finished.
 */
public interface ResultCallback {

    void onResult(Boolean success);
}
