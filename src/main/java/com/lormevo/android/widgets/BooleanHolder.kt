/*
 * Mutable holder of a nullable Boolean that starts as false.
 */
package com.lormevo.android.widgets

class BooleanHolder {

    var value: Boolean? = false
}
