package com.dallaren.joyn.utils

import android.arch.lifecycle.LiveData
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import org.reactivestreams.Publisher

/**
 * LiveData over a Publisher. It subscribes while it has active observers and cancels when it has
 * none, so each activation subscribes again. The work runs on io and values arrive on the main
 * thread; an error is logged by applySchedulers and leaves the last value.
 */
class PublisherLiveData<T>(private val publisher: Publisher<T>) : LiveData<T>() {

    private var subscription: Disposable? = null

    override fun onActive() {
        subscription = Flowable.fromPublisher(publisher).applySchedulers()
            .subscribe({ value = it }, { })
    }

    override fun onInactive() {
        subscription?.dispose()
    }
}
