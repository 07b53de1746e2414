/*
 * Scans for Bluetooth LE advertisements in timed cycles and turns matching packets into BleEntry
 * objects for the listener. init must run first: it sets up the adapter, the LE scanner, the scan
 * callback and the default beacon layouts, and without it startScanning reports completion at
 * once. startScanning chains calls to scheduleScanCycle, where each cycle starts a scan, stops it
 * after the scan period and then pauses, until the outer window runs out; only then does it call
 * the caller's callback. Platform callbacks hand each packet to parseResult on the task pool,
 * which tries the layouts in order, keeps telemetry per device address and drops beacons already
 * seen within the duplicate period.
 */
package com.calnevia.internal.scan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.calnevia.internal.Logger;
import com.calnevia.internal.PermissionChecker;
import com.calnevia.internal.PureConfigManager;
import com.calnevia.internal.PureInternal;
import com.calnevia.internal.ResultCallback;
import com.calnevia.internal.TaskExecutor;
import com.calnevia.internal.beacon.BeaconFormat;
import com.calnevia.internal.beacon.BeaconResult;
import com.calnevia.internal.beacon.TelemetryParser;
import com.calnevia.internal.beacon.TelemetryResult;
import com.calnevia.internal.models.BleEntry;
import com.calnevia.internal.models.config.ScanIntervalConfig;
import com.calnevia.internal.utils.TimeUtils;
import com.calnevia.internal.serialization.json.JsonSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements {@link Scanner} to scan for BLE broadcasts.  Will attempt to reassemble scan packets
 * into a {@link BleEntry} object to send on to the {@link EntryListener}.
 */
public class BleScanner implements Scanner {
    private static String TAG = "com.calnevia.internal.f.a";
    /**
     * Tags under which TaskExecutor holds the pause task and the scan-stop task; stop() cancels
     * pending work by these names, so both must stay distinct and stable.
     */
    private static String REPEATING_SCAN_TAG = "BLE_REPEATING_SCAN";
    private static String SCAN_TAG = "BLE_SCAN";
    /**
     * Used three ways: as the minimum scan length on Android N and later, as the pause when the
     * config gives zero or less, and as the fallback scan length when less time remains than one
     * scan period.
     */
    private static final long DEFAULT_SCAN_PERIOD_MS = 6000;
    /**
     * Subtracted from the scan period when the outer window is shortened to fit the interval, so
     * the last scan period has a little room to finish.
     */
    private static final long TIME_MARGIN_MS = 500;
    public static final String EXTRA_CALLBACK_TYPE = "android.bluetooth.le.extra.CALLBACK_TYPE";
    /** Minimum scan period in milliseconds on Android N and later. */
    private long minPeriodMillis = DEFAULT_SCAN_PERIOD_MS;
    /**
     * parseResult tries these formats in list order and stops at the first match that is not a
     * duplicate, so order decides which type a packet gets; init only fills the list when it is
     * still null.
     */
    List<BeaconFormat> beaconParsers;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    /**
     * Last accepted beacon per beacon key, holding its last-seen time so parseResult can suppress
     * repeats; written from pool threads, hence the concurrent map.
     */
    private final ConcurrentHashMap<String, BeaconResult> recentResults = new ConcurrentHashMap<>();
    /**
     * Latest telemetry per device address; telemetry packets only update this map, and later
     * beacon entries from the same address carry the stored value.
     */
    private final ConcurrentHashMap<String, TelemetryResult> telemetryByAddress = new ConcurrentHashMap<>();
    private BluetoothGatt gatt;
    private TelemetryParser telemetryParser;
    private List<ScanFilter> scanFilters;
    private List<ScanFilter> cachedFilters = null;
    private ScanSettings cachedSettings = null;
    private ScanCallback scanCallback;
    private ScanSettings leScanSettings;
    private PendingIntent pendingIntent;
    private final Context context;
    /**
     * Config of the most recent startScanning call; parseResult reads its duplicate period and
     * falls back to 5000 ms while it is null.
     */
    private ScanIntervalConfig scanInterval;
    final EntryListener<BleEntry> listener;
    PermissionChecker capabilities;

    /**
     * Creates a new scanner with a specific context and {@link EntryListener}.
     *
     * @param context  the `Context` to use.
     * @param caps     the `PermissionChecker` to use.
     * @param listener the `EntryListener` to use.
     */
    public BleScanner(Context context, PermissionChecker caps, EntryListener<BleEntry> listener) {
        this.listener = listener;
        this.context = context;
        // A null checker falls back to the shared PermissionChecker instance, so capabilities is
        // never null after construction.
        if (caps != null) {
            this.capabilities = caps;
        } else {
            this.capabilities = PermissionChecker.getInstance();
        }
    }

    /**
     * Both convenience constructors take the context from PureInternal and the shared permission
     * checker; the no-argument form also leaves the listener null, so parsed entries go nowhere.
     */
    public BleScanner(EntryListener<BleEntry> listener) {
        this(PureInternal.getContext(), null, listener);
    }

    public BleScanner() {
        this(PureInternal.getContext(), null, null);
    }

    @Override
    public void release() {

    }

    /**
     * Add applicable filters to the BLE scan
     */
    List<ScanFilter> buildScanFilters() {
        // On Lollipop and later the list holds one filter built with no criteria, which places no
        // restriction on the results; earlier versions get null.
        List<ScanFilter> result = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
            result.add(scanFilterBuilder.build());
            return result;
        }

        return null;
    }

    @Override
    public boolean isSupported() {
        return false;
    }


    @Override
    public void stop() {
        // Cancels a pending stop or pause before stopping the radio scan, so no chained cycle can
        // schedule a new scan afterwards.
        TaskExecutor.cancelRepeatingTask(REPEATING_SCAN_TAG);
        TaskExecutor.cancelRepeatingTask(SCAN_TAG);
        scanLeDevice(false);
    }

    /**
     * Runs one scan cycle on the pool: the stop is scheduled after periodMillis under SCAN_TAG,
     * the completion callback of that stop schedules a pause of betweenPeriodMillis under
     * REPEATING_SCAN_TAG, and only when the pause ends is callback told the cycle finished.
     */
    private void scheduleScanCycle(final long periodMillis, final long betweenPeriodMillis, ResultCallback callback) {

        try {
            Logger.debug(TAG, "Starting new BLE scan cycle");
            TaskExecutor.executeOnPool(new Runnable() {
                @Override
                public void run() {

                    // The stop is scheduled before the scan starts, so if scanLeDevice(true) fails
                    // the exception is logged below while the stop, pause and callback chain stays
                    // in place.
                    try {
                        //Schedule stop Ble Scan.
                        TaskExecutor.scheduleOnce(SCAN_TAG, new Runnable() {
                            @Override
                            public void run() {

                                //After specific periodMillis stop the Scan.
                                Logger.debug(TAG, "Stop ble scan: " + TimeUtils.formatTimestamp(System.currentTimeMillis()));
                                scanLeDevice(false);
                            }
                        }, periodMillis, new ResultCallback() {
                            //On task finished
                            @Override
                            public void onResult(Boolean success) {

                                //On next between scan period finished, schedule next Ble Scan
                                // Runs under REPEATING_SCAN_TAG, so stop() can cancel the pause too.
                                TaskExecutor.scheduleOnce(REPEATING_SCAN_TAG, new Runnable() {
                                    @Override
                                    public void run() {
                                        // This callback is what lets startScanning decide whether
                                        // another cycle fits in the remaining window.
                                        Logger.debug(TAG, "Scan cycle finished");
                                        if (null != callback) {
                                            callback.onResult(true);
                                        }

                                    }
                                }, betweenPeriodMillis, null);
                            }
                        });
                        Logger.debug(TAG, "Start ble scan: " + TimeUtils.formatTimestamp(System.currentTimeMillis()));
                        scanLeDevice(true);
                    } catch (Exception e) {
                        Logger.warn(TAG, "Error during  BLE scan", e);
                    }
                }
            });

        } catch (Exception e) {
            Logger.warn(TAG, "Error in doScanCycle", e);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void startScanning(final ScanIntervalConfig config, final ResultCallback callback) {
        try {
            Logger.debug(TAG, "Scan cycle: Starting new outer period");
            // Captured once, so every chained cycle measures its remaining time against the same
            // outer window.
            final long start = System.currentTimeMillis();

            scanInterval = config;
            long periodMs = config.getPeriodMillis();
            long scanPeriod = periodMs;

            //On Android N and later, raise the scan period to the minimum period
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && periodMs < minPeriodMillis) {
                scanPeriod = minPeriodMillis;
            }

            //Default between scan period is 6000ms
            long betweenPeriodMillis = config.getBetweenPeriodMillis();
            // A pause of zero or less is replaced by 6000 ms here; only the shortening step in the
            // callback below can make a later pause zero.
            if (betweenPeriodMillis <= 0) {
                betweenPeriodMillis = DEFAULT_SCAN_PERIOD_MS;
            }

            // This is the time to be used for this outer scanning period.
            long outerPeriodMs = config.getTotalPeriod() * 1000;
            if (config.getInterval() < config.getTotalPeriod()) {
                // scan just for time after the scanning period plus a little margin to allow the scan period to execute;
                outerPeriodMs = config.getInterval() * 1000 - (scanPeriod - TIME_MARGIN_MS);
            }
            // bluetoothAdapter stays null when init found no BLE support, so that case reports
            // completion at once like missing permissions or Bluetooth being off.
            if (null != bluetoothAdapter && isEnabled() && bluetoothAdapter.isEnabled()) {

                // Final copies that the anonymous callback below captures.
                final long totalMs = outerPeriodMs;
                final long cyclePeriodMs = scanPeriod;
                final long pauseMs = betweenPeriodMillis;

                scheduleScanCycle(scanPeriod, betweenPeriodMillis, new ResultCallback() {
                    @Override
                    public void onResult(Boolean success) {

                        //If still have time inside block
                        long timeLeft = start + totalMs - System.currentTimeMillis();
                        // A new cycle starts only while more than 6500 ms remain. Example: with a
                        // 24500 ms window and 6000 + 6000 ms cycles, the first cycle ends near
                        // 12000 ms, leaving about 12500 ms, so a second cycle runs.
                        if (timeLeft > 6500) {
                            long nextScanPeriod = cyclePeriodMs;
                            long nextBetweenPeriod = pauseMs;
                            // When a full scan plus pause no longer fits, the pause is dropped.
                            // Example: 8000 ms left with a 6000 ms scan keeps the 6000 ms scan
                            // with no pause; a scan period longer than the time left is replaced
                            // by 6000 ms.
                            if (timeLeft < cyclePeriodMs + pauseMs) {
                                Logger.debug(TAG, "Scan cycle: Time remaining for outer scan period is too short. Recalculating scan period.");
                                nextScanPeriod = cyclePeriodMs > timeLeft ? DEFAULT_SCAN_PERIOD_MS : cyclePeriodMs;
                                nextBetweenPeriod = 0;
                            }
                            //Scheduler next Ble Scan
                            scheduleScanCycle(nextScanPeriod, nextBetweenPeriod, this);
                        } else {
                            // The window is spent, so the caller's callback runs once here and no
                            // further cycle is scheduled.
                            if (null != callback) {
                                callback.onResult(true);
                            }
                        }
                    }
                });

            } else {
                // Scanning is not allowed
                if (null != callback) {
                    // Without an adapter, permissions or enabled Bluetooth, no cycle starts and
                    // the caller is told at once that the period is done.
                    callback.onResult(true);
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Error in start", e);
        }
    }

    @Override
    public void destroy() {
        stop();
    }

    @Override
    public void init(Context context) {

        try {
            // Returning here leaves bluetoothAdapter and leScanner null, which scanLeDevice and
            // startScanning treat as nothing to scan.
            if (!capabilities.hasBluetoothLe()) {
                Log.d(TAG, "BLE Not Supported on this device");
                return;
            }

            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The callback is created before a scan can start, because scanLeDevice passes
                // this same instance to both startScan and stopScan.
                initScanCallback();
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }

            telemetryParser = new TelemetryParser();

            //Default beacon layouts
            if (beaconParsers == null) {
                // Order matters: the telemetry format comes first so telemetry packets are stored
                // per address before any other format is tried.
                beaconParsers = new ArrayList<>();

                BeaconFormat eddystoneTLM = new BeaconFormat();
                eddystoneTLM.setLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15");
                eddystoneTLM.setName("EDDYSTONE_TLM");
                beaconParsers.add(eddystoneTLM);

                BeaconFormat eddystoneUid = new BeaconFormat();
                eddystoneUid.setLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19");
                eddystoneUid.setName("EDDYSTONE_UID");
                beaconParsers.add(eddystoneUid);

                BeaconFormat eddystoneUrl = new BeaconFormat();
                eddystoneUrl.setLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-13,i:14-19");
                eddystoneUrl.setName("EDDYSTONE_URL");
                beaconParsers.add(eddystoneUrl);

                BeaconFormat ibeaconLayout = new BeaconFormat();
                ibeaconLayout.setLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
                ibeaconLayout.setName("IBEACON");
                beaconParsers.add(ibeaconLayout);

                BeaconFormat altBeaconLayout = new BeaconFormat();
                altBeaconLayout.setLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");
                altBeaconLayout.setName("ALTBEACON");
                beaconParsers.add(altBeaconLayout);

            }
        } catch (Exception e) {
            Logger.warn(TAG, "Error in init", e);
        }
    }

    /**
     * Both permissions are required; startScanning checks this before it schedules any cycle.
     */
    @Override
    public boolean isEnabled() {

        // We'll need both fine location and bluetooth admin permissions
        return capabilities.hasLocationPermission() && capabilities.hasBluetoothAdminPermission();
    }

    private List<ScanFilter> getScanFilters() {
        // Built once and reused; on versions before Lollipop buildScanFilters returns null, so it
        // is rebuilt on each call there.
        if (cachedFilters == null) {
            cachedFilters = buildScanFilters();
        }

        return cachedFilters;
    }

    @SuppressLint("NewApi")
    private ScanSettings getScanSettings() {
        if (cachedSettings == null) {
            // Low-power mode is fixed for every scan and the settings object is built only on the
            // first call.
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

            cachedSettings = scanSettingsBuilder.build();
        }

        return cachedSettings;
    }

    @SuppressLint("MissingPermission")
    private BluetoothLeScanner getLeScanner() {
        // A scanner obtained once is reused; otherwise it is fetched only when the adapter exists,
        // the permissions and BLE capability are present and Bluetooth is on, and null is returned
        // in every other case.
        if (leScanner != null) {
            return leScanner;
        }

        if (bluetoothAdapter == null) {
            return null;
        }

        // We'll need for the bluetooth permission to scan
        if (!capabilities.hasBluetoothPermission() || !capabilities.hasBluetoothLe()) {
            return null;
        }

        // It's possible that bluetooth is not turned on
        if (bluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
        }

        return leScanner;
    }

    @SuppressLint("MissingPermission")
    void scanLeDevice(final boolean enable) {
        try {
            // Both start and stop return silently without Bluetooth admin and Bluetooth
            // permissions or an enabled adapter.
            if (!capabilities.hasBluetoothAdminPermission() || !capabilities.hasBluetoothPermission()) {
                return;
            }

            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return;
            }

            if (enable) {

                // Before Lollipop the adapter's legacy scan API is used, only from Jelly Bean MR2
                // on; later versions use the LE scanner with the cached filters and settings.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        bluetoothAdapter.startLeScan(leScanCallback);
                    }
                } else {
                    if (getLeScanner() != null) {
                        getLeScanner().startScan(getScanFilters(), getScanSettings(), scanCallback);
                    }
                }

            } else {
                // Stopping must use the same callback object that started the scan on each path,
                // which is why both are kept as fields.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }

                } else {
                    if (getLeScanner() != null) {
                        getLeScanner().stopScan(scanCallback);
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Error in scanLeDevice", e);
        }
    }

    /**
     * Legacy-API callback; parsing is moved to the task pool instead of running on the callback
     * thread.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            TaskExecutor.executeOnPool(new Runnable() {
                @Override
                public void run() {
                    if (PureConfigManager.isDebugEnabled()) {
                        Logger.debug(TAG, "onLeScan:" + device.toString());
                    }
                    parseResult(scanRecord, rssi, device);
                }
            });
        }
    };


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initScanCallback() {
        try {
            // Both single and batched results go through parseResult on the pool; a result without
            // a scan record is skipped.
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult scan) {

                    TaskExecutor.executeOnPool(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                if (scan != null && scan.getScanRecord() != null) {
                                    parseResult(scan.getScanRecord().getBytes(), scan.getRssi(), scan.getDevice());
                                }


                            }
                        }
                    });

                }

                @Override
                public void onBatchScanResults(final List<ScanResult> results) {

                    TaskExecutor.executeOnPool(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug(TAG, "onBatchScanResults");
                            // Each result in the batch is parsed in turn on one pool task.
                            for (ScanResult scan : results) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                    if (scan != null && scan.getScanRecord() != null) {
                                        parseResult(scan.getScanRecord().getBytes(), scan.getRssi(), scan.getDevice());
                                    }
                                }
                                if (PureConfigManager.isDebugEnabled()) {
                                    Logger.debug(TAG, "Scan Item: " + scan.toString());
                                }
                            }
                        }
                    });
                }
            };
        } catch (Exception e) {
            Logger.error(TAG, "Error in initMScanCallback", e);
        }

    }

    private void parseResult(byte[] scanRecord, int rssi, BluetoothDevice device) {
        try {

            BeaconResult beacon = null;
            TelemetryResult telemetry = null;
            String address = device.getAddress();

            // An empty or missing record cannot match any layout, so nothing is emitted.
            if (scanRecord == null || scanRecord.length == 0) {
                return;
            }

            //Try each beacon layout
            for (BeaconFormat layout : beaconParsers) {

                // fromScanData runs only on Lollipop and later; on those versions beacon is
                // reassigned for every layout, so a match from a previous format does not carry
                // over.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    beacon = layout.fromScanData(scanRecord, rssi, device, layout.getName());
                }

                if (beacon != null) {

                    String layoutName = layout.getName();

                    //If has telemetry map to each device.
                    if (layoutName == "EDDYSTONE_TLM") {
                        // A telemetry packet only refreshes the telemetry stored for this address;
                        // the method returns without emitting an entry.
                        telemetry = telemetryParser.parse(beacon);

                        if (null != telemetry) {

                            //Overwrite or Add
                            telemetryByAddress.put(address, telemetry);
                        }

                        //Stop Checking for telemetry
                        return;
                    }

                    //Not Telemetry
                    if (recentResults.containsKey(beacon.getKey())) {
                        BeaconResult lastBeacon = recentResults.get(beacon.getKey());
                        if (null != lastBeacon) {

                            // The duplicate period comes in seconds and is converted to
                            // milliseconds. Example: a period of 10 gives 10000 ms; a beacon last
                            // seen at 100000 is skipped at time 105000 because 100000 > 95000.
                            long interval = scanInterval != null ? scanInterval.getPreventDuplicatesPeriod() * 1000L : 5000L;
                            if (lastBeacon.getLastSeen() > System.currentTimeMillis() - interval) {
                                // A duplicate does not end the method: the remaining layouts are
                                // still tried for this packet.
                                continue;
                            }
                        }
                    }

                    //Set Time and Log
                    beacon.setLastSeen(System.currentTimeMillis());
                    // Only accepted beacons are stored, so a beacon seen steadily is emitted once
                    // per duplicate period.
                    recentResults.put(beacon.getKey(), beacon);

                    // The telemetry stored for this address takes precedence; otherwise the local
                    // telemetry value is used, which stays null on this path because telemetry
                    // packets return earlier.
                    beacon.setType(layoutName);

                    //On Complete
                    BleEntry entry = BleEntry.fromResult(beacon, telemetryByAddress.containsKey(address) ? telemetryByAddress.get(address) : telemetry);
                    if (null != entry && listener != null) {
                        listener.onEntry(entry);
                    }

                    if (PureConfigManager.isDebugEnabled()) {
                        Logger.debug(TAG, layoutName + ":" + JsonSerializer.serialize(entry).toString());
                    }

                    //Stop once a layout has matched
                    return;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error in parse", e);
        }
    }
}
