/*
 * TextView styled as a toast at least Dimens.screenWidth wide, with normal background, light sans
 * font and centered black text. showError switches to the error background, white text and the
 * given message.
 */
package com.lormevo.android.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import com.lormevo.android.widgets.util.FontFace
import com.lormevo.android.widgets.util.FontLoader
import com.lormevo.android.widgets.util.Dimens

class ToastTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : TextView(context, attrs, defStyleAttr) {

    init {
        setBackgroundResource(R.drawable.toast_normal)
        val padding = context.resources.getDimensionPixelSize(R.dimen.main_margin)
        // With main_margin at 16 px this gives 32 px left and right and 16 px top and bottom.
        setPadding(2 * padding, padding, 2 * padding, padding)
        minimumWidth = Dimens.screenWidth
        typeface = FontLoader.instance.loadTypeface(FontFace.SANS_LIGHT)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.text_size_medium_small))
        setTextColor(context.resources.getColor(R.color.text_black))
        gravity = Gravity.CENTER
    }


    fun showError(message: String) {
        setBackgroundResource(R.drawable.toast_error)
        text = message
        setTextColor(context.resources.getColor(R.color.white))
    }

}
