/*
 * Single-method callback contract: done takes nothing and returns nothing.
 */
package com.lormevo.android.widgets

interface Completable {

    fun done()
}
