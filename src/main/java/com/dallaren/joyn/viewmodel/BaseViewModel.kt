/*
 * Common base for the view models. It takes the Retrofit API from the application, collects
 * subscriptions in one CompositeDisposable that is cleared with the view model, and sends errors
 * both to ErrorHandler and to lastError.
 */
package com.dallaren.joyn.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.network.RetrofitApi
import com.dallaren.joyn.utils.ErrorHandler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Wraps showError as an Rx Consumer so subclasses can pass it directly as an error callback.
     */
    val showError: Consumer<in Throwable>? = Consumer<Throwable> { e -> showError(e) }
    val lastError = MutableLiveData<Throwable>()

    protected val api: RetrofitApi.JoynApi = JoynApp.api
    protected val disposable = CompositeDisposable()

    protected fun showError(error: Throwable) {
        ErrorHandler.show(error)
        // Assigning value requires the main thread, unlike postValue.
        lastError.value = error
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing disposes pending requests so their callbacks do not run after the screen is
        // gone.
        disposable.clear()
    }
}
