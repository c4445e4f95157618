/*
 * Each test starts the app through App, waits with App.runUntil until a condition holds (rows in
 * the content provider, text on screen, the drawer's state, the fragment in the container), then
 * checks what the screen shows, the backend's recorded profiles and requests, or whether the
 * activity is finishing. laterStart first waits for the first start's stored data and clears the
 * first-time flag, so a second App.start opens Home. Tests share the backend, while each test
 * begins with fresh app state.
 */
package com.renraro.shoplys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.menu.FragmentLeftNavigation;
import com.renraro.shoplys.utils.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import shoply.stubs.backend.BackendServer;

/** Jobs 1 to 5: start, master data, the signed-in profile in the menu, the left menu, Back. */
@RunWith(ShoplyTestRunner.class)
public class ShellJobsTest {

    /**
     * Menu keys in the order of the drawer's rows; tapping row pos should show
     * ApplicationShoply.getMainScreen(MENU[pos]) in the container.
     */
    private static final String[] MENU = {"mm_001", "mm_003", "mm_004", "mm_005", "mm_006", "mm_007"};

    @Test
    public void firstStartShowsTapToBegin() {
        ActivityMain main = App.start(null);
        View screen = main.getWindow().getDecorView();
        // Both tables must have rows: the first start has then stored the registered profile and
        // the downloaded coupons.
        App.runUntil(() -> rows(DataContract.ProfileMasterEntry.PROFILE_MASTER_CONTENT_URI) > 0
                && rows(DataContract.CouponEntry.COUPON_CONTENT_URI) > 0, 20000);

        assertTrue(App.texts(screen).contains("Tap to begin"));
        // the anonymous registration of the first start gave the profile row the backend's id
        assertTrue(BackendServer.start(80).profiles().containsKey(profileId()));
        // The retailer master that DataManager holds after the download should have exactly four
        // entries.
        assertEquals(4, DataManager.getObjInstance().getRetailerMaster().size());
    }

    @Test
    public void laterStartShowsHomeWithHotCoupons() {
        ActivityMain main = laterStart(null);
        View screen = main.getWindow().getDecorView();
        // The Hot tab's label exists only once the tabs are built; clicking earlier would pass
        // null to click and fail.
        App.runUntil(() -> find(screen.findViewById(R.id.new_tab), "Hot") != null, 20000);

        click(find(screen.findViewById(R.id.new_tab), "Hot"));
        App.runUntil(() -> App.texts(screen).contains("20% off jeans"), 20000);
        String shown = App.texts(screen);
        assertTrue(shown, shown.contains("$5 off $50"));
        assertTrue(shown, shown.contains("Free pastry with any coffee"));
        assertFalse(shown, shown.contains("Weekly ad: chargers 30% off"));
        // The request must begin with the profile id followed by "&", so a different id that only
        // starts with the same digits does not match: for id 12, "profileId=123&..." is rejected.
        assertTrue(BackendServer.start(80).requests().stream()
                .anyMatch(r -> r.startsWith("refreshContent profileId=" + profileId() + "&")));
    }

    @Test
    public void splashHandsPushActionAndDeepLinkToMain() {
        // The launch intent carries both a push action with its value and a deep link; the coupon
        // text appears first, and the other text is expected only after Back.
        Intent launch = new Intent().putExtra("Action", "CouponDetail").putExtra("Value", "1007")
                .setData(Uri.parse("http://shoply.example/coupon?param=1003@share"));
        ActivityMain main = laterStart(launch);
        View screen = main.getWindow().getDecorView();
        App.runUntil(() -> App.texts(screen).contains("20% off jeans"), 20000);

        main.onBackPressed();
        App.runUntil(() -> App.texts(screen).contains("Free pastry with any coffee"), 20000);
    }

    @Test
    public void menuShowsProfileAndOpensEachScreen() {
        ActivityMain main = laterStart(null);
        View screen = main.getWindow().getDecorView();
        // each screen in turn, then Home again
        for (int i = 0; i <= MENU.length; i++) {
            int pos = i % MENU.length;
            // The previous pass's drawer closes asynchronously, so each pass waits for a visible
            // menu button and a closed drawer before tapping.
            App.runUntil(() -> menuButton(screen) != null && !drawer(main).isDrawerOpen(), 20000);
            menuButton(screen).performClick();
            App.runUntil(() -> drawer(main).isDrawerOpen(), 20000);
            // The profile header is checked only on the first opening.
            if (i == 0) {
                String header = App.texts(screen.findViewById(R.id.navigation_drawer));
                assertTrue(header, header.contains("Anonymous") && header.contains("Points"));
            }
            ListView rows = screen.findViewById(R.id.lv_drawer);
            rows.performItemClick(rows.getChildAt(pos), pos, pos);
            App.runUntil(() -> !drawer(main).isDrawerOpen()
                    && shown(main) == ApplicationShoply.getMainScreen(MENU[pos]) && shown(main).isResumed(), 20000);
            assertTrue(rows.isItemChecked(pos));
        }
    }

    @Test
    public void backClosesMenuThenTwiceLeaves() {
        ActivityMain main = laterStart(null);
        View screen = main.getWindow().getDecorView();
        App.runUntil(() -> menuButton(screen) != null && !drawer(main).isDrawerOpen(), 20000);
        menuButton(screen).performClick();
        App.runUntil(() -> drawer(main).isDrawerOpen(), 20000);

        main.onBackPressed();
        App.runUntil(() -> !drawer(main).isDrawerOpen(), 20000);
        assertFalse(main.isFinishing());

        // With the drawer closed, the first Back only shows the press-again toast; the next one
        // finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.toast_press_again_to_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * A start after the first one: the first start (this process's) registered the user and stored
     * the content, then the app cleared its first-time flag as it does once the user is past Tap
     * to begin.
     */
    private static ActivityMain laterStart(Intent extras) {
        App.runUntil(() -> rows(DataContract.ProfileMasterEntry.PROFILE_MASTER_CONTENT_URI) > 0
                && rows(DataContract.CouponEntry.COUPON_CONTENT_URI) > 0, 20000);
        // This must come after the wait; only then does App.start go to Home instead of Tap to
        // begin.
        ApplicationShoply.setFirstTime(false);
        return App.start(extras);
    }

    private static View menuButton(View screen) {
        View button = screen.findViewById(R.id.main_action_bar_icon_btn);
        // A hidden button counts as absent, so waits treat it as not ready yet.
        return button != null && button.isShown() ? button : null;
    }

    private static FragmentLeftNavigation drawer(ActivityMain main) {
        return (FragmentLeftNavigation) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    private static Fragment shown(ActivityMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static long profileId() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                DataContract.ProfileMasterEntry.PROFILE_MASTER_CONTENT_URI, null, null, null, null)) {
            // Callers wait until the profile table has rows; on an empty table moveToFirst returns
            // false and the row read fails.
            cursor.moveToFirst();
            return new VOShoplyUser(cursor).getProfileId();
        }
    }

    private static int rows(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Taps the view, or its nearest parent that takes taps. */
    private static void click(View view) {
        // Assumes some ancestor has a click listener; the root's parent is not a View, so the cast
        // would fail there.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // Matches whole, case-sensitive text only: "Hot" does not match "Hot deals".
        return App.find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }
}
