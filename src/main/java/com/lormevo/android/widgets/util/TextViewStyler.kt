/*
 * Animator listener for the cross-fade: it makes enterView visible when the animation starts, and
 * when it ends it sets the optional exit view to GONE and runs the optional runnable.
 */
package com.lormevo.android.widgets.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

internal class TextViewStyler(private val enterView: View, private val view: View?, private val runnable: Runnable?) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        super.onAnimationStart(animation)
        enterView.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        if (view != null) {
            view.visibility = View.GONE
        }
        runnable?.run()
    }
}
