package com.dallaren.joyn.utils

import android.content.res.Configuration
import android.content.res.Resources
import com.dallaren.joyn.JoynApp
import java.util.Locale

object LocaleUtils {

    /**
     * The app's resources in English, whatever the device's language: screen names are reported
     * in English.
     */
    val englishRes: Resources by lazy {
        val configuration = Configuration(JoynApp.appContext.resources.configuration)
        configuration.setLocale(Locale.ENGLISH)
        JoynApp.appContext.createConfigurationContext(configuration).resources
    }
}
