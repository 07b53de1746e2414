/*
 * Clips an image view's drawing to a rounded rectangle the size of the view, with a corner radius
 * that callers can change at runtime.
 */
package com.dallaren.joyn.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

/**
 * A rounded image view.
 *
 * This RoundedCornerImageView creates a rounded corner image around.
 *
 */
class RoundedCornerImageView : AppCompatImageView {
    /**
     * Corner radius in pixels, used for both x and y.
     */
    private var radius = 15

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {

        val path = Path()
        val width = width
        val height = height

        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())

        val rx = radius.toFloat()
        val ry = radius.toFloat()

        path.addRoundRect(rect, rx, ry, Path.Direction.CW)

        // The clip must be set before super.onDraw so the image is drawn inside the rounded shape.
        canvas.clipPath(path)

        super.onDraw(canvas)
    }

    fun setRadius(radius: Int) {
        this.radius = radius
        // Only a redraw is needed, since the radius does not change the view's size.
        invalidate()
    }
}
