/*
 * Robolectric tests of work the app does without the user driving it: content refresh, uploads,
 * geofences, deep links, push messages, the welcome dialog, crash mail, the advertising id and the
 * offline notice. Each test instance starts its own backend server on port 80 and launches the app
 * with App.start. Results are read from content provider tables through rows(), from shared
 * preferences through pref(), from the backend's requests and activity logs through lastRequest()
 * and activityLogs(), and from posted notifications through notification(). leave() pauses and
 * stops the main activity, which several tests use to set off uploads; moveTo() feeds GPS fixes to
 * the location manager.
 */
package com.renraro.shoplys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.fragments.containers.FragmentContainerRewards;
import com.renraro.shoplys.report.DefaultExceptionHandler;
import com.renraro.shoplys.report.ExceptionHandler;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import javax.mail.internet.MimeMessage;

import shoply.stubs.backend.BackendServer;

/**
 * What the app does by itself: content refresh, profile and activity-log upload, mall geofences,
 * deep links, push registration and messages, the welcome message, the advertising id, the
 * offline notice and crash reports.
 */
@RunWith(ShoplyTestRunner.class)
public class BackgroundJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test instance, started while the test class is constructed, before any
     * test method runs.
     */
    private final BackendServer backend = BackendServer.start(80);

    /** Job 44: the first start fills the coupon, retailer, config, giveaway and contest tables. */
    @Test
    public void firstStartRefreshesContent() {
        App.start(null);
        // The test waits for both coupons and contests, since the tables fill at different times.
        App.runUntil(() -> rows(DataContract.CouponEntry.COUPON_CONTENT_URI, null) > 0
                && rows(DataContract.Contest.CONTEST_CONTENT_URI, null) > 0, 20000);

        // Exact row counts for retailers, config parameters and giveaways.
        assertEquals(4, rows(DataContract.RetailerMasterEntry.RETAILER_MASTER_CONTENT_URI, null));
        assertEquals(12, rows(DataContract.ConfigParameterMasterEntry.CONFIG_PARAMETER_MASTER_CONTENT_URI, null));
        assertEquals(2, rows(DataContract.GiveAway.GIVEAWAY_CONTENT_URI, null));
        // the withdrawn coupon (status 4) is not kept
        assertEquals(8, rows(DataContract.CouponEntry.COUPON_CONTENT_URI, null));
        // The selection is a raw SQL condition on the coupon table.
        assertEquals(0, rows(DataContract.CouponEntry.COUPON_CONTENT_URI, "couponID = 1009"));
        assertEquals("Corner Grocer", DataManager.getObjInstance().getRetailerById("101").getRetailerName());
        // The first refresh sends an empty lastSyncDate.
        assertTrue(lastRequest("refreshContent ").contains("lastSyncDate=&"));
        // the welcome message is kept for Home (job 53)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("welcomeMessageContent", "")
                .contains("Welcome to Shoply! Save coupons"));
    }

    /**
     * Jobs 45, 46, 50, 54: leaving the app sends the profile, with the push token it registered,
     * and uploads the activity log of the session; no install attribution came.
     */
    @Test
    public void leavingTheAppSyncsProfileAndUploadsActivityLog() {
        ActivityMain main = App.start(null);
        App.runUntil(() -> DataManager.getObjInstance().getLoggedInUser() != null
                && !pref("NotificationManager", "registration_id").isEmpty(), 20000);
        // Token, profile id and log count are taken before leaving, so the wait below can tell a
        // new upload from an old one.
        String token = pref("NotificationManager", "registration_id");
        long profileId = DataManager.getObjInstance().getLoggedInUser().getProfileId();
        int logs = backend.activityLogs().size();

        leave(main);
        App.runUntil(() -> backend.activityLogs().size() > logs
                && lastRequest("userProfile ").contains("\"profileID\":" + profileId), 20000);

        assertTrue(lastRequest("userProfile ").contains("\"pushTokenID\":\"" + token + "\""));
        String upload = lastRequest("registerActivity ");
        // No install attribution shows as an empty mediaSource and an empty referralID.
        assertTrue(upload, upload.contains("\"mediaSource\":\"\"") && upload.contains("\"referralID\":\"\""));
        // The last record the backend received.
        String record = backend.activityLogs().get(backend.activityLogs().size() - 1);
        assertTrue(record, record.contains("001~"));
        // After a successful upload the stored ACTIVITY_LOG becomes an empty JSON array.
        App.runUntil(() -> "[]".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("ACTIVITY_LOG", "")), 20000);
    }

    /**
     * Jobs 47, 48, 58: at Crown Center the app registers the mall's fence from where the device
     * is; while the app is in the background, coming back into the mall shows the alert.
     */
    @Test
    public void enteringAMallInTheBackgroundShowsTheAlert() {
        // The fix comes before the start, so the first location the app sees is already inside the
        // mall.
        moveTo(39.0822, -94.5816);
        ActivityMain main = App.start(null);
        App.runUntil(() -> app.getSharedPreferences("GEOFENCE_PREFERENCES", 0)
                .getBoolean("GEOFENCE_NOTIFICATION_RECEIVED", false), 20000);
        // The geofence query carries the fix's coordinates at four decimals.
        assertTrue(lastRequest("getLocation category=geofences").contains("lat=39.0822&lon=-94.5816"));
        // The mall's id and name are stored under separate keys.
        assertEquals("501", pref("GEOFENCE_KEY_MALLS", "GEOFENCE_KEY_MALLIDS"));
        assertEquals("Crown Center", pref("GEOFENCE_KEY_MALLS", "GEOFENCE_KEY_MALLNAMES"));

        leave(main);
        // 39.0997 is 0.0175 degrees, about 1.9 km, north of the mall; the app clears
        // GEOFENCE_NOTIFICATION_RECEIVED there.
        moveTo(39.0997, -94.5783);
        App.runUntil(() -> !app.getSharedPreferences("GEOFENCE_PREFERENCES", 0)
                .getBoolean("GEOFENCE_NOTIFICATION_RECEIVED", true), 20000);
        // Back to within about 15 m of the first fix, inside the fence again.
        moveTo(39.0823, -94.5815);
        App.runUntil(() -> notification() != null, 20000);
        assertTrue(text(notification()).contains("Crown Center"));
    }

    /** Job 49: a shared coupon link opens that coupon's detail. */
    @Test
    public void sharedCouponLinkOpensTheCoupon() {
        App.start(null);
        // The link is opened only once coupon 1003 is stored locally.
        App.runUntil(() -> rows(DataContract.CouponEntry.COUPON_CONTENT_URI, "couponID = 1003") > 0, 20000);

        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://deeplink.me/www.dealsapp.example/coupon/share?param=1003@102"));
        // A second launch, carrying the link as data.
        ActivityMain main = App.start(link);
        App.runUntil(() -> App.texts(main.getWindow().getDecorView()).contains("20% off jeans"), 20000);
    }

    /**
     * Jobs 51, 52: a push message shows its notification; tapping it runs the message's button
     * action, here opening a coupon's detail.
     */
    @Test
    public void pushMessageShowsNotificationAndItsTapActs() {
        ActivityMain main = App.start(null);
        App.runUntil(() -> rows(DataContract.CouponEntry.COUPON_CONTENT_URI, "couponID = 1003") > 0, 20000);
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.setPackage(app.getPackageName());
        // The message extras: type 3, the text, a JSON action pointing at coupon 1003's detail,
        // and priority 1.
        message.putExtra("MSG_TYPE", "3");
        message.putExtra("MSG_CONTENT", "Jeans are 20% off");
        message.putExtra("MSG_ACTION", "{\"goTo\":\"CouponDetail\",\"value1\":\"1003\"}");
        message.putExtra("PRIORITY", 1);
        // Starting the service with the RECEIVE action delivers the message as a push would.
        app.startService(message);
        App.runUntil(() -> notification() != null, 20000);
        assertEquals("Jeans are 20% off", text(notification()));

        // getSavedIntent reads the intent inside the PendingIntent without sending it.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(new ComponentName(app, ActivityMain.class), tap.getComponent());
        // The tap reaches the running main screen through onNewIntent.
        instrumentation().callActivityOnNewIntent(main, tap);
        App.runUntil(() -> App.texts(main.getWindow().getDecorView()).contains("20% off jeans"), 20000);
    }

    /**
     * Jobs 53, 52: the refreshed welcome message greets the user once at Home; its "Earn rewards"
     * button opens Rewards on the earn tab, and the tap is logged.
     */
    @Test
    public void welcomeMessageShowsAtHomeAndItsButtonActs() {
        ActivityMain main = App.start(null);
        // The test waits for the profile to exist without failure, for a logged-in user and for
        // the welcome message to be loaded.
        App.runUntil(() -> !app.getSharedPreferences("shoply_preference", 0).getBoolean("ProfileCreateFail", true)
                && DataManager.getObjInstance().getLoggedInUser() != null
                && PreferenceManager.getDefaultSharedPreferences(app).getBoolean("welcomeMessageLoad", false), 20000);
        // The onboarding steps are tapped in order; shown() waits for each view to appear.
        shown(main, R.id.tv_tap_to_begin).performClick();
        shown(main, R.id.nice_container).performClick();
        shown(main, R.id.iv_log_in_with_anonymous).performClick();
        GridView retailers = (GridView) shown(main, R.id.favorite_retailer_list);
        // The done button is tapped only once the retailer grid has items.
        App.runUntil(() -> retailers.getChildCount() > 0, 20000);
        shown(main, R.id.favorite_retailer_done_btn).performClick();

        App.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        Dialog welcome = ShadowDialog.getLatestDialog();
        View dialog = welcome.getWindow().getDecorView();
        assertTrue(App.texts(dialog).contains("Welcome to Shoply! Save coupons, add your cards and earn rewards."));
        // shown once: the stored message is gone
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("welcomeMessageContent"));
        // The log count is taken before the button tap, so the record read below comes after it.
        int logs = backend.activityLogs().size();

        findText(dialog, "Earn rewards").performClick();
        // All of these must hold together: the dialog closed, the Rewards container resumed in
        // R.id.container, tab index 1 selected and the earn tab's text showing.
        App.runUntil(() -> !welcome.isShowing()
                && main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentContainerRewards
                && main.getSupportFragmentManager().findFragmentById(R.id.container).isResumed()
                && ((TabHost) shown(main, android.R.id.tabs).getParent().getParent()).getCurrentTab() == 1
                && App.texts(main.getWindow().getDecorView()).contains("Win a $100 shopping spree!"), 20000);

        leave(main);
        App.runUntil(() -> backend.activityLogs().size() > logs, 20000);
        String record = backend.activityLogs().get(backend.activityLogs().size() - 1);
        // The last record uploaded after leaving names the tapped button.
        assertTrue(record, record.contains("908~901#1#Earn rewards#EARN_REWARDS"));
    }

    /**
     * Job 57: a crash on the main thread leaves its stack trace in a file, and the next start
     * mails it to the crash-report address.
     */
    @Test
    public void crashIsMailedAtTheNextStart() throws Exception {
        // GreenMail receives SMTP on port 587 at the address the mail host name resolves to.
        GreenMail mail = new GreenMail(new ServerSetup(587,
                InetAddress.getByName("smtp.storefront.example").getHostAddress(), ServerSetup.PROTOCOL_SMTP));
        // The sender's account, so the app's SMTP login succeeds.
        mail.setUser("crashreports@storefront.example", "crashreports@storefront.example", "YOUR_MAIL_PASSWORD");
        mail.start();
        try {
            App.start(null);
            // The app's handler must be installed before the crash.
            App.runUntil(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler, 20000);
            // The exception is thrown from a runnable on the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                throw new IllegalStateException("crash on the main thread");
            });
            try {
                // The looper run rethrows the exception here; if it does not, the test fails.
                App.run(100);
                fail("no crash");
            } catch (IllegalStateException crash) {
                // what the runtime does with an exception that ends the main thread
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            }
            File dir = app.getExternalFilesDir(null);
            // Exactly one .stacktrace file in the app's external files directory.
            assertEquals(1, dir.list((d, name) -> name.endsWith(".stacktrace")).length);

            // the next start: a new process has no listing of the files yet
            ExceptionHandler.resetFileList();
            // onCreate is called again to start the app anew with the same files.
            app.onCreate();
            App.runUntil(() -> mail.getReceivedMessages().length > 0, 20000);
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("Storefront Android Crash Report", sent.getSubject());
            assertEquals("developer@storefront.example", sent.getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(sent).contains("crash on the main thread"));
            // The file is deleted once it has been mailed.
            assertEquals(0, dir.list((d, name) -> name.endsWith(".stacktrace")).length);
        } finally {
            mail.stop();
        }
    }

    /** Job 56: the advertising id, once known, is sent with the profile. */
    @Test
    public void advertisingIdIsSentWithTheProfile() {
        // The advertising id is set before the app starts and cleared in finally, so other tests
        // see none.
        AdvertisingIdClient.setAdvertisingIdForTest("ad-id-4711");
        try {
            App.start(null);
            // The profile field is named "identifer" and is matched that way.
            App.runUntil(() -> lastRequest("userProfile ").contains("\"identifer\":\"ad-id-4711\""), 20000);
        } finally {
            AdvertisingIdClient.setAdvertisingIdForTest(null);
        }
    }

    /** Job 59: starting without a network shows the offline notice. */
    @Test
    public void offlineStartShowsTheOfflineNotice() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at the time of the start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        App.start(null);
        // The toast holds the message of type 0.
        assertEquals(LanguageExperienceManager.getObjInstance().getMsgByType(0), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    /** The user leaves the app (Home button): the main screen pauses and stops. */
    private static void leave(ActivityMain main) {
        // Pause comes before stop, as when Home is pressed.
        instrumentation().callActivityOnPause(main);
        instrumentation().callActivityOnStop(main);
    }

    /** Waits until a view with the id is shown, and returns it. */
    private static View shown(ActivityMain main, int id) {
        View[] found = new View[1];
        // Polls until a shown view with the id exists; hidden views are not found.
        App.runUntil(() -> (found[0] = App.find(main.getWindow().getDecorView(), v -> v.getId() == id)) != null, 20000);
        return found[0];
    }

    private static View findText(View view, String text) {
        // contentEquals compares the String with the view's CharSequence text.
        return App.find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }


    private static Instrumentation instrumentation() {
        // The Instrumentation of Robolectric's activity thread, used to call lifecycle methods
        // directly.
        return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
    }

    private int rows(Uri uri, String selection) {
        Cursor cursor = app.getContentResolver().query(uri, null, selection, null, null);
        try {
            // A null cursor counts as zero rows; the cursor is always closed.
            return cursor == null ? 0 : cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private String lastRequest(String prefix) {
        List<String> requests = backend.requests();
        // The newest request comes first; "" when none matches, so contains() checks just fail.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith(prefix)) {
                return requests.get(i);
            }
        }
        return "";
    }

    private String pref(String file, String key) {
        // Read through getAll, so a value of any type becomes text; "" when the key is absent.
        Object value = app.getSharedPreferences(file, 0).getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private void moveTo(double lat, double lon) {
        // Unlike the SDK tests, each fix uses the current clock times, with GPS as provider and 10
        // m accuracy.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The most recently posted notification, or null when none is posted.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String text(Notification notification) {
        // String.valueOf turns missing text into "null".
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
