package com.dallaren.joyn.utils

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * The rounded corners of a plastic card: the view's bounds with a corner radius of 4% of its
 * width, so a card keeps its look at any size.
 */
object RoundRectOutline : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, view.width * 0.04f)
    }
}
