/*
 * Draws a white anti-aliased arc outline inside a square view whose side is the smaller of the
 * measured width and height. Callers set startAngle and endAngle before a redraw, and reset()
 * returns them to a one-degree arc from angle zero.
 */
package com.lormevo.android.widgets.buttons

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.lormevo.android.widgets.util.Dimens

class CircleView : View {

    private var arcBounds: RectF? = null
    internal val strokeWidth: Int = Dimens.dpToPx(2f)
    private val strokePaint: Paint
    private val fillPaint: Paint
    private var size: Int = 0
    var startAngle = 0f
    var endAngle = 1f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        size = Math.min(View.getDefaultSize(0, widthMeasureSpec), View.getDefaultSize(0, heightMeasureSpec))
        // Bounds are inset by half the stroke so the centred stroke stays inside the square; with
        // a 6 px stroke and size 100 they run from 3 to 97.
        arcBounds = RectF((strokeWidth / 2).toFloat(), (strokeWidth / 2).toFloat(), (size - strokeWidth / 2).toFloat(), (size - strokeWidth / 2).toFloat())
        setMeasuredDimension(size, size)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        strokePaint = Paint()
        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = strokeWidth.toFloat()
        strokePaint.color = Color.WHITE

        fillPaint = Paint()
        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL
        fillPaint.strokeWidth = strokeWidth.toFloat()
        fillPaint.color = Color.parseColor("#339E90")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // endAngle is passed as the sweep in degrees, and arcBounds is only set in onMeasure.
        canvas.drawArc(arcBounds!!, startAngle, endAngle, false, strokePaint)
    }

    fun reset() {
        startAngle = 0f
        endAngle = 1f
    }
}
