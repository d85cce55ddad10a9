/*
 * Animates view size, position and alpha with Android's property animation APIs. animateHeight
 * returns an unstarted ValueAnimator that writes layout height on each update. slideViews builds
 * and starts an AnimatorSet that moves two views together along x or y, then runs a callback.
 * fadeIn and fadeOut use ViewPropertyAnimator with the platform's medium animation time and run a
 * Runnable at the end.
 */
package com.lormevo.android.widgets.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import com.lormevo.android.widgets.util.Dimens

object ViewAnimations {

    /**
     * The caller must start the returned animator. Reassigning layoutParams on each update makes
     * the view lay out again at the new height.
     */
    fun animateHeight(view: View, from: Int, to: Int): ValueAnimator {
        val animator = ValueAnimator.ofInt(from, to)

        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                val `val` = valueAnimator.animatedValue as Int
                val layoutParams = view.layoutParams
                layoutParams.height = `val`
                view.layoutParams = layoutParams
            }
        })

        return animator
    }

    fun slideViews(nextView: View, currentView: View, slideForward: Boolean, mul: Float, vertical: Boolean, atEnd: Runnable?) {
        val set = AnimatorSet()
        // ObjectAnimator resolves "X" or "Y" by name to the view's setX or setY, so the slide
        // animates absolute position, not translation.
        var animatedProperty = "X"
        if (vertical)
            animatedProperty = "Y"
        Dimens.hideKeyboard(currentView)
        if (slideForward) {
            if (vertical) {
                set.playTogether(
                        ObjectAnimator.ofFloat(currentView, animatedProperty, 0f, -mul),
                        ObjectAnimator.ofFloat(nextView, animatedProperty, mul, 0f))
                // nextView is placed at its start offset before it is made visible, so it does not
                // appear at its previous position first. With mul 1080, nextView starts at 1080
                // and currentView ends at -1080.
                nextView.y = mul
            } else {
                set.playTogether(
                        ObjectAnimator.ofFloat(currentView, animatedProperty, 0f, -mul),
                        ObjectAnimator.ofFloat(nextView, animatedProperty, mul, 0f))
                nextView.x = mul
            }
            nextView.visibility = View.VISIBLE
        } else {
            if (vertical)
                set.playTogether(
                        ObjectAnimator.ofFloat(nextView, animatedProperty, -mul, 0f),
                        ObjectAnimator.ofFloat(currentView, animatedProperty, 0f, mul))
            else
                set.playTogether(
                        ObjectAnimator.ofFloat(nextView, animatedProperty, -mul, 0f),
                        ObjectAnimator.ofFloat(currentView, animatedProperty, 0f, mul))
        }
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                atEnd?.run()
            }
        })
        set.start()
    }

    fun fadeIn(view: View, runAtEnd: Runnable) {
        // Alpha is reset to 0 so the fade always starts fully transparent, even if the view was
        // already shown.
        view.alpha = 0f
        view.animate()
                .alpha(1f)
                .withEndAction(runAtEnd)
                .setDuration(view.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()).start()
    }

    /**
     * Starts from whatever alpha the view currently has.
     */
    fun fadeOut(view: View, runAtEnd: Runnable) {
        view.animate()
                .alpha(0f)
                .withEndAction(runAtEnd)
                .setDuration(view.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()).start()
    }
}
