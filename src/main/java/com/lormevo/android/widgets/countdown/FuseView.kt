/*
 * Draws a horizontal bar with a light grey background, partly covered by a foreground fill that
 * ends in a round cap. The cap's outer edge sits at the fraction of the width given to setOffset.
 * onMeasure records the size and derives the cap radius, and onDraw combines those values with the
 * offset and the direction flag.
 */
package com.lormevo.android.widgets.countdown

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class FuseView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    private val foregroundPaint = Paint()
    private val backgroundPaint = Paint()

    private var radius = 0f
    private var offset = 0f
    private var width = 0
    private var height = 0

    private var fromLeft: Boolean = false

    init {
        foregroundPaint.isAntiAlias = true
        foregroundPaint.style = Paint.Style.FILL
        foregroundPaint.color = Color.WHITE

        backgroundPaint.isAntiAlias = true
        backgroundPaint.style = Paint.Style.FILL
        backgroundPaint.color = Color.parseColor("#E1E1E1")
    }

    /**
     * Expected range is 0 to 1, as a fraction of the width. For example, 0.5 on a 200 px view puts
     * the edge at 100 px. This calls requestLayout and invalidate.
     */
    fun setOffset(offset: Float) {
        this.offset = offset
        requestLayout()
        invalidate()
    }

    fun setFromLeft(fromLeft: Boolean) {
        this.fromLeft = fromLeft
    }

    /**
     * A default of zero means an unspecified spec measures as 0, while exact or at-most specs take
     * the given size. The radius equals the full height, so the cap extends past the top and
     * bottom of the view.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        width = View.getDefaultSize(0, widthMeasureSpec)
        height = View.getDefaultSize(0, heightMeasureSpec)
        radius = height.toFloat()

        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
        // The offset is truncated to whole pixels before the radius is applied. Example with width
        // 200, height 20 and offset 0.5: from the left, the rect spans 0 to 80 and the circle
        // centred at 80 reaches 100. Otherwise, the rect spans 120 to 200 and the circle reaches
        // back to 100.
        if (fromLeft) {
            canvas.drawRect(0f, 0f, (offset * width).toInt() - radius, height.toFloat(), foregroundPaint)
            canvas.drawCircle((offset * width).toInt() - radius, (height / 2).toFloat(), radius, foregroundPaint)
        } else {
            canvas.drawRect((offset * width).toInt() + radius, 0f, width.toFloat(), height.toFloat(), foregroundPaint)
            canvas.drawCircle((offset * width).toInt() + radius, (height / 2).toFloat(), radius, foregroundPaint)
        }
    }

    fun setForegroundColor(color: Int) {
        foregroundPaint.color = color
    }
}
