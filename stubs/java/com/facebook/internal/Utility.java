// Stand-in for com.facebook.internal.Utility (Facebook SDK 3.x): reads the Facebook application id
// from the manifest meta-data "com.facebook.sdk.ApplicationId".
package com.facebook.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class Utility {

    private static final String TAG = "Utility";
    private static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private Utility() {
    }

    /**
     * Returns null when the manifest has no such meta-data.
     */
    public static String getMetadataApplicationId(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                Object value = ai.metaData.get(APPLICATION_ID_PROPERTY);
                return value != null ? value.toString() : null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getMetadataApplicationId: " + e);
        }
        return null;
    }
}
