/*
 * Turns an address string into coordinates off the main thread. It tries the Google geocoding web
 * service first and falls back to the platform Geocoder only when that yields nothing. On
 * completion, the result is handed to the callback. Each lookup returns a latitude/longitude pair
 * or null, and only the first task parameter is used.
 */
package com.lormevo.android.widgets.util

import android.location.Address
import android.location.Geocoder
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import com.lormevo.android.widgets.Widgets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

@Suppress("DEPRECATION")
class GeocodeTask(private val callback: GeocodeCallback,
              private val mapKey: String):
        AsyncTask<String, Void, Pair<Double, Double>?>() {

    override fun doInBackground(vararg params: String): Pair<Double, Double>? {
        val geocode = geocodeWithGoogle(params[0])
        return if (geocode != null) {
            geocode
        } else {
            geocodeWithGeocoder(params[0])
        }
    }

    /**
     * A null result is reported as (0.0, 0.0), so the callback runs once for every completed task
     * whether or not a location was found.
     */
    override fun onPostExecute(result: Pair<Double, Double>?) {
        super.onPostExecute(result)

        if(result != null) {
            val lat = result.first
            val lng = result.second
            callback.onLocationResult(lat, lng)
        }
        else {
            callback.onLocationResult(0.0, 0.0)
        }
    }

    /**
     * Asks for at most one match. An IOException is printed and, like an empty list or a match
     * without both coordinates, yields null.
     */
    private fun geocodeWithGeocoder(address: String): Pair<Double, Double>? {

        val geocoder = Geocoder(Widgets.widgets.getApplication())
        var addresses: List<Address>? = null
        try {
            addresses = geocoder.getFromLocationName(address, 1)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        if (addresses != null && !addresses.isEmpty()) {
            val gpsLocation = addresses[0]
            if (gpsLocation.hasLatitude() && gpsLocation.hasLongitude()) {
                return Pair(gpsLocation.latitude, gpsLocation.longitude)
            }
        }
        return null
    }

    private fun geocodeWithGoogle(address: String): Pair<Double, Double>? {

        // The address is URL-encoded as UTF-8 before it is appended. Any failure while building
        // the string leaves it null and skips the request.
        val urlString = try {
                TextUtils.concat(
                        "https://maps.googleapis.com/maps/api/geocode/json?key=$mapKey&address=",
                        URLEncoder.encode(address, "utf-8"),
                        "&sensor=true")
                        .toString()
        } catch (uee: UnsupportedEncodingException) {
            uee.printStackTrace()
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        var pair: Pair<Double, Double>? = null
        if (urlString != null) {
            var urlConnection: HttpURLConnection? = null
            val urlStringBuilder = StringBuilder()
            try {
                val url = URL(urlString)
                urlConnection = url.openConnection() as HttpURLConnection
                val inputStream = InputStreamReader(urlConnection.inputStream)
                // Reads the body one character at a time, using the reader's default charset,
                // until end of stream (-1).
                var read = inputStream.read()
                while (read != -1) {
                    urlStringBuilder.append(read.toChar())
                    read = inputStream.read()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // If the URL or the connection failed, urlConnection is still null and the !!
                // throws here; this inner catch only prints it.
                try {
                    urlConnection!!.disconnect()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            try {
                // An empty or partial body from a failed read makes this throw JSONException. That
                // is logged and leaves pair null, so the Geocoder fallback runs.
                val json = JSONObject(urlStringBuilder.toString())
                val geocode = json["results"] as JSONArray
                // Only the first entry's geometry.location lat and lng are used; an empty results
                // array returns null.
                if (geocode.length() > 0) {
                    val obj = geocode.getJSONObject(0)
                    val geometry = obj.getJSONObject("geometry")
                    val location = geometry.getJSONObject("location")
                    pair = Pair(location.getDouble("lat"), location.getDouble("lng"))
                }

            } catch (e: JSONException) {
                Log.d(TAG, e.message ?: "")
            }

        }

        return pair
    }

    companion object {

        private val TAG = GeocodeTask::class.java.name
    }
}
