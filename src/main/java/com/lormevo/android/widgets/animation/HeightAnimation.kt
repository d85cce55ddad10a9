/*
 * View Animation that sets a view's layout height on each frame, moving linearly between two
 * heights by the interpolated time.
 */
package com.lormevo.android.widgets.animation

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

internal class HeightAnimation(
    private val view: View,
    private val startHeight: Int,
    endHeight: Int
) : Animation() {
    private var heightDelta: Float = 0f

    init {
        heightDelta = (endHeight - startHeight).toFloat()
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val layoutParams = view.layoutParams
        // With startHeight 100, endHeight 300 and interpolatedTime 0.5, this gives 100 + 200 * 0.5
        // = 200, truncated to Int.
        layoutParams.height = (startHeight + heightDelta * interpolatedTime).toInt()
        view.requestLayout()
    }

    /**
     * Returning true tells the animation framework that the view's bounds change during the run.
     */
    override fun willChangeBounds(): Boolean {
        return true
    }
}
