/*
 * Handles Google Cloud Messaging intents on the IntentService worker thread. onHandleIntent sends
 * registration intents to handleRegistration, which passes a non-empty registration id to the
 * notification manager's backend call. It sends receive intents to handleMessage, which reads the
 * MSG_TYPE and MSG_CONTENT extras and delegates to DataManager. sendNotification builds a
 * status-bar notification itself from the same extras, adds a type-specific suffix, and opens
 * either the splash screen on a back stack or the running main activity. getBatchDate and
 * getcurrentdate share a SimpleDateFormat that only getBatchDate creates, so getBatchDate must run
 * first.
 */
package com.renraro.shoplys.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.activities.ActivitySplash;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.utils.notification.AngelNotificationManager;
import com.renraro.shoplys.utils.notification.DemonNotificationManager;
import com.renraro.shoplys.utils.notification.NotificationManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * GcmIntentService class is responsible to Show notifications.
 *
 */
public class GcmIntentService
        extends IntentService {
    /**
     * Fixed id passed to notify, so each new notification replaces the one still shown instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * System notification service, fetched again at the start of every sendNotification call
     * before it is used.
     */
    private android.app.NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    private static final String TAG = "GcmIntentService";
    private Vibrator vibrator;
    // Pattern for vibration
    private static final long[] vPattern = {500, 1000, 500};

    public GcmIntentService() {
        // IntentService uses this string as the name of its worker thread, so the sender id
        // constant is reused for that name.
        super(GCM_SENDER_ID);
    }

    /**
     * To handle intent, this method categorize the type of registration.
     *
     * @param intent
     *            the intent
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        // getAction must not be null here, and intents with any other action are ignored.
        final String action = intent.getAction();
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            this.handleRegistration(intent);
        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            this.handleMessage(intent);
        }

    }

    /**
     * Message types that sendNotification understands.
     */
    private static final int MSG_TYPE_HOT_DEAL = 1;
    private static final int MSG_TYPE_EXPIRING = 2;
    private static final int MSG_TYPE_PUSH = 3;

    /**
     * Extra keys read from the message bundle; MSG_TYPE arrives as a string and is parsed to an
     * int.
     */
    private static final String MSG_TYPE = "MSG_TYPE";
    private static final String MSG_PRIORITY = "PRIORITY";
    private static final String MSG_CONTENT = "MSG_CONTENT";

    /**
     * Message types that handleMessage understands; they share the values 1 and 3 with the
     * hot-deal and push types above.
     */
    private static final int MSG_TYPE_REMORTE = 1;
    private static final int MSG_TYPE_SPECIAL = 3;

    /**
     * This method classifies the type of message.As per type of message
     * it sends notication to user regarding the requested alert.
     *
     * @param receivedIntent
     *            the received intent
     */
    private void handleMessage(final Intent receivedIntent) {
        try {

            Bundle msgExtra = receivedIntent.getExtras();

            String msgContent = msgExtra.getString(MSG_CONTENT);
            String sMSGType = msgExtra.getString(MSG_TYPE);
            // A missing MSG_TYPE leaves 0, which falls to the default case and is only logged; a
            // non-numeric value throws and is caught below.
            int msgType = 0;
            if (sMSGType != null) {
                msgType = Integer.parseInt(sMSGType);
            }

            switch (msgType) {
                case MSG_TYPE_REMORTE:{
                    // Type 1 triggers DataManager's notification without passing any content from
                    // the message.
                    DataManager.getObjInstance().sendNotification();

                    break;

                }

                case MSG_TYPE_SPECIAL:{
                    // MSG_ACTION must hold a JSON object string. If it is missing or malformed, the
                    // exception is caught below and nothing is sent.
                    JSONObject notficationAction = new JSONObject(msgExtra.getString("MSG_ACTION"));
                    DataManager.getObjInstance().sendNotification(msgContent, notficationAction);
                    // Also records the message content as an activity entry under code 910.
                    RegisterActivityManager.getObjInstance().addActivity("910", msgContent);
                    break;

                }

                // Type 2 messages are accepted but produce no notification here.
                case MSG_TYPE_EXPIRING:{

                    break;
                }
                default:{
                    Log.i("push notification", "msgType " + msgType);
                    break;
                }

            }

        } catch (Exception e) {
            // Any failure, including a null extras bundle, ends handling and is passed to the
            // app's exception wrapper.
            new ShoplyBaseException().ShoplyBaseException(e);
        }
    }

    /* Variable declaration for Time */
    SimpleDateFormat inDateFormat;

    /**
     * Function to get Batch date.
     *
     * @return the batch date
     */
    public String getBatchDate() {
        // Creates the formatter that getcurrentdate also uses; the pattern gives local time
        // without a zone, as year-month-day, then T, then hour:minute:second.
        inDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Calendar shiftDay = Calendar.getInstance();
        shiftDay.setTime(new Date());
        // Steps back one calendar day, so the result is the same clock time on the previous day.
        shiftDay.add(Calendar.DATE, -1);
        String Date1 = inDateFormat.format(shiftDay.getTime());
        return Date1;
    }

    public String getcurrentdate() {

        Calendar shiftDay = Calendar.getInstance();
        shiftDay.setTime(new Date());
        // Depends on inDateFormat having been set by an earlier getBatchDate call on this
        // instance.
        String Date1 = inDateFormat.format(shiftDay.getTime());
        return Date1;
    }

    /**
     * This method handles the Registration of notication. If a registration
     * id was received, it is sent to the backend.
     *
     * @param intent
     *            the intent
     */
    private void handleRegistration(final Intent intent) {

        final String regId = intent.getStringExtra("registration_id");

        // Null or empty ids are dropped without contacting the backend.
        if ((regId != null) && !regId.isEmpty()) {
            custom_notificationManager = AngelNotificationManager.getObjInstance();
            custom_notificationManager.sendRegistrationToBackend(regId);
        }
    }

    public NotificationManager custom_notificationManager;

    /**
     * This method sends Notification to user on Notification Bar.
     *
     * @param receivedIntent
     *            the received intent
     */
    public void sendNotification(final Intent receivedIntent) {

        this.notificationManager =
                (android.app.NotificationManager) this.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

        this.custom_notificationManager = AngelNotificationManager.getObjInstance();
        this.custom_notificationManager = DemonNotificationManager.getObjInstance();

        // Vibrates for one second as soon as the call starts, before the payload is read.
        this.vibrator = (Vibrator) this.getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        this.vibrator.vibrate(1000);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        /* fetch the message information from payload */
        Bundle msgExtra = receivedIntent.getExtras();
        String msgContent = msgExtra.getString(MSG_CONTENT);
        String sMSGType = msgExtra.getString(MSG_TYPE);
        // MSG_TYPE must be present and numeric; otherwise parseInt throws out of this method and
        // nothing is posted.
        int msgType = Integer.parseInt(sMSGType);
        // A missing priority reads as 0, the default notification priority.
        int msgPriority = msgExtra.getInt(MSG_PRIORITY);

        // Example: content "50% off" with type 1 becomes "50% off - Hot Deals on Shoply"; type 3
        // or an unknown type keeps the text as sent.
        switch (msgType) {
            case MSG_TYPE_HOT_DEAL: {

                msgContent = msgContent + " - " + "Hot Deals on Shoply";
                break;
            }
            case MSG_TYPE_EXPIRING: {

                msgContent = msgContent + " - " + "Expiring Coupons on Shoply";
                break;
            }
            case MSG_TYPE_PUSH: {

                msgContent = receivedIntent.getExtras().getString(MSG_CONTENT);

                break;
            }

        }

        Intent destIntent = new Intent(this, ActivitySplash.class);
        PendingIntent contentIntent = null;

        // With no main activity instance, a tap opens the splash screen on a synthetic back stack;
        // otherwise it opens ActivityMain directly with request code 0.
        if (ActivityMain.getActivityMain() == null) {

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getBaseContext());
            stackBuilder.addParentStack(ActivitySplash.class);

            stackBuilder.addNextIntent(destIntent);
            contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        } else {
            contentIntent =
                    PendingIntent.getActivity(this, 0, new Intent(this, ActivityMain.class), 0);

        }

        // The labelled block only scopes the builder steps; nothing breaks to it.
        shownotification:
        {

            builder =
                    new NotificationCompat.Builder(this.getBaseContext())
                    .setContentTitle(this.getResources().getString(R.string.app_name))
                    .setLargeIcon(
                            BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                    .setSmallIcon(R.drawable.ic_launcher).setContentText(msgContent)
                    .setTicker(msgContent).setPriority(msgPriority)
                    .setLights(Color.RED, 2000, 1000).setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msgContent));

            builder.setSound(alarmSound);
            builder.setContentIntent(contentIntent);
            this.notificationManager.notify(NOTIFICATION_ID, builder.build());
        }

    }

    /**
     * GCM sender id for google server to send notication to app.
     */
    public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

}
