package com.lormevo.android.widgets.util

import android.view.View
import java.util.concurrent.atomic.AtomicReference

/**
 * Abstract OnClickListener to help with debouncing input.
 *
 *
 * Hint: [View.setClickable] might be useful.
 *
 */
abstract class DebouncedClickListener : View.OnClickListener {

    /*
     * The wrapped clickable status. If null, clicks are allowed indefinitely.
     */
    private var isGroupClickable: AtomicReference<Boolean>? = null

    /**
     * Creates a listener without a group clickable state, so clicks are allowed indefinitely.
     */
    constructor()

    /**
     * An instance of the AtomicReference wrapping the clickable state.
     * That AtomicReference then can be reused to protect a whole group of clickable elements.
     *
     * @param isGroupClickable The boolean indicating if the click is allowed
     */
    constructor(isGroupClickable: AtomicReference<Boolean>) {
        this.isGroupClickable = isGroupClickable
    }

    /**
     * Perform OnClick action.
     * Here you don't need to care about the keeping the target [android.view.View] enabled.
     * Don't try to enable the target, it's not guaranteeing that the click action will be enabled again.
     *
     * @param view The target for debouncing.
     */
    protected abstract fun doOnClick(view: View)

    override fun onClick(view: View) {

        // Clickable doubles as a per-view lock. It is cleared on every accepted click and restored
        // after 400 ms.
        val elementClickable = view.isClickable
        if (elementClickable) {
            view.isClickable = false
        }

        // If group clickable isn't set, or if it is set and TRUE, do the click
        if (elementClickable && (isGroupClickable == null || isGroupClickable!!.get())) {
            // Ensure we disable the group clickable
            isGroupClickable?.set(false)

            // Perform the actual onclick
            doOnClick(view)

            // Schedule the callback that will be fired after the delay.
            view.postDelayed(object : Runnable {
                override fun run() {

                    // Ensure we re-enable element clickable here
                    view.isClickable = true

                    // Invoke the post-activation logic
                    doOnClickActivation(view)
                }
            }, 400)
        } else if (isGroupClickable != null && !isGroupClickable!!.get()) {
            // The group clickable is disabled - restore the view's clickable state after the delay
            view.postDelayed(ClickRestorer(view), 400)
        }
    }

    /**
     * This is invoked after the check and the delay.
     */
    protected fun doOnClickActivation(view: View) {
        isGroupClickable?.set(true)
    }

    private class ClickRestorer internal constructor(private val view: View) : Runnable {

        override fun run() {
            view.isClickable = true
        }
    }
}
