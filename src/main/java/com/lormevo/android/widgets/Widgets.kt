/*
 * Keeps the Application in one shared instance, Widgets.widgets. initialize must run before
 * getApplication, which throws IllegalStateException while nothing is stored.
 */
package com.lormevo.android.widgets

import android.app.Application

class Widgets private constructor() {

    private var applicationOrNull: Application? = null

    fun getApplication(): Application {
        return applicationOrNull ?: throw IllegalStateException("You need to call initializeWidgets first.")
    }

    fun initialize(application: Application) {
        applicationOrNull = application
    }

    companion object {
        val widgets = Widgets()
    }
}
