package com.lormevo.android.widgets.drawables

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.Shape

/**
 * Creates a new shape drawable with a colored border.
 *
 * @param fillColor   the color to fill inside the shape
 * @param strokeColor the color to use for the border
 * @param strokeWidth the width to make the border
 */
internal class StrokedShapeDrawable(private val fillColor: Int, private val strokeColor: Int, private val strokeWidth: Float) : ShapeDrawable() {
	private val fillPaint: Paint
	private lateinit var strokepaint: Paint
	private var gradientStart: Int = 0
	private var gradientEnd: Int = 0
	private var useGradient: Boolean = false

	init {
		// The fill uses the drawable's own paint, so whatever ShapeDrawable does with that paint
		// also applies to the fill.
		fillPaint = paint
		fillPaint.isAntiAlias = true
		// A transparent fill color leaves the paint's default color in place.
		if (fillColor != Color.TRANSPARENT) {
			fillPaint.color = fillColor
		}
		initStrokePaint()
	}


	override fun setBounds(bounds: Rect) {
		super.setBounds(bounds)
		// The shader is rebuilt on every bounds change, so the vertical gradient always spans the
		// current height.
		if (useGradient) {
			fillPaint.shader = LinearGradient(0f, 0f, 0f, bounds.height().toFloat(), gradientStart, gradientEnd, Shader.TileMode.CLAMP)
		}
	}

	/**
	 * Overrides the method that handles drawing shapes to support strokes properly.  The stroke
	 * will be drawn half inside the shape, and half outside.
	 *
	 * {@inheritDoc}
	 */

	override fun onDraw(shape: Shape, canvas: Canvas, paint: Paint) {
		// A transparent fill skips the fill pass. The stroke is always drawn, and the paint passed
		// in is not used.
		if (fillColor != Color.TRANSPARENT) {
			shape.draw(canvas, fillPaint)
		}
		shape.draw(canvas, strokepaint)
	}

	/**
	 * Sets up the paint used for the border.
	 */
	private fun initStrokePaint() {
		strokepaint = Paint()
		strokepaint.isAntiAlias = true
		strokepaint.isDither = true
		// STROKE style draws only the outline, centred on the shape's edge.
		strokepaint.style = Paint.Style.STROKE
		strokepaint.color = strokeColor
		strokepaint.strokeWidth = strokeWidth

	}
}
