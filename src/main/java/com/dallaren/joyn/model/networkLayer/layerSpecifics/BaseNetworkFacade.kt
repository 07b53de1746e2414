package com.dallaren.joyn.model.networkLayer.layerSpecifics

import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.network.RetrofitApi

open class BaseNetworkFacade : NetworkFacade<RetrofitApi.IGoodApi>() {
    /**
     * Unchecked cast that throws ClassCastException at construction if JoynApp.api is not an
     * IGoodApi.
     */
    override val apiService: RetrofitApi.IGoodApi =
            JoynApp.api as RetrofitApi.IGoodApi
}
