/*
 * Builds randomized notification texts and handles push registration with Google Cloud Messaging.
 * Subclasses fill the six template arrays in their constructors; getHotDealMessage,
 * getExpiringCouponMessage and getGeofenceAlert pick one template at random and fill it with
 * String.format. checkGooglePlayService reports whether Play Services is usable,
 * registerInBackground obtains an id off the main thread, and storeRegistrationId saves it with
 * the app version for getRegistrationId to read back. Preferences and dialogs go through
 * ActivityMain.getActivityMain(), so that activity must exist when those methods run.
 */
package com.renraro.shoplys.utils.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.utils.consts.ShoplyConstants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Random;

public abstract class NotificationManager {

    private static final String TAG = "PushNotificationMgr";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Preference key for the push registration id, read by getRegistrationId and written by
     * storeRegistrationId.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Stores the app's versionCode from the time the id was saved; nothing here reads it back.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static int PLAY_SERVICES_RESOLTION_REQUEST = 9091;
    private static final String PARAMETER_REG_ID = "regId";
    /**
     * The template arrays stay null until a subclass constructor assigns them. The message methods
     * throw NullPointerException on a null array, and nextInt throws IllegalArgumentException on
     * an empty one.
     */
    protected String HOT_DEAL_MSG_SINGLE_RETAILER[];
    protected String HOT_DEAL_MSG_MULTI_RETAILER[];
    protected String EXPIRING_SINGLE_COUPON_MSG_WITH_DATE[];
    protected String EXPIRING_TWO_COUPON_MSG_WITH_DATE[];
    protected String EXPIRING_COUPON_MSG_WITHOUT_DATE[];
    protected String GEOFENCE_MSG[];

    protected Context context;
    private String gcmRegId;
    /**
     * Created on the first background registration and reused for later ones.
     */
    private GoogleCloudMessaging gcm;

    protected NotificationManager() {
        // Captures the application context once; Play Services checks and preference access use
        // it.
        context = ApplicationShoply.getShoplyContext();
    }

    /**
     * Chooses one single-retailer template at random and formats it with couponValue as the first
     * argument and retailerName as the second.
     */
    public String getHotDealMessage(String couponValue, String retailerName) {
        Random rand = new Random();
        int index = rand.nextInt(HOT_DEAL_MSG_SINGLE_RETAILER.length);

        return String.format(HOT_DEAL_MSG_SINGLE_RETAILER[index], couponValue, retailerName);
    }

    /**
     * Joins the toString values of at most the first two entries with " and ": ["A", "B", "C"]
     * gives "A and B", and ["A"] gives "A". An empty list still gets length 1, so get(0) throws
     * IndexOutOfBoundsException.
     */
    public String getHotDealMessage(List hotRetailerList) {
        int length = 0;
        String value = new String();

        if(hotRetailerList.size() < 2){
            length = 1;
        } else{
            length = 2;
        }

        for (int i = 0; i < length; i++) {
            String temp = hotRetailerList.get(i).toString();
            if (i == length - 1) {
                value = value + temp;
            } else {
                value = value + temp + " and ";
            }
        }

        Random rand = new Random();
        int index = rand.nextInt(HOT_DEAL_MSG_MULTI_RETAILER.length);

        return String.format(HOT_DEAL_MSG_MULTI_RETAILER[index], value);
    }

    /**
     * Picks the template family by list size. One entry uses the single-coupon dated text, two
     * entries use the two-coupon dated text joined by " and ", and any other size uses the undated
     * text.
     */
    public String getExpiringCouponMessage(List ExpiringRetailerList) {

        String value = new String();
        Random rand = new Random();
        int index;
        int remainDays;

        if (ExpiringRetailerList.size() == 1) {
            index = rand.nextInt(EXPIRING_SINGLE_COUPON_MSG_WITH_DATE.length);
            VOShoplyUser mUser = DataManager.getObjInstance().getLoggedInUser();
            for (int i = 0; i < ExpiringRetailerList.size(); i++) {
                String temp = ExpiringRetailerList.get(i).toString();
                if (i == ExpiringRetailerList.size() - 1) {
                    value = value + temp;
                }
            }
            // The day count is the logged-in user's expiry reminder, or
            // DEFAULT_EXPIRE_COUPON_RANGE (3) when no user is logged in.
            if (mUser != null) {
                remainDays = mUser.getExpiryReminder();
                return String.format(EXPIRING_SINGLE_COUPON_MSG_WITH_DATE[index], value,
                        String.valueOf(remainDays));
            } else {
                return String.format(EXPIRING_SINGLE_COUPON_MSG_WITH_DATE[index], value,
                        String.valueOf(ShoplyConstants.DEFAULT_EXPIRE_COUPON_RANGE));
            }

        } else if (ExpiringRetailerList.size() > 1 && ExpiringRetailerList.size() < 3) {
            index = rand.nextInt(EXPIRING_TWO_COUPON_MSG_WITH_DATE.length);
            VOShoplyUser mUser = DataManager.getObjInstance().getLoggedInUser();
            for (int i = 0; i < ExpiringRetailerList.size(); i++) {
                String temp = ExpiringRetailerList.get(i).toString();
                if (i == ExpiringRetailerList.size() - 1) {
                    value = value + temp;
                } else {
                    value = value + temp + " and ";
                }
            }
            if (mUser != null) {
                remainDays = mUser.getExpiryReminder();
                return String.format(EXPIRING_TWO_COUPON_MSG_WITH_DATE[index], value,
                        String.valueOf(remainDays));
            } else {
                return String.format(EXPIRING_TWO_COUPON_MSG_WITH_DATE[index], value,
                        String.valueOf(ShoplyConstants.DEFAULT_EXPIRE_COUPON_RANGE));
            }

        } else {
            // Reached for zero entries or three or more. Only the first two are named, so ["X",
            // "Y", "Z"] gives "X , Y", and no day count is passed. An empty list throws
            // IndexOutOfBoundsException at get(0).
            for (int i = 0; i < 2; i++) {
                String temp = ExpiringRetailerList.get(i).toString();
                if (i == 1) {
                    value = value + temp;
                } else {
                    value = value + temp + " , ";
                }
            }
            index = rand.nextInt(EXPIRING_COUPON_MSG_WITHOUT_DATE.length);
            return String.format(EXPIRING_COUPON_MSG_WITHOUT_DATE[index], value);
        }
    }

    public String getGeofenceAlert(String name) {
        Random rand = new Random();
        int index = rand.nextInt(GEOFENCE_MSG.length);
        return String.format(GEOFENCE_MSG[index], name);
    }

    protected static String getString(int resourceID) {
        return ApplicationShoply.getShoplyContext().getString(resourceID);
    }

    /**
     * The context argument is not used. The file always comes from ActivityMain's current instance
     * and is named after this class's simple name, so ActivityMain must be available when this
     * runs.
     */
    public SharedPreferences getGCMPreferences(Context context) {
        // The registration ID is persisted in shared preferences.
        return ActivityMain.getActivityMain().getSharedPreferences(
                NotificationManager.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    public boolean checkGooglePlayService() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "Google Play Service Status : Fail");
            // A recoverable error shows the Play Services dialog on ActivityMain; in either
            // failure case the method returns false.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.i(TAG, "User Recoverable Error");
                GooglePlayServicesUtil.getErrorDialog(resultCode,
                        ActivityMain.getActivityMain(), PLAY_SERVICES_RESOLTION_REQUEST).show();
            } else {
                Log.i(TAG,
                        "Severe Error : The device is not support Google Play Services or Google Cloud Messaging API.");
            }
            return false;
        }
        Log.i(TAG, "Google Play Service Status : Success");
        return true;
    }

    /**
     * Returns an empty string when no id has been stored; the stored app version is not compared
     * here.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(NotificationManager.PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        return registrationId;
    }

    /**
     * Reads versionCode for this app's own package; a lookup failure is reported through
     * ShoplyBaseException and then rethrown as an unchecked exception.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            new ShoplyBaseException().ShoplyBaseException(e);
            // Should never happen
            throw new RuntimeException("Could not get package name : " + e);
        }
    }

    /**
     * Runs the blocking GCM register call on an AsyncTask worker thread. On success the id is kept
     * only in gcmRegId, because onPostExecute ignores the result and nothing here stores it.
     */
    public void registerInBackground() {
        Log.i(TAG, "RegisteringInBackground");
        new AsyncTask<Void, Void, Boolean>() {

            /**
             * A background thread to register users to gcm
             */
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean isSucMessage = true;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    gcmRegId = gcm.register("YOUR_GCM_SENDER_ID");
                } catch (IOException ex) {
                    // On IOException the stack trace is printed and also sent as text to
                    // RegisterActivityManager under the code "999", and the task returns false.
                    ex.printStackTrace();
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    ex.printStackTrace(pw);
                    RegisterActivityManager.getObjInstance().addActivity("999", sw.toString());
                    isSucMessage = false;
                }
                return isSucMessage;

            }

            @Override
            protected void onPostExecute(Boolean isSucMessage) {
                super.onPostExecute(isSucMessage);
            }

        }.execute(null, null, null);

    }

    /**
     * Writes the id, the current app version and the registered flag in one commit, which saves
     * synchronously; the boolean that commit returns is ignored.
     */
    public void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NotificationManager.PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putBoolean(ShoplyConstants.NOTI_REGISTERED,true);
        editor.commit();
    }

    /**
     * Only saves the id locally and then tells ActivityMain that registration succeeded; this
     * method makes no network request.
     */
    public void sendRegistrationToBackend(String gcmRegId) {
        // Store the registration id locally
        storeRegistrationId(gcmRegId);

        // Runs after the id is stored, so ActivityMain can already read it through
        // getRegistrationId.
        ActivityMain.getActivityMain().pushNotificationSuccessfullyRegistered();

    }


}
