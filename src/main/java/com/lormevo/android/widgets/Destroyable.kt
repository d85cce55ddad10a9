/*
 * Single-method contract: destroy takes no arguments and returns nothing.
 */
package com.lormevo.android.widgets

interface Destroyable {

    fun destroy()
}
