/*
 * Draws a rounded rectangle filled with a solid color or a bitmap, optionally outlined by a
 * stroke. Each public constructor builds its Paint objects through the companion helpers and
 * passes them to the private constructor. onBoundsChange turns the bounds size and inset into the
 * shared RectF that draw uses. draw paints the fill first, then the stroke on top with the same
 * radius. Alpha and color filter changes reach only the fill paint, never the stroke.
 */
package com.lormevo.android.widgets

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import com.lormevo.android.widgets.util.Dimens

internal class RoundedDrawable private constructor(
        private val fillPaint: Paint,
        private val strokePaint: Paint?,
        private var radius: Float,
        private var inset: Int,
        private val strokeWidth: Float) : Drawable() {

    private val bounds = RectF()

    /**
     * For a bitmap with a stroke, the inset is the truncated stroke width. A stroke is centered on
     * the rect edge, so half of it lies outside the rect. With strokeWidth 4 the rect is inset 4
     * px, and the stroke's outer edge sits 2 px inside the bounds.
     */
    constructor(
            bitmap: Bitmap,
            radius: Float,
            strokeWidth: Float,
            strokeColor: Int
    ) : this(createShaderPaint(bitmap), createStrokePaint(strokeColor, strokeWidth), radius, strokeWidth.toInt(), strokeWidth)

    constructor(
            bitmap: Bitmap,
            radius: Float,
            inset: Int
    ) : this(createShaderPaint(bitmap), null, radius, inset, Dimens.dpToPxFloat(STROKE_WIDTH_DEFAULT))

    constructor(fillColor: Int,
                radius: Float,
                inset: Int
    ) : this(createColorPaint(fillColor, -1), null, radius, inset, Dimens.dpToPxFloat(STROKE_WIDTH_DEFAULT))

    @JvmOverloads
    constructor(fillColor: Int,
                strokeColor: Int,
                radius: Float,
                inset: Int,
                strokeWidth: Float = Dimens.dpToPxFloat(STROKE_WIDTH_DEFAULT)
    ) : this(fillColor, strokeColor, radius, inset, -1, strokeWidth)

    constructor(fillColor: Int,
                strokeColor: Int,
                radius: Float,
                inset: Int,
                alpha: Int,
                strokeWidth: Float
    ) : this(createColorPaint(fillColor, alpha), createStrokePaint(strokeColor, strokeWidth), radius, inset, strokeWidth)

    /**
     * Replaces colors, radius and inset in place. strokePaint!! throws if the drawable was built
     * without a stroke. The new inset reaches the drawn rect only at the next onBoundsChange.
     */
    fun updateStyle(fillColor: Int, strokeColor: Int, radius: Float, inset: Int) {
        this.radius = radius
        this.fillPaint.color = fillColor
        this.strokePaint!!.color = strokeColor
        this.inset = inset
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Only the bounds' width and height are used, so the rect always starts at (inset, inset).
        // For example, bounds of 100x40 with inset 2 give (2, 2, 98, 38).
        this.bounds.set(
                inset.toFloat(),
                inset.toFloat(),
                (bounds.width() - inset).toFloat(),
                (bounds.height() - inset).toFloat())
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(bounds, radius, radius, fillPaint)
        if (strokePaint != null) {
            canvas.drawRoundRect(bounds, radius, radius, strokePaint)
        }
    }

    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
    }

    override fun setColorFilter(filter: ColorFilter?) {
        fillPaint.colorFilter = filter
    }

    override fun getOpacity(): Int {
        return -3 // PixelFormat.TRANSLUCENT
    }

    companion object {
        private const val STROKE_WIDTH_DEFAULT: Float = 1f

        private fun createColorPaint(color: Int, alpha: Int): Paint {
            val paint = Paint()
            paint.isAntiAlias = true
            paint.color = color
            // Only a non-negative alpha is applied. It must come after the color because assigning
            // color also replaces alpha.
            if (alpha >= 0) {
                paint.alpha = alpha
            }
            return paint
        }

        private fun createStrokePaint(color: Int, width: Float): Paint {
            val paint = Paint()
            paint.isAntiAlias = true
            paint.color = color
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = width
            return paint
        }

        private fun createShaderPaint(bitmap: Bitmap): Paint {
            val paint = Paint()
            paint.isAntiAlias = true
            // The shader places the bitmap at its own size from the canvas origin, and CLAMP
            // repeats the edge pixels beyond it; nothing scales it to the bounds.
            paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            return paint
        }
    }
}
