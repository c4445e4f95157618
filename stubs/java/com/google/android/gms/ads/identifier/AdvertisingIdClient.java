// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient
// (the advertising id), which is not available here. It has no id to give: it reports limited ad
// tracking and a null id, unless a test sets an id with setAdvertisingIdForTest.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public final class AdvertisingIdClient {

    private static volatile String testAdvertisingId;

    private AdvertisingIdClient() {
    }

    /**
     * Never throws and may run on the main thread; Play services' version throws there.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        String id = testAdvertisingId;
        return new Info(id, id == null);
    }

    /**
     * Test hook: a non-null id is reported with ad tracking allowed; null restores the default
     * (no id, tracking limited).
     */
    public static void setAdvertisingIdForTest(String id) {
        testAdvertisingId = id;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
