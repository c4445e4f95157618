/*
 * Handles a geofence transition delivered as an intent, on the IntentService worker thread. On an
 * enter, it finds the mall name for the first triggering geofence by its position in two
 * comma-separated preference lists, sets a received flag and logs activity 901. It then either
 * refreshes the cart icon or sends a per-geofence throttled alert, depending on whether the main
 * activity exists and whether the app is in the foreground. Throttling shares the static
 * ShoplyConstants.mLastNotificationTime with notificationNeaded, which must be loaded from
 * notificationPrefs before a call with isPresent true. An exit clears the flag, logs 902 and turns
 * the cart icon off.
 */
package com.renraro.shoplys.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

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

public class ReceiveGeofenceNotificationService extends IntentService {

    /**
     * Holds the alert time for each geofence id as a decimal string of elapsedRealtime. It is
     * assigned in onHandleIntent, so notificationNeaded only works after that assignment.
     */
    SharedPreferences notificationPrefs;

    /**
     * The name passed to the superclass names the worker thread that IntentService runs
     * onHandleIntent on.
     */
    public ReceiveGeofenceNotificationService(){
        super("ReceiveGeofenceNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An event carrying an error goes no further, so no preferences, logs or alerts change.
        if (geofencingEvent.hasError()) {
            geofencingEvent.getErrorCode();
        } else {
            int transition = geofencingEvent.getGeofenceTransition();

            // Assigned before any branch that reaches notificationNeaded, which reads and writes
            // through this field.
            notificationPrefs = getSharedPreferences("GEOFENCE_NOTIFICATION_PREFERENCES", Context.MODE_PRIVATE);

            SharedPreferences locPrefs = getSharedPreferences("LOCATION_PREFERENCE", Context.MODE_PRIVATE);
            // Both coordinates default to 0.0 when never stored, and they are only used as text in
            // activity logs 901 and 902.
            float lastRefreshedLat = locPrefs.getFloat("LAST_REFRESH_LAT", 0.0f);
            float lastRefreshedLon = locPrefs.getFloat("LAST_REFRESH_LON", 0.0f);

            if(transition == Geofence.GEOFENCE_TRANSITION_ENTER){
                SharedPreferences pref = getSharedPreferences("GEOFENCE_KEY_MALLS", Context.MODE_PRIVATE);
                // These defaults remain when no id or name matches. The fallback id then also
                // serves as the throttling key in notificationPrefs.
                String mallName = "Unknown Mall", receivedMallId = "Unknown Geofence", mallIDsArrayStr = null, mallNamesArrayStr = null;
                String[] mallIDsArray = null, mallNamesArray = null;
                if(pref != null) {
                    mallIDsArrayStr = pref.getString("GEOFENCE_KEY_MALLIDS", null);
                    mallNamesArrayStr = pref.getString("GEOFENCE_KEY_MALLNAMES", null);

                    // The pattern also strips spaces around commas, so "A1 , B2,C3" gives A1, B2
                    // and C3. Ids and names are matched by position, so the two lists must stay in
                    // the same order.
                    if (mallIDsArrayStr != null)
                        mallIDsArray = mallIDsArrayStr.split("\\s*,\\s*");
                    if (mallNamesArrayStr != null)
                        mallNamesArray = mallNamesArrayStr.split("\\s*,\\s*");
                    //Only handling one mall Id at a time
                    List<Geofence> triggeredGeofenceList = geofencingEvent.getTriggeringGeofences();
                    // An event can carry several geofences, but only the first one's request id is
                    // looked up and throttled.
                    if (triggeredGeofenceList != null && triggeredGeofenceList.size() > 0)
                        receivedMallId = triggeredGeofenceList.get(0).getRequestId();

                    // index counts up with each id checked. With ids A and B and a received id b,
                    // the loop stops at index 1, because the match ignores case.
                    int index = -1;
                    boolean found = false;
                    if (mallIDsArray != null) {
                        for (String str : mallIDsArray) {
                            index++;
                            if (str.equalsIgnoreCase(receivedMallId)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    // Without a match the loop leaves index at the last position, so it is reset
                    // here to keep a wrong name from being picked.
                    if (!found)
                        index = -1;
                    // A names list shorter than the ids list leaves the name as Unknown Mall
                    // instead of indexing past its end.
                    if (index != -1 && mallNamesArray != null && index < mallNamesArray.length) {
                        mallName = mallNamesArray[index];
                    }
                }
                // commit writes synchronously, so the flag is stored before any alert goes out.
                // The exit branch sets it back to false.
                getSharedPreferences("GEOFENCE_PREFERENCES", Context.MODE_PRIVATE).edit().putBoolean("GEOFENCE_NOTIFICATION_RECEIVED", true).commit();
                RegisterActivityManager.getObjInstance().addActivity("901", String.valueOf(lastRefreshedLat), String.valueOf(lastRefreshedLon));
                // With no main activity instance, only the throttle decides whether an alert is
                // sent.
                if(ActivityMain.getActivityMain() == null){
                    // A stored entry means this id has alerted before. Its time must be in the
                    // shared static before notificationNeaded is called with true, since that is
                    // the value it compares against.
                    if (notificationPrefs.contains(receivedMallId)) {
                        ShoplyConstants.mLastNotificationTime = Long.parseLong(notificationPrefs.getString(receivedMallId, "0"));
                        if (notificationNeaded(receivedMallId, true)) {
                            // The mall name is replaced by the full alert text in the user's
                            // language, and that text is what gets sent and logged.
                            mallName = getNotificationMessage(mallName);
                            // The alert goes out with an empty JSON payload.
                            JSONObject jsonObject = new JSONObject();
                            DataManager.getObjInstance().sendNotification(mallName, jsonObject);
                            RegisterActivityManager.getObjInstance().addActivity("904", "Geo", mallName);
                        }
                    } else {
                        // A first alert for an id needs no time check; notificationNeaded records
                        // the current time and allows it.
                        if (notificationNeaded(receivedMallId, false)) {
                            mallName = getNotificationMessage(mallName);
                            JSONObject jsonObject = new JSONObject();
                            DataManager.getObjInstance().sendNotification(mallName, jsonObject);
                            RegisterActivityManager.getObjInstance().addActivity("904", "Geo", mallName);
                        }
                    }
                } else{
                    // Update Cart Icon
                    ActivityMain.getActivityMain().updateCartIcon(true);

                    // In the foreground no alert is sent, only the cart icon is updated. In the
                    // background the same throttled alert path as above runs.
                    if(ApplicationShoply.isApplicationForeground()){
                        ActivityMain.getActivityMain().updateCartIcon(true);
                    } else{
                        if (notificationPrefs.contains(receivedMallId)) {
                            ShoplyConstants.mLastNotificationTime = Long.parseLong(notificationPrefs.getString(receivedMallId, "0"));
                            if (notificationNeaded(receivedMallId, true)) {
                                mallName = getNotificationMessage(mallName);
                                JSONObject jsonObject = new JSONObject();
                                DataManager.getObjInstance().sendNotification(mallName, jsonObject);
                                RegisterActivityManager.getObjInstance().addActivity("904", "Geo", mallName);
                            }
                        } else {
                            if (notificationNeaded(receivedMallId, false)) {
                                mallName = getNotificationMessage(mallName);
                                JSONObject jsonObject = new JSONObject();
                                DataManager.getObjInstance().sendNotification(mallName, jsonObject);
                                RegisterActivityManager.getObjInstance().addActivity("904", "Geo", mallName);
                            }
                        }
                    }
                }
            } else {
                // Transitions other than enter and exit, such as dwell, change nothing.
                if(transition == Geofence.GEOFENCE_TRANSITION_EXIT){
                    List<Geofence> triggeredGeofenceList = geofencingEvent.getTriggeringGeofences();
                    String triggeredFences = new String();
                    for (Geofence geofence : triggeredGeofenceList)
                        triggeredFences = triggeredFences + geofence.getRequestId() + " ";

                    // Clearing the flag undoes the enter branch. Unlike entry, exit sends no alert
                    // and leaves the stored alert times alone.
                    getSharedPreferences("GEOFENCE_PREFERENCES", Context.MODE_PRIVATE).edit().putBoolean("GEOFENCE_NOTIFICATION_RECEIVED", false).commit();
                    RegisterActivityManager.getObjInstance().addActivity("902", String.valueOf(lastRefreshedLat), String.valueOf(lastRefreshedLon));
                    // The cart icon can only be turned off when the main activity instance exists.
                    if(ActivityMain.getActivityMain() != null){
                        // Update Cart Icon
                        ActivityMain.getActivityMain().updateCartIcon(false);
                    }
                }
            }
        }
    }

    /**
     * Returns whether an alert may fire for this id and records the alert time when it does. When
     * isPresent is true, the caller must first load mLastNotificationTime for the id. Times are
     * elapsedRealtime, which restarts at boot. A value stored before a reboot can therefore exceed
     * the current clock; such a negative difference is treated as elapsed and allows the alert.
     */
    public boolean notificationNeaded(String geofenceId, boolean isPresent){

        if(isPresent) {
            long sinceLast = SystemClock.elapsedRealtime() - ShoplyConstants.mLastNotificationTime;
            // Example: a stored time of 5,000 and a clock of 8,000 give 3,000 ms, and the alert is
            // blocked only if mNotificationIntervialTime exceeds 3,000.
            if (sinceLast >= 0 && sinceLast < ShoplyConstants.mNotificationIntervialTime) {
                return false;
            }
            else{
                // The static time and the stored string are both updated, so the next event for
                // this id compares against this alert even if the process has restarted.
                ShoplyConstants.mLastNotificationTime = SystemClock.elapsedRealtime();
                notificationPrefs.edit().putString(geofenceId, "" + ShoplyConstants.mLastNotificationTime).commit();
                return true;
            }
        }
        else{
            // Without a stored time the alert is always allowed, and the time is recorded the same
            // way.
            ShoplyConstants.mLastNotificationTime = SystemClock.elapsedRealtime();
            notificationPrefs.edit().putString(geofenceId, "" + ShoplyConstants.mLastNotificationTime).commit();
            return true;
        }
    }

    /**
     * Language 1 or -1 picks the Angel manager's wording and any other value picks the Demon
     * manager's. Both turn the venue name into the geofence alert text.
     */
    public String getNotificationMessage(String venueName){

        int language = ApplicationShoply.getUserLanguage();
        String message = null;
        boolean angelCondition = (language == 1) || (language == -1);
        if(angelCondition) {
            message = AngelNotificationManager.getObjInstance().getGeofenceAlert(venueName);
        }
        else{
            message = DemonNotificationManager.getObjInstance().getGeofenceAlert(venueName);
        }
        return message;
    }

    /**
     * Posts a local notification under the fixed id 24, so each new one replaces the last one
     * still shown. The text is first run through the same language choice as in
     * getNotificationMessage.
     */
    public void sendNotification(String message){

        //make vibrate+tone for notification.
        NotificationManager notific = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        final Vibrator vibe = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The device vibrates right away, before the notification is built, and the notification
        // sound plays on top of that.
        vibe.vibrate(1000); // 1 second
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int type = ApplicationShoply.getUserLanguage();
        String notificationTxt = null;
        boolean angelCondition = (type == 1) ||
                (type == -1);

        if(angelCondition) {
            notificationTxt = AngelNotificationManager.getObjInstance().getGeofenceAlert(message);
        }
        else{
            notificationTxt = DemonNotificationManager.getObjInstance().getGeofenceAlert(message);
        }

        Intent referIntent = null;
        referIntent = new Intent(this, ActivityMain.class);

        // A back stack built from ActivityMain's declared parents makes Back from the opened
        // screen return through those parents instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getBaseContext());
        stackBuilder.addParentStack(ActivityMain.class);
        stackBuilder.addNextIntent(referIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any earlier matching PendingIntent and
        // refreshes its extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // 0 is the default notification priority.
        int priority=0;

        String tickerMessage = null;
        // The ticker falls back to the notification text.
        if(tickerMessage == null) {
            tickerMessage = notificationTxt;
        }

        // Activity 904 is logged with the final text, as the enter path does.
        RegisterActivityManager.getObjInstance().addActivity("904", "Geo", notificationTxt);

        // Auto-cancel removes the notification on tap, and the light blinks red for 2000 ms on and
        // 1000 ms off. The big-text style shows the whole text when expanded.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getBaseContext())
                        .setContentTitle(getResources().getString(com.renraro.shoplys.R.string.app_name))
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), com.renraro.shoplys.R.drawable.ic_launcher))
                        .setSmallIcon(com.renraro.shoplys.R.drawable.ic_launcher)
                        .setContentText(notificationTxt)
                        .setTicker(tickerMessage)
                        .setPriority(priority)
                        .setLights(Color.RED, 2000, 1000)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationTxt));
        mBuilder.setSound(alarmSound);
        mBuilder.setContentIntent(resultPendingIntent);
        notific.notify(24, mBuilder.build());
    }
}
