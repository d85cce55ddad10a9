/*
 * Frame layout base that holds full-size pages, adds them hidden, and slides one page in while
 * another leaves, using the screen height as the slide distance.
 */
package com.lormevo.android.widgets.stepflow

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.lormevo.android.widgets.animation.ViewAnimations
import com.lormevo.android.widgets.util.Dimens

open class AnimatedFrameLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    protected var localHeight = Dimens.screenHeight.toFloat()
    protected var localWidth = Dimens.screenWidth.toFloat()

    /**
     * Pages start GONE, so only the pages a transition shows become visible.
     */
    protected open fun addPage(view: View) {
        view.setVisibility(View.GONE)
        addView(view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    protected fun animateTransition(nextView: View, currentView: View, direction: Int, vertical: Boolean, onemoreAnimation: Runnable?) {
        // Only the sign matters: 2 slides forward, while 0 or -1 slides backward.
        val forward: Boolean = direction > 0
        ViewAnimations.slideViews(nextView, currentView, forward, localHeight, vertical, onemoreAnimation)
    }
}
