package com.calnevia.internal.utils;

import android.os.Environment;

/**
 * The device's shared storage, as android.os.Environment reports it.
 */
public final class ExternalStorage {

    private ExternalStorage() {
    }

    /** Whether shared storage is emulated on internal storage rather than a removable card. */
    public static boolean isEmulated() {
        return Environment.isExternalStorageEmulated();
    }

    /** e.g. "mounted". */
    public static String getState() {
        return Environment.getExternalStorageState();
    }
}
