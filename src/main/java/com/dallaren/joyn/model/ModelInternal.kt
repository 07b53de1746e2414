package com.dallaren.joyn.model

import com.dallaren.joyn.model.cloud.layerSpecifics.Cacheable
import com.dallaren.joyn.model.localLayer.layerSpecifics.StorageInternal
import com.dallaren.joyn.model.networkLayer.layerSpecifics.NetworkFacade

/**
 * Base of the model layer: gives access to local storage, the network facade and the cache.
 */
sealed class ModelInternal<S : StorageInternal, N : NetworkFacade<*>, C : Cacheable> {

    /**
     * Used for getting access to local storage objects and interactions
     */
    abstract val localStorage: S

    /**
     * Used for getting access to cloud module
     */
    abstract val networkFacade: N

    /**
     * Used for getting access to cloud cache and storing data
     */
    abstract val cache: C
}
