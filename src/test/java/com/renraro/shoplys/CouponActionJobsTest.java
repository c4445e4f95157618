/*
 * Robolectric tests for actions on coupons: starring from the grid, sharing from the detail
 * screen, the in-app web pages, partner click pixels and snapping one's own coupon with the
 * camera. Each test reaches Home through home(), which fixes the device id and a last known GPS
 * fix, starts the app and signs in anonymously or with a Facebook session the test opens.
 * Assertions read the screen with App.texts, the coupon table through the content provider, and
 * the stub backend's recorded requests, profiles and activity logs. leave() pauses and stops the
 * activity so the app uploads its activity log, and returns the new log entries. The camera shadow
 * makes taking a picture yield a real JPEG, so the snap flow can store and decode its images.
 */
package com.renraro.shoplys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.mirasense.scanditsdk.ScanditSDKAutoAdjustingBarcodePicker;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.fragments.containers.FragmentContainerHome;
import com.renraro.shoplys.fragments.screens.FragmentScreenCouponDetail;
import com.renraro.shoplys.fragments.screens.FragmentScreenFavoriteCoupons;
import com.renraro.shoplys.fragments.screens.FragmentScreenSaveSnappedCoupon;
import com.renraro.shoplys.fragments.screens.FragmentScreenSnapCoupon;
import com.renraro.shoplys.fragments.screens.FragmentScreenWebView;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shoply.stubs.backend.BackendServer;

/** Jobs 20-26: starring, favourites, sharing, the web pages, partner click tracking, snapping a coupon. */
@RunWith(ShoplyTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = CouponActionJobsTest.CameraTakingPictures.class)
public class CouponActionJobsTest {

    /**
     * The camera is Robolectric's stand-in, except that a picture is a JPEG, as a camera's is, not empty,
     * and that it has a fixed focus and, as a device does, refuses parameters that ask for another.
     */
    @Implements(Camera.class)
    public static class CameraTakingPictures extends ShadowCamera {
        /**
         * The Camera this shadow stands for; it is passed to the jpeg callback as the camera that
         * took the picture.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected Camera.Parameters getParameters() {
            // When the inherited parameters have no focus mode, fixed focus is both listed as
            // supported and selected, so setParameters accepts the parameters as they are
            // returned.
            Camera.Parameters parameters = super.getParameters();
            if (parameters.getFocusMode() == null) {
                parameters.set("focus-mode-values", Camera.Parameters.FOCUS_MODE_FIXED);
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            }
            return parameters;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Any parameters whose focus mode is not among the supported ones fail, so app code
            // that asks for another focus mode on this camera gets an exception.
            if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode())) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A 640 by 480 yellow frame is compressed to JPEG at quality 90 and handed only to the
            // jpeg callback; the shutter and raw callbacks are never called.
            Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.YELLOW);
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, picture);
            jpeg.onPictureTaken(picture.toByteArray(), camera);
        }
    }

    /**
     * The GPS fix every test starts from; the local deals test expects these values in the page's
     * locn parameter and in the activity log.
     */
    private static final double LAT = 39.1005;
    private static final double LON = -94.5801;

    /**
     * Tests take the size of its request or log lists before an action and look only at what came
     * after.
     */
    private final BackendServer backend = BackendServer.start(80);

    // ------------------------------------------------------------------ jobs 20, 21

    @Test
    public void starringCouponOnGridCountsOnBadgeAndListsItInFavourites() {
        // The anonymous sign-in suffices for starring.
        ActivityMain main = home();
        int sent = backend.requests().size();

        // cell scrolls the grid until the coupon's cell has a view; the star inside it is clicked.
        View cell = cell(main, "20% off jeans");
        cell.findViewById(R.id.rl_coupon_favorite_icon).performClick();
        View badge = main.findViewById(R.id.fav_coupon_number);
        // The badge over the favourites entry counts starred coupons; it must show 1 and be
        // visible.
        waitFor(main, () -> "1".equals(((TextView) badge).getText().toString()) && badge.isShown());

        // The star is stored in the coupon's row as the string "true".
        assertEquals("true", couponColumn("1003", DataContract.CouponEntry.COLUMN_IS_STAR_COUPON));
        // The star reaches the backend in a profile upload whose starred list includes coupon
        // 1003.
        App.runUntil(() -> backend.requests().subList(sent, backend.requests().size()).stream()
                .anyMatch(r -> r.startsWith("userProfile") && r.contains("\"starredCoupons\":[{") && r.contains("1003")), 20000);

        // The favourites entry reacts to touches; the starred coupon must be listed there.
        touch(main.findViewById(R.id.rl_to_fav_coupons));
        waitFor(main, () -> current(main) instanceof FragmentScreenFavoriteCoupons && cellOrNull(main, "20% off jeans") != null);
        // one tap opened one favourites screen: Back is Home again
        main.onBackPressed();
        // Back returns straight to Home, so exactly one favourites screen was opened.
        waitFor(main, () -> current(main) instanceof FragmentContainerHome);

        String log = leave(main);
        // The log must hold the star's entry, and splitting on "108~" into two parts means that
        // marker occurs once.
        assertTrue(log, log.contains("804~102#1003|") && log.split("108~").length == 2);
    }

    // ------------------------------------------------------------------ job 22

    @Test
    public void sharingCouponFromDetailOpensEachChannelAndGivesOneDailyBonus() throws Exception {
        // Sharing to Facebook needs the Facebook sign-in.
        ActivityMain main = home(true);
        openDetail(main, "$5 off $50");
        long profileId = DataManager.getObjInstance().getLoggedInUser().getProfileId();
        // getOrDefault treats a profile without a balance as 0.
        assertEquals("0", String.valueOf(backend.profiles().get(profileId).getOrDefault("rewardBalance", 0)));

        tap(main, R.id.iv_cd_share_fb);
        // The Facebook share opens a feed dialog; completing it with a post id, as a successful
        // post would, earns the sharing bonus, which the backend profile shows as 5.
        waitFor(main, () -> ShadowDialog.getLatestDialog() instanceof WebDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog feed = ShadowDialog.getLatestDialog();
        Bundle posted = new Bundle();
        posted.putString("post_id", "1234_5678");
        ((WebDialog) feed).getOnCompleteListener().onComplete(posted, null);
        App.runUntil(() -> "5".equals(String.valueOf(backend.profiles().get(profileId).get("rewardBalance"))), 20000);

        // WhatsApp is made to look installed, so the share goes to it by package.
        shadowOf(main.getPackageManager()).installPackage(whatsApp());
        tap(main, R.id.iv_cd_share_whatsapp);
        // getNextStartedActivity removes the intent it returns, so each channel's intent is read
        // right after its own tap.
        Intent whatsApp = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, whatsApp.getAction());
        assertEquals("com.whatsapp", whatsApp.getPackage());
        String text = whatsApp.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the offer, the retailer and the app name and ends with a
        // param value; the message and mail channels must send the same text.
        assertTrue(text, text.startsWith("$5 off $50 at Corner Grocer from Shoply.") && text.endsWith("param=1001@101"));

        tap(main, R.id.iv_cd_share_message);
        Intent message = shadowOf(main).getNextStartedActivity();
        // The message share opens an smsto: address with the text in sms_body.
        assertEquals("smsto:", message.getDataString());
        assertEquals(text, message.getStringExtra("sms_body"));

        tap(main, R.id.iv_cd_share_mail);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

        String log = leave(main);
        // Each share channel logs its own entry for the retailer and coupon.
        assertTrue(log, log.contains("802~101#1001|") && log.contains("803~101#1001|"));
        // the sharing bonus comes once a day, whatever the channel
        assertEquals("5", String.valueOf(backend.profiles().get(profileId).get("rewardBalance")));
        assertEquals(5, DataManager.getObjInstance().getLoggedInUser().getRewardBalance());
    }

    // ------------------------------------------------------------------ job 23

    @Test
    public void offerIconOpensRetailerPageInAppWebView() {
        // The retailer page opens from the coupon detail.
        ActivityMain main = home();
        openDetail(main, "$5 off $50");

        tap(main, R.id.iv_cd_share_web);
        // The web screen replaces the detail in the container and shows the coupon title above the
        // page.
        waitFor(main, () -> current(main) instanceof FragmentScreenWebView);
        assertTrue(App.texts(current(main).getView()).contains("$5 off $50"));
        WebView page = (WebView) current(main).getView().findViewById(R.id.webview);
        // getLastLoadedUrl gives the URL the WebView was told to load.
        assertEquals("http://www.example.com/cornergrocer", shadowOf(page).getLastLoadedUrl());

        String log = leave(main);
        assertTrue(log, log.contains("806~101#1001|"));
    }

    // ------------------------------------------------------------------ job 24

    @Test
    public void localDealsIconOpensPartnerOffersForDeviceAndPlace() {
        // The local deals icon is on Home.
        ActivityMain main = home();

        // The icon reacts to touches rather than clicks.
        touch(main.findViewById(R.id.rl_spotzot__local_deal));
        waitFor(main, () -> current(main) instanceof FragmentScreenWebView);
        assertTrue(App.texts(current(main).getView()).contains("Local Dining Deals"));
        // The loaded URL is parsed so the base and each query parameter are checked apart,
        // whatever their order.
        Uri page = Uri.parse(shadowOf((WebView) current(main).getView().findViewById(R.id.webview)).getLastLoadedUrl());
        String deviceId = DataManager.getObjInstance().getLoggedInUser().getDeviceId();
        assertEquals("http://www.example.com/topoffers", page.buildUpon().clearQuery().build().toString());
        assertEquals("demo-key", page.getQueryParameter("api_key"));
        assertEquals("1", page.getQueryParameter("aff_id"));
        assertEquals(deviceId, page.getQueryParameter("uid"));
        // LAT + "," + LON concatenates the doubles as text, giving "39.1005,-94.5801".
        assertEquals(LAT + "," + LON, page.getQueryParameter("locn"));
        assertEquals("10", page.getQueryParameter("count"));
        assertEquals("all", page.getQueryParameter("categ"));

        String log = leave(main);
        // The log entry carries the device id, both coordinates and the category, separated by #.
        assertTrue(log, log.contains("115~" + deviceId + "#" + LAT + "#" + LON + "#all|"));
    }

    // ------------------------------------------------------------------ job 25

    @Test
    public void openingPartnerCouponSendsItsClickPixels() {
        // Requests counted from here are those caused by opening the coupon.
        ActivityMain main = home();
        int sent = backend.requests().size();

        openDetail(main, "$20 off headphones");
        // This is the id home() wrote into the secure settings.
        String deviceId = Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID);
        // locn: where the content was last refreshed
        SharedPreferences refreshed = main.getSharedPreferences("LOCATION_PREFERENCE", Context.MODE_PRIVATE);
        // The app stores the place where content was last refreshed as floats; the test rebuilds
        // locn from them, so it matches the request text only when the app prints the same float
        // values.
        assertTrue(refreshed.contains("CURRENT_REFRESH_LAT") && refreshed.contains("CURRENT_REFRESH_LON"));
        String tail = " cid=1005&uid=" + deviceId + "&locn=" + refreshed.getFloat("CURRENT_REFRESH_LAT", 0) + ","
                + refreshed.getFloat("CURRENT_REFRESH_LON", 0);
        // All three pixel requests must end with the same query; containsAll ignores their order.
        App.runUntil(() -> backend.requests().subList(sent, backend.requests().size()).containsAll(List.of(
                "spotzot/click" + tail, "spotzot/thirdparty" + tail, "spotzot/useraction" + tail)), 20000);

        String log = leave(main);
        // The log entry holds the retailer, the coupon and the click URL the app requested.
        assertTrue(log, log.contains("112~103#1005#http://services.storefront.example/shoply23/spotzot/click?cid=1005&uid="));
    }

    // ------------------------------------------------------------------ job 26

    @Test
    public void snappingBothSidesAndSavingAddsOwnCouponToFavourites() throws IOException {
        // Reaches the save screen with both sides taken.
        ActivityMain main = home();
        snapBothSides(main);

        ((TextView) main.findViewById(R.id.et_retailer_name)).setText("Gadget Hub");
        ((TextView) main.findViewById(R.id.et_description)).setText("Two for one cables");
        // The expiry date is picked on the save screen's date picker two months ahead.
        tap(main, R.id.tv_expire_date);
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MONTH, 2);
        ((DatePicker) main.findViewById(R.id.dp_expire_date)).updateDate(
                expiry.get(Calendar.YEAR), expiry.get(Calendar.MONTH), expiry.get(Calendar.DAY_OF_MONTH));
        // Done closes the picker and Save stores the coupon.
        tap(main, R.id.tv_expire_date_done);
        tap(main, R.id.tv_save_coupon);

        // Saving leads to favourites, where the snapped coupon shows under its default title.
        waitFor(main, () -> current(main) instanceof FragmentScreenFavoriteCoupons && cellOrNull(main, "Snapped Coupon") != null);
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                DataContract.CouponEntry.COUPON_CONTENT_URI, null, "isSnapCoupon = ?", new String[]{"true"}, null)) {
            // Exactly one row is marked as snapped; it carries the typed description, is starred,
            // and has retailer id 103 for the typed name.
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("103", row.getString(row.getColumnIndex("retailerID")));
            assertEquals("Two for one cables", row.getString(row.getColumnIndex("couponDescription")));
            assertEquals("true", row.getString(row.getColumnIndex("isStarCoupon")));
        }
        VOShoplyCoupon saved = DataManager.getObjInstance().getFavCouponList().get(0);
        // Calendar months start at 0, so the expected date adds 1: an expiry with MONTH 2 and day
        // 5 in 2026 gives "3/5/2026".
        assertEquals((expiry.get(Calendar.MONTH) + 1) + "/" + expiry.get(Calendar.DAY_OF_MONTH) + "/" + expiry.get(Calendar.YEAR),
                saved.getSharingFBExpireDate());
        List<String> images = saved.getCouponImageList();
        // One image per side is kept.
        assertEquals(2, images.size());
        File folder = new File(Environment.getExternalStorageDirectory(), "Shoply");
        for (String image : images) {
            // Each image is a file in the Shoply folder of external storage that decodes as a
            // bitmap, the JPEG the camera shadow produced.
            assertEquals(folder, new File(image).getParentFile());
            assertTrue(BitmapFactory.decodeFile(image) != null);
        }

        String log = leave(main);
        // The log entry carries the retailer id and the description.
        assertTrue(log, log.contains("805~103#Two for one cables#"));
    }

    @Test
    public void savingOwnCouponWithoutExpiryDateAsksForOneAndStoresNothing() {
        // Same path as above, but no expiry date is picked.
        ActivityMain main = home();
        snapBothSides(main);
        TextView expiry = (TextView) main.findViewById(R.id.tv_expire_date);
        // Before a date is picked, the expiry field is not drawn in black.
        assertTrue(expiry.getCurrentTextColor() != Color.BLACK);

        ((TextView) main.findViewById(R.id.et_retailer_name)).setText("Gadget Hub");
        // Only the retailer name is filled before Save.
        tap(main, R.id.tv_save_coupon);
        waitFor(main, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(LanguageExperienceManager.getObjInstance().getMsgByType(36)));
        App.run(1000);
        // A second later the save screen is still current and no snapped row was stored.
        assertTrue(current(main) instanceof FragmentScreenSaveSnappedCoupon);
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                DataContract.CouponEntry.COUPON_CONTENT_URI, null, "isSnapCoupon = ?", new String[]{"true"}, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void leavingRightAfterChoosingTheBarcodeTabLeavesTheScannerOff() {
        ActivityMain main = home();
        // Opens the snap screen, then switches to the barcode tab and leaves at once.
        openSnapScreen(main);
        tap(main, R.id.tv_snap_coupon_barcode);
        leave(main);
        // Two seconds give any delayed scanner start its chance to run.
        App.run(2000);
        ViewGroup scanner = (ViewGroup) current(main).getView().findViewById(R.id.fl_barcode_scanner_container);
        // The picker is the container's first child and must not be scanning.
        assertFalse(((ScanditSDKAutoAdjustingBarcodePicker) scanner.getChildAt(0)).isScanning());
    }

    // ------------------------------------------------------------------ helpers

    /** From Home to the snap screen: Favourites, Snap your own. */
    private static void openSnapScreen(ActivityMain main) {
        // The favourites entry reacts to touches; the snap button is on the favourites screen.
        touch(main.findViewById(R.id.rl_to_fav_coupons));
        waitFor(main, () -> current(main) instanceof FragmentScreenFavoriteCoupons);
        tap(main, R.id.iv_snap_your_own_coupon);
        waitFor(main, () -> current(main) instanceof FragmentScreenSnapCoupon);
    }

    /** From Home to the save screen: the snap screen, both sides taken, Next. */
    private static void snapBothSides(ActivityMain main) {
        openSnapScreen(main);
        // the system gives the preview its surface
        SurfaceView preview = (SurfaceView) main.findViewById(R.id.sv_snap_coupon_camera);
        // A 720 by 1280 surface is reported to the preview's holder, as the system does when the
        // preview is laid out.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 1280);

        // The first snap takes the front: its tick shows with Next, and the back tab is selected
        // for the next snap.
        tap(main, R.id.iv_snap_coupon);
        waitFor(main, () -> main.findViewById(R.id.iv_snap_coupon_front_tick).isShown()
                && main.findViewById(R.id.tv_snap_coupon_next).isShown());
        assertTrue(main.findViewById(R.id.tv_snap_coupon_back).isSelected());
        // The second snap takes the back; Next then opens the save screen.
        tap(main, R.id.iv_snap_coupon);
        waitFor(main, () -> main.findViewById(R.id.iv_snap_coupon_back_tick).isShown());
        tap(main, R.id.tv_snap_coupon_next);
        waitFor(main, () -> current(main) instanceof FragmentScreenSaveSnappedCoupon);
    }

    /** From the first start to Home as a user gets there: Tap to begin, an avatar, anonymous sign-in, Skip. */
    private static ActivityMain home() {
        // Anonymous sign-in.
        return home(false);
    }

    /** The same with a Facebook sign-in: the test opens the session the login asks for. */
    private static ActivityMain home(boolean facebook) {
        // the device: its id and a location fix
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e2a9c41d07b3f68");
        // The fix is set as the last known location, so it is there as soon as the app asks, with
        // no update needed.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ActivityMain main = App.start(null);
        tap(main, R.id.tv_tap_to_begin);
        // Each step waits only for the next view to exist, not to be shown.
        waitFor(main, () -> main.findViewById(R.id.nice_container) != null);
        tap(main, R.id.nice_container);
        waitFor(main, () -> main.findViewById(R.id.iv_log_in_with_anonymous) != null);
        if (facebook) {
            // The Graph result is set before the tap, and the test opens the session once the tap
            // has created it.
            Request.setResultForTest("me", new GraphUser(new JSONObject(Map.of(
                    "id", "fb" + System.nanoTime(), "first_name", "Ann", "last_name", "Lee"))));
            tap(main, R.id.iv_log_in_with_facebook);
            waitFor(main, () -> Session.getActiveSession() != null);
            Session.getActiveSession().setStateForTest(SessionState.OPENED, null);
        } else {
            tap(main, R.id.iv_log_in_with_anonymous);
        }
        // Favourite retailers are skipped once their list has items; Home is reached when the
        // coupon grid has items.
        waitFor(main, () -> shows(main, R.id.favorite_retailer_list));
        tap(main, R.id.favorite_retailer_done_btn);
        waitFor(main, () -> shows(main, R.id.gv_all_coupons));
        return main;
    }

    /** Taps the coupon's cell in the shown grid and waits for its detail. */
    private static void openDetail(ActivityMain main, String title) {
        // The click goes through performItemClick with the cell's position and adapter id, as the
        // grid's own tap would.
        View cell = cell(main, title);
        AdapterView<?> grid = (AdapterView<?>) cell.getParent();
        int position = grid.getPositionForView(cell);
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        // The detail must be the current fragment and show the title.
        waitFor(main, () -> current(main) instanceof FragmentScreenCouponDetail
                && App.texts(current(main).getView()).contains(title));
    }

    private static PackageInfo whatsApp() {
        // Only the package names are filled in, enough for the package manager to list the app.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.whatsapp";
        return info;
    }

    /** Whether the list or grid is on screen with items in it. */
    private static boolean shows(ActivityMain main, int id) {
        // shows needs the view to exist, be visible and have at least one child.
        View list = main.findViewById(id);
        return list != null && list.isShown() && ((ViewGroup) list).getChildCount() > 0;
    }

    /** App.runUntil, telling on a timeout where the app is. */
    private static void waitFor(ActivityMain main, BooleanSupplier condition) {
        try {
            App.runUntil(condition, 20000);
        } catch (AssertionError e) {
            // On a timeout the message names the current fragment and the shown texts.
            throw new AssertionError("timed out on " + current(main) + " showing\n" + App.texts(main.getWindow().getDecorView()), e);
        }
    }

    private static Fragment current(ActivityMain main) {
        // The fragment now in the activity's container, or null when none is there.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void tap(ActivityMain main, int id) {
        View view = main.findViewById(id);
        // A missing view fails with its resource name rather than a null pointer error.
        assertTrue("no view " + main.getResources().getResourceEntryName(id), view != null);
        view.performClick();
    }

    /** A finger down and up on the view. */
    private static void touch(View view) {
        // Unlike the card tests' touch, down and up are sent 50 ms apart with no looper run
        // between.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The shown grid cell of the coupon with this title. */
    private static View cell(ActivityMain main, String title) {
        // setSelection scrolls the grid so the coupon's cell is laid out; with no break, the last
        // matching position wins.
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gv_all_coupons);
        for (int i = 0; grid != null && grid.isShown() && i < grid.getCount(); i++) {
            if (title.equals(((VOShoplyCoupon) grid.getItemAtPosition(i)).getTitle())) {
                grid.setSelection(i);
            }
        }
        // Waits for the scrolled cell to have a view before returning it.
        waitFor(main, () -> cellOrNull(main, title) != null);
        return cellOrNull(main, title);
    }

    private static View cellOrNull(ActivityMain main, String title) {
        return find(main.getWindow().getDecorView(), title);
    }

    private static View find(View view, String title) {
        // A cell is a direct child of an adapter view whose description text equals the title;
        // App.find skips hidden views.
        return App.find(view, v -> v.getParent() instanceof AdapterView && v.findViewById(R.id.tv_coupon_desc) != null
                && title.equals(((TextView) v.findViewById(R.id.tv_coupon_desc)).getText().toString()));
    }

    private static String couponColumn(String couponId, String column) {
        // Reads one column of the coupon row with the given id; null when there is no such row.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                DataContract.CouponEntry.COUPON_CONTENT_URI, new String[]{column},
                DataContract.CouponEntry.COLUMN_COUPON_ID + " = ?", new String[]{couponId}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The user leaves the app: it uploads its activity log, which the backend then holds last. */
    private String leave(ActivityMain main) {
        // The log count is taken before leaving, so only the logs this leave uploads are returned.
        int before = backend.activityLogs().size();
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // Pause and stop go through the instrumentation, as the system does when the user leaves;
        // the activity is not destroyed, so tests can go on reading its views.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        App.runUntil(() -> backend.activityLogs().size() > before, 20000);
        List<String> logs = backend.activityLogs();
        // New logs are joined with line breaks, oldest first.
        return String.join("\n", logs.subList(before, logs.size()));
    }
}
