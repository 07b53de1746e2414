package com.calnevia.internal.scheduler;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.calnevia.internal.PureConfigManager;
import com.calnevia.internal.PureInternal;
import com.calnevia.internal.models.config.PureConfig;

/**
 * Schedules the SDK's job services with the system's JobScheduler, one job per class: the config
 * refresh (ConfigUpdateScheduler) and the tracking jobs (BluetoothScanScheduler).
 */
public class SchedulerManager {

    private static volatile SchedulerManager instance;
    private final Context context;

    public static SchedulerManager getInstance() {
        if (instance == null) {
            synchronized (SchedulerManager.class) {
                if (instance == null) {
                    instance = new SchedulerManager(PureInternal.getContext());
                }
            }
        }
        return instance;
    }

    private SchedulerManager(Context context) {
        this.context = context;
    }

    private JobScheduler jobScheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static int jobId(String className) {
        return className.hashCode();
    }

    private boolean isPending(String className) {
        for (JobInfo job : jobScheduler().getAllPendingJobs()) {
            if (job.getId() == jobId(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param replace          schedule anew even when the job is already waiting
     * @param requiresCharging run only while the device charges
     * @param periodic         repeat at the job's interval; otherwise run once, now
     */
    public void scheduleJob(String className, boolean replace, boolean requiresCharging, boolean periodic) {
        if (!replace && isPending(className)) {
            return;
        }
        PureConfig config = PureConfigManager.getInstance().getConfig();
        long intervalSeconds = ConfigUpdateScheduler.class.getName().equals(className)
                ? config.getUpdateInterval() : config.getScanInterval().getInterval();
        JobInfo.Builder job = new JobInfo.Builder(jobId(className), new ComponentName(context, className))
                .setRequiresCharging(requiresCharging);
        if (periodic) {
            job.setPeriodic(intervalSeconds * 1000L);
        } else {
            job.setOverrideDeadline(0);
        }
        jobScheduler().schedule(job.build());
    }

    public void stopJob(String className) {
        jobScheduler().cancel(jobId(className));
    }

    /**
     * Schedules the tracking jobs while tracking is on and the server allows it, and cancels them
     * otherwise.
     */
    public void rescheduleAll(boolean replace) {
        if (!PureInternal.isEnabled() || PureConfigManager.getInstance().getConfig().getIsKillSwitched()) {
            cancelAll();
            return;
        }
        scheduleJob(BluetoothScanScheduler.class.getName(), replace, false, true);
    }

    /**
     * Cancels the tracking jobs. The config refresh keeps running, so the server can still reach
     * a device whose tracking is off.
     */
    public void cancelAll() {
        stopJob(BluetoothScanScheduler.class.getName());
    }
}
