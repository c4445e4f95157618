/*
 * Robolectric tests that drive the app from its first start to Home and then through each Home
 * tab, a coupon's detail screen and search, checking what the stub backend was asked and what the
 * screens show. Each test builds an ActivityMain through home(), which can set a last known GPS
 * fix before starting the app and then clicks through onboarding until the tab strip is up. Views
 * are located by id from the window's decor view and read as text through App.texts, while grids
 * are also read through their adapters' VOShoplyCoupon items. Waits use App.runUntil with a
 * condition and App.run for fixed pauses, and backend traffic is compared by slicing the request
 * log from a count taken just before the action under test.
 */
package com.renraro.shoplys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.utils.LanguageExperienceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import shoply.stubs.backend.BackendServer;

/**
 * Jobs 13 to 19: the Home tabs (Hot, Near me, All, Ending soon, Weekly deals), a coupon's detail
 * and search, run as a user runs them from the first start.
 */
@RunWith(ShoplyTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CouponBrowsingJobsTest {

    /**
     * Positions of the tabs in the strip that tab() clicks by child index; All, at index 2, has no
     * constant because the All tests never switch tabs and read gv_all_coupons right after
     * onboarding.
     */
    private static final int HOT = 0, NEAR_ME = 1, ENDING_SOON = 3, WEEKLY_DEALS = 4;

    /**
     * An instance field, so under JUnit 4 a new server is started for every test method; sentSince
     * reads its request log.
     */
    private final BackendServer backend = BackendServer.start(80);

    // ------------------------------------------------------------------ job 13

    @Test
    public void hotTabShowsTheSponsorSliderTheHotCouponsAndTheFavouriteRetailersCoupons() {
        // Passing a retailer makes onboarding tick it as a favourite, which is what brings its
        // extra coupon into the hot grid.
        ActivityMain main = home(null, "Brew & Bean");

        tab(main, HOT);
        App.runUntil(() -> texts(main, R.id.gv_hot_coupons).contains("Spring collection"), 20000);

        // the sponsor coupon (tag 9) turns in the featured slider, the hot ones (tag 10) below it
        assertTrue(texts(main, R.id.pager_featured_coupons).contains("Spring collection: $15 off $75"));
        String hot = texts(main, R.id.gv_hot_coupons);
        assertTrue(hot.contains("$5 off $50"));
        assertTrue(hot.contains("20% off jeans"));
        assertTrue(hot.contains("Free pastry with any coffee"));
        // the favourite retailer's other coupon joins them; other retailers' plain ones do not
        assertTrue(hot.contains("Buy 5 coffees, get 1 free"));
        assertFalse(hot.contains("$20 off headphones"));
        assertFalse(hot.contains("Weekly ad"));

        // cell() searches only the children that are laid out, and throws an AssertionError naming
        // the text if none shows it.
        cell(find(main, R.id.gv_hot_coupons), "Buy 5 coffees").performClick();
        App.runUntil(() -> find(main, R.id.tv_cd_retailer) != null && texts(main, R.id.tv_cd_retailer).contains("Brew & Bean"), 20000);
        assertTrue(texts(main, R.id.v_action_bar).contains("Buy 5 coffees, get 1 free"));
    }

    // ------------------------------------------------------------------ job 14

    @Test
    public void nearMeTabPinsAndListsTheStoresAroundTheDevice() {
        // The device is placed at the same point as the Brew & Bean pin checked below.
        ActivityMain main = home(new double[]{39.0985, -94.5805}, null);
        // Taken before the tab click, so sentSince below sees only the requests that the Near me
        // tab caused.
        int before = backend.requests().size();

        tab(main, NEAR_ME);
        AbsListView stores = (AbsListView) find(main, R.id.ll_retailer_nearme);
        App.runUntil(() -> stores.getVisibility() == View.VISIBLE && stores.getChildCount() > 1, 20000);

        // The distance is 25 miles in metres, 25 × 1609.344 = 40233.6, the radius named in the
        // comment below.
        assertTrue(sentSince(before).contains("getLocation category=stores&lat=39.0985&lon=-94.5805&distance=40233.6"));
        // one pin at each of the eight stores within 25 miles, named by its retailer
        Set<String> pins = new HashSet<>();
        // Each pin becomes "title lat,lon" in a set, so two markers with the same title and
        // position count once toward the eight.
        for (Marker pin : map(main, R.id.mv_nearme).getMarkers()) {
            pins.add(pin.getTitle() + " " + pin.getPosition().latitude + "," + pin.getPosition().longitude);
        }
        assertEquals(8, pins.size());
        assertTrue(pins.contains("Brew & Bean 39.0985,-94.5805"));
        assertTrue(pins.contains("Gadget Hub 39.246,-94.659"));
        // the nearest store first, with its distance and its retailer's number of coupons
        assertEquals("53 ft away\nBrew & Bean\n2\n", App.texts(stores.getChildAt(1)));

        // Child 1 is read as the nearest store, and the click passes the same position 1 so that
        // the view and the position agree.
        stores.performItemClick(stores.getChildAt(1), 1, 1);
        App.runUntil(() -> screen(main).contains("Free pastry with any coffee"), 20000);
        assertTrue(screen(main).contains("Buy 5 coffees, get 1 free"));
    }

    @Test
    public void nearMeTabWithLocationOffOffersTheLocationSettings() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network disabled before the app starts, the Near me tab has no
        // provider to use.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityMain main = home(null, null);

        tab(main, NEAR_ME);
        App.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(App.texts(ask.getWindow().getDecorView())
                .contains(LanguageExperienceManager.getObjInstance().getMsgByType(4)));
        assertEquals(View.GONE, find(main, R.id.ll_retailer_nearme).getVisibility());

        // The dialog's OK must open the system location settings, checked through the next
        // activity the shadow application recorded.
        ask.findViewById(R.id.tv_popup_ok).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    // ------------------------------------------------------------------ job 15

    @Test
    public void allTabShowsEveryLiveCouponNewestFirst() {
        ActivityMain main = home(null, null);
        AbsListView grid = (AbsListView) find(main, R.id.gv_all_coupons);
        // No tab() call: All is already the shown tab once onboarding ends.
        App.runUntil(() -> grid.getChildCount() > 0, 20000);

        // the live coupons the backend sent, newest change first; the withdrawn one is not there
        assertEquals(Arrays.asList("Spring collection: $15 off $75", "Weekly ad: chargers 30% off", "$5 off $50",
                "Weekly ad: 2 for $5 cereal", "20% off jeans", "Free pastry with any coffee", "$20 off headphones",
                "Buy 5 coffees, get 1 free"), titles(grid));
        assertEquals("Spring collection: $15 off $75\nUrban Threads\nIn-store & Online\n", App.texts(grid.getChildAt(0)));
        // The table holds exactly the eight coupons listed above, so the withdrawn one was never
        // stored, not merely hidden.
        try (Cursor rows = main.getContentResolver().query(DataContract.CouponEntry.COUPON_CONTENT_URI, null, null, null, null)) {
            assertEquals(8, rows.getCount());
        }
    }

    @Test
    public void allTabLoadsTheNextFiftyWhenScrolledToTheEnd() {
        // The app is started without onboarding so that rows can be added after the backend's
        // eight arrive and before Home loads its first page.
        ActivityMain main = App.start(null);
        App.runUntil(() -> couponRows(main) == 8, 20000);
        // sixty more coupons, changed after the backend's, so they fill the first page of fifty
        try (Cursor row = main.getContentResolver().query(DataContract.CouponEntry.COUPON_CONTENT_URI, null,
                "couponID = ?", new String[]{"1008"}, null)) {
            // Coupon 1008 must exist, because every extra row is a copy of all its columns.
            row.moveToFirst();
            ContentValues[] more = new ContentValues[60];
            for (int i = 0; i < more.length; i++) {
                more[i] = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(row, more[i]);
                // Dropping _id lets the provider give each copy a new row key instead of clashing
                // with the source row.
                more[i].remove("_id");
                more[i].put("couponID", String.valueOf(5000 + i));
                more[i].put("title", "Extra " + i);
                // i = 0 gives 10:59 and i = 59 gives 10:00, so Extra 0 is the newest and the first
                // page of fifty holds Extra 0 to Extra 49.
                more[i].put("modifiedDatetime", String.format("2099-01-01T10:%02d:00", 59 - i));
            }
            main.getContentResolver().bulkInsert(DataContract.CouponEntry.COUPON_CONTENT_URI, more);
        }
        onboardToHome(main, null);
        AbsListView grid = (AbsListView) find(main, R.id.gv_all_coupons);
        App.runUntil(() -> grid.getChildCount() > 0, 20000);
        assertEquals(50, grid.getAdapter().getCount());

        // Selecting item 49 reaches the end of the first page; the expected total of 68 is those
        // 50, plus the 10 remaining extras, plus the backend's 8.
        grid.setSelection(49);
        App.runUntil(() -> grid.getAdapter().getCount() == 68, 20000);
        App.run(500);
        // After scrolling to the last item, the final laid out cell must be the oldest backend
        // coupon, the last one in the All order.
        grid.setSelection(67);
        App.run(500);
        assertEquals("Buy 5 coffees, get 1 free\nBrew & Bean\nIn-store only\n",
                App.texts(grid.getChildAt(grid.getChildCount() - 1)));
    }

    // ------------------------------------------------------------------ job 16

    @Test
    public void endingSoonTabShowsTheCouponsEndingWithinAWeekSoonestFirst() {
        ActivityMain main = home(null, null);

        tab(main, ENDING_SOON);
        AbsListView grid = (AbsListView) find(main, R.id.gv_endingsoon_coupons);
        App.runUntil(() -> grid.getChildCount() > 0, 20000);

        // no sponsor coupon, nothing that ends later than in seven days
        assertEquals(Arrays.asList("Free pastry with any coffee", "20% off jeans", "Weekly ad: chargers 30% off",
                "Weekly ad: 2 for $5 cereal", "$20 off headphones"), titles(grid));
        // Child 0 is the soonest to end and reads LAST DAY, while child 4, the last of the five,
        // is six days out.
        assertTrue(App.texts(grid.getChildAt(0)).startsWith("LAST DAY\n"));
        assertTrue(App.texts(grid.getChildAt(1)).startsWith("2 DAYS LEFT\n"));
        assertTrue(App.texts(grid.getChildAt(4)).startsWith("6 DAYS LEFT\n"));
    }

    // ------------------------------------------------------------------ job 17

    @Test
    public void weeklyDealsTabShowsTheCircularsWhichOpenOnTheirStores() {
        ActivityMain main = home(new double[]{39.0985, -94.5805}, null);

        tab(main, WEEKLY_DEALS);
        AbsListView grid = (AbsListView) find(main, R.id.gv_weeklydeals_coupons);
        App.runUntil(() -> grid.getChildCount() > 0, 20000);
        assertEquals(Arrays.asList("Weekly ad: chargers 30% off", "Weekly ad: 2 for $5 cereal"), titles(grid));

        int before = backend.requests().size();
        // The first circular is clicked; the wait then ends once the detail list holds its two
        // stores, matching the two markers checked below.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        App.runUntil(() -> find(main, R.id.ll_retailer_coupon_detail) != null
                && ((ViewGroup) find(main, R.id.ll_retailer_coupon_detail)).getChildCount() == 2, 20000);
        // a circular opens on its stores' map, with no description tab
        assertTrue(sentSince(before).contains("getLocation category=stores&lat=39.0985&lon=-94.5805&distance=40233.6&retailerId=103"));
        assertEquals(View.GONE, find(main, R.id.tv_cd_tab_description).getVisibility());
        assertEquals(View.VISIBLE, find(main, R.id.rl_location).getVisibility());
        assertTrue(texts(main, R.id.ll_retailer_coupon_detail).contains("310 W 47th St, Kansas City, MO 64112"));
        assertEquals(2, map(main, R.id.mv_location).getMarkers().size());
    }

    // ------------------------------------------------------------------ job 18

    @Test
    public void couponDetailShowsTheCodesImagesStoresAndTheGiveaway() {
        ActivityMain main = home(new double[]{39.0985, -94.5805}, null);
        AbsListView grid = (AbsListView) find(main, R.id.gv_all_coupons);
        App.runUntil(() -> grid.getChildCount() > 0, 20000);
        int before = backend.requests().size();

        // Clicking by the cell's own child index means the test does not depend on where "20% off
        // jeans" sits in the grid.
        grid.performItemClick(cell(grid, "20% off jeans"), grid.indexOfChild(cell(grid, "20% off jeans")), 0);
        // Both the loaded image and the giveaway dialog must be up before reading, since the
        // dialog appears over the finished detail screen.
        App.runUntil(() -> find(main, R.id.iv_cd_image) != null && ((ImageView) find(main, R.id.iv_cd_image)).getDrawable() != null
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);

        String detail = screen(main);
        assertTrue(texts(main, R.id.v_action_bar).contains("20% off jeans"));
        assertTrue(detail.contains("Urban Threads"));
        assertTrue(detail.contains("Online Code: JEANS20"));
        assertTrue(detail.contains("In-store Code: URB20JEANS"));
        assertTrue(detail.contains("Take 20% off any pair of jeans."));
        assertTrue(detail.contains("Excludes clearance."));
        // the retailer's giveaway is offered over it
        assertTrue(App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Claim your gift card"));
        // Dismissed so that the clicks that follow reach the detail screen and not the dialog.
        ShadowDialog.getLatestDialog().dismiss();

        find(main, R.id.iv_cd_image).performClick();
        App.run(500);
        assertEquals(View.VISIBLE, find(main, R.id.vp_circular_image_slider).getVisibility());
        // The slider shows its page counter; this coupon has two images.
        assertTrue(texts(main, R.id.vp_circular_image_slider).contains("1 of 2"));
        find(main, R.id.exit_btn).performClick();
        App.run(500);

        find(main, R.id.tv_cd_tab_location).performClick();
        // Taken from the count captured before the grid click, so the log slice covers both the
        // detail and the location tab requests.
        App.runUntil(() -> ((ViewGroup) find(main, R.id.ll_retailer_coupon_detail)).getChildCount() == 2, 20000);
        assertTrue(sentSince(before).contains("getLocation category=stores&lat=39.0985&lon=-94.5805&distance=40233.6&retailerId=102"));
        // Stores are listed nearest first, each as its distance, its address and an opening-hours
        // label.
        assertEquals("1.1 mi away\n2450 Grand Blvd, Kansas City, MO 64108\nOpening hours:\n"
                        + "4.0 mi away\n4750 Broadway Blvd, Kansas City, MO 64112\nOpening hours:\n",
                texts(main, R.id.ll_retailer_coupon_detail));
        assertEquals(2, map(main, R.id.mv_location).getMarkers().size());
    }

    // ------------------------------------------------------------------ job 19

    @Test
    public void searchFindsTheCouponsOfARetailer() {
        ActivityMain main = home(null, null);

        search(main, "grocer");
        AbsListView grid = (AbsListView) find(main, R.id.gv_search_result_coupons);
        App.runUntil(() -> grid.getChildCount() > 0, 20000);
        // "grocer" matches the Corner Grocer retailer, so both of its coupons come back, read from
        // the adapter in its order.
        assertEquals(Arrays.asList("$5 off $50", "Weekly ad: 2 for $5 cereal"), titles(grid));
        assertEquals(View.GONE, find(main, R.id.rl_no_search_result_found).getVisibility());

        // The first result opens its detail, which must name the retailer and show its in-store
        // code.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        App.runUntil(() -> find(main, R.id.tv_cd_retailer) != null && texts(main, R.id.tv_cd_retailer).contains("Corner Grocer"), 20000);
        assertTrue(screen(main).contains("In-store Code: 0425261"));
    }

    @Test
    public void searchWithoutAMatchSaysSo() {
        ActivityMain main = home(null, null);

        search(main, "snorkel");
        // find() can return null until the search screen is built, hence the null check before
        // isShown.
        App.runUntil(() -> find(main, R.id.rl_no_search_result_found) != null
                && find(main, R.id.rl_no_search_result_found).isShown(), 20000);
        // No result cells are laid out when the no-result panel is shown.
        assertEquals(0, ((AbsListView) find(main, R.id.gv_search_result_coupons)).getChildCount());
    }

    // ------------------------------------------------------------------ the way there

    /** From the first start to Home as a user goes: Tap to begin, an avatar, anonymous, favourites. */
    private static ActivityMain home(double[] device, String favouriteRetailer) {
        // The fix is set before App.start so it is already in place when the app first runs.
        if (device != null) {
            placeDevice(device[0], device[1]);
        }
        ActivityMain main = App.start(null);
        onboardToHome(main, favouriteRetailer);
        return main;
    }

    /**
     * Each click waits for the view of the next onboarding screen, because that view does not
     * exist until the screen is built.
     */
    private static void onboardToHome(ActivityMain main, String favouriteRetailer) {
        find(main, R.id.tv_tap_to_begin).performClick();
        App.runUntil(() -> find(main, R.id.nice_container) != null, 20000);
        find(main, R.id.nice_container).performClick();
        App.runUntil(() -> find(main, R.id.iv_log_in_with_anonymous) != null, 20000);
        find(main, R.id.iv_log_in_with_anonymous).performClick();
        App.runUntil(() -> find(main, R.id.favorite_retailer_list) != null
                && ((ViewGroup) find(main, R.id.favorite_retailer_list)).getChildCount() > 0, 20000);
        if (favouriteRetailer != null) {
            // The favourite is ticked through the cell's ivf_retailer view, not the whole cell.
            cell(find(main, R.id.favorite_retailer_list), favouriteRetailer).findViewById(R.id.ivf_retailer).performClick();
        }
        find(main, R.id.favorite_retailer_done_btn).performClick();
        // Home counts as ready only once the tab strip exists and the progress view is no longer
        // visible.
        App.runUntil(() -> find(main, R.id.new_tab) != null
                && find(main, R.id.progress_view).getVisibility() != View.VISIBLE, 20000);
    }

    private static void placeDevice(double lat, double lon) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Turning on GPS undoes nothing the location-off test sets, since that test never calls
        // placeDevice.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix is stamped with the current time, so it is not older than the moment the test
        // runs.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private static void tab(ActivityMain main, int index) {
        // The strip of tab views is the first child of new_tab, and index picks a tab by its
        // position in it.
        ViewGroup strip = (ViewGroup) ((ViewGroup) find(main, R.id.new_tab)).getChildAt(0);
        strip.getChildAt(index).performClick();
        App.run(200);
    }

    /** The search icon on Home's action bar, the text, Enter. */
    private static void search(ActivityMain main, String text) {
        // A down and up touch pair is sent rather than performClick, so the icon's touch handling
        // runs as it would for a finger.
        touch(find(main, R.id.rl_home_find_icon_btn));
        EditText field = (EditText) find(main, R.id.et_search);
        assertTrue(field.isShown());
        field.setText(text);
        // Only the key-down of Enter is dispatched, and that alone must submit the search.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        App.run(300);
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events share one timestamp and land at (1,1) in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        App.run(300);
    }

    /** The cell of a grid or list (direct child, or inside a scrolling container) that shows the text. */
    private static View cell(View grid, String text) {
        ViewGroup cells = (ViewGroup) grid;
        // Anything that is not a list or grid is treated as a wrapper whose first child holds the
        // cells, as with the favourites list and the hot grid.
        if (!(grid instanceof AbsListView)) {
            cells = (ViewGroup) cells.getChildAt(0);
        }
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (App.texts(cells.getChildAt(i)).contains(text)) {
                return cells.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not shown");
    }

    private static List<String> titles(AbsListView grid) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter, not the views, so items that are not laid out are included, in
        // adapter order; every item must be a VOShoplyCoupon.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((VOShoplyCoupon) grid.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static int couponRows(ActivityMain main) {
        try (Cursor rows = main.getContentResolver().query(DataContract.CouponEntry.COUPON_CONTENT_URI, null, null, null, null)) {
            // A null cursor counts as zero rows, so the wait in the paging test can poll before
            // the provider returns anything.
            return rows == null ? 0 : rows.getCount();
        }
    }

    private String sentSince(int before) {
        List<String> all = backend.requests();
        // Joins only the requests logged after index before, one per line, so contains() checks
        // can match a whole request.
        return String.join("\n", all.subList(before, all.size()));
    }

    private static GoogleMap map(ActivityMain main, int id) {
        // The id must belong to a MapView, or the cast fails.
        return ((MapView) find(main, id)).getMap();
    }

    private static View find(ActivityMain main, int id) {
        // Returns null while the view is absent, which is why the waits check for null before
        // using it.
        return main.getWindow().getDecorView().findViewById(id);
    }

    private static String texts(ActivityMain main, int id) {
        return App.texts(find(main, id));
    }

    private static String screen(ActivityMain main) {
        // Collects the text of the whole window, so a match can come from any view on screen.
        return App.texts(main.getWindow().getDecorView());
    }
}
