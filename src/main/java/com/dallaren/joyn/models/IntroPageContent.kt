/*
 * One intro page: string resource IDs for heading and text, a drawable ID, and a mutable shown
 * flag.
 */
package com.dallaren.joyn.models

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

data class IntroPageContent constructor(
        @StringRes val heading: Int,
        @StringRes val text: Int,
        @DrawableRes val image: Int,
        var shownToUser: Boolean)
