/*
 * Sets an alarm that first fires one interval from now and then repeats at that interval. start
 * sets it only when tracking is on and the kill switch is off. Each firing checks both again on
 * the pool, because they can change after the alarm was set. It then starts the Wi-Fi scanner and
 * flushes ProxManager when the scan reports back. cancelAlarm matches the alarm through an equal
 * PendingIntent.
 */
package com.calnevia.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calnevia.internal.models.config.PureConfig;
import com.calnevia.internal.scan.ScanManager;
import com.calnevia.internal.scan.WifiScanner;
import com.calnevia.internal.storage.ProxManager;

/**
 * A repeating alarm, at the config's scan interval, that scans the Wi-Fi networks around and sends
 * what has been gathered.
 */
public class LocationAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "LocationAlarmReceiver";

    /**
     * Sets the alarm at startup when tracking is on and the server allows it.
     */
    public static void start(Context context) {
        if (PureInternal.isEnabled() && !PureConfigManager.getInstance().getConfig().getIsKillSwitched()) {
            scheduleAlarm(context);
        }
    }

    public static void scheduleAlarm(Context context) {
        // The config value is in seconds. For example, 900 becomes 900000 ms, used both as the
        // first delay and as the repeat period.
        long interval = PureConfigManager.getInstance().getConfig().getScanInterval().getInterval() * 1000L;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime counts from boot, sleep included, and the WAKEUP type wakes the device.
        // An inexact alarm lets the system shift and batch the firings.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, alarmIntent(context));
        Logger.debug(TAG, "Location alarm set");
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
    }

    /**
     * Its request code differs from the batch location receiver's, and the target class differs
     * too.
     */
    private static PendingIntent alarmIntent(Context context) {
        return PendingIntent.getBroadcast(context, 4837288, new Intent(context, LocationAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TaskExecutor.executeOnPool(new Runnable() {
            @Override
            public void run() {
                PureConfig config = PureConfigManager.getInstance().getConfig();
                if (!PureInternal.isEnabled() || config.getIsKillSwitched()) {
                    return;
                }
                ScanManager.getInstance().startScanners(WifiScanner.class, config.getScanInterval(), new ResultCallback() {
                    @Override
                    public void onResult(Boolean success) {
                        // Runs on any result, true or false, so gathered data is sent even when
                        // the scan did not succeed.
                        ProxManager.getInstance().flush();
                    }
                });
            }
        });
    }
}
