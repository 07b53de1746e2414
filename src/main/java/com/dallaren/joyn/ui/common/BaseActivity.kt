/*
 * Shared behaviour for the app's activities, plus helpers for fragment transactions. Each subclass
 * gets a base context wrapped by Lokalise, portrait orientation unless one was requested, and a
 * FragmentNavigator from CompositionRoot. It also sets an analytics screen name from its manifest
 * label on every resume and gets a CompositeDisposable that is disposed in onDestroy. The four
 * add/replace extensions all go through inTransaction, which applies the change, sets the open
 * transition, optionally records a back-stack entry and commits.
 */
package com.dallaren.joyn.ui.common

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.annotation.CallSuper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import co.lokalise.android.sdk.core.LokaliseContextWrapper
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.log.Log
import com.dallaren.joyn.network.RetrofitApi
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.LocaleUtils
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber

abstract class BaseActivity : AppCompatActivity() {

    protected lateinit var fragmentNavigator: FragmentNavigator

    val PREFS_FILENAME = "joyn.prefs"
    val OPEN_AT_TAB = "OPEN_AT_TAB"
    val START_TUTORIAL = "automatic_search_done"
    /**
     * Subscriptions added here are disposed in onDestroy. After that, RxJava disposes anything
     * added to this container immediately.
     */
    val disposable = CompositeDisposable()

    val api: RetrofitApi.JoynApi = JoynApp.api
    private var labelRes = -1

    /**
     * Because the wrapped context is handed to super, resource lookups through this activity's
     * context pass through Lokalise's wrapper.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Portrait is forced only when orientation is still unspecified, so an orientation
        // declared in the manifest is kept.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // labelRes is 0 when the activity's manifest entry has no android:label. onResume treats
        // that as having no screen name.
        labelRes = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).labelRes
        fragmentNavigator = CompositionRoot.getFragmentNavigator(supportFragmentManager)

        Log.initialize(this)
    }

    override fun onResume() {
        super.onResume()

        // This skips both the initial -1 and an unset label of 0.
        if (labelRes > 0) {
            val screen = LocaleUtils.englishRes.getString(labelRes)
            Analytics.setScreenName(this, screen)
        }
    }

    @CallSuper
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.i("activity.onActivityResult: requestCode: $requestCode, resultCode: $resultCode, data: $data")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()

        disposable.dispose()
    }
}

/**
 * tag is not passed to add here. It only names the back-stack entry when addToBackStack is true.
 */
fun AppCompatActivity.addFragment(fragment: Fragment, frameId: Int, addToBackStack : Boolean = false, tag: String? = null) {
    supportFragmentManager.inTransaction({
        add(frameId, fragment)
    }, addToBackStack, tag)
}

fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int, addToBackStack : Boolean = false, tag: String? = null) {
    supportFragmentManager.inTransaction({
        replace(frameId, fragment, tag)
    }, addToBackStack, tag)
}

fun Fragment.addFragment(fragment: Fragment, frameId: Int, addToBackStack : Boolean = false, tag: String? = null) {
    // If the fragment currently has no fragment manager, the safe call skips the whole
    // transaction.
    fragmentManager?.inTransaction({
        add(frameId, fragment)
    }, addToBackStack, tag)
}

fun Fragment.replaceFragment(fragment: Fragment, frameId: Int, addToBackStack : Boolean = false, tag: String? = null) {
    fragmentManager?.inTransaction({
        replace(frameId, fragment, tag)
    }, addToBackStack, tag)
}

/**
 * The lambda is applied to the transaction before the transition and back-stack settings. commit()
 * runs asynchronously and throws IllegalStateException if the host has already saved its state.
 */
inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit, addToBackStack : Boolean = false, tag: String? = null) {
    val fragmentTransaction = beginTransaction()
    fragmentTransaction.func()
    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
    if (addToBackStack) {
        fragmentTransaction.addToBackStack(tag)
    }
    fragmentTransaction.commit()
}
