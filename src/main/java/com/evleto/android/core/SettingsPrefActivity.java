/*
 * Shows a settings screen built from R.xml.preferences and reacts to each change. While resumed,
 * it listens to the screen's preference store. onSharedPreferenceChanged dispatches on the key:
 * most toggles are copied into CoreManager's own preference file, some under another name, and
 * some are forwarded to setFirstRun or setDebugMode. Other keys reset stored values, set or clear
 * test server values, throw a test crash, or copy a database file to external storage and share it
 * by mail. deleteTempDb and copyDbToTempFile both act only when external storage is mounted
 * writable, and they use the same temporary file names.
 */
package com.evleto.android.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.evleto.android.connectivity.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SettingsPrefActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only loads the preferences; changes are handled once onResume registers the listener.
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("check_delay_network_on")) {
			// Both forwarded branches reach the Application through CoreManager, so they need
			// CoreManager.onCreate to have run. setDebugMode also sets the static flag that forces
			// hidden_settings to read true.
			boolean showDebugData = sharedPreferences.getBoolean(key, false);
			CoreManager.getInstance().setFirstRun(showDebugData);
		}
		else if (key.equals("check_debug_logs_on")) {
			boolean enabled = sharedPreferences.getBoolean(key, false);
			CoreManager.getInstance().setDebugMode(enabled);
		}
		else if (key.equals("new_picker")) {
			// Each mirrored toggle is read with a default of false and written to CoreManager's
			// own file, where getBooleanPref then sees it.
			CoreManager.putBooleanPref("new_picker", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("activate_payment_key")) {
			CoreManager.putBooleanPref("activate_payment_key", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("hidden_settings")) {
			// While debug logs are enabled, CoreManager.getBooleanPref returns true for this key
			// no matter what is stored here.
			CoreManager.putBooleanPref("hidden_settings", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("analytics_override")) {
			CoreManager.putBooleanPref("analytics_override", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("analytics_level_0")) {
			CoreManager.putBooleanPref("analytics_level_0", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("analytics_level_1")) {
			CoreManager.putBooleanPref("analytics_level_1", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("analytics_level_2")) {
			CoreManager.putBooleanPref("analytics_level_2", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("check_reset_confirm_method")) {
			boolean reset = sharedPreferences.getBoolean(key, false);
			// Only a true value writes 0 under confirmationMethod. Unchecking leaves the stored
			// value alone, yet the toast is shown in both cases.
			if (reset) {
				CoreManager.putIntPref("confirmationMethod", 0);
			}
			Toast.makeText(this, "Kill the app before the reset to take efect", Toast.LENGTH_SHORT).show();
		}
		else if (key.equals("check_reset_registration")) {
			boolean reset = sharedPreferences.getBoolean(key, false);
			if (reset) {
				CoreManager.removePref("registration_id");
			}
		}
		else if (key.equals("enable_translations")) {
			CoreManager.putBooleanPref("enable_translations", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("enable_hotel_scan")) {
			CoreManager.putBooleanPref("enable_hotel_scan", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("enable_terms_accept")) {
			CoreManager.putBooleanPref("enable_terms_accept", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("enable_terms_update")) {
			CoreManager.putBooleanPref("enable_terms_update", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("restaurants_not_live_key")) {
			// Stored under the different name restaurantsNotLive, so readers must use that name
			// and not this key.
			CoreManager.putBooleanPref("restaurantsNotLive", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("show_ad_campaign")) {
			CoreManager.putBooleanPref("show_ad_campaign", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("check_send_email")) {
			boolean send = sharedPreferences.getBoolean(key, false);
			// Checked copies the database and opens a mail intent. Unchecked deletes the copy. The
			// true argument selects CacheDb and the cache temp file; the call for
			// check_send_email_calls passes false, which selects ServerStorageDb.
			if (send) {
				sendDebugLogs(true);
			}
			else {
				deleteTempDb(true);
			}
		}
		else if (key.equals("check_send_email_calls")) {
			boolean send = sharedPreferences.getBoolean(key, false);
			if (send) {
				sendDebugLogs(false);
			}
			else {
				deleteTempDb(false);
			}
		}
		else if (key.equals("change_restaurants_key")) {
			boolean sendNewKey = sharedPreferences.getBoolean(key, false);
			// Unchecking drops the stored flags string. Checking changes nothing until
			// restaurants_flags_key is edited, whose value is then stored as-is, with "" as the
			// default.
			if (!sendNewKey) {
				CoreManager.removePref("restaurantsFlags");
			}
		}
		else if (key.equals("restaurants_flags_key")) {
			CoreManager.putStringPref("restaurantsFlags", sharedPreferences.getString(key, ""));
		}
		else if (key.equals("change_server_key")) {
			boolean changeServer = sharedPreferences.getBoolean(key, false);
			findPreference("server_list_key");
			// Unchecking removes all four values that the server_list_key branch writes.
			if (!changeServer) {
				CoreManager.removePref("testServerName");
				CoreManager.removePref("testContext");
				CoreManager.removePref("testUseSSL");
				CoreManager.removePref("testServer");
			}
		}
		else if (key.equals("server_list_key")) {
			String url = sharedPreferences.getString(key, "");
			String serverName;
			String context;
			boolean secured = true;
			if (url.startsWith("http://")) {
				int len = "http://".length();
				int indexOfSlash = url.indexOf("/", len);
				serverName = indexOfSlash >= 0 ? url.substring(len, indexOfSlash) : url.substring(len);
				// The context is everything after the host, including its leading slash, or ""
				// when the URL has no path.
				context = url.substring(serverName.length() + len);
				secured = false;
			}
			else {
				int len = "https://".length();
				int indexOfSlash = url.indexOf("/", len);
				serverName = indexOfSlash >= 0 ? url.substring(len, indexOfSlash) : url.substring(len);
				context = url.substring(serverName.length() + len);
			}
			if (serverName != null && serverName.trim().length() > 0) {
				CoreManager.putStringPref("testServerName", serverName);
			}
			if (context != null) {
				CoreManager.putStringPref("testContext", context);
			}
			// Both values are saved as the strings "true" or "false", not as booleans, so they
			// must be read with getStringPref.
			CoreManager.putStringPref("testUseSSL", String.valueOf(secured));
			CoreManager.putStringPref("testServer", String.valueOf("true"));
			Toast.makeText(this, "Kill the app after setting server name.", Toast.LENGTH_SHORT).show();
		}
		else if (key.equals("do_crash")) {
			// The exception escapes the listener uncaught, so the app crashes as soon as this
			// preference changes.
			throw new RuntimeException("Test crash!");
		}
		else if (key.equals("show_recents")) {
			CoreManager.putBooleanPref("show_recents", sharedPreferences.getBoolean(key, false));
		}		
		else if (key.equals("show_search_screen")) {
			CoreManager.putBooleanPref("show_search_screen", sharedPreferences.getBoolean(key, false));
		}		
		else if (key.equals("show_force_conversion")) {
			CoreManager.putBooleanPref("show_force_conversion", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("enable_braze")) {
			CoreManager.putBooleanPref("enable_braze", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("enable_reorder")) {
			CoreManager.putBooleanPref("enable_reorder", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("enable_new_group_order")) {
			CoreManager.putBooleanPref("enable_new_group_order", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("enable_new_group_order_header")) {
			CoreManager.putBooleanPref("enable_new_group_order_header", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("enable_recommended")) {
			CoreManager.putBooleanPref("enable_recommended", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("enable_order_tracking")) {
			CoreManager.putBooleanPref("enable_order_tracking", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("enable_share_the_meal")) {
			CoreManager.putBooleanPref("enable_share_the_meal", sharedPreferences.getBoolean(key, false));
		}
		else if (key.equals("enable_enable_branded_onboarding")) {
			CoreManager.putBooleanPref("enable_enable_branded_onboarding", sharedPreferences.getBoolean(key, false));
		}
	}

    /**
     * Deletes only when storage is mounted writable. The read-only branch sets just the
     * availability flag, so in that state nothing happens. The toast appears only when a file was
     * actually removed.
     */
    private void deleteTempDb(boolean cache) {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.endsWith(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		}

        // These names match copyDbToTempFile, so this removes the copy made there.
        String fileName =  cache ? "CacheDbTmp" : "ServerDbTmp";
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			File src = Environment.getExternalStorageDirectory();
			File tmp = new File(src, fileName);
			if (tmp.exists()) {
				tmp.delete();
				Toast.makeText(this, "Temporary Db deleted", Toast.LENGTH_LONG).show();
			}
		}
    }

    private void sendDebugLogs(boolean cache) {
		// Copy db to Temp file.
		String path = copyDbToTempFile(cache);

		// Send the file by mail.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"debug.logs@mail.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "Tablebite Debug Logs");
		intent.putExtra(Intent.EXTRA_TEXT, "Database has been attached.");
		
		if (path != null) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+ path));
		}

		startActivity(intent);
    }

    /**
     * Returns the absolute path of the fresh copy. It returns null when storage is not writable,
     * when createNewFile returns false, or after an IOException, which is only printed.
     */
    private String copyDbToTempFile(boolean cache) {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.endsWith(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		}

        String fileName =  cache ? "CacheDbTmp" : "ServerDbTmp";
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			File src = Environment.getExternalStorageDirectory();
			File tmp = new File(src, fileName);
			if (tmp.exists()) {
				// The old copy is removed first because createNewFile returns false for an
				// existing file, which would skip the copy.
				tmp.delete();
			}
			try {
				if (tmp.createNewFile()) {
					FileOutputStream fos = new FileOutputStream(tmp);
					// Resolves the source inside the app's own database directory: CacheDb when
					// cache is true, otherwise ServerStorageDb.
					File dir = getDatabasePath(cache ? "CacheDb" : "ServerStorageDb");
					IOUtils.copy(new FileInputStream(dir), fos, true);
					return tmp.getAbsolutePath();
				}
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return null;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so changes are only handled while the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
