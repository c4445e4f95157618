// Stand-in for Google Play Services' com.google.android.gms.common.GooglePlayServicesUtil: the
// availability check. The stand-ins in com.google.android.gms are the services, so they are
// always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Nothing can be installed or updated here, so no error is recoverable. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /** There is no fix-up screen to offer, so there is no dialog. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
