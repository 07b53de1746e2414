/*
 * startup goes through start, which checks that tracking is on, and then registerBatchUpdates,
 * which needs a location permission. registerBatchUpdates asks the fused provider to deliver to a
 * PendingIntent that points back at this receiver. unregisterBatchUpdates builds an equal
 * PendingIntent so the provider can match and remove it. Each delivery is handled on the pool, and
 * every location in it is handed to ProxManager.
 */
package com.calnevia.internal;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.calnevia.internal.storage.ProxManager;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Receives the device's locations from Play services in batches, at the config's scan interval,
 * and stores them as events.
 */
public class BatchLocationReceiver extends BroadcastReceiver {

    private static final String TAG = "BatchLocationReceiver";

    /**
     * Asks for the updates at startup when tracking is on and the server allows it.
     */
    public static void start(Context context) {
        if (PureInternal.isEnabled() && !PureConfigManager.getInstance().getConfig().getIsKillSwitched()) {
            registerBatchUpdates(context);
        }
    }

    /**
     * The runtime check below stands in for the permission check lint expects.
     */
    @SuppressLint("MissingPermission")
    public static void registerBatchUpdates(Context context) {
        if (!PermissionChecker.getInstance().hasAnyLocationPermission()) {
            Logger.warn(TAG, "No location permission. Batched location updates not requested.");
            return;
        }
        // The config counts the interval in seconds and the product is in milliseconds. For
        // example, 300 gives 300000 ms and a max wait of 1200000 ms. The 1000L makes the
        // multiplication long.
        long interval = PureConfigManager.getInstance().getConfig().getScanInterval().getInterval() * 1000L;
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(interval)
                // Up to four locations come together in one delivery.
                .setMaxWaitTime(interval * 4);
        LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(request, updatesIntent(context));
    }

    public static void unregisterBatchUpdates(Context context) {
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(updatesIntent(context));
    }

    /**
     * Same request code, intent target and flag on every call, so the PendingIntent built for
     * removal matches the one that was registered. FLAG_UPDATE_CURRENT reuses an existing one
     * instead of adding a second.
     */
    private static PendingIntent updatesIntent(Context context) {
        return PendingIntent.getBroadcast(context, 4837289, new Intent(context, BatchLocationReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // The work leaves the thread onReceive runs on and goes to the pool.
        TaskExecutor.executeOnPool(new Runnable() {
            @Override
            public void run() {
                // A batch is dropped if the intent holds no LocationResult, or if isValidLocation
                // is false because the kill switch is on or no location permission is held.
                if (!LocationResult.hasResult(intent) || !PureConfigManager.getInstance().isValidLocation()) {
                    return;
                }
                for (Location location : LocationResult.extractResult(intent).getLocations()) {
                    ProxManager.getInstance().addLocation(location);
                }
            }
        });
    }
}
