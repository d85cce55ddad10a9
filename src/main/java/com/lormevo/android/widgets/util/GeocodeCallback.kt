/*
 * Receives the latitude and longitude that GeocodeTask produces for an address.
 */
package com.lormevo.android.widgets.util

interface GeocodeCallback {
    fun onLocationResult(lat: Double, lng: Double)
}
