/*
 * When the system starts the job, it starts the beacon scanners on an SDK pool thread with the
 * config's scan timing. When they report done, it flushes the stored sightings and logs and ends
 * the job without asking for a reschedule. The success flag is ignored, so a failed scan still
 * flushes.
 */
package com.calnevia.internal.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.calnevia.internal.PureConfigManager;
import com.calnevia.internal.ResultCallback;
import com.calnevia.internal.TaskExecutor;
import com.calnevia.internal.scan.BleScanner;
import com.calnevia.internal.scan.ScanManager;
import com.calnevia.internal.storage.ProxManager;

/**
 * Job that scans for beacons for one outer period, then sends what has been gathered.
 */
public class BluetoothScanScheduler extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        TaskExecutor.executeOnPool(new Runnable() {
            @Override
            public void run() {
                ScanManager.getInstance().startScanners(BleScanner.class,
                        PureConfigManager.getInstance().getConfig().getScanInterval(), new ResultCallback() {
                            @Override
                            public void onResult(Boolean success) {
                                ProxManager.getInstance().flush();
                                jobFinished(params, false);
                            }
                        });
            }
        });
        // True tells the system that work goes on after return, so jobFinished must be called
        // later, as the callback does.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        ScanManager.getInstance().stopScanners(BleScanner.class);
        // A stopped run is not retried, and the periodic schedule brings the next one.
        return false;
    }
}
