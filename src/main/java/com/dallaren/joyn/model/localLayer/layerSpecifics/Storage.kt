/*
 * Concrete local storage whose preferences come from a new Preferences instance.
 */
package com.dallaren.joyn.model.localLayer.layerSpecifics

import com.dallaren.joyn.model.localLayer.persistance.Preferences

open class Storage : StorageInternal() {
    override val preferences = Preferences()
}
