/*
 * Small Android helpers. The RxJava extensions run upstream work on the IO scheduler, deliver
 * results on the main thread and log errors. Null-tolerant checks cover an activity's state, an
 * OkHttp request body and network connectivity. A helper hides the soft keyboard. withArgs and
 * withExtras both pack key–value pairs into a Bundle through the private bundleOf, and attach it
 * as fragment arguments or intent extras.
 */
package com.dallaren.joyn.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.view.View
import android.view.inputmethod.InputMethodManager

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.io.Serializable

import okhttp3.RequestBody

import timber.log.Timber

/**
 * doOnError comes after observeOn, so logging happens on the main thread. It only observes the
 * error, which still reaches the subscriber, so subscribers need their own error handler.
 */
fun <T> Observable<T>.applySchedulers(): Observable<T> {
    return this.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnError { Timber.e(it) }
}

/**
 * Same chain for each reactive type below; only the receiver and return type differ.
 */
fun <T> Flowable<T>.applySchedulers(): Flowable<T> {
    return this.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnError { Timber.e(it) }
}

fun <T> Single<T>.applySchedulers(): Single<T> {
    return this.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnError { Timber.e(it) }
}

fun <T> Maybe<T>.applySchedulers(): Maybe<T> {
    return this.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnError { Timber.e(it) }
}

fun Completable.applySchedulers(): Completable {
    return this.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnError { Timber.e(it) }
}

/**
 * The same, called as a plain function (another JVM name, beside the extensions').
 */
@JvmName("applySchedulersTo")
fun <T> applySchedulers(single: Single<T>): Single<T> = single.applySchedulers()

/**
 * Shares the JVM name with the Single overload; the parameter types keep the two signatures
 * distinct.
 */
@JvmName("applySchedulersTo")
fun applySchedulers(completable: Completable): Completable = completable.applySchedulers()

/**
 * A null receiver counts as not alive, as does an activity that is finishing or already destroyed.
 */
fun Activity?.isAlive(): Boolean {
    return (this != null && !this.isFinishing && !this.isDestroyed)
}

/**
 * A null body or a contentLength below 1 counts as empty; OkHttp reports an unknown length as -1,
 * so a body of unknown size also counts as empty. If contentLength throws IOException, the trace
 * is printed and the body counts as non-empty.
 */
fun RequestBody?.isEmpty(): Boolean {
    try {
        if (this != null) {
            if (this.contentLength() < 1) {
                return true
            }
        } else {
            return true
        }
    } catch (ex: IOException) {
        ex.printStackTrace()
    }
    return false
}

/**
 * activeNetworkInfo is null when no network is active. isConnectedOrConnecting also accepts a
 * network that is still connecting.
 */
fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
}

/**
 * A null view does nothing; the keyboard is hidden for the window the view belongs to, with no
 * extra flags.
 */
fun closeKeyboard(view: View?) {
    view?.let {
        val imm = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(it.windowToken, 0)
    }
}

/**
 * Sets the pairs as the fragment's arguments and returns the fragment, for newInstance-style
 * factories.
 */
fun <T : Fragment> T.withArgs(vararg args: Pair<String, Any?>): T = apply { arguments = bundleOf(*args) }

/**
 * putExtras merges into any extras already on the intent; a repeated key is overwritten.
 */
fun Intent.withExtras(vararg extras: Pair<String, Any?>): Intent = putExtras(bundleOf(*extras))

/**
 * Each value goes in under its own type, so it is read back with the matching getter; a null
 * value is stored as a null String.
 */
private fun bundleOf(vararg pairs: Pair<String, Any?>) = Bundle().apply {
    pairs.forEach { (key, value) ->
        when (value) {
            // Types not listed here go through the last branch: a Double, for example, is stored
            // with putSerializable, so it must be read back with getSerializable, not getDouble. A
            // value that is not Serializable fails the cast with ClassCastException.
            null -> putString(key, null)
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            is Parcelable -> putParcelable(key, value)
            else -> putSerializable(key, value as Serializable)
        }
    }
}
