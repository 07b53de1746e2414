package com.dallaren.joyn.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import kotlin.math.max
import kotlin.math.min

/**
 * Image view that fits its image in the view and lets the user zoom it: pinch to zoom, drag to
 * move a zoomed image, double tap to switch between the set zoom and a close-up. The zoom is
 * relative to the fitted size, so 1 fits the image and 0.9 leaves a margin around it.
 */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    AppCompatImageView(context, attrs, defStyle) {

    private var baseZoom = 1f
    private var zoom = 1f
    // Offset of the image's centre from the view's centre, in pixels
    private var panX = 0f
    private var panY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom = (zoom * detector.scaleFactor).coerceIn(baseZoom, baseZoom * MAX_ZOOM)
            updateMatrix()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            panX -= distanceX
            panY -= distanceY
            updateMatrix()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            zoom = if (zoom > baseZoom) baseZoom else baseZoom * DOUBLE_TAP_ZOOM
            updateMatrix()
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setZoom(scale: Float) {
        baseZoom = scale
        zoom = scale
        panX = 0f
        panY = 0f
        updateMatrix()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        return true
    }

    private fun updateMatrix() {
        val image = drawable ?: return
        if (width == 0 || height == 0 || image.intrinsicWidth <= 0 || image.intrinsicHeight <= 0) return
        val scale = min(width.toFloat() / image.intrinsicWidth, height.toFloat() / image.intrinsicHeight) * zoom
        val scaledWidth = image.intrinsicWidth * scale
        val scaledHeight = image.intrinsicHeight * scale
        // The image moves only as far as it overhangs the view, so its edges stay on screen.
        val maxPanX = max(0f, (scaledWidth - width) / 2)
        val maxPanY = max(0f, (scaledHeight - height) / 2)
        panX = panX.coerceIn(-maxPanX, maxPanX)
        panY = panY.coerceIn(-maxPanY, maxPanY)
        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate((width - scaledWidth) / 2 + panX, (height - scaledHeight) / 2 + panY)
        }
    }

    companion object {
        private const val MAX_ZOOM = 4f
        private const val DOUBLE_TAP_ZOOM = 2.5f
    }
}
