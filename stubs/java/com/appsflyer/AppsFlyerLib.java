// Stand-in for com.appsflyer.AppsFlyerLib (AppsFlyer install attribution). Nothing is sent and no
// conversion is ever reported: it keeps the key, the fallback flag and the conversion listener.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";

    private static String sAppsFlyerKey;
    private static boolean sUseHttpFallback;
    private static AppsFlyerConversionListener sConversionListener;

    public static synchronized void setAppsFlyerKey(String key) {
        sAppsFlyerKey = key;
    }

    public static synchronized void setUseHTTPFalback(boolean useHttpFallback) {
        sUseHttpFallback = useHttpFallback;
    }

    public static void sendTracking(Context context) {
        Log.d(TAG, "sendTracking: not sent (stand-in)");
    }

    /**
     * Keeps the listener; the context may be null. The listener hears nothing from this class.
     */
    public static synchronized void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        sConversionListener = listener;
    }
}
