/*
 * Exposes two android.util.Property objects that read and write a View's layoutParams height or
 * width, for animators such as ObjectAnimator. Each setter writes the value and requests layout.
 * Getters return the raw layout value, which can be a negative constant such as MATCH_PARENT.
 */
package com.lormevo.android.widgets.animation

import android.util.Property
import android.view.View

object LayoutProperties {
    private val HEIGHT = object : Property<View, Int>(Int::class.java, "viewLayoutHeight") {
        override fun set(`object`: View, height: Int) {
            // Needs layoutParams to be present. Writing the field alone does not lay the view out
            // again, hence requestLayout.
            `object`.layoutParams.height = height
            `object`.requestLayout()
        }

        override fun get(`object`: View): Int {
            return `object`.layoutParams.height
        }
    }

    private val WIDTH = object : Property<View, Int>(Int::class.java, "viewLayoutWidth") {
        override fun set(`object`: View, width: Int) {
            `object`.layoutParams.width = width
            `object`.requestLayout()
        }

        override fun get(`object`: View): Int {
            return `object`.layoutParams.width
        }
    }

    val heightProperty: Property<View, Int>
        get() = HEIGHT

    val widthProperty: Property<View, Int>
        get() = WIDTH
}
