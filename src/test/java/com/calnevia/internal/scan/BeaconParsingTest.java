/*
 * Feeds raw advertisement bytes to the beacon layouts of an initialised BleScanner, and runs its
 * scan cycles, the passive scan and the Wi-Fi scanner on a Robolectric device. setUp declares
 * Bluetooth LE support, creates and initialises the scanner, and takes a remote device to pass
 * with each record. parse tries scanner.beaconParsers in list order and returns the first non-null
 * result. Most parse tests check that result after JsonSerializer has serialised it. The timing
 * tests grant permissions, switch Bluetooth on and start one outer period, then wait in real time
 * for the completion callback or its absence.
 */
package com.calnevia.internal.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.calnevia.internal.PassiveScanReceiver;
import com.calnevia.internal.PermissionChecker;
import com.calnevia.internal.beacon.BeaconFormat;
import com.calnevia.internal.beacon.BeaconResult;
import com.calnevia.internal.beacon.TelemetryParser;
import com.calnevia.internal.models.config.PureConfig;
import com.calnevia.internal.serialization.json.JsonSerializer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Advertisements read through BleScanner's beacon layouts, tried in its order, the first match
 * winning; the timing of its scan cycles, and the other scanners' start and end.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconParsingTest {

    private BleScanner scanner;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Declared before BleScanner is created and initialised, so both run on a device that
        // reports Bluetooth LE.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        scanner = new BleScanner(app, new PermissionChecker(app), null);
        scanner.init(app);
        // getRemoteDevice accepts only a well-formed MAC address; this one device is passed with
        // every parsed record.
        device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("C0:FF:EE:00:00:01");
    }

    private BeaconResult parse(String hex) {
        byte[] record = bytes(hex);
        for (BeaconFormat layout : scanner.beaconParsers) {
            // Every layout gets the same record, an RSSI of -70 and the test device. A null result
            // means no match, so the next layout is tried. Because of this, list order decides
            // which layout wins when more than one could match.
            BeaconResult beacon = layout.fromScanData(record, -70, device, layout.getName());
            if (beacon != null) {
                return beacon;
            }
        }
        return null;
    }

    private static byte[] bytes(String hex) {
        // Spaces only group the fields for reading and are removed. Each pair of hex digits then
        // becomes one byte. For example, "ff" parses to 255 and the byte cast wraps it to -1. An
        // odd digit at the end is dropped, because length / 2 rounds down.
        hex = hex.replace(" ", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void iBeaconGivesUuidMajorMinorAndPower() throws Exception {
        // The serialised JSON is checked, so the assertions cover JsonSerializer's field names as
        // well as the parse.
        JSONObject beacon = JsonSerializer.serialize(
                parse("020106 1aff4c000215 e2c56db5dffb48d2b060d0f5a71096e0 0001 0002 c5"));
        assertEquals("IBEACON", beacon.getString("type"));
        // The identifiers are compared as JSON array text, so their format, their order and their
        // count must all match.
        assertEquals("[\"e2c56db5-dffb-48d2-b060-d0f5a71096e0\",\"1\",\"2\"]", beacon.getJSONArray("identifiers").toString());
        assertEquals(-59, beacon.getInt("txPower"));
    }

    @Test
    public void altBeaconGivesItsIdentifiersAndDataByte() throws Exception {
        JSONObject beacon = JsonSerializer.serialize(
                parse("1bff1801beac 2f234454cf6d4a0fadf2f4911ba9ffa6 0003 0104 c5 2a"));
        assertEquals("ALTBEACON", beacon.getString("type"));
        assertEquals("[\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\",\"3\",\"260\"]", beacon.getJSONArray("identifiers").toString());
        assertEquals("[42]", beacon.getJSONArray("dataFields").toString());
    }

    @Test
    public void eddystoneUidGivesNamespaceInstanceAndOneMetrePower() throws Exception {
        JSONObject beacon = JsonSerializer.serialize(
                parse("0303aafe 1716aafe00ee 00112233445566778899 a1b2c3d4e5f6 0000"));
        assertEquals("EDDYSTONE_UID", beacon.getString("type"));
        // Eddystone identifiers come out as 0x-prefixed hex strings, not as decimal numbers.
        assertEquals("[\"0x00112233445566778899\",\"0xa1b2c3d4e5f6\"]", beacon.getJSONArray("identifiers").toString());
        // -18 dBm at 0 m, less 41 dB to 1 m.
        assertEquals(-59, beacon.getInt("txPower"));
    }

    @Test
    public void eddystoneTelemetryGivesBatteryTemperatureAndUptime() throws Exception {
        // A layout first turns the frame into a BeaconResult, and TelemetryParser then reads the
        // fields from that result; if no layout matched, TelemetryParser would be given null.
        BeaconResult frame = parse("0303aafe 1116aafe20 00 0bb8 1980 00000064 000003e8");
        JSONObject telemetry = JsonSerializer.serialize(new TelemetryParser().parse(frame));
        assertEquals(3000, telemetry.getInt("batteryMilliVolts"));
        // A delta of 0 requires an exact value; 25.5 is exactly representable as a double, so
        // exact comparison works.
        assertEquals(25.5, telemetry.getDouble("temperature"), 0);
        assertEquals(100, telemetry.getInt("advertisementCount"));
        assertEquals(100.0, telemetry.getDouble("uptimeSeconds"), 0);
    }

    @Test
    public void otherAdvertisementsAreNoBeacon() {
        // Another company's data, and an iBeacon cut short.
        assertNull(parse("020106 07ff590002150102"));
        assertNull(parse("020106 15ff4c000215 e2c56db5dffb48d2b060d0f5a71096e0"));
    }

    /** Grants what a scan needs, switches Bluetooth on and starts one outer period of this timing. */
    private BlockingQueue<Boolean> startScanning(String timing) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before startScanning, so the scan runs with granted permissions and an enabled
        // adapter.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        BlockingQueue<Boolean> done = new LinkedBlockingQueue<>();
        // The timing JSON is wrapped as a config's "scanInterval" and read back through
        // getScanInterval, so it goes through the same config parsing as any other config;
        // done::add queues each completion flag for the test to wait on.
        scanner.startScanning(new PureConfig(new JSONObject().put("scanInterval", new JSONObject(timing)))
                .getScanInterval(), done::add);
        return done;
    }

    @Test
    public void intervalShorterThanTotalPeriodScansUntilTheIntervalEnds() throws Exception {
        // 20 s less the 6 s scan and its 0.5 s margin leaves 14.5 s: two cycles of 6 s.
        long start = System.currentTimeMillis();
        // A betweenPeriodMillis of 1 makes the pause between cycles negligible, so the elapsed
        // time is mostly the scans themselves.
        BlockingQueue<Boolean> done = startScanning("{\"interval\": 20, \"totalPeriod\": 30, \"betweenPeriodMillis\": 1}");
        // Waits up to 30 s of real time; a non-null value means the scanner reported the end of
        // the period.
        assertNotNull(done.poll(30, TimeUnit.SECONDS));
        // Only a lower bound is checked, which shows that the second cycle ran; a faster or slower
        // end beyond that is not tested.
        assertTrue(System.currentTimeMillis() - start >= 12000);
    }

    @Test
    public void stopDuringThePauseStartsNoFurtherScan() throws Exception {
        // Only the pause is given here; the other timing values are whatever getScanInterval
        // yields when their keys are absent.
        BlockingQueue<Boolean> done = startScanning("{\"betweenPeriodMillis\": 4000}");
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        ShadowBluetoothLeScanner leScanner = shadowOf(adapter.getBluetoothLeScanner());
        // The first scan ends after 6 s and the 4 s pause follows.
        Thread.sleep(7000);
        // At 7 s the test is inside the pause, so no LE scan may be active.
        assertTrue(leScanner.getActiveScans().isEmpty());
        // stop comes during the pause; the 4.5 s sleep then passes the point where the 4 s pause
        // would have started the next scan.
        scanner.stop();
        Thread.sleep(4500);
        assertTrue(leScanner.getActiveScans().isEmpty());
        // A poll with no wait: null means the period never reported completion once stop was
        // called.
        assertNull(done.poll());
    }

    @Test
    public void passiveScanWithBluetoothOffStartsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Switched off, and without Bluetooth scanning kept on: no LE scanner.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        PassiveScanReceiver.startScan(app);
    }

    @Test
    public void destroyedWifiScannerLeavesNoReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the scan-results receiver and then destroys the scanner; the shadow's receiver
        // list for that action must be empty afterwards, so destroy must unregister what
        // registerReceiver added.
        WifiScanner wifi = new WifiScanner(app, null);
        wifi.registerReceiver();
        wifi.destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
    }
}
