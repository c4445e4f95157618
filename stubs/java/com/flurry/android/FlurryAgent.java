// Stand-in for com.flurry.android.FlurryAgent (Flurry analytics). Nothing is sent anywhere: it
// keeps the api key, the session state and the log settings it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static String sApiKey;
    private static boolean sSessionActive;
    private static boolean sLogEnabled;
    private static boolean sLogEvents;
    private static int sLogLevel = Log.WARN;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
        sSessionActive = true;
        if (sLogEnabled) {
            Log.println(sLogLevel, TAG, "session started (not reported, stand-in)");
        }
    }

    /**
     * Ends the session at once, while the real agent waits about ten seconds for another
     * onStartSession before ending it.
     */
    public static synchronized void onEndSession(Context context) {
        sSessionActive = false;
        if (sLogEnabled) {
            Log.println(sLogLevel, TAG, "session ended (not reported, stand-in)");
        }
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static synchronized void setLogEvents(boolean logEvents) {
        sLogEvents = logEvents;
    }

    public static synchronized void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }
}
