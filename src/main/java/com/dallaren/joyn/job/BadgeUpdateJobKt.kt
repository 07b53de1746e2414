@file:JvmName("BadgeUpdateJobKt")

package com.dallaren.joyn.job

const val JOB_BADGE_UPDATE_JOB = "JOB_BADGE_UPDATE"

/**
 * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
 */
const val DEFAULT_PERIOD = 1000 * 60 * 60L
