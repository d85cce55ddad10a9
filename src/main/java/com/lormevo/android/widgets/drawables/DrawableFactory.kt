/*
 * Builds drawables for widget icons and backgrounds: state lists that show a selected look when
 * pressed or selected, tinted bitmaps, bordered rounded shapes, and fading alpha gradients. The
 * state-list builders feed one into the next, ending in stateDrawable. Rounded shapes pair a
 * StrokedShapeDrawable with an InsetRoundRectShape. Resources come from the application held by
 * Widgets.widgets, so that must be available before these helpers run.
 */
package com.lormevo.android.widgets.drawables

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RectShape
import android.view.Gravity
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import com.lormevo.android.widgets.R
import com.lormevo.android.widgets.Widgets

object DrawableFactory {

	fun resourceStateDrawable(resourceId: Int): Drawable {

		val res = Widgets.widgets.getApplication().resources

		return bitmapStateDrawable(BitmapFactory.decodeResource(res, resourceId),
				tintBitmap(BitmapFactory.decodeResource(res, resourceId), res.getColor(R.color.main_color), false))

	}

	fun bitmapStateDrawable(normalBitmap: Bitmap?, selectedBitmap: Bitmap?): Drawable {
		val res = Widgets.widgets.getApplication().resources

		return stateDrawable(BitmapDrawable(res, normalBitmap),
				BitmapDrawable(res, selectedBitmap))

	}

	/**
	 * StateListDrawable uses the first entry whose states match, so the empty state set must be
	 * added last as the fallback; added first, it would match every time and the selected look
	 * would never show.
	 */
	fun stateDrawable(normalState: Drawable, selectedState: Drawable): Drawable {
		val res = Widgets.widgets.getApplication().resources

		val drawable = StateListDrawable()
		drawable.addState(intArrayOf(android.R.attr.state_pressed), selectedState)
		drawable.addState(intArrayOf(android.R.attr.state_selected), selectedState)
		drawable.addState(IntArray(0), normalState)
		return drawable
	}

	fun roundedStateDrawable(normalColor: Int, selectedColor: Int,
	                         strokeColor: Int,
	                         allStrokeForSelected: Boolean,
	                         cornerRadius: Int): Drawable {

		// When allStrokeForSelected is false, the selected shape's border takes the fill colour,
		// so the border blends into the fill.
		return stateDrawable(shapeDrawable(normalColor, strokeColor, Position.ALL, cornerRadius),
				shapeDrawable(selectedColor, if (allStrokeForSelected) strokeColor else selectedColor, Position.ALL, cornerRadius))
	}

	fun defaultRoundedStateDrawable(normalColor: Int, selectedColor: Int,
	                                strokeColor: Int, allStrokeForSelected: Boolean): Drawable {
		val res = Widgets.widgets.getApplication().resources
		return roundedStateDrawable(normalColor, selectedColor, strokeColor, allStrokeForSelected,
				res.getDimensionPixelSize(R.dimen.image_corner_radius))
	}

	/**
	 * Returns a mutable ARGB_8888 copy in which SRC_IN keeps each pixel's alpha but replaces its
	 * colour with tint, so the icon's outline survives in one colour; null input gives null, and
	 * recycle frees the source, which the caller must then stop using.
	 */
	fun tintBitmap(bitmap: Bitmap?, tint: Int, recycle: Boolean): Bitmap? {
		if (bitmap != null) {
			val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
			val canvas = Canvas(result)
			canvas.drawColor(tint, PorterDuff.Mode.SRC_IN)
			if (recycle) {
				bitmap.recycle()
			}
			return result
		} else {
			return null
		}
	}

	fun tintedResourceDrawable(resources: Resources, resId: Int, tintColor: Int): Drawable {
		return BitmapDrawable(resources, tintBitmap(BitmapFactory.decodeResource(resources, resId), tintColor, false))
	}

	/**
	 * DST_OUT clears canvas pixels wherever shape is opaque, punching the shape out of what is
	 * already drawn, aligned at the canvas origin.
	 */
	fun drawMaskedBitmap(canvas: Canvas, shape: Bitmap) {

		val paint = Paint(Paint.ANTI_ALIAS_FLAG)

		paint.isAntiAlias = true
		paint.isFilterBitmap = true
		paint.isDither = true

		paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
		canvas.drawBitmap(shape, 0f, 0f, paint)
	}


	@JvmStatic
	@JvmOverloads
	fun shapeDrawable(fillColor: Int, strokeColor: Int, position: Position, cornerRadius: Int = 10, strokeWidth: Float = 0f): Drawable {

		val drawable = StrokedShapeDrawable(fillColor, strokeColor, strokeWidth)
		val corner = cornerRadius.toFloat()
		val r: FloatArray
		// Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so TOP
		// rounds only the upper two corners and LEFT rounds top-left and bottom-left.
		when (position) {
			Position.TOP -> r = floatArrayOf(corner, corner, corner, corner, 0f, 0f, 0f, 0f)
			Position.BOTTOM -> r = floatArrayOf(0f, 0f, 0f, 0f, corner, corner, corner, corner)
			Position.LEFT -> r = floatArrayOf(corner, corner, 0f, 0f, 0f, 0f, corner, corner)
			Position.RIGHT -> r = floatArrayOf(0f, 0f, corner, corner, corner, corner, 0f, 0f)
			Position.MIDDLE -> r = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
			Position.ALL -> r = floatArrayOf(corner, corner, corner, corner, corner, corner, corner, corner)
			Position.NONE -> r = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
			else ->        // default to arrays full of zeroes
				// this should never happen
				r = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
		}

		drawable.shape = InsetRoundRectShape(r, null, null, strokeWidth)
		return drawable
	}


	fun gradientDrawable(base: Int, elevation: Int, gravity: Int): Drawable {
		var elevation = elevation
		// At least two colours are needed so the step divisor elevation - 1 is never zero.
		elevation = max(elevation, 2)

		val drawable = PaintDrawable()
		drawable.shape = RectShape()


		val colors = IntArray(elevation)

		val red = Color.red(base)
		val green = Color.green(base)
		val blue = Color.blue(base)
		val baseAlpha = Color.alpha(base)

		for (i in 0 until elevation) {
			val step = i * 1.0f / (elevation - 1)
			// Alpha follows the cube of the step: with elevation 3 and base alpha 255, steps 0,
			// 0.5 and 1 give alphas 0, 31 and 255, so the colour stays faint until near the end.
			val alpha = baseAlpha * clamp(0.0f, 1.0f, step.toDouble().pow(3.0).toFloat())
			colors[i] = Color.argb(alpha.toInt(), red, green, blue)
		}

		var startX = 0f
		var startY = 0f
		var endX = 0f
		var endY = 0f
		// Masking with FILL_HORIZONTAL leaves only the LEFT or RIGHT bits; LEFT puts the faint
		// start at the right edge so the opaque end is on the left, RIGHT does the reverse, and
		// any other value leaves both x fractions at 0.
		val horizontalGravity = Gravity.FILL_HORIZONTAL and gravity
		when (horizontalGravity) {
			Gravity.LEFT -> startX = 1f
			Gravity.RIGHT -> endX = 1f
		}
		val verticalGravity = Gravity.FILL_VERTICAL and gravity
		when (verticalGravity) {
			Gravity.TOP -> startY = 1f
			Gravity.BOTTOM -> endY = 1f
		}

		drawable.setShaderFactory(GradientShaderFactory(startX, startY, endX, endY, colors))

		return drawable
	}

	private fun clamp(min: Float, max: Float, value: Float): Float {
		return max(min, min(max, value))
	}

	class GradientShaderFactory(private val x0Fraction: Float, private val y0Fraction: Float,
	                            private val x1Fraction: Float, private val y1Fraction: Float,
	                            private val colors: IntArray) : ShapeDrawable.ShaderFactory() {


		/**
		 * Turns the stored fractions into pixel coordinates for the current size; with no
		 * positions passed the colours are spaced evenly, and CLAMP repeats the end colours past
		 * the line.
		 */
		override fun resize(width: Int, height: Int): Shader {
			val sx0 = x0Fraction * width
			val sy0 = y0Fraction * height
			val sx1 = x1Fraction * width
			val sy1 = y1Fraction * height
			return LinearGradient(sx0, sy0, sx1, sy1, colors, null,
					Shader.TileMode.CLAMP)
		}
	}


	enum class Position {
		TOP, MIDDLE, BOTTOM, LEFT, RIGHT, ALL, NONE
	}
}
