// Stand-in for Google Play services' availability check (not served on Maven Central). It reports
// the services as available, because the app's push registration only runs when they are; the
// stand-ins for Firebase Instance ID and the advertising id answer from this machine.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Nothing can be installed or updated here, so no error is one the user can repair. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /** There is no store to send the user to, so there is no dialog to show. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
