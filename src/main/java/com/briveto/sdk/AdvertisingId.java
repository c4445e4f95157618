package com.briveto.sdk;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The device's advertising id and limit-ad-tracking setting, from Google Play services'
 * AdvertisingIdClient. May block, so call it off the UI thread.
 */
public class AdvertisingId
{
   /**
    * Any failure of the Play services lookup reaches the caller unchanged. Nothing is caught and
    * no default is returned.
    */
   public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
      AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
      return new AdInfo(info.getId(), info.isLimitAdTrackingEnabled());
   }

   public static class AdInfo
   {
      private final String mId;
      private final boolean mLimitAdTracking;

      /**
       * Package-private, so only code in this package can create an AdInfo.
       */
      AdInfo(String id, boolean limitAdTracking) {
         mId = id;
         mLimitAdTracking = limitAdTracking;
      }

      /** Null when there is no id. */
      public String getId() {
         return mId;
      }

      public boolean isLimitAdTrackingEnabled() {
         return mLimitAdTracking;
      }
   }
}
