/*
 * Opens a SharedPreferences file in private mode at construction, using the name that the subclass
 * gives in preferencesName.
 */
package com.dallaren.joyn.model.localLayer.persistance

import android.content.Context
import android.content.SharedPreferences

import com.dallaren.joyn.JoynApp

sealed class PreferencesInternal {

    abstract val instance: SharedPreferences
    abstract val preferencesName: String

    /**
     * This runs before subclass fields are set, so preferencesName must come from a getter; a null
     * result throws IllegalStateException.
     */
    val preferences: SharedPreferences =
            JoynApp.appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
                    ?: throw IllegalStateException("Could not open the shared preferences file with name: $preferencesName")

}
