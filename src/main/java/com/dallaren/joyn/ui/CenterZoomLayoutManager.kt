/*
 * Lays out rows like LinearLayoutManager, then recomputes every attached child's scale after each
 * layout pass and each vertical scroll. Rows whose centre lies above the RecyclerView's midline
 * shrink with distance, down to a floor. Rows at or below the midline keep full size. Every row
 * then takes a further 0.95 factor and a fixed -4 degree X tilt.
 */
package com.dallaren.joyn.ui

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

/**
 * Vertical [LinearLayoutManager] that scales (zooms?) Views depending on their distance to the center of the RecyclerView.
 */
class CenterZoomLayoutManager : LinearLayoutManager {
    private val shrinkAmount = 0.15f
    private val shrinkDistance = 0.9f

    constructor(context: Context) : super(context)
    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(
        context,
        orientation,
        reverseLayout
    )

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        super.onLayoutChildren(recycler, state)
        updateChildren()
    }

    private fun updateChildren() {
        val mid = height / 2.0f
        val d1 = shrinkDistance * mid
        val s0 = 1.0f
        val s1: Float = s0 - shrinkAmount
        for (i in 0 until childCount) {
            // Indices run from 0 to childCount - 1, so getChildAt finds a view for each of them.
            val child = getChildAt(i)!!
            val childMid = (getDecoratedBottom(child) + getDecoratedTop(child)) / 2.0f
            var scale = s0

            if (childMid < mid) {
                // Linear interpolation from 1.0 to 0.85, capped at distance d1. Example: height
                // 1000 gives mid 500 and d1 450. A child centred at 275 is 225 away, so its scale
                // is 1 - 0.15 × 225/450 = 0.925, which becomes 0.879 after the 0.95 below.
                // Anything 450 or more away stays at 0.85.
                scale = s0 + (s1 - s0) * (Math.min(d1, mid - childMid) - 0.0f) / (d1 - 0.0f)
            }
            scale *= .95f

            child.scaleX = scale
            child.scaleY = scale
            child.rotationX = -4f
        }
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        val scrolled: Int
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Scales use child positions after this scroll is applied, rows it brought in too.
            scrolled = super.scrollVerticallyBy(dy, recycler, state)
            updateChildren()
        } else {
            // Returning 0 reports that no vertical scroll was consumed when the orientation is
            // horizontal.
            scrolled = 0
        }
        return scrolled
    }
}
