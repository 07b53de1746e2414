/*
 * Runs a manual sync of the first account through Android's sync framework on a repeating
 * schedule. schedule registers the periodic request under JOB_BADGE_UPDATE_JOB, and JoynJobCreator
 * turns that tag back into this job when it fires.
 */
package com.dallaren.joyn.job

import android.content.ContentResolver
import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.auth.getFirstAccount

class BadgeUpdateJob: Job() {

    companion object {
        fun schedule(period: Long = DEFAULT_PERIOD) {
            // setUpdateCurrent(true) replaces any pending request with this tag, so repeated
            // schedule calls leave one job.
            JobRequest.Builder(JOB_BADGE_UPDATE_JOB)
                    .setUpdateCurrent(true)
                    .setPeriodic(period)
                    .build()
                    .schedule()
        }
    }

    override fun onRunJob(params: Params): Job.Result {
        try {
            val powerManager = JoynApp.appContext.getSystemService(Context.POWER_SERVICE) as PowerManager?
            val wakeLock = powerManager?.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Joyn:tag")

            val account = getFirstAccount(JoynApp.appContext)
            val settingsBundle = Bundle()
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
            ContentResolver.requestSync(account, "com.dallaren.joyn.datasync.provider", settingsBundle)
            // Taken after the sync request; the timeout releases it after 60,000 ms.
            wakeLock?.acquire(60 * 1000L)
        } catch (t: Throwable) {}
        return Job.Result.SUCCESS
    }
}

const val JOB_BADGE_UPDATE_JOB = "JOB_BADGE_UPDATE"

/**
 * In milliseconds: 1000 × 60 × 60 = 3,600,000, one hour.
 */
const val DEFAULT_PERIOD = 1000 * 60 * 60L
