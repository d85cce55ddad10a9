/*
 * Draws a rounded rectangle shrunk by the inset, so a stroke of that width centred on the edge is
 * not clipped at the bounds; before onResize records a size, it draws unscaled.
 */
package com.lormevo.android.widgets.drawables

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.shapes.RoundRectShape

internal class InsetRoundRectShape(outerRadii: FloatArray, insetRect: RectF?, innerRadii: FloatArray?, private val inset: Float) : RoundRectShape(outerRadii, insetRect, innerRadii) {
	private var width = 0f
	private var height = 0f


	override fun draw(canvas: Canvas, paint: Paint) {
		if (width == 0f || height == 0f) {
			super.draw(canvas, paint)
		} else {
			canvas.save()
			// With width 100 and inset 4 the x scale is 0.96, so the shape spans 96 pixels.
			canvas.scale((width - inset) / width, (height - inset) / height)
			canvas.translate(inset / 2, inset / 2)
			super.draw(canvas, paint)
			canvas.restore()
		}
	}


	override fun onResize(width: Float, height: Float) {
		super.onResize(width, height)
		this.width = width
		this.height = height
	}
}
