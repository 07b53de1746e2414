/*
 * A Glide transformation that draws the image with rounded corners and lays a slanted, vertically
 * fading sheen over it. Inputs that are not ARGB_8888 are first copied into a pooled ARGB_8888
 * bitmap so the result can hold transparency, and that copy goes back to the pool afterwards. The
 * object is a singleton, so equality, hashing and the disk cache key all rest on one fixed ID, and
 * cached results are shared wherever it is applied.
 */
package com.dallaren.joyn.utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

object GlossBitmapTransformation : BitmapTransformation() {
	private val ID = "com.dallaren.joyn.GlossBitmapTransformation"
	private val ID_BYTES = ID.toByteArray(Key.CHARSET)

	private fun getAlphaSafeBitmap(pool: BitmapPool, maybeAlphaSafe: Bitmap): Bitmap {
		if (Bitmap.Config.ARGB_8888 == maybeAlphaSafe.config) {
			return maybeAlphaSafe
		}
		val result = pool.get(maybeAlphaSafe.width, maybeAlphaSafe.height, Bitmap.Config.ARGB_8888)
		val canvas = Canvas(result)
		canvas.drawBitmap(maybeAlphaSafe, 0f, 0f, null)
		return result
	}

	override fun transform(pool: BitmapPool, inBitmap: Bitmap, width: Int, height: Int): Bitmap {
		// The corner radius is 5% of the target height, so a result 200 px tall gets 10 px
		// corners.
		val radius = height * 0.05f
		val source = getAlphaSafeBitmap(pool, inBitmap)
		val result = pool.get(width, height, Bitmap.Config.ARGB_8888)
		result.setHasAlpha(true)
		val paint = Paint()
		paint.isAntiAlias = true
		paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
		val rect = RectF(0f, 0f, result.width.toFloat(), result.height.toFloat())
		// The sheen is a parallelogram inset by 10% of the width. For a result 400 px wide it runs
		// along the top from x=40 to the right edge, down the right edge, then back from x=360 at
		// the bottom.
		val offset = rect.width() * 0.1f
		val skinPath = Path()
		skinPath.moveTo(rect.left + offset, rect.top)
		skinPath.lineTo(rect.right, rect.top)
		skinPath.lineTo(rect.right, rect.bottom)
		skinPath.lineTo(rect.right - offset, rect.bottom)
		skinPath.lineTo(rect.left + offset, rect.top)
		val canvas = Canvas(result)
		// A pooled bitmap may hold old pixels, so it is cleared before drawing; the rounded
		// corners then stay transparent.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
		canvas.drawRoundRect(rect, radius, radius, paint)
		val linePaint = Paint()
		// The gradient runs vertically from the top edge down to the full height, between its two
		// colors.
		linePaint.shader = LinearGradient(0f, 0f, 0f, height.toFloat(), -0x7f000001, 0x10ffffff, Shader.TileMode.CLAMP)
		linePaint.style = Paint.Style.FILL
		canvas.drawPath(skinPath, linePaint)
		// Detaches the canvas from the result before the result is returned.
		canvas.setBitmap(null)
		// Only the pooled copy is released; the input bitmap is left alone.
		if (source != inBitmap) {
			pool.put(source)
		}
		return result
	}

	override fun equals(other: Any?): Boolean {
		return other === GlossBitmapTransformation
	}

	override fun hashCode(): Int {
		return ID.hashCode()
	}

	override fun updateDiskCacheKey(messageDigest: MessageDigest) {
		messageDigest.update(ID_BYTES)
	}
}
