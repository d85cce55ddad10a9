/*
 * Supplies a fixed default map center as a LatLng through the companion object, beside several
 * private constants.
 */
package com.lormevo.android.widgets.map

import com.google.android.gms.maps.model.LatLng

class MapDefaults {
    companion object {
        private const val DEFAULT_ZOOM = 12f
        private const val CACHE_SIZE = 400
        private const val RETRY_COUNT = 7
        private const val RADIUS_METERS = 50000

        fun defaultCenter(): LatLng {
            return LatLng(45.6707934, 25.1412933)
        }
    }
}
