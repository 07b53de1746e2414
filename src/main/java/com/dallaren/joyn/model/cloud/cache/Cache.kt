/*
 * Concrete cache type, left open so it can be extended, implementing Cacheable.
 */
package com.dallaren.joyn.model.cloud.cache

import com.dallaren.joyn.model.cloud.layerSpecifics.Cacheable

open class Cache : Cacheable
