/*
 * Drives the app end to end under Robolectric for rewards, contests, invites, giveaways, settings
 * and help, against a stub backend. Each test first brings the app to Home through
 * startPastTapToBegin, then opens a screen with openFromMenu. It acts through clicks, touch events
 * and list item clicks, and checks three places: the screen's texts, the requests and profiles the
 * backend received, and the rows in the app's content provider. The private helpers locate views
 * by id or exact text and wait for them with App.runUntil, so a test waits for the next view
 * rather than failing while the app is still loading.
 */
package com.renraro.shoplys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.activities.ActivityYoutubePlayer;
import com.renraro.shoplys.components.switching.CustomSwitchingView;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.fragments.containers.FragmentContainerMyCards;
import com.renraro.shoplys.fragments.screens.FragmentScreenWebView;
import com.renraro.shoplys.menu.FragmentLeftNavigation;
import com.renraro.shoplys.menu.VOLeftNavigationItem;
import com.renraro.shoplys.utils.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import shoply.stubs.backend.BackendServer;

/**
 * Jobs 35 to 42: rewards (points, redeeming, earning, contests, inviting, giveaways), settings and
 * help, each reached from the app's start through Tap to begin and the left menu.
 */
@RunWith(ShoplyTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RewardsSettingsHelpJobsTest {

    /**
     * The stub backend on port 80; tests read the requests, profiles and claim counts it records
     * to check what the app sent.
     */
    private final BackendServer backend = BackendServer.start(80);

    @Test
    public void job35_seePointsAndRedeemAReward() {
        ActivityMain main = startPastTapToBegin();
        // the user has earned 600 points
        App.storeInProfile(main, DataContract.ProfileMasterEntry.COLUMN_REWARD_BALANCE, 600);
        // Storing the column is not enough; the wait holds until the logged-in user in DataManager
        // carries the new balance, so the rewards screen reads 600.
        App.runUntil(() -> DataManager.getObjInstance().getLoggedInUser().getRewardBalance() == 600, 20000);
        // Only requests after this count are checked later, so profile posts made while starting
        // cannot satisfy the redeem check.
        int sent = backend.requests().size();

        openFromMenu(main, "mm_005");
        View screen = main.getWindow().getDecorView();
        App.runUntil(() -> App.texts(screen).contains("a $10 Brew & Bean gift card"), 20000);
        String texts = App.texts(screen);
        assertTrue(texts, texts.contains("600"));
        assertTrue(texts, texts.contains("You have enough points for a store gift card. Redeem it now!"));
        // At 600 points the next target is 1000, hence 400 more.
        assertTrue(texts, texts.contains("400 more points to get a $10 Brew & Bean gift card"));

        View redeem = shown(main, R.id.tv_myrewards_redeem);
        redeem.performClick();
        // the row turns at once, so a second tap cannot spend the points again
        assertEquals(View.GONE, redeem.getVisibility());
        // The redeem spends 500: the profile the app posts carries 600 - 500 = 100.
        App.runUntil(() -> sentSince(sent).stream()
                .anyMatch(r -> r.startsWith("userProfile") && r.contains("\"rewardBalance\":100")), 20000);
        assertEquals(100, DataManager.getObjInstance().getLoggedInUser().getRewardBalance());
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        // With 100 left, the next target shown is the 500-point card, hence 400 more.
        App.runUntil(() -> App.texts(screen).contains("400 more points to get a $25 Urban Threads gift card"), 20000);
        assertEquals("100", ((TextView) shown(main, R.id.tv_myrewards_balance)).getText().toString());
        // The balance must also reach the stored profile row, read back as text.
        assertEquals("100", profileColumn(main, DataContract.ProfileMasterEntry.COLUMN_REWARD_BALANCE));
    }

    @Test
    public void job36_learnHowToEarnAndJoinAContest() throws Exception {
        ActivityMain main = startPastTapToBegin();
        openFromMenu(main, "mm_005");
        View screen = main.getWindow().getDecorView();
        // Tab 1 is the one holding the contest and the ways to earn.
        tabHost(main).getTabWidget().getChildTabViewAt(1).performClick();

        // the contest with its countdown to its end
        App.runUntil(() -> App.texts(screen).contains("Win a $100 shopping spree!"), 20000);
        // On this tab the view with the balance id shows the contest countdown.
        TextView countdown = (TextView) shown(main, R.id.tv_myrewards_balance);
        App.runUntil(() -> countdown.getText().toString().matches("\\d+ d \\d+ h \\d+ m \\d+ s"), 20000);
        String first = countdown.getText().toString();
        // Waiting for the text to change proves the countdown ticks rather than being drawn once.
        App.runUntil(() -> !countdown.getText().toString().equals(first), 20000);
        Cursor contest = main.getContentResolver().query(DataContract.Contest.CONTEST_CONTENT_URI,
                new String[]{"endDatetime"}, null, null, null);
        contest.moveToFirst();
        // The contest end is parsed in the default time zone, as no zone is set on the format.
        long end = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(contest.getString(0)).getTime();
        contest.close();
        // Splitting "2 d 3 h 15 m 40 s" by spaces gives days, hours and minutes at 0, 2 and 4, so
        // it yields 2 * 1440 + 3 * 60 + 15 = 3075 minutes.
        String[] shownLeft = countdown.getText().toString().split(" ");
        long shownMinutes = Long.parseLong(shownLeft[0]) * 24 * 60 + Long.parseLong(shownLeft[2]) * 60 + Long.parseLong(shownLeft[4]);
        long minutesLeft = (end - System.currentTimeMillis()) / 60000;
        // One minute of slack covers the clock moving between reading the text and reading the
        // time, and the seconds dropped on both sides.
        assertTrue(countdown.getText() + " for " + minutesLeft + " minutes", Math.abs(shownMinutes - minutesLeft) <= 1);

        // the slider shows the ways to earn, with the bonus values
        touch(shown(main, R.id.iv_slide));
        App.runUntil(() -> App.texts(screen).contains("Share a coupon with a friend and earn 5 points."), 20000);
        String texts = App.texts(screen);
        assertTrue(texts, texts.contains("Add a loyalty or gift card and earn 5 points."));
        assertTrue(texts, texts.contains("Use a coupon at checkout and earn 10 points."));
        assertTrue(texts, texts.contains("Invite a friend to Shoply and earn 10 points when they join."));
        // A second touch on the slider toggles it back.
        touch(shown(main, R.id.iv_slide));

        // the contest's rules, and its link
        touch(shown(main, R.id.rl_contest_action));
        App.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        View rules = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String rulesText = App.texts(rules);
        assertTrue(rulesText, rulesText.contains("One entry per checkout. Winner drawn at the end of the contest."));
        touch(rules.findViewById(R.id.tv_rule_link));
        App.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentScreenWebView, 20000);
        // Following the rules link must also close the rules dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        WebView page = (WebView) shown(main, R.id.webview);
        assertEquals("http://www.example.com/contest/spring", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void job37_inviteFriends() {
        ActivityMain main = startPastTapToBegin();
        openFromMenu(main, "mm_005");
        // The invite link ends with the user's device id; both mail and message bodies must end
        // with it.
        String link = "http://www.example.com/invite/com.renraro.shoplys?pid=shoply_invite&c=invite&af_sub1=&advertising_id="
                + DataManager.getObjInstance().getLoggedInUser().getDeviceId();

        touch(shown(main, R.id.rl_iv_social_share));
        App.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // WhatsApp is not installed
        assertFalse(popup.findViewById(R.id.share_whatsapp).isShown());

        popup.findViewById(R.id.share_mail).performClick();
        // getNextStartedActivity takes the started intents one at a time, so each read belongs to
        // the click just before it.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Join me on Shoply!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Download here:" + link));

        popup.findViewById(R.id.share_msg).performClick();
        Intent message = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto", message.getData().getScheme());
        assertTrue(message.getStringExtra("sms_body"), message.getStringExtra("sms_body").endsWith(link));

        // Facebook asks for a sign-in first and shares nothing
        popup.findViewById(R.id.share_fb).performClick();
        // Lets the app run briefly, so that a sign-in or share dialog would have had time to
        // appear.
        App.run(500);
        assertFalse(Session.getActiveSession().isOpened());
        // With no open session, no Facebook share dialog may have been shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof WebDialog);
    }

    @Test
    public void job38_claimARetailerGiveaway() {
        ActivityMain main = startPastTapToBegin();
        // Defaults to 0 when coupon 701 was never claimed, so the check below works on a fresh
        // backend.
        int claimed = backend.claimCounts().getOrDefault("701", 0);
        // a coupon of Urban Threads, which gives away gift cards
        tap(main, "20% off jeans");
        App.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        Dialog giveaway = ShadowDialog.getLatestDialog();
        touch(giveaway.findViewById(R.id.tv_claim_gift_card));

        // Waits for a second dialog, the confirmation, not the giveaway dialog still recorded as
        // latest.
        App.runUntil(() -> ShadowDialog.getLatestDialog() != giveaway && ShadowDialog.getLatestDialog().isShowing(), 20000);
        Dialog confirm = ShadowDialog.getLatestDialog();
        String texts = App.texts(confirm.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Your $10 Urban Threads gift card is waiting in My Cards."));
        // Exactly one claim reaches the backend for the tap.
        assertEquals(claimed + 1, (int) backend.claimCounts().get("701"));
        Cursor card = main.getContentResolver().query(DataContract.UserProfileCardEntry.USER_PROFILE_CARD_CONTENT_URI,
                null, "cardType = ? AND cardRetailerId = ?", new String[]{"Gift", "102"}, null);
        assertEquals(1, card.getCount());
        card.close();

        findText(confirm.getWindow().getDecorView(), "Go to My Cards").performClick();
        // My Cards opens on its gift cards
        App.runUntil(() -> !confirm.isShowing() && main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentContainerMyCards
                && tabHost(main).getCurrentTab() == 1, 20000);
    }

    @Test
    public void job39_settingsSwitchesAndReminderAreSavedToTheProfile() {
        ActivityMain main = startPastTapToBegin();
        // The profile id keys the backend's map of stored profiles.
        long id = DataManager.getObjInstance().getLoggedInUser().getProfileId();
        openFromMenu(main, "mm_006");
        View screen = main.getWindow().getDecorView();
        String texts = App.texts(screen);
        assertTrue(texts, texts.contains("Daily hot deals") && texts.contains("3 DAYS BEFORE"));

        // hot deals off
        CustomSwitchingView hotDeals = (CustomSwitchingView) shown(main, R.id.switching_view);
        assertTrue(hotDeals.isOn());
        hotDeals.performClick();
        // The backend profile must hold "N" for the switch; the user object and the stored row are
        // checked next.
        App.runUntil(() -> "N".equals(backend.profiles().get(id).get("dailyHotDeals")), 20000);
        assertEquals("N", DataManager.getObjInstance().getLoggedInUser().getDailyHotDeal());
        assertEquals("N", profileColumn(main, DataContract.ProfileMasterEntry.COLUMN_DAILY_HOT_DEAL));

        // the reminder slider moved to 5 days
        SeekBar reminder = (SeekBar) shown(main, R.id.seekBar);
        // Progress 72 is the position the app reads as 5 days.
        reminder.setProgress(72);
        // The backend holds the value as a Long, so it is compared with Long.valueOf(5); an
        // Integer 5 would not be equal.
        App.runUntil(() -> Long.valueOf(5).equals(backend.profiles().get(id).get("expiryReminder")), 20000);
        assertTrue(App.texts(screen).contains("5 DAYS BEFORE"));
        assertEquals("5", profileColumn(main, DataContract.ProfileMasterEntry.COLUMN_EXPIRY_REMINDER));

        // coming back shows what was saved
        openFromMenu(main, "mm_007");
        openFromMenu(main, "mm_006");
        assertFalse(((CustomSwitchingView) shown(main, R.id.switching_view)).isOn());
        texts = App.texts(screen);
        assertTrue(texts, texts.contains("5 DAYS BEFORE"));
    }

    @Test
    public void job39_reminderOfSixDaysShowsOnSixDays() {
        ActivityMain main = startPastTapToBegin();
        App.storeInProfile(main, DataContract.ProfileMasterEntry.COLUMN_EXPIRY_REMINDER, 6);
        App.runUntil(() -> DataManager.getObjInstance().getLoggedInUser().getExpiryReminder() == 6, 20000);

        openFromMenu(main, "mm_006");
        assertTrue(App.texts(main.getWindow().getDecorView()).contains("6 DAYS BEFORE"));
        // the thumb stands where a hand puts six days, not at the end of the bar (seven)
        assertEquals(86, ((SeekBar) shown(main, R.id.seekBar)).getProgress());
    }

    @Test
    public void job40_helpQuestionsOpenOneAtATime() {
        ActivityMain main = startPastTapToBegin();
        openFromMenu(main, "mm_007");
        View screen = main.getWindow().getDecorView();
        String texts = App.texts(screen);
        assertTrue(texts, texts.contains("What is Shoply?") && texts.contains("How do I use a coupon at the store?"));
        // Answers start closed.
        assertFalse(texts, texts.contains("show the barcode to the cashier"));

        tap(main, "How do I use a coupon at the store?");
        App.runUntil(() -> App.texts(screen).contains(
                "Tap Checkout in the menu, pick the store and the coupons you want, then show the barcode to the cashier."), 20000);
        tap(main, "What is Shoply?");
        App.runUntil(() -> App.texts(screen).contains("Shoply keeps your coupons"), 20000);
        // Opening the second question closes the first, so only one answer is shown.
        assertFalse(App.texts(screen).contains("show the barcode to the cashier"));
    }

    @Test
    public void job41_sendFeedbackOrRateTheApp() {
        ActivityMain main = startPastTapToBegin();
        openFromMenu(main, "mm_007");

        shown(main, R.id.container_feedbacks).performClick();
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // For a mailto address the scheme-specific part is the address alone.
        assertEquals("support@feedback.example", feedback.getData().getSchemeSpecificPart());
        assertEquals("Question / Feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        // five stars open the store page, two a mail on what to do better
        shown(main, R.id.iv_icon5).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.renraro.shoplys", store.getDataString());
        shown(main, R.id.iv_icon2).performClick();
        Intent better = shadowOf(main).getNextStartedActivity();
        assertEquals("support@feedback.example", better.getData().getSchemeSpecificPart());
        assertEquals("What Shoply can do better", better.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void job42_watchTheWalkthroughVideo() {
        ActivityMain main = startPastTapToBegin();
        openFromMenu(main, "mm_007");

        shown(main, R.id.play_btn).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityYoutubePlayer.class.getName(), play.getComponent().getClassName());
        // Builds the player from the very intent Home started, so its extras decide the video
        // loaded.
        ActivityYoutubePlayer player = Robolectric.buildActivity(ActivityYoutubePlayer.class, play).setup().get();
        WebView video = player.findViewById(R.id.webview_player);
        assertEquals("https://www.youtube.com/embed/Ll4m-lVc_hA", shadowOf(video).getLastLoadedUrl());
    }

    // ------------------------------------------------------------------ the user's way in

    private static String profileColumn(ActivityMain main, String column) {
        // Reads the given column of the profile table's first row as text, so numbers come back as
        // "100" or "5".
        Cursor row = main.getContentResolver().query(DataContract.ProfileMasterEntry.PROFILE_MASTER_CONTENT_URI,
                new String[]{column}, null, null, null);
        row.moveToFirst();
        String value = row.getString(0);
        row.close();
        return value;
    }

    /**
     * Walks up from the tab strip to the TabHost that holds it.
     */
    private static TabHost tabHost(ActivityMain main) {
        View view = shown(main, android.R.id.tabs);
        while (!(view instanceof TabHost)) {
            view = (View) view.getParent();
        }
        return (TabHost) view;
    }

    /** Taps the shown text's row or button, as a finger on it would. */
    private static void tap(ActivityMain main, String text) {
        // A one-slot array, because the lambda cannot assign a local variable.
        View[] found = new View[1];
        App.runUntil(() -> (found[0] = findText(main.getWindow().getDecorView(), text)) != null, 20000);
        // Climbs from the text view toward the root until something takes the tap; the loop ends
        // when the parent is no longer a View.
        for (View view = found[0]; view.getParent() instanceof View; view = (View) view.getParent()) {
            View parent = (View) view.getParent();
            // Rows of a list or grid take clicks through their AdapterView, so the row's position
            // and id are passed as the adapter reports them.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            // Otherwise the nearest ancestor with a click listener, the text view first, takes the
            // click.
            if (view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
        }
        // Reached when nothing from the text up to the root takes a click.
        throw new AssertionError("nothing to tap at " + text);
    }

    private static View findText(View view, String text) {
        // Matches the whole text exactly; a text that only contains it is not found.
        return App.find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    /** A tap as a touch: down, then up when the view took the down, as a window delivers them. */
    private static void touch(View view) {
        // Both events share the down time; the up comes 50 ms later, at point (1, 1) in the view.
        long now = SystemClock.uptimeMillis();
        // A view that refuses the down gets no up, as in a real gesture.
        if (view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0))) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        }
    }

    private List<String> sentSince(int count) {
        List<String> requests = backend.requests();
        // A view of the backend's list from the given index to the end.
        return requests.subList(count, requests.size());
    }

    /** Starts the app and goes through Tap to begin, the avatar, "anonymous" and Done to Home. */
    private static ActivityMain startPastTapToBegin() {
        ActivityMain main = App.start(null);
        Context app = main.getApplicationContext();
        // A missing "ProfileCreateFail" counts as failed, so the wait holds until creation is
        // recorded as succeeded and a user is logged in.
        App.runUntil(() -> !app.getSharedPreferences("shoply_preference", 0).getBoolean("ProfileCreateFail", true)
                && DataManager.getObjInstance().getLoggedInUser() != null, 20000);
        shown(main, R.id.tv_tap_to_begin).performClick();
        shown(main, R.id.nice_container).performClick();
        shown(main, R.id.iv_log_in_with_anonymous).performClick();
        GridView retailers = (GridView) shown(main, R.id.favorite_retailer_list);
        // Done is pressed only once the grid has retailer items.
        App.runUntil(() -> retailers.getChildCount() > 0, 20000);
        shown(main, R.id.favorite_retailer_done_btn).performClick();
        // Home is the fragment tagged mm_001.
        App.runUntil(() -> resumed(main, "mm_001"), 20000);
        // Home greets with the welcome message; the user answers "Not now"
        App.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        Dialog welcome = ShadowDialog.getLatestDialog();
        findText(welcome.getWindow().getDecorView(), "Not now").performClick();
        App.runUntil(() -> !welcome.isShowing(), 20000);
        // leaving the retailers sent the profile; the app holds the backend's answer
        App.runUntil(() -> {
            VOShoplyUser user = DataManager.getObjInstance().getLoggedInUser();
            // A static method cannot read the backend field, so it asks start(80) for the server
            // on that port.
            Map<String, Object> stored = BackendServer.start(80).profiles().get(user.getProfileId());
            return stored != null && String.valueOf(stored.get("modifiedDatetime")).equals(user.getModifiedDateTime())
                    && BackendServer.start(80).requests().stream().filter(r -> r.startsWith("userProfile")).count() >= 2;
        }, 20000);
        return main;
    }

    /** Opens the left menu from the screen's action bar and taps the entry with the menu id. */
    private static void openFromMenu(ActivityMain main, String menuId) {
        shown(main, R.id.main_action_bar_icon_btn).performClick();
        FragmentLeftNavigation drawer = (FragmentLeftNavigation) main.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // The menu's list is read only once the drawer is open.
        App.runUntil(drawer::isDrawerOpen, 20000);
        ListView menu = (ListView) shown(main, R.id.lv_drawer);
        int position = 0;
        // Finds the adapter position whose item has the menu id; entries are matched by id, not by
        // place.
        while (!((VOLeftNavigationItem) menu.getAdapter().getItem(position)).getMenuItemId().equals(menuId)) {
            position++;
        }
        menu.performItemClick(menu.getChildAt(position), position, position);
        // Each menu entry's fragment is tagged with its menu id, so the wait holds until the
        // drawer has closed and that fragment is resumed.
        App.runUntil(() -> !drawer.isDrawerOpen() && resumed(main, menuId), 20000);
    }

    private static boolean resumed(ActivityMain main, String tag) {
        // Both lookups must succeed: the fragment exists and has reached resumed.
        return main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).isResumed();
    }

    /** Waits until a view with the id is shown, and returns it. */
    private static View shown(ActivityMain main, int id) {
        View[] found = new View[1];
        // Searches the whole window under the decor view, so views in the main layout are found,
        // not those in dialogs.
        App.runUntil(() -> (found[0] = find(main.getWindow().getDecorView(), id)) != null, 20000);
        return found[0];
    }

    private static View find(View view, int id) {
        return App.find(view, v -> v.getId() == id);
    }
}
