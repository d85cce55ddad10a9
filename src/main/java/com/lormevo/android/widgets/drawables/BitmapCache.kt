/*
 * Keeps soft references to added bitmaps in one shared instance, so the garbage collector may
 * still reclaim them when memory runs low.
 */
package com.lormevo.android.widgets.drawables

import android.graphics.Bitmap
import java.lang.ref.SoftReference
import java.util.HashSet

class BitmapCache private constructor() {
	private val bitmaps = HashSet<SoftReference<Bitmap>>()
	private val ids = HashSet<Int>()

	fun addBitmap(bitmap: Bitmap) {
		bitmaps.add(SoftReference(bitmap))
	}


	companion object {

		 val INSTANCE = BitmapCache()
	}
}
