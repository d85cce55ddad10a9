package com.lormevo.android.widgets

/**
 * Contract to show loading and to hide it, taking an optional Runnable.
 */
interface LoadingController {

    fun showLoading()

    fun hideLoading(onHidden: Runnable?)
}
