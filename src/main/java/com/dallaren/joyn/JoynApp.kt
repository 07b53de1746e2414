/*
 * Sets up the app process. The constructor stores the instance as a static context. onCreate then
 * starts the crash reporting, localization, logging, job scheduling, analytics and Realm
 * libraries, in that order. The companion object builds the Room database and the Retrofit API
 * lazily on first access. Both read appContext, so they work only after the Application object has
 * been constructed.
 */
package com.dallaren.joyn

import android.app.Application
import android.arch.persistence.room.Room
import android.content.Context
import android.util.Log

import co.lokalise.android.sdk.LokaliseSDK

import com.calnevia.internal.PureInternal
import com.crashlytics.android.Crashlytics
import com.evernote.android.job.JobManager
import com.dallaren.joyn.data.MyDatabase
import com.dallaren.joyn.job.JoynJobCreator
import com.dallaren.joyn.network.RetrofitApi
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.CrashlyticsTree

import io.fabric.sdk.android.Fabric
import io.realm.Realm

import timber.log.Timber

class JoynApp : Application() {

    init {
        // Assigned in the constructor rather than in onCreate, so the lazy db and api can read a
        // context even when one of the onCreate initializers touches them first.
        appContext = this
    }

    override fun onCreate() {
        super.onCreate()
        PureInternal.initialize(this, null)

        Fabric.with(this, Crashlytics())

        // Initialize preReleaseMode and lokaliseSDK
        LokaliseSDK.init("YOUR_LOKALISE_SDK_TOKEN", "YOUR_LOKALISE_PROJECT_ID", this)
        // Pre-release translations apply only to application IDs ending in ".dev", ".devfeat1" or
        // ".devfeat2". For example, "x.devfeat1" enables them and "x.devfeat3" does not.
        if (BuildConfig.APPLICATION_ID.endsWith(".dev") || BuildConfig.APPLICATION_ID.endsWith(".devfeat1") || BuildConfig.APPLICATION_ID.endsWith(".devfeat2")) {
            LokaliseSDK.setPreRelease(true)
        }
        LokaliseSDK.updateTranslations()
        Timber.plant(CrashlyticsTree())

        // A failure while creating the job manager is logged and swallowed, so analytics and Realm
        // still get initialized.
        try {
            JobManager.create(this).addJobCreator(JoynJobCreator())
        } catch (t: Throwable) {
            Log.e("JobCreator", "Failed")
        }

        Analytics.start()

        // Initialize Realm
        Realm.init(this);
    }

    companion object {
        lateinit var appContext: Context
            private set

        /**
         * Built on first use. fallbackToDestructiveMigration drops and recreates the tables when a
         * schema version has no migration, so stored data is lost instead of the app crashing.
         */
        val db : MyDatabase by lazy {
            Room
                    .databaseBuilder(appContext, MyDatabase::class.java, "joyn")
                    .fallbackToDestructiveMigration()
                    .build()
        }

        /**
         * Exposes a static getter so Java callers can reach the API without going through
         * Companion.
         */
        @JvmStatic
        val api : RetrofitApi.JoynApi by lazy {
            RetrofitApi.api(appContext)
        }
    }

}
