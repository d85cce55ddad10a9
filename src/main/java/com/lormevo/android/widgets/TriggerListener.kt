package com.lormevo.android.widgets

/**
 * Contract of two no-argument hooks, beforeTrigger and afterTrigger.
 */
interface TriggerListener {

    fun beforeTrigger()

    fun afterTrigger()
}
