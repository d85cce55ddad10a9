/*
 * Turns a Location into an Address3 on a background thread: the platform Geocoder is tried first,
 * and the Google Geocoding web service is queried only when the Geocoder gives no address. The
 * result goes to the GeocodeListener on the main thread, as resolved when an address was built and
 * as unavailable when it is null. I/O and JSON errors are printed rather than thrown, and they end
 * their path early.
 */
package com.evleto.android.core.presenter;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.SettingsLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocodeTask extends AsyncTask<Location, Void, Address3> {

    /**
     * Dereferenced in deliverResult without a check, so it must be non-null.
     */
    private GeocodeListener callback;

    public ReverseGeocodeTask(GeocodeListener callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected Address3 doInBackground(Location... params) {
        return reverseGeocode(params);
    }

    /**
     * Only the first location is used, so execute must be given at least one.
     */
    protected Address3 reverseGeocode(Location... params) {
        Address3 address = geocodeLocally(params[0]);
        if (address == null) {
            address = geocodeOverHttp(params[0]);
        }
        return address;
    }

    @Override
    protected void onPostExecute(Address3 address) {
        deliverResult(address);
    }

    /**
     * Routes by nullness alone: any non-null Address3, even a partly filled one, counts as
     * resolved.
     */
    protected void deliverResult(Address3 address) {
        super.onPostExecute(address);
        if (address != null) {
            callback.onAddressResolved(address);
        } else {
            callback.onAddressUnavailable();
        }
    }

    /**
     * Asks the Geocoder for at most one address and maps it field by field, stripping diacritics:
     * locality to state, thoroughfare to street, sub-thoroughfare to city, country name to unit,
     * and the country code, unstripped, to entry code. An IOException or an empty list gives null,
     * which sends the caller on to the HTTP path.
     */
    private Address3 geocodeLocally(Location loc) {
        Geocoder geocoder = new Geocoder(CoreManager.getInstance().getApplication(), new Locale("en-us"));
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            Address3 address3 = new Address3();
            address3.setState(CoreUtils.stripDiacritics(address.getLocality()));
            address3.setStreet(CoreUtils.stripDiacritics(address.getThoroughfare()));
            address3.setCity(CoreUtils.stripDiacritics(address.getSubThoroughfare()));
            address3.setUnit(CoreUtils.stripDiacritics(address.getCountryName()));
            address3.setEntryCode(address.getCountryCode());

            return address3;
        } else {
            return null;
        }
    }

    private Address3 geocodeOverHttp(Location loc) {
        // The request carries the configured maps key and the coordinates; the whole response body
        // is then read one character at a time.
        String endpoint = TextUtils.concat("https://maps.googleapis.com/maps/api/geocode/json?key=", SettingsLoader.getSettings().getString("app.maps.api.key"), "&latlng=", String.valueOf(loc.getLatitude()),
                ",", String.valueOf(loc.getLongitude()), "&sensor=true").toString();
        Address3 address3 = null;

        if (endpoint != null) {
            StringBuilder sb = new StringBuilder();
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(endpoint);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Connection attempts give up after 10000 ms.
                urlConnection.setConnectTimeout(10000);
                int ch;
                InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
                while ((ch = isr.read()) != -1) {
                    sb.append((char) ch);
                }
            } catch (Exception e) {
                // A failed request leaves sb empty; parsing that empty text below throws
                // JSONException, so null is returned.
                e.printStackTrace();
            } finally {
                try {
                    urlConnection.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            JSONObject mainObject = new JSONObject();
            try {
                JSONObject jsonObject = new JSONObject(sb.toString());
                JSONArray jsonArray = (JSONArray) jsonObject.get("results");
                // An empty results array throws here, before address3 is created, so the method
                // returns null.
                JSONObject result2 = jsonArray.getJSONObject(0);
                JSONArray addrComponents = result2.getJSONArray("address_components");
                // From here on a JSONException, for example from a component without types,
                // returns the partly filled address3 rather than null.
                address3 = new Address3();
                String route = "";
                for (int index = 0; index < addrComponents.length(); index ++) {
                    JSONObject component = addrComponents.getJSONObject(index);
                    String longName = component.getString("long_name");
                    String shortName = component.getString("short_name");
                    longName = CoreUtils.stripDiacritics(longName);
                    // Only a component's first type decides which field it fills.
                    String componentType = component.getJSONArray("types").getString(0);

                    // Components whose long name is empty after stripping are skipped.
                    if (!TextUtils.isEmpty(longName)) {
                        if (componentType.equalsIgnoreCase("street_address")) {
                            address3.setStreet(longName);
                        } else if (componentType.equalsIgnoreCase("street_number")) {
                            address3.setCity(longName);
                        } else if (componentType.equalsIgnoreCase("route")) {
                            route = longName;
                        } else if (componentType.equalsIgnoreCase("sublocality")) {
                            // ignored
                        } else if (componentType.equalsIgnoreCase("locality")) {
                            address3.setState(longName);
                        } else if (componentType.equalsIgnoreCase("administrative_area_level_2")) {
                            // ignored
                        } else if (componentType.equalsIgnoreCase("administrative_area_level_1")) {
                            // ignored
                        } else if (componentType.equalsIgnoreCase("country")) {
                            address3.setUnit(longName);
                            // The country's short name is kept as entry code without stripping
                            // diacritics.
                            address3.setEntryCode(shortName);
                        } else if (componentType.equalsIgnoreCase("postal_code")) {
                            address3.setCountry(longName);
                        }
                    }
                }
                // Route fills street only when no street_address component set it; for example, a
                // route of Main St with no street_address gives street Main St.
                if (TextUtils.isEmpty(address3.getStreet()) && !TextUtils.isEmpty(route)) address3.setStreet(route);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return address3;
    }
}
