/*
 * Builds state-dependent rounded backgrounds for views and sets default button padding.
 * createButtonDrawable turns four colors into a StateListDrawable of GradientDrawables, and
 * derives translucent fills and strokes by copying a color into a Paint and overwriting its alpha.
 * applyBackground puts that drawable on a view, and applyButtonStyle is a two-color shortcut to
 * it. Every call shares the alpha and stroke-width fields.
 */
package com.lormevo.android.widgets.buttons

import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import com.lormevo.android.widgets.R

object ButtonStyler {

    /**
     * Paint alpha values range from 0 (transparent) to 255 (opaque), and each one replaces the
     * alpha byte of the color it is combined with.
     */
    private var lowAlpha = 50
    private var midAlpha = 128
    private var highAlpha = 77
    /**
     * Stroke widths are in pixels and go straight to GradientDrawable.setStroke.
     */
    private var strokeWidth = 2
    private var focusStrokeWidth = 4

    var cornerRadius = 8
        private set

    /**
     * Selected and unselected both get bgColor, and pressed and disabled both get btnColor.
     */
    fun applyButtonStyle(bgColor: Int, btnColor: Int, btnCornerRadius: Int, target: View, useStroke: Boolean) {
        applyBackground(bgColor, btnColor, bgColor, btnColor, btnCornerRadius, target, useStroke)
    }

    fun applyBackground(selected: Int, pressed: Int, unselected: Int, disabled: Int, cornerRadiusPx: Int, target: View, useStroke: Boolean) {
        target.setBackgroundDrawable(createButtonDrawable(selected, pressed, unselected, disabled, cornerRadiusPx, useStroke))
    }

    fun createButtonDrawable(selected: Int, pressed: Int, unselected: Int, disabled: Int, cornerRadius: Int, showStrokes: Boolean): StateListDrawable {
        // These Paints only combine a color with a new alpha: setting alpha after color keeps the
        // RGB, and reading color back gives the merged ARGB int. When showStrokes is false, no
        // stroke reads them.
        val focusPaint = Paint()
        val pressedPaint = Paint()

        if (showStrokes) {
            focusPaint.apply {
                color = disabled
                alpha = 102
            }
            pressedPaint.apply {
                color = unselected
                alpha = highAlpha
            }
        }

        val disabledPaint = Paint().apply {
            color = unselected
            alpha = ButtonStyler.lowAlpha
        }

        val selectedDrawable = GradientDrawable().apply {
            // Inside apply the receiver is the GradientDrawable, so this sets the drawable's
            // radius from the parameter and leaves ButtonStyler.cornerRadius unchanged.
            this.cornerRadius = cornerRadius.toFloat()
            setColor(selected)
            if (showStrokes) {
                // The fallback background is outlined with unselected at highAlpha, and the
                // pressed one below with disabled at alpha 102.
                setStroke(ButtonStyler.strokeWidth, pressedPaint.color)
            } else {
                setStroke(0, 0)
            }
        }

        val pressedDrawable = GradientDrawable().apply {
            this.cornerRadius = cornerRadius.toFloat()
            setColor(pressed)
            if (showStrokes) {
                setStroke(ButtonStyler.strokeWidth, focusPaint.color)
            } else {
                setStroke(0, 0)
            }
        }

        // The focused fill is pressed at midAlpha, and the outline is the opaque pressed color at
        // the wider focus width. The disabled fill below is selected at highAlpha, outlined with
        // unselected at lowAlpha.
        val focusedDrawable = GradientDrawable().apply {
            this.cornerRadius = cornerRadius.toFloat()
            setColor(Paint().apply {
                color = pressed
                alpha = midAlpha
            }.color)
            setStroke(ButtonStyler.focusStrokeWidth, pressed)
        }

        val disabledDrawable = GradientDrawable().apply {
            this.cornerRadius = cornerRadius.toFloat()
            setColor(Paint().apply {
                color = selected
                alpha = highAlpha
            }.color)
            setStroke(ButtonStyler.strokeWidth, disabledPaint.color)
        }

        // StateListDrawable uses the first entry whose state set matches, so a focused view shows
        // the focused drawable even while pressed or disabled. The empty set matches every state,
        // so it must be added last as the fallback.
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focusedDrawable)
            addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
            addState(intArrayOf(android.R.attr.state_selected), pressedDrawable)
            addState(intArrayOf(-android.R.attr.state_enabled), disabledDrawable)
            addState(intArrayOf(), selectedDrawable)
        }
    }

    fun applyDefaultPadding(attrs: AttributeSet?, target: View) {
        val context = target.context
        // The indexes passed to hasValue follow this array: 0 is padding, and 1 to 4 are left,
        // top, right and bottom. Setting any of them in the layout suppresses the default.
        val styles = context.obtainStyledAttributes(attrs, intArrayOf(
            android.R.attr.padding,
            android.R.attr.paddingLeft,
            android.R.attr.paddingTop,
            android.R.attr.paddingRight,
            android.R.attr.paddingBottom
        ))

        // Only apply the default padding when no padding is set in the layout
        if (attrs == null || !(styles.hasValue(0) || styles.hasValue(1) || styles.hasValue(2) || styles.hasValue(3) || styles.hasValue(4))) {
            // Left and right both use btn_left_pad, and top and bottom both use btn_top_pad.
            val horizontalPadding = target.resources.getDimensionPixelSize(R.dimen.btn_left_pad)
            val verticalPadding = target.resources.getDimensionPixelSize(R.dimen.btn_top_pad)
            target.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        }
    }
}
