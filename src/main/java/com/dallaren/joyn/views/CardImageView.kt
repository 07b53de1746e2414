package com.dallaren.joyn.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.support.v7.widget.AppCompatImageView
import com.dallaren.joyn.utils.RoundRectOutline
import kotlin.math.abs

/**
 * Image view clipped to the shared rounded-rect outline. When adjustViewBounds is on, it sizes
 * itself to the width:height ratio in desiredAspect.
 */
class CardImageView : AppCompatImageView {

    /**
     * Target width divided by height. For example, a 100 px tall image area wants 158 px of width
     * after truncation.
     */
    private val desiredAspect: Float = 1.586f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    init {
        // Clipping to this outline only takes effect because clipToOutline is also set.
        outlineProvider = RoundRectOutline
        clipToOutline = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dWidth: Int
        val dHeight: Int

        val widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec)

        // Extract the size of the image pre-scaling.
        drawable.let {
            if (it == null) {
                // With no drawable, a 158 x 100 size (100 * 1.586, truncated) keeps the measure in
                // the desired ratio.
                dWidth = (100 * desiredAspect).toInt()
                dHeight = 100
            } else {
                dWidth = it.intrinsicWidth
                dHeight = drawable.intrinsicHeight
            }
        }

        // This boolean tracks what we should do at the end:
        // (true) adjust the dimensions to the desired aspect, or (false) use the image size as is.
        // Generally we only adjust bounds when adjustViewBounds is set
        // and at least one dimension is not EXACTLY.
        val adjustViewBounds: Boolean
        val fitWidth: Boolean
        val fitHeight: Boolean

        if (this.adjustViewBounds) {
            // A dimension may only be changed when the parent did not fix it with EXACTLY.
            fitWidth = (widthSpecMode != MeasureSpec.EXACTLY)
            fitHeight = (heightSpecMode != MeasureSpec.EXACTLY)

            adjustViewBounds = fitWidth || fitHeight
        } else {
            fitWidth = false
            fitHeight = false

            adjustViewBounds = false
        }

        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        val paddingTop = paddingTop
        val paddingBottom = paddingBottom

        var widthSize: Int
        var heightSize: Int

        if (!adjustViewBounds) {
            // Without adjustment, content plus padding is used as is, never below the suggested
            // minimum, then clamped by the spec.
            widthSize = Math.max(dWidth + paddingLeft + paddingRight, suggestedMinimumWidth)
            heightSize = Math.max(dHeight + paddingTop + paddingBottom, suggestedMinimumHeight)

            widthSize = View.resolveSizeAndState(widthSize, widthMeasureSpec, 0)
            heightSize = View.resolveSizeAndState(heightSize, heightMeasureSpec, 0)
        } else {
            val w = resolveAdjustedSize(
                dWidth + paddingLeft + paddingRight,
                maxWidth,
                widthMeasureSpec
            );
            val h = resolveAdjustedSize(
                dHeight + paddingTop + paddingBottom,
                maxHeight,
                heightMeasureSpec
            );

            widthSize = w
            heightSize = h

            // The ratio is checked on the area inside the padding, not on the whole view.
            val bitmapWidth = widthSize - paddingLeft - paddingRight
            val bitmapHeight = heightSize - paddingTop - paddingBottom

            // This is float division. A zero bitmapHeight gives Infinity, or NaN when both are
            // zero. NaN fails the check below, so no correction is made.
            val aspect = bitmapWidth.toFloat() / bitmapHeight

            if (abs(aspect - desiredAspect) > 1e-7) {

                var done = false

                // Width is tried first, derived from the height. Height is only changed if that
                // width does not fit.
                if (fitWidth) {
                    // Try adjusting width to be the right size for height.
                    val newWidth = (bitmapHeight * desiredAspect).toInt() + paddingLeft + paddingRight

                    // With a fixed height, the new width is re-resolved so AT_MOST and maxWidth
                    // still cap it.
                    if (!fitHeight) {
                        widthSize = resolveAdjustedSize(newWidth, this.maxWidth, widthMeasureSpec)
                    }

                    // The new width is kept only if no cap shrank it below newWidth; otherwise the
                    // height branch runs.
                    if (newWidth <= widthSize) {
                        widthSize = newWidth
                        done = true
                    }
                }

                if (!done && fitHeight) {
                    // Try adjusting height to be the right size for width.
                    val newHeight = (bitmapWidth / desiredAspect).toInt() + paddingTop + paddingBottom
                    // For example, a bitmapWidth of 317 gives 199 plus vertical padding.
                    heightSize = newHeight

                    if (!fitWidth) {
                        // With a fixed width, the new height is re-resolved so AT_MOST and
                        // maxHeight still cap it; the width stays as the parent set it.
                        heightSize = resolveAdjustedSize(newHeight, this.maxHeight, heightMeasureSpec)
                    }
                }
            }
        }

        setMeasuredDimension(widthSize, heightSize)
    }

    @SuppressLint("SwitchIntDef")
    private fun resolveAdjustedSize(
        desiredSize: Int,
        maxSize: Int,
        measureSpec: Int
    ): Int {
        // Any mode other than the three below returns desiredSize unchanged.
        var result = desiredSize
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)

        // The result is the smallest of desiredSize, specSize (AT_MOST only) and maxSize. EXACTLY
        // ignores both limits.
        when (specMode) {
            MeasureSpec.UNSPECIFIED ->
                result = Math.min(desiredSize, maxSize)

            MeasureSpec.AT_MOST ->
                result = Math.min(Math.min(desiredSize, specSize), maxSize)

            MeasureSpec.EXACTLY ->
                // No choice. Do what we are told.
                result = specSize
        }

        return result
    }
}
