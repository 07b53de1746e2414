/*
 * A button that keeps a checked flag. While checked, it adds the activated and checked states to
 * its drawable state, so selector backgrounds can style it. Its starting value comes from
 * android:checked in XML.
 */
package com.dallaren.joyn.views.buttons

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable

class ToggleButton : AppCompatButton, Checkable {

    private var checkedState = false

    val STATE_CHECKABLE = intArrayOf(
        android.R.attr.state_activated,
        android.R.attr.state_checked
    )

    /**
     * Without attributes it starts unchecked and keeps the default text transformation.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        // Removes any text transformation, such as all caps, so the label shows as written.
        transformationMethod = null
        // attrsArray holds only android:checked, so index 0 reads that attribute, which defaults
        // to false.
        val attributes = context.obtainStyledAttributes(attrs, attrsArray)
        isChecked = attributes.getBoolean(0, false)
        attributes.recycle()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {

        transformationMethod = null
        val attributes = context.obtainStyledAttributes(attrs, attrsArray, defStyle, 0)
        isChecked = attributes.getBoolean(0, false)
        attributes.recycle()
    }

    override fun setChecked(
        checked: Boolean
    ) {
        // Returns early when nothing changes, which skips a redundant redraw and drawable refresh.
        if (checkedState == checked) return
        checkedState = checked
        invalidate()
        refreshDrawableState()
    }

    override fun isChecked() = checkedState

    override fun toggle() {
        isChecked = !checkedState
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves two extra slots for the two merged states. mergeDrawableStates needs this space
        // in the array.
        val drawableState = super.onCreateDrawableState(extraSpace + 2)
        if (isChecked) View.mergeDrawableStates(drawableState, STATE_CHECKABLE)
        return drawableState
    }

    private companion object {
        val attrsArray = intArrayOf(
            android.R.attr.checked
        )
    }
}
