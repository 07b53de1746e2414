/*
 * Each method checks the state at the moment it is called, against one context, and nothing is
 * cached. Permissions are checked through ContextCompat and Bluetooth LE through the package
 * manager's feature list. The shared instance is built on first use from PureInternal's context.
 * The constructor is public, so other code can also build a checker with another context.
 */
package com.calnevia.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Tells which of the permissions and features the SDK works with the app has.
 */
public class PermissionChecker {

    /**
     * volatile lets double-checked locking work: no thread can see a half-built checker.
     */
    private static volatile PermissionChecker instance;
    private final Context context;

    public static PermissionChecker getInstance() {
        if (instance == null) {
            synchronized (PermissionChecker.class) {
                if (instance == null) {
                    instance = new PermissionChecker(PureInternal.getContext());
                }
            }
        }
        return instance;
    }

    public PermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * True only for PERMISSION_GRANTED. Because nothing is cached, a permission the user revokes
     * shows up at the next call.
     */
    private boolean has(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasNetworkState() {
        return has(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public boolean hasBluetoothLe() {
        // A hardware feature, not a permission, so what the user grants does not change it.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean hasBluetoothPermission() {
        return has(Manifest.permission.BLUETOOTH);
    }

    public boolean hasBluetoothAdminPermission() {
        return has(Manifest.permission.BLUETOOTH_ADMIN);
    }

    /** Fine location. */
    public boolean hasLocationPermission() {
        return has(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean hasAnyLocationPermission() {
        // Fine location is checked first. Coarse location alone is also enough for true.
        return hasLocationPermission() || has(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Android 10 made activity recognition a platform permission; before, Play services had it. */
    public Boolean hasActivityRecognition() {
        // The result is boxed from a primitive boolean, so it is never null.
        return has(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Manifest.permission.ACTIVITY_RECOGNITION
                : "com.google.android.gms.permission.ACTIVITY_RECOGNITION");
    }

    public boolean canChangeWifiState() {
        return has(Manifest.permission.CHANGE_WIFI_STATE);
    }

    public boolean hasWifiStatePermission() {
        return has(Manifest.permission.ACCESS_WIFI_STATE);
    }
}
