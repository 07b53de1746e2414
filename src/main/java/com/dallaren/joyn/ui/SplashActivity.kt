/*
 * Runs startup: fetches remote config, schedules the badge job, checks the app version, then
 * routes the launch. The fetch listener calls checkForUpdate on success and handleBoot directly on
 * failure. An update dialog can stop the flow before handleBoot runs. handleBoot reads the extras
 * saved in onCreate and starts MainActivity or this app's own handler for a url extra. For a
 * messagesandoffers link it loads cards first, so the inbox, the matching card and the link stack
 * in that order.
 */
package com.dallaren.joyn.ui

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.dallaren.joyn.R
import com.dallaren.joyn.job.BadgeUpdateJob
import com.dallaren.joyn.ui.common.BaseActivity
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.toLogString
import timber.log.Timber

class SplashActivity : BaseActivity() {
    companion object {
        private val MINIMUM_REQUIRED_VERSION = "minimum_required_version"
        private val RECOMMENDED_VERSION = "recommended_version"
        /**
         * Used as both the remote config key and the SharedPreferences key for the saved period.
         */
        private const val PERIOD_BADGE_JOB = "android_badge_update_job_period"
    }

    /**
     * Set to a non-null Bundle in onCreate; handleBoot relies on that through !!.
     */
    private var extras: Bundle? = null
    /**
     * Assigned in the init block at the end of the class, which runs at construction, before
     * onCreate.
     */
    private val firebaseRemoteConfig: FirebaseRemoteConfig
    private val firebaseDefaultMap: HashMap<String, Any>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        extras = intent.extras ?: Bundle()
        // Defaults equal to the installed version code mean a missing parameter compares equal in
        // checkForUpdate and shows no dialog.
        firebaseDefaultMap[MINIMUM_REQUIRED_VERSION] = getCurrentVersionCode()
        firebaseDefaultMap[RECOMMENDED_VERSION] = getCurrentVersionCode()
        firebaseRemoteConfig.setDefaults(firebaseDefaultMap)
        val settingsBuilder = FirebaseRemoteConfigSettings.Builder()
        firebaseRemoteConfig.setConfigSettings(
            settingsBuilder.setDeveloperModeEnabled(false).build()
        )

        val prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        // A cache expiration of 0 asks the server for fresh values on every launch. All navigation
        // waits for this listener.
        firebaseRemoteConfig.fetch(0).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Activation makes the fetched values visible to the getLong and getDouble calls
                // that follow.
                firebaseRemoteConfig.activateFetched()
                val period = firebaseRemoteConfig.getLong(PERIOD_BADGE_JOB)
                // getLong yields 0 when the key has no value, so 0 means unset. A set period is
                // stored for launches where the fetch fails.
                if (period != 0L) {
                    BadgeUpdateJob.schedule(period)
                    prefs
                        .edit()
                        .putLong(PERIOD_BADGE_JOB, period)
                        .apply()
                }
                else {
                    // -1 marks "never saved", so the job falls back to its own default schedule.
                    val savedPeriod = prefs.getLong(PERIOD_BADGE_JOB, -1)
                    if (savedPeriod != -1L) {
                        BadgeUpdateJob.schedule(savedPeriod)
                    }
                    else {
                        BadgeUpdateJob.schedule()
                    }
                }
                checkForUpdate()
            } else {
                // On a failed fetch the version check is skipped; the job uses the saved period or
                // its default.
                val savedPeriod = prefs.getLong(PERIOD_BADGE_JOB, -1)
                if (savedPeriod != -1L) {
                    BadgeUpdateJob.schedule(savedPeriod)
                }
                else {
                    BadgeUpdateJob.schedule()
                }
                handleBoot()
            }
        }
    }

    private fun checkForUpdate() {
        // Example: remote minimum 120 against installed 118 shows a non-cancelable dialog whose
        // only button opens the store. handleBoot never runs, so the app goes no further.
        if (firebaseRemoteConfig.getDouble(MINIMUM_REQUIRED_VERSION)
                .toInt() > getCurrentVersionCode()
        ) {
            AlertDialog.Builder(this)
                .setMessage(resources.getString(R.string.minimum_version))
                .setPositiveButton(
                    resources.getString(R.string.version_button_prompt),
                    { dialog, which -> openAppInPlayStore(this.packageName) })
                .setCancelable(false)
                .show()
        } else if (firebaseRemoteConfig.getDouble(RECOMMENDED_VERSION)
                .toInt() > getCurrentVersionCode()
        ) {
            // Only the negative button continues to handleBoot; the positive one opens the store
            // without routing.
            AlertDialog.Builder(this)
                .setMessage(resources.getString(R.string.recommended_version))
                .setPositiveButton(
                    resources.getString(R.string.version_button_prompt),
                    { dialog, which -> openAppInPlayStore(this.packageName) }
                )
                .setNegativeButton(
                    resources.getString(R.string.Verify_cancel_button),
                    { dialog, which -> handleBoot() })
                .show()
        } else {
            handleBoot()
        }
    }

    fun openAppInPlayStore(appPackageName: String) {
        // The market scheme needs a store app; ActivityNotFoundException falls back to the web
        // listing.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://play.google.com/store/apps/details?id="
                                + appPackageName
                    )
                )
            )
        }
    }

    private fun getCurrentVersionCode(): Int {
        // Returns -1 if the package lookup fails, and that value also becomes the remote config
        // default.
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.e(e)
            -1
        }
    }

    private fun handleBoot() {
        Timber.d("starter with ${extras!!.toLogString()}")
        if (extras!!.containsKey("url")) {
            val url = extras!!.getString("url")
            val uri = Uri.parse(url)
            if (uri.host == "messagesandoffers") {
                // Takes the third segment from the end as the partner id. For example, segments
                // [a, 42, b, c] give index 1, so the id is 42. This needs at least three segments
                // and a numeric one in that place.
                val partnerId = uri.pathSegments[uri.pathSegments.size - 3].toLong()
                // doFinally closes the splash after either outcome of the cards request.
                disposable.add(
                    api.getCards().applySchedulers()
                        .doFinally { finish() }
                        .subscribe(
                            {
                                startActivity(
                                    Intent(
                                        this,
                                        MainActivity::class.java
                                    ).putExtra(MainActivity.ARG_SELECTED_TAB, MainActivity.Tab.INBOX.getIndex())
                                )
                                // The first card whose provider matches wins; any later duplicates
                                // are ignored.
                                val card =
                                    it.firstOrNull { card -> card.ProviderId.toLong() == partnerId }
                                if (card != null) {
                                    startActivity(CardActivity.create(this, card.Id))
                                } else {
                                    Timber.w("Card for partner $partnerId is not found")
                                }
                                // Started last so the link sits on top of MainActivity and the
                                // card. setPackage keeps it inside this app.
                                startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(packageName))
                            },
                            {
                                ErrorHandler.show(it)
                                // On error MainActivity opens with the original extras instead of
                                // the link.
                                startActivity(Intent(this, MainActivity::class.java).replaceExtras(intent.extras))
                            }
                        )
                )
            } else {
                // Other hosts go straight to this app's own VIEW handler, with no card lookup.
                startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(packageName))
                finish()
            }
        } else {
            // With no url extra, all launch extras are forwarded unchanged to MainActivity.
            startActivity(Intent(this, MainActivity::class.java).replaceExtras(intent.extras))
            finish()
        }
    }

    init {
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        firebaseDefaultMap = HashMap()
    }
}
