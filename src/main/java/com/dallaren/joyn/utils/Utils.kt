package com.dallaren.joyn.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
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

import okhttp3.RequestBody

import timber.log.Timber

/**
 * Work runs on the io scheduler and results arrive on the main thread. doOnError only logs, so the
 * error still reaches the subscriber.
 */
fun <T> Observable<T>.applySchedulers(): Observable<T> {
    return this.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnError { Timber.e(it) }
}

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
 * A null activity counts as not alive, so callers can pass a nullable reference straight in.
 */
fun Activity?.isAlive(): Boolean {
    return (this != null && !this.isFinishing && !this.isDestroyed)
}

/**
 * Null, or a length below 1, counts as empty. OkHttp reports -1 for an unknown length, so such a
 * body is empty too. An IOException is logged and the body counts as not empty.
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

fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    // A network that is still connecting counts as available.
    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
}

fun closeKeyboard(view: View?) {
    // A null view is ignored and nothing is hidden.
    view?.let {
        val imm = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(it.windowToken, 0)
    }
}
