/*
 * Robolectric tests that drive ActivityMain through first-run onboarding. Each test taps real
 * views, polls the main looper with App.runUntil, and then checks four things: what the stub
 * backend received, the shared preferences, rows read through the content resolver, and which
 * fragment fills R.id.container. The helpers chain together: startRegistered waits for anonymous
 * registration, toProfileScreen builds on it to reach the profile screen, and pickerGrid, tapCard
 * and touchIndexLetter work the retailer picker. One backend instance is shared by every test, so
 * profileSentAfter reads only requests logged after a count the test took just before acting.
 */
package com.renraro.shoplys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.fragments.containers.FragmentContainerHome;
import com.renraro.shoplys.fragments.screens.FragmentAvatarSelection;
import com.renraro.shoplys.fragments.screens.FragmentScreenPrivacyPolicy;
import com.renraro.shoplys.fragments.screens.FragmentScreenSelectFavoriteRetailer;
import com.renraro.shoplys.fragments.screens.FragmentScreenTaptoBegin;
import com.renraro.shoplys.fragments.screens.FragmentScreenUserProfileSetup;
import com.renraro.shoplys.fragments.screens.FragmentScreenYourFavoriteRetailer;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import shoply.stubs.backend.BackendServer;

/** Jobs 6 to 12: first-run onboarding, the profile, the policy pages and favourite retailers. */
@RunWith(ShoplyTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnboardingJobsTest {

    /**
     * Static, so it starts once on port 80 and is shared by all tests. Its request log and stored
     * profiles are not reset between tests, which is why tests record requests().size() before an
     * action instead of expecting an empty log.
     */
    private static final BackendServer BACKEND = BackendServer.start(80);

    @Test
    public void firstLaunchRegistersAnonymouslyAndShowsTapToBegin() throws Exception {
        ActivityMain main = App.start(null);
        // Registration runs asynchronously after launch, so the test polls for up to 20000 ms
        // until the shopper id appears in the default preferences.
        App.runUntil(() -> dp().getString("SP_KEY_SHOPPER_ID", null) != null, 20000);

        long id = Long.parseLong(dp().getString("SP_KEY_SHOPPER_ID", null));
        Map<String, Object> stored = BACKEND.profiles().get(id);
        assertEquals("Anonymous", stored.get("profileType"));
        // Log entries are "userProfile " followed by a JSON body, matched here by substring. The
        // registration request must carry profileID -1 and type Anonymous, while the id stored
        // above comes from the backend's profile map.
        assertTrue(BACKEND.requests().stream().anyMatch(r -> r.startsWith("userProfile ")
                && r.contains("\"profileID\":-1") && r.contains("\"profileType\":\"Anonymous\"")));
        // row() joins the listed columns with spaces, so id, type and full name must all match on
        // one line, for example "42 Anonymous Anonymous".
        assertEquals(id + " Anonymous Anonymous", row(DataContract.ProfileMasterEntry.PROFILE_MASTER_CONTENT_URI,
                null, "profileID", "profileType", "fullName"));
        // The default is true, so this passes only if the app actually wrote false.
        assertFalse(sp().getBoolean("ProfileCreateFail", true));
        assertTrue(shown(main) instanceof FragmentScreenTaptoBegin);
        assertTrue(App.texts(main.findViewById(R.id.container)).contains("Tap to begin"));
    }

    @Test
    public void tapToBeginThenChooseNaughtyExperience() {
        ActivityMain main = startRegistered();
        main.findViewById(R.id.tv_tap_to_begin).performClick();
        App.runUntil(() -> shown(main) instanceof FragmentAvatarSelection, 20000);
        assertTrue(dp().getBoolean("TaptoBeginPressed", false));

        main.findViewById(R.id.iv_choose_experience_question_mark).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_container_choose_experience).getVisibility());
        // The explanation pager fills its pages later, so the test waits for the "nice" page text
        // instead of asserting at once.
        App.runUntil(() -> App.texts(main.findViewById(R.id.vp_choose_experience))
                .contains(main.getString(R.string.choose_experience_page_nice)), 20000);
        main.findViewById(R.id.iv_choose_experience_dismiss).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.fl_container_choose_experience).getVisibility());

        main.findViewById(R.id.naughty_container).performClick();
        App.runUntil(() -> shown(main) instanceof FragmentScreenUserProfileSetup, 20000);
        // Choosing the naughty side stores 2 under user_language in the app-named preferences
        // file.
        assertEquals(2, sp().getInt("user_language", -1));
        assertEquals(main.getString(R.string.toast_devil_open_in_offline_mode),
                LanguageExperienceManager.getObjInstance().getMsgByType(0));
        assertTrue(App.texts(main.findViewById(R.id.container)).contains(main.getString(R.string.actionbar_yourprofile)));
    }

    @Test
    public void tapToBeginAfterAFailedProfileCreationIsRecordedWhenOnline() {
        ActivityMain main = startRegistered();
        // The failure flag is forced on before the tap; the test checks only that the tap still
        // reaches avatar selection and records TaptoBeginPressed.
        sp().edit().putBoolean("ProfileCreateFail", true).commit();
        main.findViewById(R.id.tv_tap_to_begin).performClick();
        App.runUntil(() -> shown(main) instanceof FragmentAvatarSelection, 20000);
        assertTrue(dp().getBoolean("TaptoBeginPressed", false));
    }

    @Test
    public void privacyPolicyAndTermsOpenFromTapToBegin() {
        ActivityMain main = startRegistered();
        main.findViewById(R.id.tv_privacy).performClick();
        App.runUntil(() -> shown(main) instanceof FragmentScreenPrivacyPolicy, 20000);
        WebView page = main.findViewById(R.id.webview);
        // The shadow reports the URL the WebView was asked to load; nothing is fetched.
        assertEquals("http://www.retail-app.example/privacy.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(App.texts(main.findViewById(R.id.container)).contains(main.getString(R.string.actionbar_privacy_policy)));

        // Back returns to tap-to-begin, and terms then reuse the same policy fragment class with a
        // different URL and title.
        main.onBackPressed();
        App.runUntil(() -> shown(main) instanceof FragmentScreenTaptoBegin, 20000);
        main.findViewById(R.id.tv_terms).performClick();
        App.runUntil(() -> shown(main) instanceof FragmentScreenPrivacyPolicy, 20000);
        assertEquals("http://www.retail-app.example/termsofuse.html",
                shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(App.texts(main.findViewById(R.id.container)).contains(main.getString(R.string.actionbar_term_of_use)));
    }

    @Test
    public void anonymousProfileThenPickFavouriteRetailers() throws Exception {
        ActivityMain main = toProfileScreen();
        String id = dp().getString("SP_KEY_SHOPPER_ID", null);
        main.findViewById(R.id.iv_log_in_with_anonymous).performClick();
        GridView grid = pickerGrid(main);
        assertEquals("SKIP", text(main, R.id.favorite_retailer_btn_text));

        EditText search = main.findViewById(R.id.et_search_retailer);
        search.setText("gad");
        // Lowercase "gad" leaves exactly one of the four cards, Gadget Hub, so the filter ignores
        // case and matches substrings.
        assertEquals(1, grid.getAdapter().getCount());
        search.setText("");
        assertEquals(4, grid.getAdapter().getCount());
        // Touching 'U' moves the selection to Urban Threads, the last of the four in alphabetical
        // order.
        touchIndexLetter(main, 'U');
        assertEquals(3, grid.getSelectedItemPosition()); // Brew & Bean, Corner Grocer, Gadget Hub, Urban Threads

        // Urban Threads is tapped twice, so it toggles off again and only Gadget Hub stays
        // selected; that one pick turns the button from SKIP to DONE.
        tapCard(grid, "Gadget Hub");
        tapCard(grid, "Urban Threads");
        tapCard(grid, "Urban Threads");
        assertEquals("DONE", text(main, R.id.favorite_retailer_btn_text));

        int before = BACKEND.requests().size();
        main.findViewById(R.id.favorite_retailer_done_btn).performClick();
        JSONObject sent = profileSentAfter(before);
        assertEquals(Long.parseLong(id), sent.getLong("profileID"));
        JSONArray favourites = sent.getJSONArray("favoriteRetailers");
        assertEquals(1, favourites.length());
        // Retailer id 103 must be the stub's id for Gadget Hub, because it is the only favourite
        // left.
        assertEquals("103", favourites.getJSONObject(0).getString("retailerID"));
        assertTrue(shown(main) instanceof FragmentContainerHome);
        assertFalse(sp().getBoolean("first_time", true));
        // The local table must agree with the request: exactly one favourite row, with id 103.
        assertEquals("103", row(DataContract.RetailerMasterEntry.RETAILER_MASTER_CONTENT_URI, "isFavourite = 1", "retailerId"));
    }

    @Test
    public void facebookSignInUpgradesTheAnonymousProfile() throws Exception {
        ActivityMain main = toProfileScreen();
        long id = Long.parseLong(dp().getString("SP_KEY_SHOPPER_ID", null));
        // the anonymous profile's expiry reminder is Never (0)
        App.storeInProfile(main, DataContract.ProfileMasterEntry.COLUMN_EXPIRY_REMINDER, 0);
        // The sign-in copies the expiry reminder into its request, so the test waits until
        // DataManager's logged-in user holds 0 before tapping.
        App.runUntil(() -> DataManager.getObjInstance().getLoggedInUser().getExpiryReminder() == 0, 20000);
        int before = BACKEND.requests().size();
        main.findViewById(R.id.iv_log_in_with_facebook).performClick();
        // Gives the login flow 200 ms to start and open a session before the test supplies the
        // result.
        App.run(200);

        // The user signs in on Facebook's own screen.
        Request.setResultForTest("me", new GraphUser(new JSONObject(
                "{\"id\":\"fb-4711\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@example.com\"}")));
        // Marking the session OPENED fires the app's session callback, which asks for "me" and
        // gets the canned user set just above.
        Session.getActiveSession().setStateForTest(SessionState.OPENED, null);

        JSONObject sent = profileSentAfter(before);
        assertEquals(id, sent.getLong("profileID"));
        assertEquals("Facebook", sent.getString("profileType"));
        // The same profileID is sent with switchProfileType Y, so the anonymous profile is
        // converted rather than a new one created.
        assertEquals("Y", sent.getString("switchProfileType"));
        assertEquals("fb-4711", sent.getString("facebookID"));
        assertEquals(0, sent.getInt("expiryReminder"));
        App.runUntil(() -> shown(main) instanceof FragmentScreenSelectFavoriteRetailer, 20000);
        assertEquals("Facebook", BACKEND.profiles().get(id).get("profileType"));
        assertEquals(id + " Facebook Ann Lee", row(DataContract.ProfileMasterEntry.PROFILE_MASTER_CONTENT_URI,
                null, "profileID", "profileType", "fullName"));
        assertEquals("fb-4711", dp().getString("SP_KEY_FACEBOOK_USER_ID", null));
        // The drawer header loads the name later, hence the poll.
        App.runUntil(() -> "Ann Lee".equals(text(main.findViewById(R.id.navigation_drawer), R.id.tv_profile_setup)), 20000);
    }

    @Test
    public void profileFromLeftMenuHeaderThenRemoveFavouriteRetailer() throws Exception {
        ActivityMain main = toProfileScreen();
        main.findViewById(R.id.iv_log_in_with_anonymous).performClick();
        tapCard(pickerGrid(main), "Corner Grocer");
        int before = BACKEND.requests().size();
        main.findViewById(R.id.favorite_retailer_done_btn).performClick();
        profileSentAfter(before);

        // The left menu's header (the drawer's slide needs draw passes, which the host does not make).
        View menu = main.findViewById(R.id.navigation_drawer);
        assertEquals("Anonymous", text(menu, R.id.tv_profile_setup));
        assertEquals("1", text(menu, R.id.tv_fav_retailer_count));
        // Clicking the header opens the profile screen directly, even though the drawer never
        // visibly slides open.
        menu.findViewById(R.id.tv_profile_setup).performClick();
        App.runUntil(() -> shown(main) instanceof FragmentScreenUserProfileSetup, 20000);
        View screen = main.findViewById(R.id.container);
        assertEquals("Anonymous", text(screen, R.id.tv_profile_name));
        assertEquals("1", text(screen, R.id.tv_fav_retailer_count));

        screen.findViewById(R.id.ll_profile_data_favourites).performClick();
        App.runUntil(() -> shown(main) instanceof FragmentScreenYourFavoriteRetailer, 20000);
        ListView list = main.findViewById(R.id.favorite_retailer_list);
        App.runUntil(() -> list.getChildCount() == 1, 20000);
        View row = list.getChildAt(0);
        assertEquals("Corner Grocer", text(row, R.id.tv_retailer_name));

        // Swipe the row left to uncover its delete button.
        View delete = row.findViewById(R.id.view_delete);
        // A leftward swipe from x 300 to x 100 over 100 ms, built from down, move and up events at
        // the same y.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 30, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 30, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 30, 0));
        // The row counts as open only when the item view is shifted left by exactly the delete
        // button's width.
        App.runUntil(() -> row.findViewById(R.id.view_item).getX() == -delete.getWidth(), 20000);
        assertEquals(View.VISIBLE, delete.getVisibility());
        before = BACKEND.requests().size();
        delete.performClick();

        // Deleting the last favourite sends a profile whose favorites array is empty.
        assertEquals(0, profileSentAfter(before).getJSONArray("favoriteRetailers").length());
        App.runUntil(() -> list.getAdapter().getCount() == 0, 20000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_retailer_view).getVisibility());
        assertEquals(LanguageExperienceManager.getObjInstance().getMsgByType(19), text(main, R.id.no_retailer_view));
        // row() returns an empty string when no row matches, so this proves no retailer is still
        // flagged as a favourite.
        assertEquals("", row(DataContract.RetailerMasterEntry.RETAILER_MASTER_CONTENT_URI, "isFavourite = 1", "retailerId"));
    }

    // ------------------------------------------------------------------ steps

    /** Launches the app and waits for the first-launch registration. */
    private static ActivityMain startRegistered() {
        ActivityMain main = App.start(null);
        // The default is true for ProfileCreateFail, so this waits both for an id and for the app
        // to record a successful creation.
        App.runUntil(() -> dp().getString("SP_KEY_SHOPPER_ID", null) != null
                && !sp().getBoolean("ProfileCreateFail", true), 20000);
        return main;
    }

    /** Tap to begin, then the Angel experience: the profile screen of the first run. */
    private static ActivityMain toProfileScreen() {
        ActivityMain main = startRegistered();
        main.findViewById(R.id.tv_tap_to_begin).performClick();
        App.runUntil(() -> shown(main) instanceof FragmentAvatarSelection, 20000);
        main.findViewById(R.id.nice_container).performClick();
        App.runUntil(() -> shown(main) instanceof FragmentScreenUserProfileSetup, 20000);
        return main;
    }

    private static GridView pickerGrid(ActivityMain main) {
        App.runUntil(() -> shown(main) instanceof FragmentScreenSelectFavoriteRetailer, 20000);
        GridView grid = main.findViewById(R.id.favorite_retailer_list);
        // tapCard only searches laid-out child views, so this waits until the adapter is set and
        // all four cards exist as children.
        App.runUntil(() -> grid.getAdapter() != null && grid.getChildCount() == 4, 20000);
        return grid;
    }

    private static void tapCard(GridView grid, String retailerName) {
        // Only attached children are scanned; if the name is absent, an AssertionError is thrown
        // instead of the test silently tapping nothing.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (retailerName.equals(text(grid.getChildAt(i), R.id.tv_retailer_name))) {
                grid.getChildAt(i).findViewById(R.id.ivf_retailer).performClick();
                return;
            }
        }
        throw new AssertionError("no card " + retailerName);
    }

    /** Touches the A–Z strip at the letter and lets go. */
    private static void touchIndexLetter(ActivityMain main, char letter) {
        View strip = main.findViewById(R.id.vc_azindexer);
        // Aims at the middle of the letter's band, as if the strip were split evenly into 26
        // bands. For example, with height 520, 'U' has index 20, giving 520 × 20.5 / 26 = 410.
        float y = strip.getHeight() * ((letter - 'A') + 0.5f) / 26;
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        // The selected-letter bubble is checked while the finger is still down, before ACTION_UP
        // is sent.
        assertEquals(String.valueOf(letter), text(main, R.id.tv_selected_index));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
        App.run(100);
    }

    /** The flat profile of the first userProfile request the backend received after the given count. */
    private static JSONObject profileSentAfter(int before) throws Exception {
        // A one-element array because the lambda cannot assign a local variable.
        String[] found = new String[1];
        App.runUntil(() -> {
            List<String> requests = BACKEND.requests();
            // Each poll rescans from the given count and stops at the first userProfile entry, so
            // later requests are ignored.
            for (int i = before; i < requests.size() && found[0] == null; i++) {
                if (requests.get(i).startsWith("userProfile ")) {
                    found[0] = requests.get(i).substring("userProfile ".length());
                }
            }
            return found[0] != null;
        }, 20000);
        // Gives the app 300 ms to handle the backend's reply, so that callers' UI and database
        // checks see the result.
        App.run(300);
        // Only the nested "profile" object is returned, not the whole request body.
        return new JSONObject(found[0]).getJSONObject("profile");
    }

    // ------------------------------------------------------------------ reading

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences sp() {
        // The app keeps some keys in this named file and others in the default preferences (dp),
        // so each key must be read from the matching one.
        return app().getSharedPreferences("shoply_preference", Context.MODE_PRIVATE);
    }

    private static SharedPreferences dp() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static Fragment shown(ActivityMain main) {
        // "Shown" means whatever fragment currently occupies the main container.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View parent, int id) {
        // String.valueOf turns null text into "null" rather than throwing.
        return String.valueOf(((android.widget.TextView) parent.findViewById(id)).getText());
    }

    private static String text(ActivityMain main, int id) {
        // Searches from the decor view so that views outside the container, such as the drawer,
        // are found.
        return text(main.getWindow().getDecorView(), id);
    }

    /** The columns of the rows that match, space-separated, one row a line. */
    private static String row(android.net.Uri uri, String selection, String... columns) {
        StringBuilder out = new StringBuilder();
        // A null selection returns every row; try-with-resources closes the cursor.
        try (Cursor cursor = app().getContentResolver().query(uri, columns, selection, null, null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    out.append(i > 0 ? " " : "").append(cursor.getString(i));
                }
                // Rows are separated by newlines, with none after the last, so a single match
                // reads as one plain line.
                out.append(cursor.isLast() ? "" : "\n");
            }
        }
        return out.toString();
    }
}
