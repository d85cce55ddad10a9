/*
 * Turns each text change into a delayed filtering request. performFiltering packs the text and key
 * code into a Bundle on a Message and posts it after DELAY_MILLIS, removing any request still
 * pending. FilterHandler later unpacks the message and reaches the base class's filtering through
 * superPerformFiltering.
 */
package com.lormevo.android.widgets.autocomplete

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.widget.AutoCompleteTextView
import com.lormevo.android.widgets.EditTextStyler
import java.io.Serializable

class CustomAutocomplete : AutoCompleteTextView {

    private var handler: FilterHandler? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initHandler()
    }

    private fun initHandler() {
        handler = FilterHandler()

        EditTextStyler.setupEditText(this, true)
    }

    // Debounces filtering: only the last request within the delay reaches the adapter.
    override fun performFiltering(text: CharSequence, keyCode: Int) {
        val msg = Message.obtain(handler, FILTER_WHAT)

        // Removal drops only queued messages, so the message obtained above survives. When
        // keystrokes come 50 ms apart, each one cancels the previous request, and filtering runs
        // 100 ms after the last keystroke.
        handler!!.removeMessages(FILTER_WHAT)

        val bundle = Bundle()
        bundle.putSerializable(FILTER_KEY, FilterMessage(text, keyCode))

        msg.data = bundle

        handler!!.sendMessageDelayed(msg, DELAY_MILLIS.toLong())
    }

    private fun superPerformFiltering(text: CharSequence, keyCode: Int) {
        super.performFiltering(text, keyCode)
    }

    private inner class FilterMessage(val text: CharSequence, val keyCode: Int) : Serializable

    private inner class FilterHandler : Handler() {

        override fun handleMessage(msg: Message) {
            if (msg.what == FILTER_WHAT) {
                val filterMessage = msg.data.getSerializable(FILTER_KEY) as FilterMessage
                this@CustomAutocomplete.superPerformFiltering(filterMessage.text, filterMessage.keyCode)
            }
        }
    }

    companion object {

        private val DELAY_MILLIS = 100
        private val FILTER_WHAT = 1
        private val FILTER_KEY = "filter_obj"
    }
}
