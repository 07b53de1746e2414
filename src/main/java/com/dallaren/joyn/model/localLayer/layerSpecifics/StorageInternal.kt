package com.dallaren.joyn.model.localLayer.layerSpecifics

import com.dallaren.joyn.model.localLayer.persistance.Preferences

/**
 * Sealed, so subclasses are limited by the compiler; Storage is the one Model uses.
 */
sealed class StorageInternal {
    /**
     * Wrapper for interacting with the local file that stores preferences
     */
    abstract val preferences: Preferences
}
