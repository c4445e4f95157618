/*
 * Reacts to geofence transition broadcasts from location services. On entry it maps the triggering
 * geofence id to a mall name, using comma-separated id and name lists kept in shared preferences.
 * It then marks the geofence as received, records an activity, and may send a language-specific
 * alert through DataManager. The alert is throttled per geofence id and is skipped when the main
 * activity exists and the app is in the foreground. On exit it clears the received flag, records
 * an activity and resets the cart icon. onReceive sets notificationPrefs before notificationNeaded
 * uses it, and the throttle reads and writes the shared static
 * ShoplyConstants.mLastNotificationTime.
 */
package com.renraro.shoplys.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.consts.ShoplyConstants;
import com.renraro.shoplys.utils.notification.AngelNotificationManager;
import com.renraro.shoplys.utils.notification.DemonNotificationManager;

import java.util.List;

import org.json.JSONObject;

/**
 * Geofence broadcast receiver which handles geofence transitions and shows
 * notifications for them.
 *
 */
public class GeofenceBrodcastReceiver
        extends BroadcastReceiver {

    /**
     * Tracking GeoFence Notification.
     */
    public static boolean isGeofenceTrigger = false;
    /**
     * Set only by the Context constructor; sendNotification needs it, while onReceive uses its own
     * parameter.
     */
    private Context context = null;
    /** Preference manager which manage geofence notifications */
    SharedPreferences notificationPrefs;

    private GoogleApiClient locationClient = null;

    /**
     * Default constructor.
     */
    public GeofenceBrodcastReceiver() {

    }

    /**
     * construcotr for geofence brodcast receiver.
     *
     * @param context
     *            the context
     */
    public GeofenceBrodcastReceiver(final Context context) {

        this.context = context;

    }

    /**
     * Geofence notification.
     *
     * @param geofenceID
     *            the geofence id
     * @param containsID
     *            flag for geofence
     * @return true, if successful
     */
    public boolean notificationNeaded(final String geofenceID, final boolean containsID) {
        // Returns true and stores the current elapsedRealtime under geofenceID when an alert may
        // go out; containsID false means no earlier time exists, so it always allows one.
        boolean isNeed = false;

        // The caller must already have loaded this geofence's stored time into
        // mLastNotificationTime.
        if (containsID) {
            // Checking for notification time. A time stored before a reboot exceeds the restarted
            // clock; such a negative difference counts as elapsed.
            long sinceLast = SystemClock.elapsedRealtime() - ShoplyConstants.mLastNotificationTime;
            // Example: a stored 5000 and a current 8000 give 3000, so the alert is suppressed only
            // if the interval is larger than 3000 ms.
            if (sinceLast >= 0 && sinceLast < ShoplyConstants.mNotificationIntervialTime) {
                isNeed = false;
            } else {
                isNeed = true;
                // Both the shared static and this geofence's preference entry are updated, the
                // latter as a decimal string.
                ShoplyConstants.mLastNotificationTime = SystemClock.elapsedRealtime();
                this.notificationPrefs.edit()
                        .putString(geofenceID, "" + ShoplyConstants.mLastNotificationTime).commit();

            }

        } else {
            isNeed = true;
            ShoplyConstants.mLastNotificationTime = SystemClock.elapsedRealtime();
            this.notificationPrefs.edit()
                    .putString(geofenceID, "" + ShoplyConstants.mLastNotificationTime).commit();
        }

        return isNeed;

    }

    /**
     * This method displays the language specific alert.
     *
     * @param mallname
     *            the mallname
     * @return the notification message
     */
    public String getNotificationMessage(final String mallname) {

        String alertMsg;

        boolean isAngelLanguage;

        int language = ApplicationShoply.getUserLanguage();
        // Language codes 1 and -1 select the Angel manager's alert text; every other code selects
        // the Demon manager's.
        isAngelLanguage = (language == 1) || (language == -1);

        if (isAngelLanguage) {
            alertMsg = AngelNotificationManager.getObjInstance().getGeofenceAlert(mallname);
        } else {
            alertMsg = DemonNotificationManager.getObjInstance().getGeofenceAlert(mallname);
        }

        return alertMsg;
    }

    /**
     * This Function shows the notification in status bar when geofence
     * detects your location.
     *
     * @param mallname
     *            the mallnameS
     */
    @SuppressWarnings("deprecation")
    public void sendNotification(final String mallname) {

        // Works only on an instance built with the Context constructor, since this.context is
        // otherwise null.
        NotificationManager notificationManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        Vibrator vibrator =
                (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(1000);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        boolean isAngelLanguage;

        int language = ApplicationShoply.getUserLanguage();
        isAngelLanguage = (language == 1) || (language == -1);
        String ginMessage;

        if (isAngelLanguage) {
            ginMessage = AngelNotificationManager.getObjInstance().getGeofenceAlert(mallname);
        } else {
            ginMessage = DemonNotificationManager.getObjInstance().getGeofenceAlert(mallname);
        }

        // Priority 0 is the default notification priority.
        int msgPriority = 0;

        Intent destIntent = new Intent(this.context, ActivityMain.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
        stackBuilder.addParentStack(ActivityMain.class);

        stackBuilder.addNextIntent(destIntent);
        PendingIntent contentIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Records the alert text as activity code 904 before the notification is posted.
        RegisterActivityManager.getObjInstance().addActivity("904",
                "Geo", ginMessage);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this.context)
                .setContentTitle(this.context.getString(R.string.app_name))
                .setLargeIcon(
                        BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_launcher).setContentText(ginMessage)
                .setTicker(ginMessage).setPriority(msgPriority)
                .setLights(Color.RED, 2000, 1000).setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(ginMessage));
        builder.setSound(alarmSound);
        builder.setContentIntent(contentIntent);

        // Fixed id 24, so a new geofence notification replaces the previous one and stays separate
        // from GcmIntentService's id 1.
        notificationManager.notify(24, builder.build());

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // On an error event the code is read but nothing else happens, so no preferences change.
        if (geofencingEvent.hasError()) {
            geofencingEvent.getErrorCode();
        } else {

            int transaction = geofencingEvent.getGeofenceTransition();

            // Must be assigned before notificationNeaded runs, because that method writes into it.
            this.notificationPrefs = context.getSharedPreferences("GEOFENCE_NOTIFICATION_PREFERENCES", Context.MODE_PRIVATE);
            String geofenceName;
            int mallIndex;
            SharedPreferences loc =
                    context.getSharedPreferences("LOCATION_PREFERENCE", Context.MODE_PRIVATE);

            // Last refreshed coordinates, 0 when never stored; they are logged with the enter and
            // exit activities.
            float currentLatitude = loc.getFloat("LAST_REFRESH_LAT", 0);
            float currentLongitude = loc.getFloat("LAST_REFRESH_LON", 0);

            if (transaction == Geofence.GEOFENCE_TRANSITION_ENTER) {
                String[] mallIds;
                String[] mallNames;
                // Get mall name
                SharedPreferences malls =
                        context.getSharedPreferences("GEOFENCE_KEY_MALLS", Context.MODE_PRIVATE);

                // These defaults stay when the stored lists or the triggering geofences give no
                // match.
                geofenceName = "Unknown Mall";

                String geofenceId = "Unknown Geofence";

                if (malls != null) {

                    String mallId = malls.getString("GEOFENCE_KEY_MALLIDS", null);
                    String mallName = malls.getString("GEOFENCE_KEY_MALLNAMES", null);
                    mallIds = null;

                    if (mallId != null) {
                        // Splits on commas along with any surrounding whitespace, so "a , b" gives
                        // "a" and "b".
                        mallIds = mallId.split("\\s*,\\s*");
                    }
                    mallNames = null;
                    if (mallName != null) {
                        mallNames = mallName.split("\\s*,\\s*");
                    }

                    List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                    if ((triggeringGeofences != null) && (triggeringGeofences.size() > 0)) {
                        // Only the first triggering geofence is used for the lookup.
                        geofenceId = triggeringGeofences.get(0).getRequestId();
                    }

                    // Starts at -1 so the first increment makes the index 0.
                    mallIndex = -1;
                    if (mallIds != null) {
                        boolean found = false;
                        for (String s : mallIds) {
                            mallIndex++;
                            if (s.equalsIgnoreCase(geofenceId)) {
                                found = true;
                                break;
                            }

                        }
                        // Keep the default name when the geofence is not a known mall
                        if (!found) {
                            mallIndex = -1;
                        }
                    }
                    // Example: ids "x, y, z" and names "M1, M2" with request id "Z" match index 2
                    // without regard to case, but index 2 is past the end of the names, so the
                    // default name stays.
                    if ((mallIndex != -1) && (mallNames != null) && (mallIndex < mallNames.length)) {
                        geofenceName = mallNames[mallIndex];
                    }
                }

                SharedPreferences geofences =
                        context.getSharedPreferences("GEOFENCE_PREFERENCES", Context.MODE_PRIVATE);
                // Marks that the device is inside a geofence; the exit branch sets this back to
                // false.
                geofences.edit().putBoolean("GEOFENCE_NOTIFICATION_RECEIVED", true).commit();

                RegisterActivityManager.getObjInstance().addActivity("901",
                        String.valueOf(currentLatitude), String.valueOf(currentLongitude));

                // Static flag recording that an entry event has happened.
                GeofenceBrodcastReceiver.isGeofenceTrigger = true;

                if (ActivityMain.getActivityMain() != null) {
                    ActivityMain.getActivityMain().updateCartIcon(true);
                    // When the app is in the foreground no alert is sent, and the cart icon update
                    // is the only feedback.
                    if (ApplicationShoply.isApplicationForeground()) {
                        ActivityMain.getActivityMain().updateCartIcon(true);
                    } else {
                        if (this.notificationPrefs.contains(geofenceId)) {
                            // Loads this geofence's stored time into the shared static so
                            // notificationNeaded can compare against it; the value was stored as a
                            // decimal string.
                            ShoplyConstants.mLastNotificationTime = Long.parseLong(this.notificationPrefs.getString(geofenceId, "0"));
                            if (this.notificationNeaded(geofenceId, true)) {
                                // The mall name is replaced by the full alert text, which is what
                                // gets sent and recorded.
                                geofenceName =
                                        this.getNotificationMessage(geofenceName);
                                JSONObject obj = new JSONObject();

                                // An empty JSON action object is passed along with the alert text.
                                DataManager.getObjInstance().sendNotification(geofenceName, obj);
                                RegisterActivityManager.getObjInstance().addActivity("904",
                                        "Geo",
                                        geofenceName);
                            }
                        } else {
                            // No stored time exists for this geofence, so the alert is always
                            // allowed and its time is stored.
                            if (this.notificationNeaded(geofenceId, false)) {

                                geofenceName =
                                        this.getNotificationMessage(geofenceName);
                                JSONObject obj = new JSONObject();
                                DataManager.getObjInstance().sendNotification(geofenceName, obj);
                                RegisterActivityManager.getObjInstance().addActivity("904",
                                        "Geo",
                                        geofenceName);
                            }

                        }
                    }
                } else {
                    // With no main activity instance the foreground check is skipped, and only the
                    // throttle decides.
                    if (this.notificationPrefs.contains(geofenceId)) {
                        ShoplyConstants.mLastNotificationTime = Long.parseLong(this.notificationPrefs.getString(geofenceId, "0"));
                        if (this.notificationNeaded(geofenceId, true)) {
                            geofenceName = this.getNotificationMessage(geofenceName);

                            JSONObject obj = new JSONObject();

                            /*
                             * getting the status of near me alert if
                             * true only then we are showing
                             * notification, otherwise no
                             */
                            String isNearAlertEnable = PreferenceManager
                                    .getDefaultSharedPreferences(ApplicationShoply.getShoplyContext())
                                    .getString(ShoplyConstants.USER_SETTING_NEARME_ALERT, "");
                            // Sent only when the near-me setting equals "Y" in either case; the
                            // activity is recorded and the throttle time stored either way.
                            if (isNearAlertEnable.equalsIgnoreCase("Y")) {
                                DataManager.getObjInstance().sendNotification(geofenceName, obj);
                            }
                            RegisterActivityManager.getObjInstance().addActivity("904",
                                    "Geo",
                                    geofenceName);

                        }

                    } else {
                        // First entry for this id: the alert is sent without consulting the
                        // near-me setting.
                        if (this.notificationNeaded(geofenceId, false)) {

                            geofenceName = this.getNotificationMessage(geofenceName);

                            JSONObject obj = new JSONObject();
                            DataManager.getObjInstance().sendNotification(geofenceName, obj);
                            RegisterActivityManager.getObjInstance().addActivity("904",
                                    "Geo",
                                    geofenceName);
                        }

                    }
                }

            } else if (transaction == Geofence.GEOFENCE_TRANSITION_EXIT) {

                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                String ids = new String();
                for (Geofence geofence : triggeringGeofences) {
                    ids = ids + geofence.getRequestId() + " ";
                }
                // Geofence exit notification
                SharedPreferences geofencePreferences =
                        context.getSharedPreferences("GEOFENCE_PREFERENCES", Context.MODE_PRIVATE);
                geofencePreferences.edit().putBoolean("GEOFENCE_NOTIFICATION_RECEIVED", false)
                        .commit();

                // Records the exit as code 902 with the last stored coordinates.
                RegisterActivityManager.getObjInstance().addActivity("902",
                        String.valueOf(currentLatitude), String.valueOf(currentLongitude));

                if (ActivityMain.getActivityMain() != null) {
                    // Resets the cart icon only when the main activity instance exists.
                    ActivityMain.getActivityMain().updateCartIcon(false);
                }

            }

        }
    }
}
