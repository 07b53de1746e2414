/*
 * Holds the regular and bold typefaces, each read from assets on first access and then reused.
 */
package com.dallaren.joyn.utils

import android.graphics.Typeface
import com.dallaren.joyn.JoynApp

object FontManager {
	val proximaRegularTypeface: Typeface by lazy { Typeface.createFromAsset(JoynApp.appContext.assets, "fonts/proximanova_regular.otf") }

	val proximaBoldTypeface: Typeface by lazy { Typeface.createFromAsset(JoynApp.appContext.assets, "fonts/proximanova_bold.otf") }
}
