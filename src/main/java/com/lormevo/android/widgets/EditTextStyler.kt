/*
 * Styles EditText fields and wires right-edge icons to taps. setupEditText sets padding, font,
 * colors and pixel text size, drops the background and may add a clear-text icon; the two-argument
 * form then applies the normal background. A text watcher and a focus wrapper show the clear icon
 * only while the field is focused and holds text. A touch listener empties the field when a tap
 * ends near the right edge. setupRightDrawable reuses that edge test to call a click listener
 * instead.
 */
package com.lormevo.android.widgets

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.Editable
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnFocusChangeListener
import android.view.View.OnTouchListener
import android.widget.EditText
import com.lormevo.android.widgets.util.FontFace
import com.lormevo.android.widgets.util.FontLoader

object EditTextStyler {

    private val NO_KOF = -1

    /**
     * Set specific attributes to edit text
     * @param et - edit text
     * @param hasClose - is drawable for remove text is available
     */
    fun setupEditText(et: EditText, hasClose: Boolean) {
        setupEditText(et, hasClose, null)
        // Must follow the three-argument call, which ends by removing the background; swapping the
        // order would leave the field with none.
        et.setBackgroundResource(R.drawable.bg_edit_text)
    }

    /**
     * Set specific attributes to edit text

     * @param et - edit text
     * @param hasClose - is drawable for remove text is available
     */
    fun setupEditText(et: EditText, hasClose: Boolean, mainListener: OnFocusChangeListener?) {
        val resources = et.resources
        et.setPadding(0, 0, 0, resources.getDimensionPixelOffset(R.dimen.small_margin))
        FontLoader.instance.applyFont(FontFace.SANS_REGULAR, et)
        et.setTextColor(resources.getColor(R.color.text_black))
        et.setHintTextColor(resources.getColor(R.color.hint_color))
        // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a
        // second time.
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_size_medium)
                .toFloat())
        et.setBackgroundDrawable(null)
        if (hasClose) {
            setupClearIcon(et, mainListener)
        }
    }

    fun setupClearIcon(et: EditText, mainListener: OnFocusChangeListener?) {
        // Shows the icon at once if the field already holds text, even when unfocused; later the
        // watcher and focus wrapper take over.
        if (!TextUtils.isEmpty(et.text.toString())) {
            showClearIcon(et)
        }
        et.addTextChangedListener(ClearTextWatcher(et))
        // Replaces any focus listener already on the field; pass that listener as mainListener to
        // keep it running.
        et.onFocusChangeListener = FocusChangeWrapper(et, mainListener)
    }

    /**
     * @param rightDrawable - drwawble for right icon
     * @param listener - click listener for drawable icon
     */
    fun setupRightDrawable(et: EditText, rightDrawable: Drawable, listener: OnClickListener) {
        // setCompoundDrawables draws nothing for a drawable without bounds, so they are set to its
        // intrinsic size first.
        rightDrawable.setBounds(0, 0, rightDrawable.intrinsicWidth, rightDrawable.intrinsicHeight)
        et.setCompoundDrawables(null, null, rightDrawable, null)
        // showClearIcon and hideClearIcon also replace or remove the touch listener, so a clear
        // icon here would drop this one.
        et.setOnTouchListener(DrawableClickTouchListener(et, listener))
    }

    fun setErrorState(et: EditText, errorMessage: String?) {
        // Any non-empty message selects the error background, null or empty the normal one; the
        // message itself is never shown.
        if (!TextUtils.isEmpty(errorMessage)) {
            et.setBackgroundResource(R.drawable.bg_error_edit_text)
        } else {
            et.setBackgroundResource(R.drawable.bg_edit_text)
        }
    }

    /**
     * Shows the clear-text icon on the right of the field
     */
    private fun showClearIcon(et: EditText) {
        val clearDrawable = et.resources.getDrawable(R.drawable.generic_clear_fields)
        clearDrawable.setBounds(0, 0, clearDrawable.intrinsicWidth, clearDrawable.intrinsicHeight)
        et.setCompoundDrawables(null, null, clearDrawable, null)
        et.setOnTouchListener(ClearIconTouchListener(et))
    }

    private fun hideClearIcon(et: EditText) {
        // Removes all four compound drawables, not just the clear icon, and the touch listener
        // with them.
        et.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        et.setOnTouchListener(null)
    }

    class ClearTextWatcher internal constructor(private val et: EditText) : TextWatcher {

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                if (!TextUtils.isEmpty(s.toString()) && et.isFocused) {
                    showClearIcon(et)
                } else {
                    hideClearIcon(et)
                }
            }

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }
        }

    private class ClearIconTouchListener internal constructor(private val et: EditText) : OnTouchListener {

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                // While an error is set on the field the tap is ignored and the text kept.
                if (!TextUtils.isEmpty(et.error)) {
                    return false
                }

                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        // The hit zone is the rightmost button_size pixels: width 600 and
                        // button_size 96 put it at x above 504. Emptying the text fires the
                        // watcher, which then hides the icon.
                        if (event.x > v.width - et.resources.getDimensionPixelSize(R.dimen.button_size)) {
                            (v as EditText).setText("")
                        }
                    }
                }
            }
            // Every path returns false, so the EditText still handles the touch itself, such as
            // placing the cursor.
            return false
        }
    }

    private class DrawableClickTouchListener internal constructor(private val et: EditText, private val listener: OnClickListener) : OnTouchListener {

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                if (!TextUtils.isEmpty(et.error)) {
                    return false
                }

                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        if (event.x > v.width - et.resources.getDimensionPixelSize(R.dimen.button_size)) {
                            // Same error check and right-edge test as the clear icon, but the tap
                            // goes to the given listener.
                            listener.onClick(v)
                        }
                    }
                }
            }
            return false
        }
    }

    private class FocusChangeWrapper internal constructor(private val editText: EditText, private val listener: OnFocusChangeListener?) : OnFocusChangeListener {

        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (hasFocus && !TextUtils.isEmpty(editText.text.toString())) {
                showClearIcon(editText)
            } else {
                hideClearIcon(editText)
            }

            if (listener != null) {
                listener!!.onFocusChange(v, hasFocus)
            }
        }

    }
}
