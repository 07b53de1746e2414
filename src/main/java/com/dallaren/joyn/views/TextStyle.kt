/*
 * Defines the text presets that JoynTextView applies. Each constant supplies a text size read from
 * a dimension resource, a font, a color resource id, a letter spacing and the integer that XML
 * uses to select it. JoynTextView picks the constant whose attributeIndex equals the XML value,
 * then reads the other members in applyStyle.
 */
package com.dallaren.joyn.views

import android.content.Context
import android.graphics.Typeface
import com.dallaren.joyn.R
import com.dallaren.joyn.utils.ProximaFont

enum class TextStyle {
    HEADER_1 {
        // getDimension converts the resource to pixels, which JoynTextView passes on with
        // COMPLEX_UNIT_PX.
        override fun getTextSize(context: Context): Float {
            return context.resources.getDimension(R.dimen.header_1_text_size)
        }

        override val letterSpacing: Float
            get() = DEFAULT_TEXT_SPACING
        // Indexes run from 0 to 6 in declaration order. Each must stay unique and match the values
        // the joynTextStyle attribute can hold, because the lookup takes the first match and
        // throws when there is none.
        override val attributeIndex: Int
            get() = 0
        override val font: Typeface
            get() = ProximaFont.BOLD.getFont()
        // This is a color resource id, not a color value; JoynTextView resolves it with
        // Resources.getColor.
        override val textColor: Int
            get() = R.color.mediumGrey

    },
    HEADER_2 {
        override fun getTextSize(context: Context): Float {
            return context.resources.getDimension(R.dimen.header_2_text_size)
        }

        override val letterSpacing: Float
            get() = DEFAULT_TEXT_SPACING
        override val attributeIndex: Int
            get() = 1
        override val font: Typeface
            get() = ProximaFont.BOLD.getFont()
        override val textColor: Int
            get() = R.color.mediumGrey

    },
    HEADER_3 {
        override fun getTextSize(context: Context): Float {
            return context.resources.getDimension(R.dimen.header_3_text_size)
        }

        override val letterSpacing: Float
            get() = DEFAULT_TEXT_SPACING
        override val attributeIndex: Int
            get() = 2
        override val font: Typeface
            get() = ProximaFont.BOLD.getFont()
        override val textColor: Int
            get() = R.color.mediumGrey

    },
    /**
     * TITLE shares HEADER_3's size but uses the regular font.
     */
    TITLE {
        override fun getTextSize(context: Context): Float {
            return context.resources.getDimension(R.dimen.header_3_text_size)
        }

        override val letterSpacing: Float
            get() = DEFAULT_TEXT_SPACING
        override val attributeIndex: Int
            get() = 3
        override val font: Typeface
            get() = ProximaFont.REGULAR.getFont()
        override val textColor: Int
            get() = R.color.mediumGrey

    },
    LABEL {
        override fun getTextSize(context: Context): Float {
            return context.resources.getDimension(R.dimen.label_text_size)
        }

        override val letterSpacing: Float
            get() = DEFAULT_TEXT_SPACING
        override val attributeIndex: Int
            get() = 4
        override val font: Typeface
            get() = ProximaFont.BOLD.getFont()
        override val textColor: Int
            get() = R.color.mediumGrey

    },
    PARAGRAPH {
        override fun getTextSize(context: Context): Float {
            return context.resources.getDimension(R.dimen.paragraph_text_size)
        }

        override val letterSpacing: Float
            get() = DEFAULT_TEXT_SPACING
        override val attributeIndex: Int
            get() = 5
        override val font: Typeface
            get() = ProximaFont.REGULAR.getFont()
        override val textColor: Int
            get() = R.color.mediumGrey

    },
    PARAGRAPH_SMALL {
        override fun getTextSize(context: Context): Float {
            return context.resources.getDimension(R.dimen.paragraph_small_text_size)
        }

        override val letterSpacing: Float
            get() = DEFAULT_TEXT_SPACING
        override val attributeIndex: Int
            get() = 6
        override val font: Typeface
            get() = ProximaFont.REGULAR.getFont()
        override val textColor: Int
            get() = R.color.mediumGrey

    };

    /**
     * Declared on the enum, so every constant carries this 0 value; letter spacing is measured in
     * ems, so 0 adds no extra spacing.
     */
    internal val DEFAULT_TEXT_SPACING: Float = 0.0f

    /**
     * Each constant overrides all five abstract members below.
     */
    abstract fun getTextSize(context: Context): Float
    /**
     * Each constant's font getter calls getFont on every access rather than storing a Typeface.
     */
    abstract val font : Typeface
    abstract val letterSpacing : Float
    abstract val attributeIndex : Int
    abstract val textColor : Int
}
