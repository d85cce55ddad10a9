/*
 * position indexes steps and starts at -1, so the first next() shows index 0. currentView is the
 * step the walker considers current, and an outgoing view stays in parent until its slide ends.
 * Step views are created by reflection through a constructor taking one Context. Steps come from
 * setSteps, usually with a Builder's list, or from the protected add methods in a subclass.
 * focusFieldId keeps a pending focus request across step changes.
 */
package com.lormevo.android.widgets.walker

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.lormevo.android.widgets.animation.ViewAnimations
import com.lormevo.android.widgets.util.Dimens

/**
 * Shows a list of steps one at a time in the parent view. Each step view is built from its class
 * when it is reached and shares the walker's data Bundle. next() moves forward and calls
 * onFinished after the last step; handleBack returns to the previous step.
 *
 * @param context the context the steps are built with; null takes the parent's
 */
open class StepWalker(context: Context?, private val parent: ViewGroup, private val data: Bundle) {

    private val context: Context = context ?: parent.context
    private val steps = ArrayList<Step>()
    private var position = -1
    private var currentView: StepView? = null
    /**
     * View.NO_ID means no focus request is pending.
     */
    private var focusFieldId = View.NO_ID

    fun getContext(): Context = context

    fun getData(): Bundle = data

    /**
     * Replaces the steps; the step on screen stays until next() shows the first new one.
     */
    fun setSteps(newSteps: List<Step>) {
        steps.clear()
        steps.addAll(newSteps)
        // Until the next next(), getCurrentStep returns null even though the old view is still
        // shown.
        position = -1
    }

    protected fun add(clazz: Class<out StepView>, skippedOnBack: Boolean) {
        steps.add(Step(clazz, null, skippedOnBack))
    }

    protected fun add(clazz: Class<out StepView>, tag: String) {
        steps.add(Step(clazz, tag, false))
    }

    /**
     * Null before the first next(), and after setSteps or clearAll.
     */
    fun getCurrentStep(): Step? = if (position in steps.indices) steps[position] else null

    fun getCurrentStepInstance(): View? = currentView

    /**
     * Shows the next step, or calls onFinished when there is none.
     */
    fun next() {
        // Past the last step, position does not move, so every later next() calls onFinished
        // again.
        if (position + 1 < steps.size) {
            position++
            show(steps[position], true)
        } else {
            onFinished()
        }
    }

    /**
     * Called when the step on screen is done; moves on to the next step.
     */
    open fun done() {
        next()
    }

    /**
     * Called after the last step is done.
     */
    open fun onFinished() {
        closeKeyboard(false)
    }

    /**
     * Goes back to the previous step, passing over steps added as skipped on back. Returns false
     * when there is none, so the caller handles back itself.
     */
    open fun handleBack(): Boolean {
        var previous = position - 1
        // For example, at position 3 with step 2 skipped, step 1 is shown. If steps 0 to 2 are all
        // skipped, this returns false and position stays 3.
        while (previous >= 0 && steps[previous].isSkippedOnBack()) {
            previous--
        }
        if (previous < 0) {
            return false
        }
        position = previous
        show(steps[position], false)
        return true
    }

    /**
     * Removes the step on screen and forgets every step.
     */
    fun clearAll() {
        // The walker is detached first, so a later onDone on the removed view does nothing. A view
        // still sliding out is not removed here; its slide callback removes it.
        currentView?.let {
            it.walker = null
            parent.removeView(it)
        }
        currentView = null
        steps.clear()
        position = -1
    }

    /**
     * Hides the keyboard of the step on screen; clearFocus also takes the focus off its field.
     */
    fun closeKeyboard(clearFocus: Boolean) {
        val view = currentView ?: return
        // Hides the keyboard through the focused child when there is one, otherwise through the
        // step itself.
        Dimens.hideKeyboard(view.findFocus() ?: view)
        if (clearFocus) {
            view.clearFocus()
        }
    }

    /**
     * Focuses the field with this id and opens the keyboard for it, now if the step on screen has
     * it, else in the first step shown later that has it.
     */
    fun focusField(id: Int) {
        // Stored first, so a step shown later can still take the request if the current step lacks
        // the field.
        focusFieldId = id
        currentView?.let { applyFocus(it) }
    }

    private fun applyFocus(view: StepView) {
        // The request stays pending while the field is missing and is cleared once used, so it
        // applies only once.
        val field = view.findViewById<View>(focusFieldId) ?: return
        focusFieldId = View.NO_ID
        Dimens.showKeyboardOnFocus(field)
    }

    private fun show(step: Step, forward: Boolean) {
        // Throws if the class has no public constructor taking a Context; StepView's @JvmOverloads
        // gives subclasses that declare the same pattern one.
        val view = step.getClazz().getConstructor(Context::class.java).newInstance(context)
        view.walker = this
        // setData runs before configure so configure can already read the shared values.
        view.setData(data)
        view.configure()

        val old = currentView
        currentView = view
        parent.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The first step shown appears without animation.
        if (old == null) {
            applyFocus(view)
            return
        }
        // Unhooked at once, so the outgoing step can't advance the walker while it slides out.
        old.walker = null
        // The new step slides in over the parent's width; the old one is removed once it is out.
        ViewAnimations.slideViews(view, old, forward, parent.width.toFloat(), false, Runnable {
            parent.removeView(old)
        })
        applyFocus(view)
    }

    /**
     * Immutable description of a step. A tag is set only by the tagged add methods, and tagged
     * steps are never skipped on back.
     */
    class Step(private val clazz: Class<out StepView>, private val stepTag: String?, private val skippedOnBack: Boolean) {

        fun getClazz(): Class<out StepView> = clazz

        fun getStepTag(): String? = stepTag

        fun isSkippedOnBack(): Boolean = skippedOnBack
    }

    /**
     * getSteps returns the builder's own list, not a copy. setSteps copies its entries, so steps
     * added to the builder afterwards don't reach the walker.
     */
    class Builder {

        private val steps = ArrayList<Step>()

        fun addStep(clazz: Class<out StepView>, skippedOnBack: Boolean): Builder {
            steps.add(Step(clazz, null, skippedOnBack))
            return this
        }

        fun addTaggedStep(clazz: Class<out StepView>, tag: String): Builder {
            steps.add(Step(clazz, tag, false))
            return this
        }

        fun getSteps(): List<Step> = steps
    }
}
