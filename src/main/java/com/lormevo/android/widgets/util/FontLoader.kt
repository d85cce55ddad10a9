/*
 * Loads typefaces from the app's fonts asset folder through one shared instance. It keeps each
 * typeface in a map keyed by file name, so repeat requests and applyFont reuse the loaded object.
 */
package com.lormevo.android.widgets.util

import android.graphics.Typeface
import android.widget.TextView
import com.lormevo.android.widgets.Widgets

class FontLoader private constructor() {

    private val typefaceCache: MutableMap<String, Typeface> = HashMap()

    /**
     * The first request for a name creates the typeface from fonts/<name> and stores it; later
     * calls return the stored one.
     */
    fun loadTypeface(fontName: String): Typeface {
        if (!typefaceCache.containsKey(fontName)) {
            val tf = Typeface.createFromAsset(Widgets.widgets.getApplication().assets, "fonts/$fontName")
            typefaceCache[fontName] = tf
        }

        return typefaceCache[fontName]!!
    }

    fun loadTypeface(font: FontFace): Typeface {
        return loadTypeface(font.toString())
    }

    fun applyFont(font: FontFace, vararg textViews: TextView) {
        for (textView in textViews) {
            textView.typeface = loadTypeface(font)
        }
    }

    companion object {
        @JvmStatic
        val instance: FontLoader = FontLoader()

        /** Java callers reach the companion as FontLoader.companion. */
        @JvmField
        val companion = this
    }
}
