/*
 * End-to-end Robolectric tests that drive the app through the card and checkout screens as a user
 * would, then check what the screen shows, what the content provider stores and which requests
 * reached the stub backend returned by BackendServer.start(80). Every test first goes through
 * signInWithFacebookAt, which sets a GPS fix, opens the Facebook session by hand and fills the
 * main field that all view helpers read. The view, find, tapText and findText helpers pick the
 * topmost shown view, so a screen stacked over another is the one read or tapped. await wraps
 * App.runUntil and, on a timeout, reports the screen text, the stored card rows and the last
 * backend requests. Backend request counts are taken before an action, so later assertions see
 * only the requests that action caused.
 */
package com.renraro.shoplys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.renraro.shoplys.activities.ActivityMain;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.renraro.shoplys.dao.DataContract;

import com.mirasense.scanditsdk.ScanditSDKAutoAdjustingBarcodePicker;
import com.mirasense.scanditsdk.interfaces.ScanditSDKListener;
import com.mirasense.scanditsdk.interfaces.ScanditSDKOverlay;

import org.json.JSONObject;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.lang.reflect.Field;
import java.util.Map;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import shoply.stubs.backend.BackendServer;

/**
 * Each test gets a 360 by 640 dp xhdpi screen; the exact text and child-position assertions below
 * are written against the layout this gives.
 */
@RunWith(ShoplyTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CardCheckoutJobsTest {

    /**
     * Set by signInWithFacebookAt; every helper that reads the window needs it, so each test must
     * sign in first.
     */
    private ActivityMain main;

    /**
     * Searches the whole window, hidden views included, and leaves the choice among several
     * matches to find.
     */
    private View view(int id) {
        return find(main.getWindow().getDecorView(), id);
    }

    /** The topmost shown view with this id, else the first one. */
    private static View find(View root, int id) {
        // Collects every view with the id in depth-first tree order, where a later entry is drawn
        // over an earlier one, so scanning from the end returns the topmost shown match. Example:
        // a hidden list at index 0 and a shown one at index 1 gives index 1.
        java.util.List<View> all = new java.util.ArrayList<>();
        collect(root, id, all);
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).isShown()) {
                return all.get(i);
            }
        }
        // When none is shown, the first in tree order is still returned so a caller can check
        // isShown or read it; null only when no view has the id.
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Unlike App.texts and App.find, this walk does not stop at hidden views, so hidden matches
     * are collected too.
     */
    private static void collect(View v, int id, java.util.List<View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), id, out);
            }
        }
    }

    /**
     * True only when the view exists and it and all its ancestors are visible; tests poll this
     * through await while fragments come and go.
     */
    private boolean shown(int id) {
        View v = view(id);
        return v != null && v.isShown();
    }

    /**
     * Starts the app and gets past Tap to begin, the avatar and the profile screen as a user does,
     * signing in with Facebook (the session is opened by the test, as the Facebook app would), then
     * skips the favourite retailers to Home.
     */
    private void signInWithFacebook() {
        // The backend's getLocation request in the checkout test is expected to carry exactly
        // these coordinates.
        signInWithFacebookAt(39.0997, -94.5783);
    }

    /** The same, with the device's location fix at the given place. */
    private void signInWithFacebookAt(double lat, double lon) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are switched on before the fix is simulated, so the fix
        // comes from an enabled provider.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        moveTo(lat, lon);
        // Clears a session left by an earlier test, so the login below creates a fresh one.
        Session.setActiveSession(null);
        main = App.start(null);
        App.runUntil(() -> shown(R.id.tv_tap_to_begin), 20000);
        view(R.id.tv_tap_to_begin).performClick();
        App.runUntil(() -> shown(R.id.nice_container), 20000);
        view(R.id.nice_container).performClick();
        App.runUntil(() -> shown(R.id.iv_log_in_with_facebook), 20000);
        view(R.id.iv_log_in_with_facebook).performClick();
        // The login click creates the active session; the Graph result and the OPENED state are
        // set on it afterwards, as the Facebook app would on returning, so this order cannot
        // change.
        App.run(200);
        // A nanoTime id makes the Facebook user differ on each call, so the backend sees a new
        // user each test.
        Request.setResultForTest("me", new GraphUser(new JSONObject(java.util.Map.of(
                "id", "fb-" + System.nanoTime(), "first_name", "Card", "last_name", "Holder"))));
        Session.getActiveSession().setStateForTest(SessionState.OPENED, null);
        // Favourite retailers are skipped with Done; Home is recognised by its action bar menu
        // button.
        App.runUntil(() -> shown(R.id.favorite_retailer_done_btn), 20000);
        view(R.id.favorite_retailer_done_btn).performClick();
        App.runUntil(() -> shown(R.id.main_action_bar_icon_btn), 20000);
        // Extra time after Home appears lets its first loads finish before the test reads it.
        App.run(500);
    }

    /** The device's GPS reports this place. */
    private static void moveTo(double lat, double lon) {
        // The fix carries the current time and the given place; simulateLocation hands it to the
        // location listeners the app has registered.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Opens the left menu with the action bar's menu button and taps the item with this id. */
    private void openMenu(String id) {
        // The item position is found by menu id rather than label; it stays -1 when no item has
        // the id, and with no break the last match wins.
        ListView menu = (ListView) view(R.id.lv_drawer);
        int position = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (id.equals(((com.renraro.shoplys.menu.VOLeftNavigationItem) menu.getAdapter().getItem(i)).getMenuItemId())) {
                position = i;
            }
        }
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) view(R.id.drawer_layout);
        View nav = view(R.id.navigation_drawer);
        // The drawer is opened with the button as a user does, and the tap waits until it is fully
        // open.
        view(R.id.main_action_bar_icon_btn).performClick();
        App.runUntil(() -> drawer.isDrawerOpen(nav), 20000);
        // getChildAt takes the adapter position as a child index, which holds only while the whole
        // list is laid out without scrolling.
        menu.performItemClick(menu.getChildAt(position), position, position);
        // Waits for the drawer to close, then a second more, so the chosen screen has settled
        // before the test reads it.
        App.runUntil(() -> !drawer.isDrawerOpen(nav), 20000);
        App.run(1000);
    }

    /** The user looks at the screen for a second before the next tap (buttons ignore taps within a second of the last). */
    private static void pause() {
        // Only the looper and its clock advance, with no drawing or service delivery, to get past
        // the one-second tap guard.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** A finger's tap on a view that reacts to touches rather than clicks. */
    private static void touch(View v) {
        // Down and up are separate events 100 ms apart with the looper run between them, so a view
        // that reacts to the press and then the release sees both; (1,1) lies inside any laid-out
        // view.
        long now = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        App.run(100);
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** What a till's scanner reads from the barcode an image view shows: "FORMAT text". */
    private static String readBarcode(View imageView) throws Exception {
        // Expects the image view to hold a BitmapDrawable; its pixels go to ZXing, whose result
        // gives e.g. "CODE_128 0425261". TRY_HARDER makes the reader search more thoroughly, and
        // decode throws when it finds no barcode.
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) imageView).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), Map.of(DecodeHintType.TRY_HARDER, true));
        return result.getBarcodeFormat() + " " + result.getText();
    }

    /** With cards shown: "+" opens the retailer grid again, and a retailer opens the add-card pod. */
    private void openAddCardPod(String retailer) {
        // The wait lets the card stack from the previous add settle; the + icon reacts to touches,
        // hence touch rather than performClick.
        App.run(1200);
        touch(view(R.id.iv_add_my_card));
        App.run(300);
        tapText(retailer);
        // The pod counts as open once the card detail pager is shown.
        await(() -> shown(R.id.vp_card_detail));
    }

    /** Runs until the condition holds; a timeout tells what the screen shows. */
    private void await(java.util.function.BooleanSupplier condition) {
        try {
            // On a timeout the message adds the shown texts, the stored card rows and up to the
            // last four backend requests; Math.max keeps the sublist start at 0 when fewer than
            // four were sent.
            App.runUntil(condition, 20000);
        } catch (AssertionError e) {
            throw new AssertionError("timed out; the screen shows:\n" + screen() + "rows " + cardRows()
                    + "\nlast requests " + BackendServer.start(80).requests().subList(Math.max(0, BackendServer.start(80).requests().size() - 4), BackendServer.start(80).requests().size()), e);
        }
    }

    private String screen() {
        // Only shown text views with text, one per line, from the whole window.
        return App.texts(main.getWindow().getDecorView());
    }

    /** Taps the shown item that carries this text, as a finger on it would. */
    private void tapText(String text) {
        // The text view found is the topmost one; its label is usually not clickable itself, so
        // the tap goes to the nearest ancestor with a click listener, and the loop needs some
        // ancestor to have one.
        View target = findText(main.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " on screen:\n" + screen(), target);
        while (!target.hasOnClickListeners()) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /** The topmost shown view with this text: the last one in drawing order. */
    private static View findText(View v, String text) {
        // Hidden subtrees are skipped at once.
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            // Children are searched last to first, the reverse of drawing order, and a parent only
            // after its children, so the first hit is the topmost match.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // contentEquals compares the displayed characters, so styled text matches its plain
        // string.
        return v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? v : null;
    }

    private List<String> cardRows() {
        List<String> rows = new ArrayList<>();
        // Each stored card becomes "type retailer number symbology pin=..." so a test compares one
        // string, e.g. "Loyalty 101 4000123412341234 CODE128 pin=null"; a null pin column reads as
        // null and prints as "null".
        try (Cursor c = main.getContentResolver().query(DataContract.UserProfileCardEntry.USER_PROFILE_CARD_CONTENT_URI, null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("cardType")) + " " + c.getString(c.getColumnIndexOrThrow("cardRetailerId"))
                        + " " + c.getString(c.getColumnIndexOrThrow("cardNumber")) + " " + c.getString(c.getColumnIndexOrThrow("cardSymbology")) + " pin=" + c.getString(c.getColumnIndexOrThrow("cardPinNumber")));
            }
        }
        return rows;
    }

    private static List<String> profileRequests(int from) {
        // Keeps only userProfile requests recorded at or after index from; tests pass the count
        // taken before an action to see just the profile uploads it caused.
        List<String> all = BackendServer.start(80).requests();
        List<String> out = new ArrayList<>();
        for (String r : all.subList(from, all.size())) {
            if (r.startsWith("userProfile")) {
                out.add(r);
            }
        }
        return out;
    }

    private int rewardBalance() {
        // Reads the balance from the first profile row; assertTrue fails the test when the table
        // has no row. Tests await this reaching 5 or 15.
        try (Cursor c = main.getContentResolver().query(DataContract.ProfileMasterEntry.PROFILE_MASTER_CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(c.getColumnIndexOrThrow(DataContract.ProfileMasterEntry.COLUMN_REWARD_BALANCE));
        }
    }

    /** The camera's scan, as the Scandit picker hands it to the listeners on its overlay. */
    private static void scan(ScanditSDKOverlay overlay, String barcode, String symbology) throws Exception {
        // The overlay's private listener list is read by reflection and each listener gets
        // didScanBarcode, as the picker would call it on a read.
        Field listeners = ScanditSDKOverlay.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        // The list is copied first, so a listener that changes the list while it is called does
        // not disturb the loop.
        for (Object listener : new ArrayList<>((List<?>) listeners.get(overlay))) {
            ((ScanditSDKListener) listener).didScanBarcode(barcode, symbology);
        }
    }

    private static ScanditSDKOverlay shownScanner(View root) {
        // The picker is expected as the container's first child; both checks make the simulated
        // scan reach a scanner the user would see running.
        View frame = find(root, R.id.fl_barcode_scanner_container);
        assertTrue("the scanner is open", frame.isShown());
        ScanditSDKAutoAdjustingBarcodePicker picker = (ScanditSDKAutoAdjustingBarcodePicker) ((android.view.ViewGroup) frame).getChildAt(0);
        assertTrue(picker.isScanning());
        return picker.getOverlayView();
    }

    @Test
    public void loyaltyCardsAreAddedByTypingAndByScanWithTheBonus() throws Exception {
        // Signs in at the default place.
        signInWithFacebook();
        openMenu("mm_003");
        String grid = screen();
        // The grid lists the card-type tiles, then the retailers in this order; the exact joined
        // text fails on any change of order or label.
        assertTrue(grid, grid.contains("Loyalty Cards\nGift Cards\nCreate Your Own\nBrew & Bean\nCorner Grocer\nGadget Hub\nUrban Threads"));
        // Requests counted from here exclude the uploads made during sign-in.
        int before = BackendServer.start(80).requests().size();

        // typed: the number in the pod, then Add
        tapText("Corner Grocer");
        // The pod shows Add once the number field holds text; with it empty, the later pod offers
        // Scan.
        await(() -> shown(R.id.vp_card_detail));
        ((TextView) view(R.id.et_card_detail_id)).setText("4000123412341234");
        assertEquals("Add", ((TextView) view(R.id.tv_add_card)).getText().toString());
        view(R.id.tv_add_card).performClick();
        // The add is complete when the pod has closed and the balance has reached 5, the add-card
        // bonus.
        await(() -> !shown(R.id.vp_card_detail) && rewardBalance() == 5);
        // The typed card is stored with retailer id 101, CODE128 and no pin.
        assertEquals(List.of("Loyalty 101 4000123412341234 CODE128 pin=null"), cardRows());
        List<String> sent = profileRequests(before);
        // The first profile upload after the add carries the new card list; the last one carries
        // the bonus, so at least these two are sent in this order.
        assertTrue(sent.get(0), sent.get(0).contains("\"loyaltyCards\":[{\"dateAdded\":"));
        assertTrue(sent.get(0), sent.get(0).contains("\"cardNumber\":\"4000123412341234\",\"retailerID\":\"101\",\"symbology\":\"CODE128\"}]"));
        assertTrue("the add-card bonus is sent", sent.get(sent.size() - 1).contains("\"rewardBalance\":5"));
        // Waits for the stack to draw the one stored card.
        await(() -> ((android.view.ViewGroup) view(R.id.rl_my_loyalty_card_container)).getChildCount() == 1);

        // scanned: "+" opens the grid again, the pod offers Scan, the camera reads the card
        openAddCardPod("Urban Threads");
        // With no number typed, the same button reads Scan and opens the camera scanner.
        assertEquals("Scan", ((TextView) view(R.id.tv_add_card)).getText().toString());
        view(R.id.tv_add_card).performClick();
        App.run(300);
        // The scan carries the UPC12 symbology, which is stored with the card.
        scan(shownScanner(main.getWindow().getDecorView()), "012345678905", "UPC12");
        // After the read, the pod comes back with the scanned number filled in.
        await(() -> shown(R.id.vp_card_detail));
        assertEquals("012345678905", ((TextView) view(R.id.et_card_detail_id)).getText().toString());
        // Counted here so only the scanned add's uploads are checked.
        int beforeScanAdd = BackendServer.start(80).requests().size();
        view(R.id.tv_add_card).performClick();
        await(() -> cardRows().size() == 2);
        App.run(500);
        assertTrue(cardRows().toString(), cardRows().contains("Loyalty 102 012345678905 UPC12 pin=null"));
        // Exactly one profile upload follows the second add: the card list, with no second bonus
        // on the same day, so the balance stays 5.
        assertEquals("one bonus a day: no second post", 1, profileRequests(beforeScanAdd).size());
        assertEquals(5, rewardBalance());

        // the stack shows both cards; a tap shows the card's number and its barcode
        android.view.ViewGroup stack = (android.view.ViewGroup) view(R.id.rl_my_loyalty_card_container);
        // The stack container is kept and its children counted; it gains one child per stored
        // card.
        await(() -> stack.getChildCount() == 2 && stack.isShown());
        // With two cards, index 1 holds the scanned card, as the detail's first line checks.
        stack.getChildAt(1).performClick();
        await(() -> shown(R.id.vp_my_card_detail));
        assertTrue(App.texts(view(R.id.vp_my_card_detail)).startsWith("012345678905\n"));
        // The stored UPC12 card is drawn as a UPC-A barcode, which ZXing reports as UPC_A.
        assertEquals("UPC_A 012345678905", readBarcode(view(R.id.iv_barcode)));

        // a typed number that CODE128 cannot hold: its detail shows no barcode, not the last card's
        openAddCardPod("Gadget Hub");
        ((TextView) view(R.id.et_card_detail_id)).setText("4711-\u20ac");
        // The number contains a character outside CODE128, so no barcode can be made for it.
        view(R.id.tv_add_card).performClick();
        // Both the stored rows and the stack must reach three before the detail is opened.
        await(() -> cardRows().size() == 3 && stack.getChildCount() == 3);
        // With three cards, index 1 now shows the new card, as the detail's first line checks.
        stack.getChildAt(1).performClick();
        assertTrue(App.texts(view(R.id.vp_my_card_detail)).startsWith("4711-\u20ac\n"));
        // The image view keeps a BitmapDrawable but with no bitmap, so the barcode of the card
        // viewed before is not shown.
        assertNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) view(R.id.iv_barcode)).getDrawable()).getBitmap());
    }

    @Test
    public void giftCardIsAddedWithItsPinAndDeleted() throws Exception {
        // The same sign-in as the loyalty test, then the gift card grid.
        signInWithFacebook();
        openMenu("mm_003");
        // Gift Cards switches the grid to gift retailers; the test waits for a retailer name to
        // appear.
        tapText("Gift Cards");
        await(() -> screen().contains("Brew & Bean"));
        // Counted after the grid loads so only the add's uploads are checked.
        int before = BackendServer.start(80).requests().size();
        tapText("Brew & Bean");
        // Only the gift pod has a PIN field, so waiting on it also proves the gift pod opened.
        await(() -> shown(R.id.et_card_detail_pin));
        ((TextView) view(R.id.et_card_detail_id)).setText("6006491234");
        ((TextView) view(R.id.et_card_detail_pin)).setText("4321");
        view(R.id.tv_add_card).performClick();
        // The add is complete when one row is stored and the pod has closed.
        await(() -> cardRows().size() == 1 && !shown(R.id.vp_card_detail));
        // The gift card keeps its PIN; retailer id 104 and CODE128 come with it.
        assertEquals(List.of("Gift 104 6006491234 CODE128 pin=4321"), cardRows());
        String sent = profileRequests(before).get(0);
        // The upload sends an empty loyalty list followed by the gift list holding the new card
        // with its PIN.
        assertTrue(sent, sent.contains("\"loyaltyCards\":[],\"giftCards\":[{\"dateAdded\":"));
        assertTrue(sent, sent.contains("\"cardNumber\":\"6006491234\",\"pinNumber\":\"4321\",\"retailerID\":\"104\",\"symbology\":\"CODE128\"}]"));

        // the card in the gift stack shows its PIN; Delete card asks first, then removes it
        android.view.ViewGroup stack = (android.view.ViewGroup) view(R.id.rl_my_loyalty_card_container);
        await(() -> stack.isShown() && stack.getChildCount() == 1);
        stack.getChildAt(0).performClick();
        await(() -> shown(R.id.vp_my_card_detail));
        // The detail text is compared exactly: number, PIN line and the delete label, each on its
        // own line.
        assertEquals("6006491234\nPin # 4321\nDelete card\n", App.texts(view(R.id.vp_my_card_detail)));
        assertEquals("CODE_128 6006491234", readBarcode(view(R.id.iv_barcode)));
        // Counted here so only the delete's upload is checked.
        int beforeDelete = BackendServer.start(80).requests().size();
        view(R.id.iv_delete_btn).performClick();
        // The latest dialog is the confirmation opened by the delete button; it names the card by
        // its retailer.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(App.texts(confirm.getWindow().getDecorView()), App.texts(confirm.getWindow().getDecorView()).contains("Brew & Bean Card"));
        confirm.findViewById(R.id.tv_popup_ok).performClick();
        // Confirming removes the stored row and closes the detail.
        await(() -> cardRows().isEmpty() && !shown(R.id.vp_my_card_detail));
        sent = profileRequests(beforeDelete).get(0);
        // The delete upload reports a card count of 0 and an empty gift list.
        assertTrue(sent, sent.contains("\"cardsCount\":0") && sent.contains("\"giftCards\":[]"));
        // The gift retailer grid is shown again.
        await(() -> screen().contains("Brew & Bean"));
    }

    @Test
    public void checkoutAtANearbyStoreShowsCouponAndCardBarcodesAndGivesTheBonus() throws Exception {
        // The default place sets both the getLocation coordinates and the distances shown.
        signInWithFacebook();
        int before = BackendServer.start(80).requests().size();
        openMenu("mm_004");
        // The store list is ready when Corner Grocer shows with its distance.
        await(() -> screen().contains("Corner Grocer\n0.3 mi away"));
        assertTrue(BackendServer.start(80).requests().subList(before, BackendServer.start(80).requests().size())
                .contains("getLocation category=stores&lat=39.0997&lon=-94.5783&distance=40233.6"));
        // The list starts with the title and each store's count and distance, with the 739 ft
        // store before the one 0.3 mi away.
        assertTrue(screen(), screen().startsWith("Checkout\n2\nBrew & Bean\n739 ft away\n2\nCorner Grocer\n0.3 mi away\n"));

        tapText("Corner Grocer");
        // The store screen is ready once the checkout button and both of its coupons are shown.
        await(() -> shown(R.id.iv_checkout_btn) && screen().contains("$5 off $50") && screen().contains("Weekly ad: 2 for $5 cereal"));
        view(R.id.iv_checkout_btn).performClick();
        // The till summary shows the coupon count and the first coupon with its code, which the
        // barcode image must encode.
        await(() -> shown(R.id.tv_confirm) && screen().contains("Coupons: 2\n$5 off $50\n0425261\n"));
        assertEquals("CODE_128 0425261", readBarcode(view(R.id.iv_redeem_barcode)));
        // Next moves to the second coupon; its code and barcode are checked the same way.
        view(R.id.next_btn).performClick();
        await(() -> screen().contains("Weekly ad: 2 for $5 cereal\n0425262\n"));
        assertEquals("CODE_128 0425262", readBarcode(view(R.id.iv_redeem_barcode)));

        // no card for the store yet: the empty pod leads to My Cards, and back at the till the new card shows
        tapText("You have no Loyalty card for this store yet.");
        await(() -> shown(R.id.gv_loyalty_cards) && screen().contains("Corner Grocer"));
        tapText("Corner Grocer");
        await(() -> shown(R.id.vp_card_detail));
        ((TextView) view(R.id.et_card_detail_id)).setText("4000123412341234");
        view(R.id.tv_add_card).performClick();
        // The add is complete when the pod closes and one card row is stored.
        await(() -> !shown(R.id.vp_card_detail) && cardRows().size() == 1);
        // Back leaves the card grid and returns to the till summary, which now shows the new card.
        main.onBackPressed();
        await(() -> !shown(R.id.gv_loyalty_cards) && shown(R.id.tv_confirm));
        View loyaltyPod = view(R.id.vp_loyalty_card_in_checkout);
        assertTrue(App.texts(loyaltyPod), App.texts(loyaltyPod).contains("Loyalty Card\n4000123412341234"));
        // The card's barcode is looked up inside the loyalty pod, as the id may also exist
        // elsewhere.
        assertEquals("CODE_128 4000123412341234", readBarcode(find(loyaltyPod, R.id.iv_barcode_card)));

        // "It worked!": the congrats panel and the checkout bonus on top of the add-card bonus
        pause();
        view(R.id.tv_confirm).performClick();
        await(() -> shown(R.id.tv_total_point));
        // 15 is the add-card bonus of 5 plus 10 for the checkout, both on screen and in the stored
        // profile.
        assertEquals("15", ((TextView) view(R.id.tv_total_point)).getText().toString());
        assertEquals(15, rewardBalance());

        // "Back home" leads back to the store list
        touch(view(R.id.rl_backhome));
        await(() -> !shown(R.id.tv_total_point) && shown(R.id.lv_store_list));
        assertTrue(screen(), screen().contains("Corner Grocer\n0.3 mi away"));
    }

    @Test
    public void mallProximityOffersShowWhenAGeofenceSaysTheUserIsInAMall() throws Exception {
        // 250 m north of Crown Center (a 200 m fence): near enough for its fence to be registered
        int before = BackendServer.start(80).requests().size();
        // The start point is near enough to the mall for its fence to be fetched but outside it.
        signInWithFacebookAt(39.08445, -94.5816);
        assertTrue(BackendServer.start(80).requests().subList(before, BackendServer.start(80).requests().size())
                .contains("getLocation category=geofences&lat=39.08445&lon=-94.5816&distance=100"));
        // The fetched mall's name is kept in shared preferences; the mall cart stays hidden while
        // the user is outside.
        assertEquals("Crown Center", main.getSharedPreferences("GEOFENCE_KEY_MALLS", 0).getString("GEOFENCE_KEY_MALLNAMES", null));
        assertEquals(false, shown(R.id.rl_geofence_checkout));

        // the user walks into the mall while Home is open
        moveTo(39.0822, -94.5816);
        // The walk into the mall is seen when the app records that a geofence notification
        // arrived.
        await(() -> main.getSharedPreferences("GEOFENCE_PREFERENCES", 0).getBoolean("GEOFENCE_NOTIFICATION_RECEIVED", false));

        // Home shows the mall cart; it opens the mall's offers
        await(() -> shown(R.id.rl_geofence_checkout));
        // Counted here so only the offers request is checked.
        int beforeOffers = BackendServer.start(80).requests().size();
        touch(view(R.id.rl_geofence_checkout));
        // Waiting for list children as well as the list makes sure rows are laid out before their
        // text is read.
        await(() -> shown(R.id.lv_proximitymall_coupon) && ((ListView) view(R.id.lv_proximitymall_coupon)).getChildCount() > 0);
        assertTrue(BackendServer.start(80).requests().subList(beforeOffers, BackendServer.start(80).requests().size())
                .contains("getLocation category=mallCoupons&lat=39.0822&lon=-94.5816&distance=100"));
        // The offers are grouped by retailer, each row showing the retailer then the offer text.
        assertEquals("Corner Grocer\nSave $5 on a grocery purchase of $50 or more.\n"
                + "Corner Grocer\nThis week's circular deal on family-size cereal.\n"
                + "Urban Threads\nTake 20% off any pair of jeans.\n"
                + "Urban Threads\nSponsored: $15 off the new spring collection.\n", App.texts(view(R.id.lv_proximitymall_coupon)));

        // an offer opens the till summary with its barcode
        ListView list = (ListView) view(R.id.lv_proximitymall_coupon);
        // Position 2 is the jeans offer; the child index equals the position while all rows fit on
        // screen.
        list.performItemClick(list.getChildAt(2), 2, 2);
        await(() -> shown(R.id.tv_confirm) && screen().contains("Coupons: 1\n20% off jeans\n"));
        // The till summary shows only this offer, and its barcode encodes the offer's code.
        assertEquals("CODE_128 URB20JEANS", readBarcode(view(R.id.iv_redeem_barcode)));
    }
}
