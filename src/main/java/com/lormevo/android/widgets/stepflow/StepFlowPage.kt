/*
 * Base for a step page with an optional completion callback; when canProceed returns true,
 * StepFlowLayout.goBack treats back as handled by the page.
 */
package com.lormevo.android.widgets.stepflow

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.lormevo.android.widgets.Completable

abstract class StepFlowPage(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : FrameLayout(context, attrs, defStyleAttr) {
    open var doneInterface: Completable? = null

    open fun canProceed(): Boolean {
        return false
    }
}
