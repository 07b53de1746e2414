/*
 * Sets a text view's font, size, color and letter spacing from a TextStyle picked by an XML enum
 * attribute. The init block maps the attribute's integer to a style and calls applyStyle, which
 * keeps any textSize or textColor written directly on the tag.
 */
package com.dallaren.joyn.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import com.dallaren.joyn.R

/**
 * TextView that applies the [TextStyle] selected by its styled attribute,
 * unless textSize or textColor are set explicitly.
 */
open class JoynTextView @JvmOverloads @Throws(Throwable::class) constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {
    /**
     * Views built without attributes get no style at all.
     */
    init {
        attrs?.let {
            val typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.JoynTextView)
            try {
                val attributeIndex = typedAttrs.getInt(
                    R.styleable.JoynTextView_joynTextStyle,
                    TextStyle.PARAGRAPH.attributeIndex
                )
                // first throws if no style has this index; a missing attribute falls back to
                // PARAGRAPH, index 5.
                val style = TextStyle.values().first {
                    it.attributeIndex == attributeIndex
                }
                applyStyle(style, attrs)
            } finally {
                typedAttrs.recycle()
            }
        }
    }

    fun applyStyle(style: TextStyle, attrs: AttributeSet?) {
        typeface = style.font

        var applyTextSize = true
        var applyTextColor = true

        // Only attributes written on the tag itself are listed here.
        attrs?.run {
            (0 until attributeCount).forEach {
                val attributeName = getAttributeName(it) ?: return@forEach
                when (attributeName) {
                    "textColor" -> applyTextColor = false
                    "textSize" -> applyTextSize = false
                }
            }
        }


        if (applyTextSize)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getTextSize(context))
        if (applyTextColor)
            // textColor holds a color resource id, which is resolved to a color here.
            context.resources?.let { setTextColor(it.getColor(style.textColor)) }

        letterSpacing = style.letterSpacing
    }

}
