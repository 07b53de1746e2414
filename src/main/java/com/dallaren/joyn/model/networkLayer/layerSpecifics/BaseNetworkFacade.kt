/*
 * Network facade whose API service is the shared JoynApp.api, read once at construction.
 */
package com.dallaren.joyn.model.networkLayer.layerSpecifics

import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.network.RetrofitApi

open class BaseNetworkFacade : NetworkFacade<RetrofitApi.IGoodApi>() {
    override val apiService: RetrofitApi.IGoodApi =
            JoynApp.api
}
