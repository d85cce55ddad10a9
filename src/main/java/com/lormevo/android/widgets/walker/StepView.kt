/*
 * Base view for walker steps with three overridable hooks. StepWalker sets the walker field when
 * it builds the step and clears it when the step leaves or is removed, so onDone after that does
 * nothing.
 */
package com.lormevo.android.widgets.walker

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * One screen of a StepWalker. The walker builds it from its class, hands it the walker's shared
 * Bundle with setData, then calls configure; onDone tells the walker that the step is finished.
 */
open class StepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    internal var walker: StepWalker? = null
    /**
     * A fresh Bundle until setData replaces it with the walker's, so values written before then
     * are not shared.
     */
    private var stepData = Bundle()

    /**
     * The Bundle shared by every step of the walker, so a value a step writes is read by the
     * later ones.
     */
    fun getData(): Bundle = stepData

    /**
     * Keeps the reference rather than a copy, which is what lets the steps share values.
     */
    open fun setData(data: Bundle) {
        stepData = data
    }

    /**
     * Runs after setData, once the step is about to be shown.
     */
    open fun configure() {
    }

    open fun onDone() {
        walker?.done()
    }
}
