package com.dallaren.joyn.ui.common

import android.support.v4.app.FragmentManager

object CompositionRoot {

    private var fragmentNavigator: FragmentNavigator? = null

    /*
    Returns the stored navigator, or a new one for the given fragment manager
     */
    fun getFragmentNavigator(fragmentManager: FragmentManager): FragmentNavigator {
        // With nothing stored, every call builds a new navigator on the fragment manager passed
        // in.
        return fragmentNavigator ?: FragmentNavigator(fragmentManager)
    }

}
