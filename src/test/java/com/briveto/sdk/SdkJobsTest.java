/*
 * Robolectric tests that start the app through App.start with the bundled Swirl SDK and check, job
 * by job, what reaches the platform server and which delegate callbacks the app logs. Each test
 * drives the device from outside: moveTo feeds network location fixes, advertise hands beacon
 * advertisements to the running BLE scan, pageCalls feeds bridge URLs to the content page's
 * WebView client, and toBackground pauses and stops the resumed screens. Results are read from the
 * server's request log, which request() filters to what came after device() took its baseline,
 * from the log lines heard() scans, from Swirl's getters and from started activities and
 * notifications.
 */
package com.briveto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.renraro.shoplys.App;
import com.renraro.shoplys.HostedApplicationShoply;
import com.renraro.shoplys.ShoplyTestRunner;
import com.renraro.shoplys.activities.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import shoply.stubs.platform.PlatformServer;

/**
 * The bundled SDK's jobs (61 to 73, and the host's job 60), started as ApplicationShoply starts it
 * and served by the platform stand-in. The device has location on, Bluetooth LE on and the
 * permissions the manifest asks for (targetSdk 22: granted at install).
 */
@RunWith(ShoplyTestRunner.class)
public class SdkJobsTest {

    /**
     * The tests treat a fix at these coordinates as inside the platform's region:
     * regionEntryAndExit waits for "inside 1" after one. Requests print coordinates to five
     * decimals, so 39.0997 appears as 39.09970.
     */
    private static final double KC_LAT = 39.0997;
    private static final double KC_LNG = -94.5783;
    /**
     * advertise() writes this UUID into every record as its 16 raw bytes, most significant half
     * first.
     */
    private static final String BEACON_UUID = "0C900860-7E44-9182-186D-5C49AD933F81";

    private Application app;
    private LocationManager locationManager;
    /**
     * The size of the server's request log when device() ran; request() looks only at entries from
     * this index on.
     */
    private int requestsBefore;
    /**
     * Base times for moveTo. Each fix adds three minutes to both clocks, so every fix is later
     * than the one before on both the wall clock and the elapsed-realtime clock.
     */
    private long fixTime = System.currentTimeMillis();
    private long fixNanos = SystemClock.elapsedRealtimeNanos();

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // The location and Bluetooth permissions are granted at runtime, so permission checks made
        // by the app or the SDK pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        // A fixed ANDROID_ID, so every test reports the same device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1e0f0a9b7d2e31");
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both the location switch and the network provider are turned on; moveTo reports its
        // fixes through the network provider.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The BLE feature and an enabled default adapter let the SDK start a scan, which
        // advertise() then feeds.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Taken last in setup, so request() counts only the requests the test itself causes.
        requestsBefore = platform().requests().size();
    }

    // ------------------------------------------------------------------ jobs

    /** Job 61: the app's start reaches the platform with its key and the delegate hears onStart. */
    @Test
    public void startReachesPlatformAndDelegate() {
        App.start(null);
        App.runUntil(() -> heard("onStart"), 20000);
        assertTrue(Swirl.getInstance().isConnected());
        // Only the start of the request is compared, so any later query parameters may vary.
        assertTrue(request(r -> r.startsWith("GET config-api.backend.example/mobile/settings?application_key=YOUR_SWIRL_APP_KEY&sdk_version=2.5.2")));
    }

    /** Job 62: stop ends location monitoring and drops the managers' state. */
    @Test
    public void stopEndsMonitoring() {
        App.start(null);
        // The test waits for a registered listener first, because simulateLocation reaches only
        // the listeners registered at that moment.
        App.runUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty(), 20000);
        moveTo(KC_LAT, KC_LNG);
        App.runUntil(() -> Swirl.getInstance().location() != null, 20000);

        Swirl.getInstance().stop();
        // Half a second of looper time lets the work stop() leaves on the main thread run before
        // the checks.
        App.run(500);

        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertFalse(Swirl.getInstance().scanning());
        // user_key reads null after stop, while stateCalls shows it set during a session.
        assertNull(Swirl.getInstance().getOption("user_key"));
    }

    /** Job 62: a stopped SDK sends nothing more for its stopped parts, and a later start works again. */
    @Test
    public void stopSendsNothingMoreAndStartsAgain() {
        App.start(null);
        App.runUntil(() -> heard("onStart"), 20000);
        // The ping URL with a batch size of 1, so each fix is sent in its own request.
        Map<String, Object> pingEachFix = new HashMap<>();
        pingEachFix.put("ping_location", "https://api.backend.example/mobile/ping_location");
        pingEachFix.put("ping_location_batch", 1);
        Swirl.getInstance().setOptions(pingEachFix);
        moveTo(KC_LAT, KC_LNG);
        // The fix shows in the ping as ",39.09970,-94.57830,", five decimals between commas.
        App.runUntil(() -> request(r -> r.contains(",39.09970,-94.57830,")), 20000);

        Swirl.getInstance().stop();
        // After three seconds of looper time, no request may carry zero coordinates, which is how
        // a ping without a fix would show.
        App.run(3000);
        assertFalse(request(r -> r.contains("0.00000,0.00000")));

        // The second start uses the app key from the string resource and again waits for a
        // location listener before moving.
        Swirl.getInstance().start(app, app.getString(com.renraro.shoplys.R.string.swirl_key), null, null);
        App.runUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty(), 20000);
        // 39.0997 + 0.05 = 39.1497, sent as 39.14970, so this match can only come from the fix
        // made after the restart.
        moveTo(KC_LAT + 0.05, KC_LNG);
        App.runUntil(() -> request(r -> r.contains(",39.14970,-94.57830,")), 20000);
    }

    /** Job 63: the state calls report the device and platform state. */
    @Test
    public void stateCalls() {
        App.start(null);
        App.runUntil(() -> heard("onStart"), 20000);
        moveTo(KC_LAT, KC_LNG);
        App.runUntil(() -> Swirl.getInstance().location() != null, 20000);

        Swirl swirl = Swirl.getInstance();
        // Latitude is compared within 1e-6 degrees.
        assertEquals(KC_LAT, swirl.location().getLatitude(), 1e-6);
        assertEquals(Swirl.ConfigStatus.OK, swirl.locationStatus());
        assertEquals(Swirl.ConfigStatus.OK, swirl.bluetoothStatus());
        // This test never sets the user status, so it is still UNKNOWN.
        assertEquals(Swirl.UserStatus.UNKNOWN, swirl.userStatus());
        assertEquals("api.backend.example", swirl.getOption("api_host"));
        assertNotNull(swirl.getOption("user_key"));
        // The version string includes the build number in parentheses.
        assertEquals("2.5.2 (21389r)", swirl.version());
    }

    /** Job 64: options, user status and user info are kept, and sent to the platform once a session exists. */
    @Test
    public void optionAndUserCalls() {
        App.start(null);
        App.runUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty(), 20000);
        moveTo(KC_LAT, KC_LNG);
        // The option and user calls wait for onLogin, when a session with the platform exists.
        App.runUntil(() -> heard("onLogin"), 20000);
        Map<String, Object> options = new HashMap<>();
        options.put("notification_delay", 5.0);
        // The "_hidden" option is set along with the others but reads back null at the end.
        options.put("_hidden", true);
        Map<String, Object> info = new HashMap<>();
        info.put(Swirl.USER_INFO_GENDER, "f");

        Swirl.getInstance().setOptions(options);
        Swirl.getInstance().setUserStatus(Swirl.UserStatus.OK);
        // Waiting for the optin request before setUserInfo makes the two requests come in this
        // order.
        App.runUntil(() -> request(r -> r.startsWith("GET api.backend.example/mobile/optin") && r.contains("user_status=ok")), 20000);
        Swirl.getInstance().setUserInfo(info);
        App.runUntil(() -> request(r -> r.startsWith("GET api.backend.example/mobile/update_user_info") && r.contains("gender=f")), 20000);

        assertEquals(5.0, ((Number) Swirl.getInstance().getOption("notification_delay")).doubleValue(), 0.0);
        // Of the two options set, only notification_delay reads back.
        assertNull(Swirl.getInstance().getOption("_hidden"));
        assertEquals(Swirl.UserStatus.OK, Swirl.getInstance().userStatus());
        assertEquals("f", Swirl.getInstance().userInfo().get(Swirl.USER_INFO_GENDER));
    }

    /** Job 66: the location from Android's LocationManager enters and leaves the platform's regions. */
    @Test
    public void regionEntryAndExit() {
        App.start(null);
        App.runUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty(), 20000);

        moveTo(KC_LAT, KC_LNG);
        App.runUntil(() -> heard("onEnterRegions, inside 1"), 20000);
        // The regions are fetched from the config host with the app key.
        assertTrue(request(r -> r.startsWith("GET config-api.backend.example/mobile/regions?application_key=YOUR_SWIRL_APP_KEY")));

        // KC_LAT + 1.0 is one degree, about 111 km, north; the test expects no region there, so
        // "inside 0" follows.
        moveTo(KC_LAT + 1.0, KC_LNG);
        App.runUntil(() -> heard("onExitRegions, inside 0"), 20000);
    }

    /** Job 67: a BLE advertisement inside a beacon region is resolved to its placement and location. */
    @Test
    public void beaconDetection() {
        App.start(null);
        // The SDK is scanning once this returns, so the advertisements have a callback to reach.
        enterBeaconRegion();

        // Five advertisements at -60 dBm, 700 ms apart, about 3.5 s of looper time.
        advertise(101, 1, -60, 5);
        App.runUntil(() -> heard("onEnterLocation L-GROCER-DOWNTOWN"), 20000);

        assertTrue(heard("onEnterBeacon"));
        assertTrue(heard("onEnterPlacement"));
        // The beacon request carries the major and minor that were advertised.
        assertTrue(request(r -> r.startsWith("GET api.backend.example/mobile/beacon?") && r.contains("major=101") && r.contains("minor=1")));
        assertTrue(Swirl.getInstance().scanning());
    }

    /** Jobs 60, 68 and 69: at a store's location the content opens in WebActivity; leaving closes it. */
    @Test
    public void contentShownAtLocationAndHiddenOnExit() {
        App.start(null);
        WebActivity web = contentAtEntrance();
        App.runUntil(() -> heard("onReceiveContent"), 20000);
        // isShown requires the WebView and every ancestor to be visible.
        assertTrue(webView(web).isShown());
        assertTrue(request(r -> r.startsWith("GET api.backend.example/mobile/content?") && r.contains("placement_id=P-GROCER-DOWNTOWN-ENTRANCE")));

        // Eight advertisements at -120 dBm, far weaker than the -60 used to approach, 5.6 s in
        // all; the exit wait that follows allows 30 s.
        advertise(101, 1, -120, 8);
        App.runUntil(() -> heard("onExitLocation L-GROCER-DOWNTOWN"), 30000);
        // isFinishing shows the SDK finished WebActivity, not just hid its view.
        App.runUntil(web::isFinishing, 20000);
    }

    /** Job 68: content received in the background is posted as a notification; opening it shows the content. */
    @Test
    public void backgroundNotificationOpensContent() {
        App.start(null);
        App.runUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty(), 20000);
        // The app goes to the background before any fix, so the content arrives while no screen is
        // resumed.
        toBackground();

        moveTo(KC_LAT, KC_LNG);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        App.runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 20000);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Shoply downtown", notification.extras.getString(Notification.EXTRA_TITLE));

        try {
            // send() fires the PendingIntent as a tap would; a canceled intent becomes an
            // assertion failure.
            notification.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        WebActivity web = launched(WebActivity.class);
        App.runUntil(() -> webView(web) != null, 20000);
    }

    /** Job 70: with the bar allowed, closing the content leaves a bar on the screen; tapping it reopens the content. */
    @Test
    public void minimizedBar() {
        ActivityMain main = App.start(null);
        App.runUntil(() -> heard("onStart"), 20000);
        Map<String, Object> minimize = new HashMap<>();
        minimize.put("content_minimize", true);
        // content_minimize is set as an option and setMinimizedAllowed is called with main as the
        // host activity; the test sets both.
        Swirl.getInstance().setOptions(minimize);
        Swirl.getInstance().setMinimizedAllowed(true, main, null);
        WebActivity web = contentAtEntrance();
        App.runUntil(() -> heard("onReceiveContent"), 20000);

        // After back is pressed, the test pauses WebActivity and resumes main by hand, as Android
        // would when returning to main.
        web.onBackPressed();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(web);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        // The bar is found by its view tag on main's decor view.
        App.runUntil(() -> main.getWindow().getDecorView().findViewWithTag("swirl_minimized") != null, 20000);
        View bar = main.getWindow().getDecorView().findViewWithTag("swirl_minimized");
        assertTrue(App.texts(bar).contains("1200 Main St, Kansas City, MO 64105"));

        // The beacon is heard three more times at -60 dBm just before the bar is tapped.
        advertise(101, 1, -60, 3);
        bar.performClick();
        launched(WebActivity.class);
        // After reopening the content the bar is detached from its parent.
        App.runUntil(() -> bar.getParent() == null, 20000);
    }

    /** Jobs 71 and 72: the content page calls native code through the bridge: ready, share and close. */
    @Test
    public void bridgeCallsFromContent() {
        App.start(null);
        WebActivity web = contentAtEntrance();
        App.runUntil(() -> heard("onReceiveContent"), 20000);
        WebView page = webView(web);

        // After engineReady the page reports ready and the SDK has loaded a javascript: URL
        // carrying the placement id.
        pageCalls(page, "[\"Swirl.shared\",\"engineReady\"]");
        App.runUntil(page::isReady, 20000);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("placement_id=P-GROCER-DOWNTOWN-ENTRANCE"));

        // The arguments after the method name are the URL and the title to share.
        pageCalls(page, "[\"Swirl.shared\",\"shareContent\",\"https://api.backend.example/engine/index.html\",\"Corner Grocer\"]");
        Intent chooser = nextStarted(Intent.ACTION_CHOOSER);
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://api.backend.example/engine/index.html", share.getStringExtra(Intent.EXTRA_TEXT));

        // hideContent ends with WebActivity finishing.
        pageCalls(page, "[\"Swirl.shared\",\"hideContent\"]");
        App.runUntil(web::isFinishing, 20000);
    }

    /** Job 72: the page's bridge callback reaches the host's delegate, whose answer goes back to the page. */
    @Test
    public void bridgeCallbackReachesHostDelegate() {
        App.start(null);
        // A one-element array lets the anonymous delegate pass the parameters back out.
        org.json.JSONObject[] fromPage = new org.json.JSONObject[1];
        // A second start, made after the app's own, with this test's delegate.
        Swirl.getInstance().start(app, app.getString(com.renraro.shoplys.R.string.swirl_key), null, new SwirlDelegate() {
            @Override
            public org.json.JSONObject onBridgeCallback(org.json.JSONObject parameters) {
                fromPage[0] = parameters;
                // The answer {"saved":"7"} is what the page should receive.
                return new org.json.JSONObject(Map.of("saved", "7"));
            }
        });
        WebActivity web = contentAtEntrance();
        WebView page = webView(web);

        // Callback number 3: the answer goes back under it, seen as "Swirl.objc_callBack(3," in
        // the last loaded JavaScript.
        pageCalls(page, "[\"Swirl.shared\",\"swirlBridgeCallback\",{\"offer\":\"7\",\"action\":\"save\"}]", 3);
        assertEquals("7", fromPage[0].optString("offer"));
        assertEquals("save", fromPage[0].optString("action"));
        String js = shadowOf(page).getLastLoadedUrl();
        // The JavaScript is the assertion's message, so a failure shows what was loaded.
        assertTrue(js, js.contains("Swirl.objc_callBack(3,") && js.contains("saved") && js.contains("7"));
    }

    /** Job 73: the events logged while the app runs are sent to /mobile/log when it goes to the background. */
    @Test
    public void eventLogSentInBackground() {
        App.start(null);
        App.runUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty(), 20000);
        moveTo(KC_LAT, KC_LNG);
        // Waiting for content puts a content event into the log before the app leaves.
        App.runUntil(() -> heard("onReceiveContent"), 20000);

        toBackground();
        App.runUntil(() -> request(r -> r.startsWith("POST api.backend.example/mobile/log")), 20000);
        // The log is a POST whose body holds the app key and a "content" entry.
        assertTrue(request(r -> r.startsWith("POST api.backend.example/mobile/log")
                && r.contains("YOUR_SWIRL_APP_KEY") && r.contains("\"content\"")));
    }

    // ------------------------------------------------------------------ helpers

    private static PlatformServer platform() {
        // The server listens on port 443 with the PKCS#12 keystore under target.
        return PlatformServer.start(443, "target/platform.p12", "changeit");
    }

    private boolean request(Predicate<String> match) {
        List<String> all = platform().requests();
        // subList runs from the baseline to the current size; anyMatch is false when nothing new
        // came.
        return all.subList(requestsBefore, all.size()).stream().anyMatch(match);
    }

    /** Whether ApplicationShoply's SwirlDelegate logged the callback. */
    private static boolean heard(String callback) {
        // Every captured log line is checked; messages may be null. Matching is by prefix, so
        // "onEnterRegions, inside 1" matches any line that begins with it.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith("Swirl delegate: " + callback)) {
                return true;
            }
        }
        return false;
    }

    /** The device reports a new network fix, three minutes after the one before. */
    private void moveTo(double lat, double lng) {
        // Each call adds 180000 ms and 180000000000 ns: the first fix is at fixTime + 3 min, the
        // second at + 6 min.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Accuracy of 20 m.
        fix.setAccuracy(20);
        fixTime += 180_000;
        fixNanos += 180_000_000_000L;
        fix.setTime(fixTime);
        fix.setElapsedRealtimeNanos(fixNanos);
        shadowOf(locationManager).simulateLocation(fix);
    }

    private void enterBeaconRegion() {
        App.runUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty(), 20000);
        moveTo(KC_LAT, KC_LNG);
        // The wait ends when the SDK reports a scan running.
        App.runUntil(() -> Swirl.getInstance().scanning(), 20000);
    }

    /**
     * The user walks to the store's entrance and stays by its beacon, heard each interval until the SDK asks for the
     * placement's content; the content opens in WebActivity.
     */
    private WebActivity contentAtEntrance() {
        enterBeaconRegion();
        // Each poll advertises once, which takes 700 ms, then checks for the content request,
        // until it appears or 20 s pass.
        App.runUntil(() -> {
            advertise(101, 1, -60, 1);
            return request(r -> r.startsWith("GET api.backend.example/mobile/content?") && r.contains("placement_id=P-GROCER-DOWNTOWN-ENTRANCE"));
        }, 20000);
        // WebActivity must be launched, then set up before its WebView can be found.
        WebActivity web = launched(WebActivity.class);
        App.runUntil(() -> webView(web) != null, 20000);
        return web;
    }

    /** The Bluetooth stack hands the running scan one iBeacon advertisement per interval. */
    private void advertise(int major, int minor, int rssi, int times) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The buffer holds 9 fixed leading bytes, 16 UUID bytes, 2 for major, 2 for minor and 1
        // last byte: 9 + 16 + 2 + 2 + 1 = 30, exactly its size.
        ByteBuffer record = ByteBuffer.allocate(30);
        record.put(new byte[] {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        UUID uuid = UUID.fromString(BEACON_UUID);
        record.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        // Major and minor are cut to 16 bits, big-endian; 101 fits as is.
        record.putShort((short) major).putShort((short) minor).put((byte) -59);
        for (int i = 0; i < times; i++) {
            // Every advertisement comes from the same device address, with the current
            // elapsed-realtime time.
            ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                    ScanRecord.parseFromBytes(record.array()), rssi, SystemClock.elapsedRealtimeNanos());
            // The result goes to every callback the shadow scanner holds; with no scan running,
            // nothing is delivered.
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            // 700 ms of looper time between advertisements, so `times` advertisements span times ×
            // 700 ms.
            App.run(700);
        }
    }

    /**
     * The user leaves the app with Home: its resumed screens are paused and stopped.
     */
    private void toBackground() {
        // The loop walks a copy of the host's resumed list, since pausing an activity may change
        // that list.
        for (Activity activity : new ArrayList<>(((HostedApplicationShoply) app).resumed)) {
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
            // Each screen is paused, then stopped, in the order Android uses.
            ShadowInstrumentation.getInstrumentation().callActivityOnStop(activity);
        }
        // One second lets the background handling run.
        App.run(1000);
    }

    /** Android starts the activity the app asked for. */
    private <T extends android.app.Activity> T launched(Class<T> type) {
        Intent[] next = new Intent[1];
        App.runUntil(() -> {
            // Each poll takes the next started intent off the queue, so intents for other classes
            // are dropped.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                next[0] = intent;
            }
            return next[0] != null;
        }, 20000);
        // setup() takes the new activity through create, start and resume.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** The page navigates to the bridge's objc: URL; the WebView asks its client first, as on a device. */
    private static void pageCalls(WebView page, String jsonArgs) {
        // Callback number 0 for calls whose answer is not checked.
        pageCalls(page, jsonArgs, 0);
    }

    /** The same, asking for the answer under this callback number. */
    private static void pageCalls(WebView page, String jsonArgs, int callback) {
        try {
            // URLEncoder encodes spaces as "+"; these become %20. For example,
            // ["Swirl.shared","hideContent"] becomes %5B%22Swirl.shared%22%2C%22hideContent%22%5D,
            // then "&0".
            String url = "objc://bridge?" + URLEncoder.encode(jsonArgs, "UTF-8").replace("+", "%20") + "&" + callback;
            // True means the client handled the URL itself instead of letting the WebView load it.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        // 300 ms for the handling to run on the main thread.
        App.run(300);
    }

    private Intent nextStarted(String action) {
        Intent[] next = new Intent[1];
        App.runUntil(() -> {
            // As in launched(), each poll takes an intent off the queue, and intents with another
            // action are dropped.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && action.equals(intent.getAction())) {
                next[0] = intent;
            }
            return next[0] != null;
        }, 20000);
        return next[0];
    }

    private static WebView webView(android.app.Activity activity) {
        // The search starts at the decor view, so it covers the whole window.
        return find((ViewGroup) activity.getWindow().getDecorView());
    }

    /**
     * A depth-first search that returns the first WebView in child order, or null when there is
     * none.
     */
    private static WebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView) {
                return (WebView) child;
            }
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) {
                return find((ViewGroup) child);
            }
        }
        return null;
    }
}
