/*
 * A one-shot focus listener: when its view gains focus, it posts a request to show the soft
 * keyboard and then puts back the listener it replaced.
 */
package com.lormevo.android.widgets.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

internal class ShowKeyboardOnFocusListener(private val view: View,
                                           private val listener: View.OnFocusChangeListener?) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            // Posting defers showSoftInput until the view's queue runs, after the focus change
            // completes; losing focus instead restores the old listener without showing anything.
            this.view.post(object : Runnable {
                override fun run() {
                    val imm = this@ShowKeyboardOnFocusListener.view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(this@ShowKeyboardOnFocusListener.view, InputMethodManager.SHOW_IMPLICIT)
                    this@ShowKeyboardOnFocusListener.view.onFocusChangeListener = listener
                }
            })
        } else {
            this.view.onFocusChangeListener = listener
        }
    }
}
