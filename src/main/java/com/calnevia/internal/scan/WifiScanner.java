/*
 * Collects Wi-Fi scan results, filters them and passes accepted ones to the listener as WifiEntry
 * objects. startScanning re-runs init, which obtains the WifiManager and registers or unregisters
 * a scan-results broadcast receiver according to the kill switch, gather policy, enablement and
 * permission; it then triggers a scan on a long-running task. With a receiver, results arrive
 * through the broadcast; without one, the task waits a fixed time and reads the results itself.
 * Both paths go through shouldAccept, which drops weak signals and networks already accepted
 * within the ignore period, using a shared map of last-accepted times.
 */
package com.calnevia.internal.scan;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.calnevia.internal.Logger;
import com.calnevia.internal.PermissionChecker;
import com.calnevia.internal.PureConfigManager;
import com.calnevia.internal.PureInternal;
import com.calnevia.internal.ResultCallback;
import com.calnevia.internal.TaskExecutor;
import com.calnevia.internal.models.WifiEntry;
import com.calnevia.internal.models.config.GatherPolicy;
import com.calnevia.internal.models.config.ScanIntervalConfig;
import com.calnevia.internal.utils.TimeUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * Implements {@link Scanner} to scan for WIFI scans.  As {@link ScanResult}s are returned, they will be delivered to {@link EntryListener}.
 */
public class WifiScanner implements Scanner {
    private static final long WIFI_SCAN_WAIT_MS = 3000;
    private static final String TAG = "com.calnevia.internal.f.e";

    /**
     * Maps each network's duplicate id to the value from TimeUtils.toEpochSeconds at its last
     * acceptance; shouldAccept reads and writes it from pool threads, hence the concurrent map.
     */
    ConcurrentHashMap<String, Integer> lastSeenTimes = new ConcurrentHashMap<>(200);
    List<ScanResult> lastScanResults;
    /**
     * Non-null exactly while a receiver registered by this scanner is active; startScanning uses
     * it to choose between broadcast delivery and waiting and reading the results itself.
     */
    BroadcastReceiver receiver;
    WifiManager wifiManager;
    ScanResultReceiver scanReceiver;
    private Context context;

    final EntryListener<WifiEntry> listener;

    /**
     * Inner class, so onReceive reaches the outer listener and shouldAccept directly; each
     * broadcast reads the full current result list and filters it.
     */
    public class ScanResultReceiver extends BroadcastReceiver {

        private final String className = ScanResultReceiver.class.getName();
        WifiScanner wifiScanner;

        ScanResultReceiver() {}

        ScanResultReceiver(WifiScanner wifiScanner) {
            this.wifiScanner = wifiScanner;
        }

        @Override
        public void onReceive(final Context context, Intent intent) {

            // The results are read and filtered on the pool, off the thread that delivers the
            // broadcast.
            TaskExecutor.executeOnPool(new Runnable() {
                @Override
                public void run() {
                List<ScanResult> scanResults;

                //A new scan result has been detected.  Get the results and transmit them.
                scanResults = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getScanResults();

                if (scanResults != null && scanResults.size() > 0) {
                    GatherPolicy policy = PureConfigManager.getInstance().getGatherPolicy();
                    for (ScanResult scanResult : scanResults) {
                        WifiEntry entry = WifiEntry.fromScanResult(scanResult);
                        if (shouldAccept(entry, policy)) {
                            if (listener != null) {
                                listener.onEntry(WifiEntry.fromScanResult(scanResult));
                            }
                        }
                    }
                }
                }
            });

        }

    }


    /**
     * Creates a new instance of the scanner with an {@link EntryListener}.
     * @param listener the `EntryListener` to use.
     */
    public WifiScanner(EntryListener<WifiEntry> listener) {
        // This constructor leaves context null; init later fills it from PureInternal.
        this.listener = listener;
    }

    /**
     * Creates a new instance of the scanner with an {@link EntryListener} and a {@link Context}.
     * @param context the `Context` to use.
     * @param listener the `EntryListener` to use.
     */
    public WifiScanner(Context context, EntryListener listener) {

        this.context = context;
        this.listener = listener;
    }


    @Override
    public void release() {

    }

    @Override
    public void destroy() {
        unregisterReceiver();
    }

    @Override
    public void stop() {

        // Cancels the long task submitted under this class name; a registered receiver stays
        // active until destroy.
        TaskExecutor.cancelRepeatingTask(WifiScanner.class.getName());
    }

    @SuppressLint("MissingPermission")
    @Override
    public void startScanning(final ScanIntervalConfig config, final ResultCallback callback) {

        // Without permission to change Wi-Fi state no scan is requested, and the caller is told at
        // once that the period is done.
        if(!PermissionChecker.getInstance().canChangeWifiState()) {
            if(null !=callback) {
                callback.onResult(true);
            }
            return;
        }

        // Runs on every start, so changes to the kill switch, gather policy or permissions
        // register or unregister the receiver before the scan.
        init(context);
        TaskExecutor.submitLongTaskWithCallback(getClass().getName(), new Runnable() {
            @Override
            public void run() {
                // The callback is only called here when there is no WifiManager.
                if (wifiManager == null) {
                    if (null != callback) {
                        callback.onResult(true);
                    }
                    return;
                }

                //Start Scan if permission
                wifiManager.startScan();

                //If Receiver not found, wait for threshold
                if (receiver == null) {
                    // No receiver is registered, so the task sleeps 3000 ms after requesting the
                    // scan and then reads the results itself; an interruption just cuts the wait
                    // short.
                    try {
                        Thread.sleep(WIFI_SCAN_WAIT_MS);
                    } catch (InterruptedException e) {
                        Logger.debug(TAG, "Fallback waiting for wifi scan results was interrupted.");
                    }

                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    GatherPolicy policy = PureConfigManager.getInstance().getGatherPolicy();

                    if (scanResults != null) {

                        for (ScanResult scanResult : scanResults) {

                            if (scanResult != null) {
                                WifiEntry entry = WifiEntry.fromScanResult(scanResult);
                                if (shouldAccept(entry, policy)) {
                                    if (listener != null) {
                                        listener.onEntry(WifiEntry.fromScanResult(scanResult));
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }, callback);
    }

    @Override
    public void init(Context context) {
        // A context already set is kept; otherwise the argument is used, and PureInternal's
        // context when the argument is null.
        if(null==this.context) {
            if(null ==context) {
                this.context = PureInternal.getContext();
            } else {
                this.context = context;
            }
        }

        if(null==wifiManager) {
            wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        // The receiver is registered only when the kill switch is off, the gather policy allows
        // Wi-Fi change, PureInternal is enabled and the Wi-Fi state permission is held; any failed
        // condition unregisters it.
        if (PureConfigManager.getInstance().getKillSwitch().getIsKillSwitched() || !PureConfigManager.getInstance().getGatherPolicy().isWifiChange() || !PureInternal.isEnabled() || !PermissionChecker.getInstance().hasWifiStatePermission()) {
            unregisterReceiver();
        } else {
            registerReceiver();
        }
    }

    @Override
    public boolean isSupported() {
        return PermissionChecker.getInstance().hasWifiStatePermission() || PermissionChecker.getInstance().canChangeWifiState();
    }

    @Override
    public boolean isEnabled() {
        return PermissionChecker.getInstance().canChangeWifiState();
    }



    public void registerReceiver() {
        try {
            // Registering only while receiver is null prevents registering a second receiver on
            // repeated init calls.
            if (receiver == null) {
                receiver = new ScanResultReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

                // From API 26 the overload that takes a flags argument is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.registerReceiver(receiver, filter, 0);
                } else{
                    context.registerReceiver(receiver, filter);
                }
            }
        } catch (Exception e) {
            Log.e("registerReciever", "Error", e);
        }
    }

    public void unregisterReceiver() {
        // Returns early when nothing is registered, so destroy and repeated init calls can invoke
        // it freely.
        if (receiver == null) {
            return;
        }

        context.unregisterReceiver(receiver);
        // Cleared so a later init can register a fresh receiver.
        receiver = null;
    }



    boolean shouldAccept(WifiEntry wifiEntry, GatherPolicy gatherPolicy) {

        String id = wifiEntry.getDuplicateId();
        int level = wifiEntry.getLevel();
        // A weak signal is rejected without touching lastSeenTimes, so a later strong reading of
        // the same network counts as new.
        if (level < gatherPolicy.getWifiMinimumLevel()) {
            Logger.debug(TAG, String.format("Ignored weak signal wifi: %s, %d", id, level));
            return false;
        }

        // First sighting of an id: its time is recorded and it is accepted.
        if (!lastSeenTimes.containsKey(id)) {
            lastSeenTimes.put(id, TimeUtils.toEpochSeconds(System.currentTimeMillis()));
            return true;
        }

        // The period is added to the stored time. Example: stored 1000 with a period of 60 rejects
        // at 1030 because 1060 > 1030, and accepts again at 1060.
        if (lastSeenTimes.get(id) + gatherPolicy.getWifiIgnoreDuplicatesPeriod() > TimeUtils.toEpochSeconds(System.currentTimeMillis())) {
            Logger.debug(TAG, String.format("Ignored duplicate wifi: %s", id));
            return false;
        }

        // Only accepted results move the stored time, so rejected duplicates do not extend the
        // ignore period.
        lastSeenTimes.replace(id, TimeUtils.toEpochSeconds(System.currentTimeMillis()));
        return true;


    }
}
