/*
 * On an SDK pool thread it fetches the config again, then reschedules the tracking jobs without
 * replacing a waiting one, and only then ends the job.
 */
package com.calnevia.internal.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.calnevia.internal.PureConfigManager;
import com.calnevia.internal.PureInternalCallback;
import com.calnevia.internal.TaskExecutor;
import com.calnevia.internal.storage.ProxManager;

/**
 * Job that fetches the config again and fits the tracking jobs to it.
 */
public class ConfigUpdateScheduler extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        TaskExecutor.executeOnPool(new Runnable() {
            @Override
            public void run() {
                PureConfigManager.getInstance().updateConfig(ProxManager.getInstance(), new PureInternalCallback() {
                    @Override
                    public void onCallback(Object config) {
                        SchedulerManager.getInstance().rescheduleAll(false);
                        jobFinished(params, false);
                    }
                });
            }
        });
        // True keeps the job open until jobFinished runs in the config callback.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks the system to retry the job if it is stopped before the config arrives.
        return true;
    }
}
