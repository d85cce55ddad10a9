/*
 * Looks up the device's advertising-ID info off the main thread and exposes it as a bolts Task.
 * fetchAdvertisingId creates a completion source, starts an AsyncTask that queries the Play
 * services client with the application object, and returns the source's task right away.
 * onPostExecute completes that task on the main thread. Lookup errors of the three caught kinds
 * are logged and produce a null result instead of a faulted task.
 */
package com.evleto.android.core.format;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.utils.CoreUtils;

import java.io.IOException;

public class AdvertisingIdFetcher {
    private static final String TAG = "b";

    public static bolts.Task<AdvertisingIdClient.Info> fetchAdvertisingId() {
        bolts.TaskCompletionSource<AdvertisingIdClient.Info> result = new bolts.TaskCompletionSource<>();
        // Each call starts a new AsyncTask, so repeated calls repeat the lookup.
        new AdvertisingIdTask(result).execute();
        return result.getTask();
    }

    static class AdvertisingIdTask extends AsyncTask<String, Void, AdvertisingIdClient.Info> {
        private bolts.TaskCompletionSource<AdvertisingIdClient.Info> result;

        public AdvertisingIdTask(bolts.TaskCompletionSource<AdvertisingIdClient.Info> result) {
            this.result = result;
        }

        @Override
        protected AdvertisingIdClient.Info doInBackground(String... params) {
            // Stays null when any caught exception occurs, so callers must handle a null result.
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(CoreManager.getInstance().getApplication());
            } catch (IOException e) {
                CoreUtils.logDebug(TAG, e.getMessage());
            } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
                CoreUtils.logDebug(TAG, e.getMessage());
            } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
                CoreUtils.logDebug(TAG, e.getMessage());
            }
            return adInfo;
        }

        @Override
        protected void onPostExecute(AdvertisingIdClient.Info advertisingIdInfo) {
            result.setResult(advertisingIdInfo);
        }
    }
}
