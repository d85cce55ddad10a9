/*
 * EditText that configures itself from XML: a right-hand drawable whose clicks go to a listener
 * set later, or else an optional clear-text icon, then the common styling.
 */
package com.lormevo.android.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

class HipEditText(context: Context, attrs: AttributeSet) : EditText(context, attrs) {

    private var drawableRightClickListener: OnClickListener? = null


    init {
        initAttributes(attrs)
    }


    fun setErrorBg(errorMessage: String?) {
        EditTextStyler.setErrorState(this, errorMessage)
    }

    fun setDrawableRightClick(drawableRightClick: OnClickListener) {
        drawableRightClickListener = drawableRightClick
    }


    private fun initAttributes(attrs: AttributeSet?) {
        var hasClose = true
        var hasDrawable = 0
        val attributes = attrs?.let { context.obtainStyledAttributes(it, R.styleable.HipEditText) }
        if (attributes != null) {
            hasClose = attributes.getBoolean(R.styleable.HipEditText_hasClose, true)
            hasDrawable = attributes.getResourceId(R.styleable.HipEditText_hasDrawableRight, 0)
            attributes.recycle()
        }

        if (hasDrawable != 0) {
            val rightDrawable = resources.getDrawable(hasDrawable)
            // The listener is read at tap time, so setDrawableRightClick works after inflation;
            // with none set, taps do nothing.
            EditTextStyler.setupRightDrawable(this, rightDrawable, OnClickListener {
                drawableRightClickListener?.onClick(this@HipEditText)
            })
            // A right drawable turns the clear icon off, since both use the right compound slot
            // and the touch listener.
            hasClose = false
        }

        EditTextStyler.setupEditText(this, hasClose)
    }

}
