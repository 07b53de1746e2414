/*
 * Wires the model layer to concrete parts: a Storage for local preferences, a BaseNetworkFacade
 * for the API service, and a Cache.
 */
package com.dallaren.joyn.model

import com.dallaren.joyn.model.cloud.cache.Cache
import com.dallaren.joyn.model.localLayer.layerSpecifics.Storage
import com.dallaren.joyn.model.networkLayer.layerSpecifics.BaseNetworkFacade
import com.dallaren.joyn.model.networkLayer.layerSpecifics.NetworkFacade

abstract class Model : ModelInternal<Storage, NetworkFacade<*>, Cache>() {
    override val localStorage: Storage = Storage()
    override val networkFacade = BaseNetworkFacade()
    override val cache = Cache()
}
