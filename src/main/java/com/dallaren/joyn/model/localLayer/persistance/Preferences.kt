/*
 * Binds the private SharedPreferences file to a fixed name and exposes that file as instance.
 */
package com.dallaren.joyn.model.localLayer.persistance

import android.content.SharedPreferences

open class Preferences : PreferencesInternal() {

    override val instance: SharedPreferences = preferences
    override val preferencesName: String
        get() = "com.dallaren.joyn"
}
