/*
 * Builds a fresh BadgeUpdateJob for JOB_BADGE_UPDATE_JOB and returns null for every other tag.
 */
package com.dallaren.joyn.job

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class JoynJobCreator: JobCreator {
    override fun create(tag: String): Job? {
        return when(tag) {
            JOB_BADGE_UPDATE_JOB -> BadgeUpdateJob()
            else -> null
        }
    }
}
