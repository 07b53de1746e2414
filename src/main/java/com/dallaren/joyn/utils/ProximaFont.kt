/*
 * Maps each of two font weights to a typeface held by FontManager.
 */
package com.dallaren.joyn.utils

import android.graphics.Typeface

enum class ProximaFont {
    BOLD {
        override fun getFont(): Typeface = FontManager.proximaBoldTypeface
    },
    REGULAR {
        override fun getFont(): Typeface = FontManager.proximaRegularTypeface
    };

    abstract fun getFont(): Typeface
}
