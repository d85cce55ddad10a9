/*
 * Toolbar that styles itself at construction: a blank black title whose text view gets the medium
 * text size and main font through reflection, and a back navigation icon unless ht_showBack is
 * false.
 */
package com.lormevo.android.widgets

import android.content.Context
import android.support.v7.widget.Toolbar
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import com.lormevo.android.widgets.util.FontFace
import com.lormevo.android.widgets.util.FontLoader

class HipToolbar(context: Context, attrs: AttributeSet) : Toolbar(context, attrs) {

    init {
        initAttributes(attrs)
    }


    private fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    private fun initAttributes(attrs: AttributeSet?) {
        var showBack = true

        if (attrs != null) {
            val attributes = context.obtainStyledAttributes(attrs, R.styleable.HipToolbar)
            showBack = attributes?.getBoolean(R.styleable.HipToolbar_ht_showBack, true) ?: true
            attributes!!.recycle()
        }

        // A single space, not empty text, because Toolbar only creates its title view for a
        // non-empty title, and the reflection below needs that view.
        title = " "
        setTitleTextColor(resources.getColor(R.color.text_black))

        // The toolbar's title view is only reachable through its private field
        try {
            // Depends on the support Toolbar's private field name; if it is missing or
            // inaccessible the exception is swallowed and the title keeps its default size and
            // font.
            val f = Toolbar::class.java.getDeclaredField("mTitleTextView")
            f.isAccessible = true
            val title = f.get(this) as TextView
            if (title != null) {
                val size = resources.getDimensionPixelSize(R.dimen.text_size_medium).toFloat()
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
                title.typeface = FontLoader.instance.loadTypeface(FontFace.MAIN_REGULAR)
            }
        } catch (ignored: IllegalAccessException) {
        } catch (ignored: NoSuchFieldException) {
        }

        if (showBack) {
            setNavigationIcon(R.drawable.ic_back)
        }
    }

}
