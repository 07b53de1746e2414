package com.dallaren.joyn.ui.common

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.network.RetrofitApi
import com.dallaren.joyn.utils.Analytics
import io.reactivex.disposables.CompositeDisposable

/**
 * Base of the app's fragments: shows the layout it is built with, reports its screen name on
 * resume, and holds the api and the subscriptions, which are disposed with the fragment.
 */
abstract class BaseFragment(@LayoutRes val layoutRes: Int) : Fragment() {

    open val screenName: String
        get() = javaClass.simpleName

    val disposable = CompositeDisposable()

    @JvmField
    val api: RetrofitApi.JoynApi = JoynApp.api

    fun getApi() = api

    /**
     * Navigates in the fragment manager that holds this fragment; null while it is detached.
     */
    val fragmentNavigator: FragmentNavigator?
        get() = fragmentManager?.let { CompositionRoot.getFragmentNavigator(it) }

    /**
     * The fragment's view between onCreateView and onDestroyView; support-fragment 28 has no
     * requireView of its own.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutRes, container, false)

    override fun onResume() {
        super.onResume()
        activity?.let { Analytics.setScreenName(it, screenName) }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }
}
