/*
 * Marker interface that bounds the cache type of ModelInternal; it declares no members.
 */
package com.dallaren.joyn.model.cloud.layerSpecifics

interface Cacheable {

}
