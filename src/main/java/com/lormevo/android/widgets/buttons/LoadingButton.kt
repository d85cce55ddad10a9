/*
 * FrameLayout holding one full-size TextView that carries all of the button's text styling.
 * startLoading and stopLoading flip isLoading and hand the label to TextLoadingHelper. Each does
 * nothing when the button is already in the requested state. showLoading and hideLoading are the
 * same calls under other names, and the setters only forward to the label.
 */
package com.lormevo.android.widgets.buttons

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.lormevo.android.widgets.TextLoadingHelper

/**
 * Frame with one centred label. While loading the label is cleared and a spinner takes its place
 * (TextLoadingHelper); stopLoading brings the label back.
 */
open class LoadingButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Initialised before init runs, because property initialisers and init blocks run in
     * declaration order, so init can style it.
     */
    val textView: TextView = TextView(context)

    /**
     * Changed only by startLoading and stopLoading, which use it to ignore repeated calls.
     */
    var isLoading = false
        private set

    init {
        // The label takes the text, colour, size and gravity the layout gives the button.
        val a = context.obtainStyledAttributes(attrs, LABEL_ATTRS, defStyleAttr, 0)
        // An unset textSize leaves the TextView's own default size instead of 0.
        if (a.hasValue(0)) {
            // getDimension has already converted sp or dp to pixels, hence COMPLEX_UNIT_PX.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(0, 0f))
        }
        a.getColorStateList(1)?.let { textView.setTextColor(it) }
        // The label is centred when the layout gives no gravity.
        textView.gravity = a.getInt(2, Gravity.CENTER)
        textView.text = a.getText(3)
        // The TypedArray is recycled only after every value has been read from it.
        a.recycle()
        // MATCH_PARENT lets the label's gravity place the text anywhere within the whole button.
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun startLoading() {
        if (isLoading) {
            return
        }
        isLoading = true
        TextLoadingHelper.startLoadingFull(textView, true, false, false, true, false, null)
    }

    fun stopLoading() {
        if (!isLoading) {
            return
        }
        isLoading = false
        TextLoadingHelper.stopLoading(textView)
    }

    fun showLoading() {
        startLoading()
    }

    fun hideLoading() {
        stopLoading()
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    fun setTextColor(color: Int) {
        textView.setTextColor(color)
    }

    fun setTextColor(colors: ColorStateList?) {
        textView.setTextColor(colors)
    }

    fun setLabelTextSize(unit: Int, size: Float) {
        textView.setTextSize(unit, size)
    }

    fun setGravity(gravity: Int) {
        textView.gravity = gravity
    }

    private companion object {
        // In the order of their attribute ids, as obtainStyledAttributes wants them.
        val LABEL_ATTRS = intArrayOf(android.R.attr.textSize, android.R.attr.textColor, android.R.attr.gravity, android.R.attr.text)
    }

    /**
     * Rounded background in the normal colour, and in the pressed colour while pressed.
     */
    fun setColors(normal: Int, pressed: Int) {
        ButtonStyler.applyBackground(normal, pressed, normal, normal, ButtonStyler.cornerRadius, this, false)
    }
}
