/*
 * Shows a rotating loading drawable beside a TextView's text, optionally after a delay and
 * optionally in place of the text. All public start overloads reach startLoadingFull, which builds
 * a LoadingRunnable and either runs it at once or posts it after 400 ms. When clearing text, the
 * runnable stashes the old text and gravity in view tags; stopLoading restores them and removes
 * the compound drawables. startSpinner gives an ImageView the same level animation and returns the
 * animator so the caller can cancel it.
 */
package com.lormevo.android.widgets

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.view.Gravity
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

object TextLoadingHelper {

    fun startLoading(tv: TextView, light: Boolean, delayed: Boolean, runnable: Runnable?) {
        // Loading icon on the left, text kept, no space reserved.
        startLoading(tv, light, delayed, false, runnable)
    }

    fun startLoading(tv: TextView, light: Boolean, delayed: Boolean, loadingOnRight: Boolean, runnable: Runnable?) {
        startLoadingFull(tv, light, delayed, loadingOnRight, false, false, runnable)
    }

    fun startLoading(tv: TextView, light: Boolean, delayed: Boolean, loadingOnRight: Boolean, reserveSpace: Boolean, runnable: Runnable?) {
        startLoadingFull(tv, light, delayed, loadingOnRight, false, reserveSpace, runnable)
    }

    fun startLoadingFull(tv: TextView, light: Boolean, delayed: Boolean, loadingOnRight: Boolean, clearText: Boolean, reserveSpace: Boolean, runnable: Runnable?) {
        val loadingRunnable = LoadingRunnable(runnable, clearText, tv, light, reserveSpace, loadingOnRight)
        if (delayed) {
            tv.setTag(R.id.loading_runnable, loadingRunnable)
            // The tag lets stopLoading cancel the start while it is still pending.
            tv.postDelayed(loadingRunnable, 400)
        } else {
            loadingRunnable.run()
        }
    }

    fun stopLoading(tv: TextView) {
        // Cancels a pending delayed start; once it has run this has no effect.
        if (tv.getTag(R.id.loading_runnable) != null) {
            val callbackRunnable = tv.getTag(R.id.loading_runnable) as Runnable
            tv.removeCallbacks(callbackRunnable)
        }
        if (tv.getTag(R.id.loading_old_text) != null) {
            val oldText = tv.getTag(R.id.loading_old_text) as CharSequence
            tv.text = oldText
            tv.setTag(R.id.loading_old_text, null)
        }
        if (tv.getTag(R.id.loading_old_gravity) != null) {
            val oldGravity = tv.getTag(R.id.loading_old_gravity) as Int
            tv.gravity = oldGravity
            tv.setTag(R.id.loading_old_gravity, null)
        }
        // Clears every compound drawable, including any set before loading began.
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
    }

    fun startSpinner(imgView: ImageView, drawable: Drawable): ObjectAnimator {
        imgView.setImageDrawable(drawable)
        // 0 to 10000 is the full drawable level range, so a level-driven drawable completes one
        // cycle every 800 ms at constant speed.
        val animator = ObjectAnimator.ofInt(drawable, "level",  0, 10000)
        animator.interpolator = LinearInterpolator()
        animator.duration = 800
        animator.repeatCount = ValueAnimator.INFINITE
        animator.start()
        // It repeats until the caller cancels it.
        return animator
    }

    private class LoadingRunnable(private val runnable: Runnable?, private val clearText: Boolean, private val tv: TextView, private val light: Boolean, private val reserveSpace: Boolean, private val loadingOnRight: Boolean) : Runnable {

        override fun run() {
            // The caller's runnable runs first, before the text or drawables change.
            runnable?.run()
            if (clearText) {
                // Old text and gravity go into tags for stopLoading to restore; centering keeps
                // the icon in the middle of the now empty view.
                tv.setTag(R.id.loading_old_text, tv.text)
                tv.setTag(R.id.loading_old_gravity, tv.gravity)
                tv.text = ""
                tv.gravity = Gravity.CENTER
            }

            val rotateRes = if (light) R.drawable.loading_rotate_light else R.drawable
                    .loading_rotate_dark
            val loadingRotate = tv.resources.getDrawable(rotateRes)
            var emptyDrawable: ShapeDrawable? = null
            if (reserveSpace) {
                // An invisible drawable the size of the spinner on the opposite side balances it,
                // so the text stays centered.
                emptyDrawable = ShapeDrawable()
                emptyDrawable.alpha = 0
                emptyDrawable.intrinsicHeight = loadingRotate.intrinsicHeight
                emptyDrawable.intrinsicWidth = loadingRotate.intrinsicWidth
            }
            if (loadingOnRight) {
                tv.setCompoundDrawablesWithIntrinsicBounds(emptyDrawable, null, loadingRotate, null)
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(loadingRotate, null, emptyDrawable, null)
            }
            tv.compoundDrawablePadding = tv.resources.getDimensionPixelSize(R.dimen.main_margin)
            val animator = ObjectAnimator.ofInt(loadingRotate, "level",  0, 10000)
            animator.interpolator = LinearInterpolator()
            animator.duration = 800
            animator.repeatCount = ValueAnimator.INFINITE
            animator.start()
        }
    }
}
