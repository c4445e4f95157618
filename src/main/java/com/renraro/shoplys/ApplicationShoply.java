/*
 * Sets up process-wide state when the app process starts. onCreate registers crash reporting and
 * loads the menu, then fills DataManager from cached content-provider tables in a fixed order:
 * retailer master, first-run refresh, rewards, config and giveaways. It then registers an
 * anonymous profile on first run, builds the menu-id to screen map and starts the Swirl SDK. Every
 * static preference helper below reads the context saved first, so none of them may run before
 * onCreate. Preferences live in the private "shoply_preference" file and hold the first-run flag,
 * the language, per-bonus reward dates and the saved retailer id list.
 */
package com.renraro.shoplys;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.fragments.containers.FragmentContainerCheckOut;
import com.renraro.shoplys.fragments.containers.FragmentContainerHelpFeedback;
import com.renraro.shoplys.fragments.containers.FragmentContainerHome;
import com.renraro.shoplys.fragments.containers.FragmentContainerMyCards;
import com.renraro.shoplys.fragments.containers.FragmentContainerRewards;
import com.renraro.shoplys.fragments.containers.FragmentContainerSettings;
import com.renraro.shoplys.fragments.screens.FragmentScreenUserProfileSetup;
import com.renraro.shoplys.report.ExceptionHandler;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.MenuManager;
import com.briveto.sdk.Beacon;
import com.briveto.sdk.Placement;
import com.briveto.sdk.Region;
import com.briveto.sdk.Swirl;
import com.briveto.sdk.SwirlDelegate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ApplicationShoply extends Application {
    public static final String TAG = ApplicationShoply.class.getSimpleName();
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else because isFirstTime, called further down, and the helpers
        // used by other classes all dereference this field.
        context = getApplicationContext();
        // Crash reports: uncaught exceptions are written to files, and those of earlier runs mailed.
        if (ExceptionHandler.register(this)) ExceptionHandler.submitStackTraces();
        //begin[debug]
        java.util.Date d = new java.util.Date();
        Log.i("ApplicationShoply onCreate[ShoplyLifeCyle]:", d.getTime() + "");
        //end[debug]
        MenuManager.getObjInstance().loadMenuListFromAssets();
        displayMetrics = new DisplayMetrics();

        /**
         * begin[load retailer master data from local db when cached]
         */
        Cursor retailerMasterCursor = getContentResolver().query(DataContract.RetailerMasterEntry.RETAILER_MASTER_CONTENT_URI, null, null, null, null);
        // moveToNext moves a fresh cursor onto its first row, so loadRetailerMaster receives a
        // cursor already positioned on row one; a loader that calls moveToNext before reading
        // would skip that row. When nothing is cached, the no-argument overload is used instead.
        if (retailerMasterCursor != null && retailerMasterCursor.moveToNext()) {
            DataManager.getObjInstance().loadRetailerMaster(retailerMasterCursor);
        } else {
            // On an empty cursor it is closed here and again after the branch; a null cursor
            // is not closed.
            if (retailerMasterCursor != null) retailerMasterCursor.close();
            DataManager.getObjInstance().loadRetailerMaster();
        }
        if (retailerMasterCursor != null) retailerMasterCursor.close();
        /**
         * end[load retailer master data]
         */
        if (isFirstTime()) {
            DataManager.getObjInstance().refreshContent();
        }
        DataManager.getObjInstance().loadMyRewards();

        /**
         * begin[load config master data from local db, or from an empty parameter list when none is cached]
         */
        Cursor VOShoplyConfigCursor = getContentResolver().query(DataContract.ConfigParameterMasterEntry.CONFIG_PARAMETER_MASTER_CONTENT_URI, null, null, null, null);
        // There are three outcomes here. A non-empty cursor and a null cursor both go to
        // loadConfigMaster, the null one as null, and only a cursor that exists but has no rows
        // gets an empty JSONArray through loadConfigParameter. A non-empty cursor arrives sitting
        // on its first row.
        if (VOShoplyConfigCursor != null && !VOShoplyConfigCursor.moveToNext()) {
            JSONArray configParam = new JSONArray();
            DataManager.getObjInstance().loadConfigParameter(configParam);
        } else {
            DataManager.getObjInstance().loadConfigMaster(VOShoplyConfigCursor);
        }
        /**
         * end[load config master data]
         */

        /**
         * begin[load giveaway master data from local db]
         */
        Cursor VOShoplyGiveawayCursor = getContentResolver().query(DataContract.GiveAway.GIVEAWAY_CONTENT_URI, null, null, null, null);
        // The test is reversed from the config block: a null cursor or one with rows is passed on,
        // and an empty cursor loads nothing.
        if (VOShoplyGiveawayCursor == null || VOShoplyGiveawayCursor.moveToNext()) {
            DataManager.getObjInstance().loadGiveawayMaseter(VOShoplyGiveawayCursor);
        }
        /**
         * end[load giveaway master data]
         */
        if (isFirstTime()) {
            VOShoplyUser user = DataManager.getObjInstance().getLoggedInUser();
            // A profile id of -1 counts as no profile, the same as no logged-in user; either way
            // anonymous registration starts.
            if (user == null || user.getProfileId() == -1) {
                FragmentScreenUserProfileSetup.registerAnonymously();
            }
        }
        // One fragment per menu item id, created once per process and returned as the same
        // instance every time; an id with no entry, such as "mm_002", makes getMainScreen return
        // null.
        mainScreenList = new HashMap<>();
        mainScreenList.put("mm_001", FragmentContainerHome.newInstance());
        mainScreenList.put("mm_003", FragmentContainerMyCards.newInstance());
        mainScreenList.put("mm_004", FragmentContainerCheckOut.newInstance());
        mainScreenList.put("mm_005", FragmentContainerRewards.newInstance());
        mainScreenList.put("mm_006", FragmentContainerSettings.newInstance());
        mainScreenList.put("mm_007", FragmentContainerHelpFeedback.newInstance());

        // The SDK key comes from a string resource read through the context stored above. Every
        // callback below only logs, except entering and leaving a location, which show and hide
        // the SDK's content.
        Swirl.getInstance().start(this,
                ApplicationShoply.getShoplyContext().getString(R.string.swirl_key),
                null, new SwirlDelegate() {

                    @Override
                    public void onStart() {
                        Log.d(TAG, "Swirl delegate: onStart");
                    }

                    @Override
                    public void onLogin() {
                        Log.d(TAG, "Swirl delegate: onLogin");
                    }

                    @Override
                    public void onFailLogin() {
                        Log.d(TAG, "Swirl delegate: onFailLogin");
                    }

                    @Override
                    public void onChangeNetworkReachability(boolean reachability) {
                        Log.d(TAG, "Swirl delegate: onChangeNetworkReachability " + reachability);
                    }

                    @Override
                    public void onChangeLocation(Location newLocation) {
                        Log.d(TAG, "Swirl delegate: onChangeLocation " + newLocation);
                    }

                    @Override
                    public void onEnterRegions(List<Region> enteredRegions, List<Region> regionsWeAreInside) {
                        Log.d(TAG, "Swirl delegate: onEnterRegions, inside " + regionsWeAreInside.size());
                    }

                    @Override
                    public void onExitRegions(List<Region> exitedRegions, List<Region> regionsWeAreInside) {
                        Log.d(TAG, "Swirl delegate: onExitRegions, inside " + regionsWeAreInside.size());
                    }

                    @Override
                    public void onEnterBeacon(Beacon beacon) {
                        Log.d(TAG, "Swirl delegate: onEnterBeacon " + beacon);
                    }

                    @Override
                    public void onExitBeacon(Beacon beacon) {
                        Log.d(TAG, "Swirl delegate: onExitBeacon " + beacon);
                    }

                    @Override
                    public void onEnterPlacement(Placement placement, double distance) {
                        Log.d(TAG, "Swirl delegate: onEnterPlacement " + placement);
                    }

                    @Override
                    public void onExitPlacement(Placement placement, double distance) {
                        Log.d(TAG, "Swirl delegate: onExitPlacement " + placement);
                    }

                    @Override
                    public void onEnterLocation(Placement placement, double distance) {
                        Log.d(TAG, "Swirl delegate: onEnterLocation " + placement.getLocation());
                        Swirl.getInstance().showContent();
                    }

                    @Override
                    public void onExitLocation(Placement placement, double distance) {
                        Log.d(TAG, "Swirl delegate: onExitLocation " + placement.getLocation());
                        Swirl.getInstance().hideContent();
                    }

                    @Override
                    public void onReceiveContent(List<String> tags) {
                        Log.d(TAG, "Swirl delegate: onReceiveContent " + tags);
                    }

                });
    }

    private static Map<String, Fragment> mainScreenList;

    /**
     * Returns null for unknown ids and throws NullPointerException if called before onCreate has
     * built the map.
     */
    public static Fragment getMainScreen(String menuItemId) {
        return mainScreenList.get(menuItemId);
    }

    public static Context getShoplyContext() {
        return context;
    }

    private static DisplayMetrics displayMetrics;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Reads the flag with a default of true, so a fresh install, or one whose preferences were
     * cleared, reports first run until false is stored.
     */
    public static boolean isFirstTime() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shoply_preference", Context.MODE_PRIVATE);
        boolean isFirstTime = sharedPref.getBoolean("first_time", true);
        return isFirstTime;
    }

    public static void setFirstTime(boolean isFirstTime) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shoply_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("first_time", isFirstTime);
        // commit writes synchronously on the calling thread, so the value is persisted when this
        // returns.
        editor.commit();
    }

    public static void setUserLanguage(int langId) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shoply_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("user_language", langId);
        editor.commit();
    }

    public static int getUserLanguage() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shoply_preference", Context.MODE_PRIVATE);
        // -1 is returned when no language has been stored yet.
        int lang = sharedPref.getInt("user_language", -1);
        return lang;
    }

    /**
     * Maps the bonus type to the preference key holding the date of the last granted bonus of that
     * type. Types 2, 4, 5 and 6 share "sharing_common_bonus_date", so granting one restarts the
     * window for all four, while 1 and 3 each have their own key; any other type throws.
     */
    public static boolean isAbleToAddMoreRewardsWithRewardsType(int bonusType) {
        String prefKey = null;
        switch (bonusType) {
            case 1:
                prefKey = "checkout_bonus_date";
                break;
            case 2:
                prefKey = "sharing_common_bonus_date";
                break;
            case 3:
                prefKey = "addcard_bonus_date";
                break;
            case 4:
                prefKey = "sharing_common_bonus_date";
                break;
            case 5:
                prefKey = "sharing_common_bonus_date";
                break;
            case 6:
                prefKey = "sharing_common_bonus_date";
                break;
            default:
                break;
        }
        if (prefKey == null)
            throw new UnsupportedOperationException("Bonus Type is not being registered.");

        // Checking also consumes: whenever true is returned the current date is stored, so the
        // next call is judged by VOShoplyCoupon.shouldReward on that fresh date. For example, a
        // first call with type 3 finds no date, stores today and returns true.
        boolean ableToAdd = false;
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shoply_preference", Context.MODE_PRIVATE);
        String prefDate = sharedPref.getString(prefKey, null);
        if (prefDate == null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            String dateInString = VOShoplyCoupon.parseDateToString(new Date());
            editor.putString(prefKey, dateInString);
            editor.commit();
            ableToAdd = true;
        } else {
            // The stored date stays unchanged when shouldReward says no, so the window keeps
            // counting from the last granted bonus.
            boolean shouldReward = VOShoplyCoupon.shouldReward(prefDate);
            if (shouldReward) {
                SharedPreferences.Editor editor = sharedPref.edit();
                String dateInString = VOShoplyCoupon.parseDateToString(new Date());
                editor.putString(prefKey, dateInString);
                editor.commit();
                ableToAdd = true;
            }
        }
        return ableToAdd;
    }

    /**
     * Reads the ids that setUserRetailerIdToPreference joined with "-": "12-7- 3" becomes ["12",
     * "7", "3"] after trimming. The empty default gives an empty list, and an id that itself
     * contains "-" comes back split in two.
     */
    public static List<String> getAllUserRetailerIdList() {
        List<String> list = new ArrayList<>();
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shoply_preference", Context.MODE_PRIVATE);
        String arrRetailerID = sharedPref.getString("user_hot_retailer", "");
        if (!arrRetailerID.equals("")) {
            String[] temp = arrRetailerID.split("-");
            for (int i = 0; i < temp.length; i++) {
                list.add(temp[i].trim());
            }
        }
        return list;
    }

    /**
     * Joins with "-" and no leading or trailing separator, so ["12", "7"] is stored as "12-7", and
     * an empty list is stored as "", which reads back as an empty list. The new string replaces
     * the previous value entirely.
     */
    public static void setUserRetailerIdToPreference(List<String> list) {
        String s = "";
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                s += "-";
            }
            s += list.get(i);
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shoply_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("user_hot_retailer", s);
        editor.commit();
    }

    /**
     * Kept only in memory: false at process start, and changed only through
     * setApplicationForeground.
     */
    private static boolean isApplicationForeground = false;

    public static boolean isApplicationForeground() {
        return isApplicationForeground;
    }

    public static void setApplicationForeground(boolean isApplicationForeground) {
        ApplicationShoply.isApplicationForeground = isApplicationForeground;
    }

    /**
     * Returns the single DisplayMetrics object created in onCreate, shared by all callers; it is
     * null before onCreate.
     */
    public static DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }
}
