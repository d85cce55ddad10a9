/*
 * Contract for objects that accept a new model of any type, or null.
 */
package com.lormevo.android.widgets

interface Updatable {
    fun update(newModel: Any?)
}
