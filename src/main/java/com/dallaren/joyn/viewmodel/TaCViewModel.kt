/*
 * Loads terms and conditions text on construction and exposes it, or a failure flag, as LiveData.
 * The country-specific terms are used when a country is given.
 */
package com.dallaren.joyn.viewmodel

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData

import com.dallaren.joyn.data.model.TermsAndConditions
import com.dallaren.joyn.utils.applySchedulers

import io.reactivex.Completable

class TaCViewModel(app: Application, val country: String?) : BaseViewModel(app) {

    /**
     * This is exposed read-only, and the subscriber below casts it back to `MutableLiveData` to
     * publish the text.
     */
    val tocHtml: LiveData<String> = MutableLiveData()
    val failedToLoadTaC = MutableLiveData<Boolean>()

    private var termsAndConditions: TermsAndConditions? = null

    init {
        val taCResp = if (country == null) api.getValidTermsAndConditions() else api.getTermsAndConditions(country)
        disposable.add(taCResp.applySchedulers().subscribe({
            termsAndConditions = it
            (tocHtml as MutableLiveData<String>).value = it.Text
        }, {
            // This is only ever set to true; a successful load leaves it unset.
            failedToLoadTaC.value = true
        }))
    }

    /**
     * The `Completable` is returned unsubscribed, so the caller decides when it runs.
     */
    fun acceptToC(): Completable {
        return api.acceptTermsAndConditions()
    }
}
