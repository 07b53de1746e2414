/*
 * Starts a low-power Bluetooth LE scan whose results the system delivers as broadcasts to this
 * receiver through a PendingIntent, so no live callback object is needed. Each delivered broadcast
 * that carries a callback type restarts the BluetoothScanScheduler job on a worker pool.
 */
package com.calnevia.internal;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.calnevia.internal.scheduler.BluetoothScanScheduler;
import com.calnevia.internal.scheduler.SchedulerManager;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.O)
public class PassiveScanReceiver extends BroadcastReceiver {
    private static final String TAG = "com.calnevia.internal.d";
    private static PendingIntent scanIntent;

    public static void startScan(Context context) {
        startBleScan(context);
    }

    private static void startBleScan(Context context) {
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        List<ScanFilter> scanFilters = createScanFilters();

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        Intent intent = new Intent(context, PassiveScanReceiver.class);
        // The fixed request code 412349 with the same intent and FLAG_UPDATE_CURRENT makes
        // repeated calls resolve to the same PendingIntent rather than create new ones.
        PendingIntent scanIntent = PendingIntent.getBroadcast(context, 412349, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // There is no LE scanner while Bluetooth is off, and then no scan to start.
        final BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
        // Without a scanner the call returns quietly and no scan starts.
        if (leScanner != null) {
            leScanner.startScan(scanFilters, scanSettings, scanIntent);
        }
    }

    private static List<ScanFilter> createScanFilters() {
        // A single filter with no criteria matches every advertisement while still giving the scan
        // a non-empty filter list.
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder()
                .build();
        scanFilters.add(scanFilter);
        return scanFilters;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Moves the work off the main thread onto the executor pool, where the captured intent is
        // read.
        TaskExecutor.executeOnPool(new Runnable() {
            @Override
            public void run() {
                int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
                // A value of -1 means the broadcast carried no callback type, and such broadcasts
                // are ignored. Otherwise the job is stopped and then scheduled again.
                if (callbackType != -1) {
                    Log.d(TAG, "Passive background scan callback type: " + callbackType);
                    SchedulerManager.getInstance().stopJob(BluetoothScanScheduler.class.getName());
                    SchedulerManager.getInstance().scheduleJob(BluetoothScanScheduler.class.getName(), true, false, false);
                }
            }
        });
    }
}
