/*
 * Holds one API service object, whose type is set by API.
 */
package com.dallaren.joyn.model.networkLayer.layerSpecifics

abstract class NetworkFacade<API> {
    abstract val apiService: API
}
