/*
 * Runs one end-to-end pass of the SDK's public Pure calls against a local test server under
 * Robolectric. Before the application is created, the class setup starts the server and points the
 * config and log URLs at it through system properties. Each setUp grants permissions, switches
 * Bluetooth on, and loads one iBeacon advertisement and one Wi-Fi network into the shadows. The
 * test then initialises, starts tracking, fires the location alarm and the scan job by hand, and
 * sends metadata. Between steps it uses await, which idles the main looper until the server has
 * what it expects and, at the end, until nothing remains scheduled.
 */
package com.calnevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.calnevia.internal.PureInternal;
import com.calnevia.internal.PureInternalResult;
import com.calnevia.internal.ShadowGoogleApiAvailability;
import com.calnevia.internal.models.config.PureConfig;
import com.calnevia.internal.scheduler.BluetoothScanScheduler;
import com.calnevia.stub.PureServerStub;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's calls through Pure, from the SDK's start in the application to the stand-in server.
 * The SDK keeps its state in statics, so the jobs run in order in one test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class PureTest {

    /**
     * BSSID and BEACON_UUID are searched for in the events the server received, so they must match
     * what setUp and IBEACON put into the shadows.
     */
    private static final String BSSID = "0a:11:22:33:44:55";
    private static final String BEACON_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    /** Flags, then Apple's manufacturer data: 02 15, UUID, major 1, minor 2, power -59. */
    private static final byte[] IBEACON = bytes("020106 1aff4c000215 e2c56db5dffb48d2b060d0f5a71096e0 0001 0002 c5");

    private static PureServerStub server;
    private Application app;

    /**
     * Removes the spaces that group the fields, then turns each pair of hex digits into one byte.
     */
    static byte[] bytes(String hex) {
        hex = hex.replace(" ", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Before the application starts: JoynApp initialises the SDK as it is created. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new PureServerStub(0);
        // One short scan cycle per job.
        server.config().put("scanInterval", new JSONObject().put("totalPeriod", 1).put("betweenPeriodMillis", 1));
        // These properties must be set here, in @BeforeClass, before the application that
        // initialises the SDK is created.
        System.setProperty(PureConfig.CONFIG_URL_PROPERTY, server.url(PureServerStub.CONFIG_PATH));
        System.setProperty(PureConfig.LOG_URL_PROPERTY, server.url(PureServerStub.LOGS_PATH));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants the permissions for both the Wi-Fi scan and the Bluetooth scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Queues a result on the shadow LE scanner, so any started BLE scan reports this iBeacon
        // from the test address with an RSSI of -70.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(
                adapter.getRemoteDevice("C0:FF:EE:00:00:01"), ScanRecord.parseFromBytes(IBEACON), -70, 0));
        android.net.wifi.ScanResult network = new android.net.wifi.ScanResult();
        network.BSSID = BSSID;
        network.SSID = "shop";
        network.level = -60;
        network.frequency = 2412;
        // This is the only Wi-Fi scan result; its BSSID is what the sent events must contain.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(network));
    }

    @AfterClass
    public static void stopServer() {
        // Clears the properties so that later test classes in the same JVM do not read this
        // server's URLs.
        System.clearProperty(PureConfig.CONFIG_URL_PROPERTY);
        System.clearProperty(PureConfig.LOG_URL_PROPERTY);
        server.stop();
    }

    @Test
    public void trackingSendsSightingsMetadataAndStops() throws Exception {
        // The application has started it.
        BlockingQueue<PureInternalResult> init = new LinkedBlockingQueue<>();
        PureInternal.initialize(app, init::add);
        // poll waits up to 20 s; the test needs the init callback to carry code 12.
        assertEquals(12, init.poll(20, TimeUnit.SECONDS).getCode());

        Pure.startTracking();
        // startTracking takes effect asynchronously, so the test waits until tracking is on and
        // the scan job is pending.
        await(() -> Pure.getIsTracking() && scanJobPending());

        // The location alarm scans Wi-Fi, the scan job scans beacons and then sends all sightings.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fires the next scheduled alarm at once instead of waiting for its time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Robolectric builds the job service, and onStartJob is called directly with no
        // JobParameters.
        Robolectric.setupService(BluetoothScanScheduler.class).onStartJob(null);
        // Both markers must reach the events endpoint; the received bodies are searched as one
        // text.
        await(() -> server.received(PureServerStub.EVENTS_PATH).toString().contains(BSSID)
                && server.received(PureServerStub.EVENTS_PATH).toString().contains(BEACON_UUID));

        BlockingQueue<String> clientIds = new LinkedBlockingQueue<>();
        Pure.getClientId(clientIds::add);
        // UUID.fromString throws on a malformed id, and on null if the poll timed out, so this
        // line is the check that a UUID-shaped client id arrived.
        UUID.fromString(clientIds.poll(10, TimeUnit.SECONDS));

        BlockingQueue<PureResult> metadata = new LinkedBlockingQueue<>();
        Pure.associateMetadata("beacon", new JSONObject().put("deviceID", "device-7"), metadata::add);
        assertEquals(4, metadata.poll(10, TimeUnit.SECONDS).getCode());
        // get(0) takes the first metadata body the server received.
        JSONObject sent = server.received(PureServerStub.METADATA_PATH).get(0);
        assertEquals("beacon", sent.getString("type"));
        assertEquals("device-7", sent.getJSONObject("payload").getString("deviceID"));

        Pure.stopTracking();
        // Stopping must clear the tracking flag, the pending scan job and every alarm, not just
        // the flag.
        await(() -> !Pure.getIsTracking() && !scanJobPending() && alarms.getScheduledAlarms().isEmpty());
    }

    private boolean scanJobPending() {
        // Jobs are matched by the class name of their service, so only the scan job counts.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(BluetoothScanScheduler.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper, where broadcasts arrive, until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // A 30 s wall-clock deadline; once it has passed, the assertion fails the test with "timed
        // out".
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs the tasks queued on the main looper, including delivered broadcasts; the
            // 50 ms sleep lets background threads progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
