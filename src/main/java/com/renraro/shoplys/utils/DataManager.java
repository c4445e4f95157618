/*
 * Each backend call goes through callService, which builds the service URL from name and value
 * pairs. It sends a GET, or a POST when a JSON body is given, and the answer is unwrapped with
 * isOk, responseObject and responseArray. Every profile change is sent through postProfile, which
 * passes an accepted answer to saveUser. saveUser rewrites the card table, the profile row and the
 * stored shopper id, then replaces loggedInUser. refreshContent sends the profile, location and
 * last sync date; storeContent then writes each part of the answer into its table and reloads the
 * in-memory retailer master. Store lookups, profile saves and favourite changes all read the
 * retailer master, so it should be loaded before they run. It is filled from its table, or by
 * refreshContent on first run.
 */
package com.renraro.shoplys.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.briveto.sdk.AdvertisingId;
import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.activities.ActivitySplash;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.dao.SQLiteDBHelper;
import com.renraro.shoplys.data.VOShoplyCard;
import com.renraro.shoplys.data.VOShoplyConfigParameter;
import com.renraro.shoplys.data.VOShoplyContest;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.data.VOShoplyGiveaway;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.data.VOShoplyRewards;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.network.NetworkManager;
import com.renraro.shoplys.network.NetworkResponseHandler;
import com.renraro.shoplys.services.GcmIntentService;
import com.renraro.shoplys.utils.consts.ShoplyConstants;
import com.renraro.shoplys.utils.listeners.HandlerMallProximityResponse;
import com.renraro.shoplys.utils.listeners.HandlerStoresBasedOnRetailerResponse;
import com.renraro.shoplys.utils.listeners.ListenerNearMeRetailer;
import com.renraro.shoplys.utils.listeners.ListenerUserFavouriteCoupon;
import com.renraro.shoplys.utils.listeners.ListenerUserProfileSetup;
import com.renraro.shoplys.utils.notification.AngelNotificationManager;
import com.renraro.shoplys.utils.notification.DemonNotificationManager;
import com.renraro.shoplys.utils.notification.NotificationManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's data layer. It keeps the retailer master, the logged-in user, the starred coupons,
 * the giveaways and the rewards in memory, writes what the backend sends into the local tables,
 * and reaches the backend services only through NetworkManager. Every backend answer has the
 * envelope {"Status":200,"Response":...}; the callbacks run on the UI thread.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    // envelope of every backend answer
    private static final String JTAG_STATUS = "Status";
    /**
     * Only read after isOk has checked that Status equals NetworkManager.RESPONSE_OK.
     */
    private static final String JTAG_RESPONSE = "Response";

    // parts of the refreshContent answer
    private static final String JTAG_RETAILERS = "retailers";
    private static final String JTAG_COUPONS = "coupons";
    private static final String JTAG_CONFIG_PARAMETERS = "configParameters";
    private static final String JTAG_GIVEAWAYS = "giveaways";
    private static final String JTAG_CONTESTS = "contests";
    private static final String JTAG_WELCOME_MESSAGE = "welcomeMessage";
    private static final String JTAG_PROFILE = "profile";
    /**
     * When the answer has no syncDate, refreshContent stores today's date in its place.
     */
    private static final String JTAG_SYNC_DATE = "syncDate";

    // welcome message keys, and the action keys of a notification, as InAppMessageManager reads them
    private static final String JTAG_MESSAGE = "message";
    private static final String JTAG_MESSAGE_ID = "messageID";
    private static final String JTAG_BUTTONS = "buttons";
    /**
     * sendNotification copies goTo into the intent's "Action" extra, and value1 into "Value", only
     * when goTo is present.
     */
    private static final String JTAG_ACTION = "goTo";
    private static final String JTAG_ACTION_VALUE = "value1";

    /**
     * The getLocation PARAM_CATEGORY values: stores (all near-me stores, or one retailer's with
     * PARAM_RETAILER_ID), the coupons of the mall at the location, and the mall geofences.
     */
    private static final String LOCATION_STORES = "stores";
    /**
     * Sent with MALL_DISTANCE instead of the geofence range.
     */
    private static final String LOCATION_MALL_COUPONS = "mallCoupons";
    private static final String LOCATION_GEOFENCES = "geofences";
    /**
     * Metres around the location within which the mall is looked for, the radius ActivityMain
     * uses for the mall geofences.
     */
    private static final int MALL_DISTANCE = 100;

    /**
     * Written by saveUser after each accepted profile. getProfileId reads it when no user is
     * logged in.
     */
    private static final String SP_KEY_SHOPPER_ID = "SP_KEY_SHOPPER_ID";
    /**
     * Sent back to refreshContent so the backend can answer with changes only; it is empty before
     * the first sync.
     */
    private static final String SP_KEY_LAST_SYNC_DATE = "SP_KEY_LAST_SYNC_DATE";
    /**
     * Read only to fill PARAM_PROFILE_LAST_UPDATE_DATE, and empty when nothing has stored it.
     */
    private static final String SP_KEY_LAST_PROFILE_UPDATE_DATE = "SP_KEY_LAST_PROFILE_UPDATE_DATE";
    /**
     * storeContent stores the raw welcome JSON under this key and sets SP_KEY_WELCOME_MESSAGE_LOAD
     * to true in the same commit.
     */
    private static final String SP_KEY_WELCOME_MESSAGE_CONTENT = "welcomeMessageContent";
    private static final String SP_KEY_WELCOME_MESSAGE_LOAD = "welcomeMessageLoad";

    /**
     * Bundled asset with the rewards, {"rewardsList":[{rewardId, rewardImage, rewardMessage,
     * points, featuredImage, rewardRetailer}, ...]}, the same layout as the menu asset.
     */
    private static final String REWARDS_ASSET = "shoply_rewards_list.json";
    /**
     * loadMyRewards reads this array from the asset's top-level object.
     */
    private static final String JTAG_REWARDS_LIST = "rewardsList";

    /**
     * A second tap within this many milliseconds counts as a double click.
     */
    private static final long DOUBLE_CLICK_INTERVAL = 1000;
    /**
     * Starts one interval in the past so the first tap is always accepted: with now = 0, 0 -
     * (-1000) = 1000, which is not below 1000.
     */
    private static long lastClickTime = -DOUBLE_CLICK_INTERVAL;

    public static List<VOShoplyCoupon> couponList = new ArrayList<VOShoplyCoupon>();
    /**
     * Cleared and refilled in place so that listeners holding this list see the new stores.
     */
    public static List<VOShoplyRetailer> nearMeRetailerList = new ArrayList<VOShoplyRetailer>();
    /**
     * Filled by loadGiveawayMaseter and merged by storeContent, which writes the merged list back
     * to the giveaway table.
     */
    public static List<VOShoplyGiveaway> shoplyGiveaways = new ArrayList<VOShoplyGiveaway>();
    /**
     * storeContent sets this to true after inserting new coupons; this class never sets it back to
     * false.
     */
    public static boolean refreshCoupon = false;
    public static boolean isMenuclick = false;

    /**
     * Created on the first getObjInstance call with the application context, so it is not tied to
     * any activity.
     */
    private static DataManager objInstance = null;
    private Context context;

    /**
     * Null until setLoggedInUser or saveUser runs; saveUser replaces it with each user the backend
     * accepts.
     */
    private VOShoplyUser loggedInUser;
    /**
     * The advertising id found by AdvertisingIdTask, sent with each profile as PARAM_IDENTIFIER.
     */
    private String advertisingId;
    /**
     * Final and changed only in place, so the list returned by getRetailerMaster stays current.
     * Favourites are flags on its elements, not a separate list.
     */
    private final List<VOShoplyRetailer> retailerMaster = new ArrayList<VOShoplyRetailer>();
    /**
     * Refilled in place by loadFavouriteCouponList and handed to the favourite listeners.
     */
    private final List<VOShoplyCoupon> favCouponList = new ArrayList<VOShoplyCoupon>();
    /**
     * Filled only from the bundled asset by loadMyRewards.
     */
    private final List<VOShoplyRewards> rewardsList = new ArrayList<VOShoplyRewards>();

    /**
     * A LinkedHashSet keeps listeners in the order they registered and ignores a second
     * registration of the same listener.
     */
    private final Set<ListenerUserProfileSetup> profileListeners = new LinkedHashSet<ListenerUserProfileSetup>();
    private final Set<ListenerUserFavouriteCoupon> favouriteCouponListeners = new LinkedHashSet<ListenerUserFavouriteCoupon>();
    private final Set<ListenerNearMeRetailer> nearMeRetailerListeners = new LinkedHashSet<ListenerNearMeRetailer>();

    private DataManager() {
        context = ApplicationShoply.getShoplyContext();
    }

    public static DataManager getObjInstance() {
        if (objInstance == null) {
            objInstance = new DataManager();
        }
        return objInstance;
    }

    /**
     * Debounce for buttons: true when called again within DOUBLE_CLICK_INTERVAL of the last
     * accepted tap, otherwise the tap is recorded and false is returned.
     */
    public static boolean getDoubleClickButton() {
        // elapsedRealtime is not changed by clock changes, so the interval cannot go negative.
        long now = SystemClock.elapsedRealtime();
        // A rejected tap does not move lastClickTime. After a tap accepted at 5000, taps at 5600
        // and 5999 return true and one at 6000 is accepted.
        if (now - lastClickTime < DOUBLE_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Looks up the advertising id off the UI thread and keeps it for the profile; when a user is
     * logged in, the profile is sent with it at once.
     */
    public class AdvertisingIdTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Runs on the background thread because looking up the id may block.
                AdvertisingId.AdInfo adInfo = AdvertisingId.getAdvertisingIdInfo(context);
                // Returns null when the user has limited ad tracking, so no identifier is sent
                // with the profile.
                if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
                    return adInfo.getId();
                }
            } catch (Exception e) {
                // Any failure only means the profile goes without an identifier.
                Log.i(TAG, "No advertising id: " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String id) {
            // With no id, advertisingId keeps its earlier value, which may be null.
            if (id == null) {
                return;
            }
            // Set on the UI thread, where postProfile reads it.
            advertisingId = id;
            // A user who is already logged in gets the identifier sent at once. Otherwise the next
            // postProfile carries it.
            if (loggedInUser != null) {
                postProfile(loggedInUser.parseToJSONObject(), null);
            }
        }
    }

    // ------------------------------------------------------------------ user and listeners

    public VOShoplyUser getLoggedInUser() {
        return loggedInUser;
    }

    public void setLoggedInUser(VOShoplyUser user) {
        loggedInUser = user;
    }

    /**
     * Listeners are called with the current loggedInUser, which may be null. They are called over
     * a copy of the set, so a listener can remove itself during the callback.
     */
    public void onUserProfileSetupFinished() {
        for (ListenerUserProfileSetup listener : new ArrayList<ListenerUserProfileSetup>(profileListeners)) {
            listener.notifyProfileUserUpdate(loggedInUser);
        }
    }

    public void addUserProfileSetupProfileListener(ListenerUserProfileSetup listener) {
        profileListeners.add(listener);
    }

    public void removeUserProfileSetupProfileListener(ListenerUserProfileSetup listener) {
        profileListeners.remove(listener);
    }

    public void addUserFavouriteCouponListListener(ListenerUserFavouriteCoupon listener) {
        favouriteCouponListeners.add(listener);
    }

    public void removeUserFavouriteCouponListListener(ListenerUserFavouriteCoupon listener) {
        favouriteCouponListeners.remove(listener);
    }

    public void addNearMeRetailerListener(ListenerNearMeRetailer listener) {
        nearMeRetailerListeners.add(listener);
    }

    public void removeNearMeRetailerListener(ListenerNearMeRetailer listener) {
        nearMeRetailerListeners.remove(listener);
    }

    /**
     * Registers a new profile of the given type, or switches the logged-in profile to it while
     * keeping its server id, settings, balance and cards.
     */
    public void registerWithShoply(String accountType, String avatarType, NetworkResponseHandler handler) {
        // current is read before anything changes, because the answer to postProfile replaces
        // loggedInUser.
        VOShoplyUser current = loggedInUser;
        VOShoplyUser user = VOShoplyUser.newFreshInstance(accountType, avatarType);
        JSONObject profile;
        // A profile id above zero means the backend has already given this device a profile, so
        // the new type is applied to that profile instead of creating one.
        if (current != null && current.getProfileId() > 0) {
            VOShoplyUser.resetAccountForSwitchingUser(accountType, current.getProfileId(), user);
            // The favourites come from the flags on the retailer master, so they carry over to the
            // switched profile.
            user.setFavouriteRetailerList(getFavouriteRetailers());
            profile = user.parseToJSONObject(current);
        } else {
            profile = user.parseToJSONObject();
        }
        // Logs a login of the matching kind before the request goes out, so it is recorded even if
        // the request fails.
        RegisterActivityManager.getObjInstance().addActivity(
                VOShoplyUser.ACCOUNT_TYPE_FACEBOOK.equals(accountType)
                        ? RegisterActivityManager.LOGIN_FACEBOOK : RegisterActivityManager.LOGIN_ANONYMOUSLY);
        // On success, saveUser makes the backend's answer the logged-in user before the handler
        // runs.
        postProfile(profile, handler);
    }

    /**
     * Sends the logged-in user's profile and uploads the stored activity log; called when
     * ActivityMain stops.
     */
    public void sendUpdateProfile(NetworkResponseHandler handler) {
        // With no user, only the activity log is uploaded.
        if (loggedInUser != null) {
            postProfile(loggedInUser.parseToJSONObject(), handler);
        }
        uploadActivityLog();
    }

    /**
     * Saves the logged-in user's row (the profile loader then re-publishes it) and sends it.
     */
    public void updateUserProfile() {
        if (loggedInUser == null) {
            return;
        }
        // The row is matched by profileID. The new row then makes the profile loader publish the
        // changed user.
        context.getContentResolver().update(DataContract.ProfileMasterEntry.PROFILE_MASTER_CONTENT_URI,
                loggedInUser.parseToContentValues(), "profileID = ?",
                new String[]{String.valueOf(loggedInUser.getProfileId())});
        postProfile(loggedInUser.parseToJSONObject(), null);
    }

    /**
     * The card is stored once the backend has taken it; the add-card bonus follows.
     * The second argument is false at the only call site and its meaning is not visible, so it
     * is not used.
     */
    public void addMyCard(VOShoplyCard card, boolean unused, final NetworkResponseHandler handler) {
        // The handler is called at once, so callers must pass a non-null handler.
        if (loggedInUser == null) {
            handler.onFail();
            return;
        }
        // The profile sent carries the card, but the user gets it only when saveUser stores the
        // backend's answer.
        postProfile(profileWithCard(card, true), new NetworkResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Runs after saveUser, so the points go to the user the backend just returned.
                // addBonus then sends the profile a second time.
                addBonus(ShoplyConstants.REWARDS_TYPE_ADD_CARD, VOShoplyUser.BONUS_POINT_FOR_ADD_CARD);
                handler.onSuccess(response);
            }

            @Override
            public void onFail() {
                handler.onFail();
            }
        });
    }

    /**
     * On success, postProfile stores the backend's user, which no longer holds the card.
     */
    public void removeMyCard(VOShoplyCard card, NetworkResponseHandler handler) {
        if (loggedInUser == null) {
            handler.onFail();
            return;
        }
        postProfile(profileWithCard(card, false), handler);
    }

    /**
     * The logged-in user's profile JSON with the card added or removed; the user itself is left
     * as it is until the backend's answer is stored.
     */
    private JSONObject profileWithCard(VOShoplyCard card, boolean add) {
        // The card's own type decides which of the user's two lists is changed.
        boolean isGift = card.isGiftCard();
        List<VOShoplyCard> cards = isGift ? loggedInUser.getGiftCardsList() : loggedInUser.getLoyaltyCardsList();
        // The user's list is copied so it stays as it was while the JSON is built; a null list is
        // treated as empty.
        List<VOShoplyCard> changed = cards == null ? new ArrayList<VOShoplyCard>() : new ArrayList<VOShoplyCard>(cards);
        if (add) {
            changed.add(card);
        } else {
            // the card shown may be a copy from an earlier load of the user: match by number and retailer
            for (VOShoplyCard held : new ArrayList<VOShoplyCard>(changed)) {
                // Retailer ids are compared as strings, so two null ids match as "null", and 12
                // matches "12".
                if (held.getCardNumber().equals(card.getCardNumber())
                        && String.valueOf(held.getCardRetailerId()).equals(String.valueOf(card.getCardRetailerId()))) {
                    changed.remove(held);
                }
            }
        }
        // The changed list is put on the user only long enough to build the JSON; the original
        // list, which may be null, is then put back.
        setCards(isGift, changed);
        JSONObject profile = loggedInUser.parseToJSONObject();
        setCards(isGift, cards);
        return profile;
    }

    private void setCards(boolean isGift, List<VOShoplyCard> cards) {
        if (isGift) {
            loggedInUser.setGiftCardsList(cards);
        } else {
            loggedInUser.setLoyaltyCardsList(cards);
        }
    }

    /**
     * Awards the sharing bonus, at most once a day for all sources together, to Facebook profiles
     * (as the checkout bonus is).
     */
    public void shareCoupon(String source) {
        // Each sharing source has its own reward type, and addBonus checks the daily limit for
        // that type.
        int rewardsType;
        if (VOShoplyCoupon.SHARING_SOURCE_FACEBOOK.equals(source)) {
            rewardsType = ShoplyConstants.REWARDS_TYPE_SHARING_FB;
        } else if (VOShoplyCoupon.SHARING_SOURCE_WHATSAPP.equals(source)) {
            rewardsType = ShoplyConstants.REWARDS_TYPE_SHARING_WHATAPP;
        } else if (VOShoplyCoupon.SHARING_SOURCE_MESSAGE.equals(source)) {
            rewardsType = ShoplyConstants.REWARDS_TYPE_SHARING_MESSAGE;
        } else if (VOShoplyCoupon.SHARING_SOURCE_MAIL.equals(source)) {
            rewardsType = ShoplyConstants.REWARDS_TYPE_SHARING_MAIL;
        } else {
            // An unknown source earns nothing.
            return;
        }
        // The sharing bonus is used for every source; only the reward type differs.
        addBonus(rewardsType, VOShoplyUser.BONUS_POINT_FOR_SHARING_COUPON);
    }

    private void addBonus(int rewardsType, int points) {
        // Needs a logged-in user whose profile type matches the Facebook account type, ignoring
        // case, and ApplicationShoply's permission to add more rewards of this type.
        if (loggedInUser != null
                && VOShoplyUser.ACCOUNT_TYPE_FACEBOOK.equalsIgnoreCase(loggedInUser.getProfileType())
                && ApplicationShoply.isAbleToAddMoreRewardsWithRewardsType(rewardsType)) {
            // Points are added to the local user first. updateUserProfile then writes the profile
            // row and posts the profile, whose answer replaces the user.
            loggedInUser.addMyPoints(points);
            updateUserProfile();
        }
    }

    /**
     * POSTs {"profile": the flat user JSON, "identifer": advertising id} to userProfile and
     * stores the user the backend answers with.
     */
    private void postProfile(JSONObject profile, final NetworkResponseHandler handler) {
        // Body is {"profile": profile, "identifer": advertising id}; the identifier is left out
        // until AdvertisingIdTask has found one.
        JSONObject body = new JSONObject();
        try {
            body.put(NetworkManager.PARAM_PROFILE, profile);
            if (advertisingId != null) {
                body.put(NetworkManager.PARAM_IDENTIFIER, advertisingId);
            }
        } catch (JSONException e) {
            // If a put fails, it is logged and the request still goes with whatever the body
            // already holds.
            new ShoplyBaseException().ShoplyBaseException(e);
        }
        callService(NetworkManager.SERVICE_UPDATE_PROFILE, body, new NetworkResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // responseObject gives null unless Status is OK and Response is an object.
                JSONObject userJson = responseObject(response);
                VOShoplyUser user = userJson == null ? null : VOShoplyUser.newInstance(userJson);
                // An answer without a positive profile id is treated as a failure, so the handler
                // gets onFail and nothing is stored.
                if (user == null || user.getProfileId() <= 0) {
                    onFail();
                    return;
                }
                // Stored before the handler runs, so the handler already sees the new
                // loggedInUser.
                saveUser(user);
                if (handler != null) {
                    handler.onSuccess(response);
                }
            }

            @Override
            public void onFail() {
                if (handler != null) {
                    handler.onFail();
                }
            }
        });
    }

    /**
     * Stores a user from the backend: its cards, the favourite flags it set on the retailer
     * master, its profile row (which makes ActivityMain re-publish it) and its id in
     * SP_KEY_SHOPPER_ID.
     */
    private void saveUser(VOShoplyUser user) {
        ContentResolver resolver = context.getContentResolver();
        List<ContentValues> cards = new ArrayList<ContentValues>();
        addCardValues(cards, user.getLoyaltyCardsList());
        addCardValues(cards, user.getGiftCardsList());
        // All card rows are deleted, then both of the user's lists are inserted, so the card table
        // holds exactly this user's cards.
        resolver.delete(DataContract.UserProfileCardEntry.USER_PROFILE_CARD_CONTENT_URI, null, null);
        resolver.bulkInsert(DataContract.UserProfileCardEntry.USER_PROFILE_CARD_CONTENT_URI,
                cards.toArray(new ContentValues[cards.size()]));
        // Writes the in-memory master, with its current favourite flags, back to the retailer
        // table.
        resolver.bulkInsert(DataContract.RetailerMasterEntry.RETAILER_MASTER_CONTENT_URI,
                VOShoplyRetailer.parseToContentValues(retailerMaster));

        // Profile rows for other ids are deleted and this id's row is then inserted, which leaves
        // one profile row.
        String profileId = String.valueOf(user.getProfileId());
        // the table replaces a row with the same profileID, so only other profiles are deleted
        resolver.delete(DataContract.ProfileMasterEntry.PROFILE_MASTER_CONTENT_URI, "profileID != ?",
                new String[]{profileId});
        resolver.insert(DataContract.ProfileMasterEntry.PROFILE_MASTER_CONTENT_URI, user.parseToContentValues());
        // commit writes synchronously, so getProfileId can read the id right after this call.
        getPreferences().edit().putString(SP_KEY_SHOPPER_ID, profileId).commit();
        // Set last, after every table has been written.
        loggedInUser = user;
    }

    /**
     * A null list adds nothing.
     */
    private static void addCardValues(List<ContentValues> values, List<VOShoplyCard> cards) {
        if (cards != null) {
            for (VOShoplyCard card : cards) {
                values.add(card.parseToContentValues());
            }
        }
    }

    /**
     * POSTs the ACTIVITY_LOG records that RegisterActivityManager keeps to registerActivity, with
     * the session date and the install attribution, and drops the records sent once accepted.
     */
    private void uploadActivityLog() {
        // The number of records sent is kept, so that only those records are dropped after a
        // success.
        final SharedPreferences prefs = getPreferences();
        final int count;
        JSONObject body = new JSONObject();
        try {
            // A missing log reads as "[]"; unparsable log text goes to the catch and nothing is
            // sent.
            JSONArray log = new JSONArray(prefs.getString(ShoplyConstants.ACTIVITY_LOG, "[]"));
            count = log.length();
            // An empty log sends no request.
            if (count == 0) {
                return;
            }
            body.put(NetworkManager.PARAM_ACTIVITY_LOG, log);
            // The session start comes from the separate session preferences, and is empty when it
            // is not set.
            body.put(NetworkManager.PARAM_SESSION_DATE, context
                    .getSharedPreferences(ShoplyConstants.SESSION_PREFERENCE, Context.MODE_PRIVATE)
                    .getString(ShoplyConstants.ACTIVITYSESSION_START, ""));
            // The install attribution values are sent as empty strings when they were never
            // stored.
            body.put(NetworkManager.PARAM_REFERRAL_ID, prefs.getString(ShoplyConstants.INSTALL_REFERRAL_ID, ""));
            body.put(NetworkManager.PARAM_CAMPAIGN_NAME, prefs.getString(ShoplyConstants.INSTALL_CAMPAIGN_NAME, ""));
            body.put(NetworkManager.PARAM_MEDIA_SOURCE, prefs.getString(ShoplyConstants.INSTALL_MEDIA_SOURCE, ""));
        } catch (JSONException e) {
            new ShoplyBaseException().ShoplyBaseException(e);
            return;
        }
        callService(NetworkManager.SERVICE_REGISTER_ACTIVITY, body, new NetworkResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // When the answer is not OK, the log is kept whole and is sent again on the next
                // upload.
                if (!isOk(response)) {
                    return;
                }
                try {
                    // records added while the upload ran stay for the next one
                    JSONArray log = new JSONArray(prefs.getString(ShoplyConstants.ACTIVITY_LOG, "[]"));
                    JSONArray rest = new JSONArray();
                    // Drops the first count entries. If 5 were sent and 2 were added meanwhile,
                    // the log has 7 entries, and entries 5 and 6 are kept.
                    for (int i = count; i < log.length(); i++) {
                        rest.put(log.get(i));
                    }
                    prefs.edit().putString(ShoplyConstants.ACTIVITY_LOG, rest.toString()).commit();
                } catch (JSONException e) {
                    new ShoplyBaseException().ShoplyBaseException(e);
                }
            }

            @Override
            public void onFail() {
                // Nothing is removed on failure, so the same records go with the next upload.
                Log.i(TAG, "registerActivity failed, the log is kept");
            }
        });
    }

    // ------------------------------------------------------------------ retailers and favourites

    /**
     * Loads the retailer master from a cursor already on its first row.
     */
    public void loadRetailerMaster(Cursor cursor) {
        // The list is parsed before the master is cleared, so the master is only emptied once a
        // replacement exists.
        List<VOShoplyRetailer> retailers = VOShoplyRetailer.parseCursor(cursor);
        retailerMaster.clear();
        retailerMaster.addAll(retailers);
        // Each retailer in the new list gets its count from the current coupon table.
        updateCouponCounts();
    }

    /**
     * Loads the retailer master from its table; an empty table (first run) gives an empty master,
     * which refreshContent fills.
     */
    public void loadRetailerMaster() {
        Cursor cursor = context.getContentResolver().query(
                DataContract.RetailerMasterEntry.RETAILER_MASTER_CONTENT_URI, null, null, null, null);
        // A null cursor or an empty table leaves an empty master.
        if (cursor != null && cursor.moveToFirst()) {
            loadRetailerMaster(cursor);
        } else {
            retailerMaster.clear();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<VOShoplyRetailer> getRetailerMaster() {
        return retailerMaster;
    }

    /**
     * Searches the master in order and ignores case; it returns the first match, or null when
     * retailerId is null or unknown.
     */
    public VOShoplyRetailer getRetailerById(String retailerId) {
        if (retailerId == null) {
            return null;
        }
        for (VOShoplyRetailer retailer : retailerMaster) {
            if (retailerId.equalsIgnoreCase(retailer.getRetailerId())) {
                return retailer;
            }
        }
        return null;
    }

    /**
     * A new list on every call, built from the master's flags.
     */
    public List<VOShoplyRetailer> getFavouriteRetailers() {
        List<VOShoplyRetailer> favourites = new ArrayList<VOShoplyRetailer>();
        for (VOShoplyRetailer retailer : retailerMaster) {
            if (retailer.isFavourite()) {
                favourites.add(retailer);
            }
        }
        return favourites;
    }

    public boolean isAlreadyExist(VOShoplyRetailer retailer, List<VOShoplyRetailer> retailerList) {
        return VOShoplyRetailer.isRetailerIdInList(retailer.getRetailerId(), retailerList);
    }

    /**
     * Makes the favourites exactly the retailers in the list.
     */
    public void updateRetailerListForFavourite(List<VOShoplyRetailer> favouriteList, NetworkResponseHandler handler) {
        // Each retailer's flag ends up true exactly when its id is in favouriteList. With A a
        // favourite and a list of [B], B gets a date and an ADD record and A gets a REMOVE record.
        for (VOShoplyRetailer retailer : retailerMaster) {
            boolean isFavourite = VOShoplyRetailer.isRetailerIdInList(retailer.getRetailerId(), favouriteList);
            if (isFavourite && !retailer.isFavourite()) {
                // The date is set only when a retailer becomes a favourite, so retailers that stay
                // favourites keep their original date.
                retailer.setFavouriteDateAdded(new Date());
                RegisterActivityManager.getObjInstance().addActivity(RegisterActivityManager.ADD_FAVOURITE, retailer.getRetailerId());
            } else if (!isFavourite && retailer.isFavourite()) {
                RegisterActivityManager.getObjInstance().addActivity(RegisterActivityManager.REMOVE_FAVOURITE, retailer.getRetailerId());
            }
            retailer.setFavourite(isFavourite);
        }
        saveFavouriteRetailers(handler);
    }

    public void removeRetailerFromFavourite(VOShoplyRetailer retailer, NetworkResponseHandler handler) {
        // The passed retailer may be a store copy made by parseStores, so the flag is set on the
        // master's own object.
        VOShoplyRetailer masterRetailer = getRetailerById(retailer.getRetailerId());
        if (masterRetailer != null) {
            masterRetailer.setFavourite(false);
        }
        // The removal is logged even when the id is not in the master.
        RegisterActivityManager.getObjInstance().addActivity(RegisterActivityManager.REMOVE_FAVOURITE, retailer.getRetailerId());
        saveFavouriteRetailers(handler);
    }

    /**
     * Stores the master's favourite flags, gives the user its new favourites, tells the profile
     * listeners and sends the profile.
     */
    private void saveFavouriteRetailers(NetworkResponseHandler handler) {
        // The flags are saved to the table before the user check, so they last even when there is
        // no user and the handler gets onFail.
        context.getContentResolver().bulkInsert(DataContract.RetailerMasterEntry.RETAILER_MASTER_CONTENT_URI,
                VOShoplyRetailer.parseToContentValues(retailerMaster));
        if (loggedInUser == null) {
            handler.onFail();
            return;
        }
        // The user gets the new favourites and the listeners are told before the request, so the
        // screens update without waiting for the backend.
        loggedInUser.setFavouriteRetailerList(getFavouriteRetailers());
        onUserProfileSetupFinished();
        postProfile(loggedInUser.parseToJSONObject(), handler);
    }

    /**
     * Sets each master retailer's couponCount to its number of coupon rows.
     */
    private void updateCouponCounts() {
        // Ids are lower-cased on both sides, so case differences still match. Rows "abc", "ABC"
        // and "x" give abc = 2 and x = 1.
        Map<String, Integer> counts = new HashMap<String, Integer>();
        Cursor cursor = context.getContentResolver().query(DataContract.CouponEntry.COUPON_CONTENT_URI,
                new String[]{DataContract.CouponEntry.COLUMN_RETAILER_ID}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // String.valueOf turns a null id into "null", which no retailer id matches unless
                // it is itself "null".
                String retailerId = String.valueOf(cursor.getString(0)).toLowerCase();
                Integer count = counts.get(retailerId);
                counts.put(retailerId, count == null ? 1 : count + 1);
            }
            cursor.close();
        }
        for (VOShoplyRetailer retailer : retailerMaster) {
            Integer count = counts.get(String.valueOf(retailer.getRetailerId()).toLowerCase());
            // Retailers with no coupon rows get 0 instead of keeping an older count.
            retailer.setCouponCount(count == null ? 0 : count);
        }
    }

    // ------------------------------------------------------------------ location services

    /**
     * Near-me stores within ShoplyConstants.GEOFENCE_RANGE, sorted by distance, into
     * nearMeRetailerList; the near-me listeners are told before the handler.
     */
    public void loadNearMeRetailersFromService(final NetworkResponseHandler handler) {
        requestLocation(LOCATION_STORES, null, String.valueOf(ShoplyConstants.GEOFENCE_RANGE), new NetworkResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Null when the status is not OK or Response is not an array. The handler then
                // gets onFail and nearMeRetailerList keeps its old stores.
                JSONArray stores = responseArray(response);
                if (stores == null) {
                    handler.onFail();
                    return;
                }
                // true marks the copies as near-me stores for updateForNearMe.
                List<VOShoplyRetailer> retailers = parseStores(stores, true);
                nearMeRetailerList.clear();
                nearMeRetailerList.addAll(retailers);
                // The listeners are called over a copy of the set, before the handler's onSuccess.
                for (ListenerNearMeRetailer listener : new ArrayList<ListenerNearMeRetailer>(nearMeRetailerListeners)) {
                    listener.notifyProfileNearMeRetailerListUpdate(nearMeRetailerList);
                }
                handler.onSuccess(response);
            }

            @Override
            public void onFail() {
                handler.onFail();
            }
        });
    }

    public void loadStoreBasedOnLocationAndRetailerFromService(String retailerId, final HandlerStoresBasedOnRetailerResponse handler) {
        // requestLocation leaves out an empty or null retailerId, which turns this into the search
        // for all near-me stores.
        requestLocation(LOCATION_STORES, retailerId, String.valueOf(ShoplyConstants.GEOFENCE_RANGE), new NetworkResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray stores = responseArray(response);
                if (stores == null) {
                    onFail();
                    return;
                }
                // Unknown retailers' stores are left out, so the list may be shorter than the
                // answer.
                handler.onSuccess(parseStores(stores, false));
            }

            @Override
            public void onFail() {
                handler.onFail("The stores could not be loaded.");
            }
        });
    }

    /**
     * Coupons of the mall at the current location; a non-empty retailerId keeps one retailer's.
     */
    public void loadMallProximityCouponFromService(String retailerId, final HandlerMallProximityResponse handler) {
        // Looks within MALL_DISTANCE metres instead of the wider geofence range used for stores.
        requestLocation(LOCATION_MALL_COUPONS, retailerId, String.valueOf(MALL_DISTANCE), new NetworkResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray coupons = responseArray(response);
                if (coupons == null) {
                    onFail();
                    return;
                }
                // The coupons go to the handler and are not written to the coupon table.
                List<VOShoplyCoupon> couponsOfMall = VOShoplyCoupon.parseJSONArray(coupons);
                // these coupons are not stored, so their ids must not reach the next coupon insert
                VOShoplyCoupon.newcouponId = "";
                handler.onSuccess(couponsOfMall);
            }

            @Override
            public void onFail() {
                handler.onFail("The mall coupons could not be loaded.");
            }
        });
    }

    /**
     * Hands the raw answer, {"Status":200,"Response":[mall geofences]}, to the handler.
     */
    public void loadGeofenceData(int radiusMeters, NetworkResponseHandler handler) {
        // The handler gets the raw answer, so it must check Status itself.
        requestLocation(LOCATION_GEOFENCES, null, String.valueOf(radiusMeters), handler);
    }

    private void requestLocation(String category, String retailerId, String distance, NetworkResponseHandler handler) {
        // The location is read once per request, as a pair of latitude and longitude.
        double[] location = fetchCurrentLocation();
        // A null body makes every location call a GET with query parameters.
        callService(NetworkManager.SERVICE_GET_LOCATION, null, handler,
                NetworkManager.PARAM_CATEGORY, category,
                NetworkManager.PARAM_LAT, String.valueOf(location[0]),
                NetworkManager.PARAM_LON, String.valueOf(location[1]),
                NetworkManager.PARAM_DISTANCE, distance,
                NetworkManager.PARAM_RETAILER_ID, retailerId == null || retailerId.length() == 0 ? null : retailerId);
    }

    /**
     * Each store becomes a copy of its master retailer filled with the store's details; stores of
     * unknown retailers are left out.
     */
    private List<VOShoplyRetailer> parseStores(JSONArray stores, boolean isNearMe) {
        List<VOShoplyRetailer> retailers = new ArrayList<VOShoplyRetailer>();
        for (int i = 0; i < stores.length(); i++) {
            // A non-object entry gives null, and a store without a retailer id looks up null; both
            // are skipped.
            JSONObject store = stores.optJSONObject(i);
            VOShoplyRetailer master = store == null ? null
                    : getRetailerById(store.optString(VOShoplyRetailer.JTAG_RETAILER_ID, null));
            if (master == null) {
                continue;
            }
            // A copy, so the store's distance and address do not change the shared master object.
            VOShoplyRetailer retailer = new VOShoplyRetailer(master);
            retailer.updateForNearMe(store, isNearMe);
            // The copy takes the master's count, which updateCouponCounts keeps current.
            retailer.setCouponCount(master.getCouponCount());
            retailers.add(retailer);
        }
        // Sorted after filtering, so the nearest known store comes first.
        VOShoplyRetailer.sortRetailerByDistance(retailers);
        return retailers;
    }

    /**
     * The latest fix, or the last known or starting coordinates when there is none.
     */
    private double[] fetchCurrentLocation() {
        // LocationFetcher is asked for a location first, then ShoplyConstants.currentLat and
        // currentLon are returned as [lat, lon].
        new LocationFetcher(context).fetchLocation();
        return new double[]{ShoplyConstants.currentLat, ShoplyConstants.currentLon};
    }

    // ------------------------------------------------------------------ coupons and favourites

    public List<VOShoplyCoupon> getFavCouponList() {
        return favCouponList;
    }

    /**
     * Reloads the starred coupons, snapped ones included, and tells the favourite listeners.
     */
    public void loadFavouriteCouponList() {
        // Stars are stored as the string "true", which is why the query matches it as text.
        List<VOShoplyCoupon> starred = queryCoupons("isStarCoupon = ?", new String[]{"true"});
        favCouponList.clear();
        // Refilled in place, then the listeners get the same list object.
        favCouponList.addAll(starred);
        for (ListenerUserFavouriteCoupon listener : new ArrayList<ListenerUserFavouriteCoupon>(favouriteCouponListeners)) {
            listener.notifyUserFavouriteCouponUpdate(favCouponList);
        }
    }

    /**
     * The starred coupons the backend knows (snapped ones left out), without touching the cache.
     */
    public List<VOShoplyCoupon> loadOnlyFavouriteCouponList() {
        // Leaves out snapped coupons, which stay on the device; it does not change favCouponList
        // or call the listeners.
        return queryCoupons("isStarCoupon = ? AND isSnapCoupon = ?", new String[]{"true", "false"});
    }

    public List<VOShoplyCoupon> getAllCoupon() {
        return queryCoupons(null, null);
    }

    /**
     * Every query here sorts by starred date, newest first; rows without a starred date are
     * ordered by the database's NULL rules.
     */
    private List<VOShoplyCoupon> queryCoupons(String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(DataContract.CouponEntry.COUPON_CONTENT_URI,
                null, selection, selectionArgs, DataContract.CouponEntry.COLUMN_STARRED_DATETIME + " DESC");
        List<VOShoplyCoupon> coupons = VOShoplyCoupon.parseCursor(cursor);
        // The cursor is closed here after parsing, so callers get a plain list.
        if (cursor != null) {
            cursor.close();
        }
        return coupons;
    }

    /**
     * Stores the star the caller has just toggled, refreshes the favourites and sends the profile.
     */
    public void updateCouponForFavourite(VOShoplyCoupon coupon) {
        // Saved first, so the reload that follows reads the new star.
        saveCoupon(coupon);
        loadFavouriteCouponList();
        // The profile is sent only for a logged-in user; the star itself is always stored locally.
        if (loggedInUser != null) {
            postProfile(loggedInUser.parseToJSONObject(), null);
        }
    }

    /**
     * Stores stars that came from the backend (nothing is sent back).
     */
    public void updateCouponForFavourite(List<VOShoplyCoupon> coupons, NetworkResponseHandler handler) {
        for (VOShoplyCoupon coupon : coupons) {
            saveCoupon(coupon);
        }
        loadFavouriteCouponList();
        if (handler != null) {
            // Success carries an empty JSON object, because no request was made.
            handler.onSuccess(new JSONObject());
        }
    }

    private void saveCoupon(VOShoplyCoupon coupon) {
        // An update matched by couponId; a coupon with no row is not inserted.
        context.getContentResolver().update(DataContract.CouponEntry.COUPON_CONTENT_URI, coupon.parseToContentValues(),
                DataContract.CouponEntry.COLUMN_COUPON_ID + " = ?", new String[]{coupon.getCouponId()});
    }

    /**
     * Stores the user's own coupons, starred, so they show among the favourites. They stay on the
     * device: their images are local files.
     */
    public void saveSnappedCoupon(List<VOShoplyCoupon> snappedCoupons, NetworkResponseHandler handler) {
        // All coupons in this batch share one starred time, so they sort together among the
        // favourites.
        String now = VOShoplyCoupon.sdfStarredDateTime.format(new Date());
        for (VOShoplyCoupon coupon : snappedCoupons) {
            coupon.setStarCoupon(true);
            coupon.setStarredDateTime(now);
        }
        // Reset before each coupon insert, as storeContent and the mall coupon load also do.
        VOShoplyCoupon.newcouponId = "";
        VOShoplyCoupon.insertCouponListIntoDatabase(context, snappedCoupons);
        loadFavouriteCouponList();
        // Called at once, so the handler must not be null.
        handler.onSuccess(new JSONObject());
    }

    /**
     * Copies each retailer's search tags onto its coupons, which the search matches on.
     */
    public void updatesearchtag() {
        // Runs straight on the database instead of through the content provider. A coupon whose
        // retailer has no master row gets a NULL searchTag from the subquery.
        SQLiteDBHelper.getInstance().openDatabase().execSQL("UPDATE shoply_coupon SET searchTag = "
                + "(SELECT R.searchTag FROM shoply_retailer_master R WHERE R.retailerId = shoply_coupon.retailerID)");
    }

    // ------------------------------------------------------------------ config, giveaways, rewards

    /**
     * Stores the config entries (one row per configCode) and applies them.
     */
    public void loadConfigParameter(JSONArray configParameters) {
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < configParameters.length(); i++) {
            // Entries that are not objects are skipped.
            JSONObject obj = configParameters.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            VOShoplyConfigParameter parameter = new VOShoplyConfigParameter(obj, true);
            // The row for this code is deleted before the insert, so each code keeps only its
            // latest row.
            resolver.delete(DataContract.ConfigParameterMasterEntry.CONFIG_PARAMETER_MASTER_CONTENT_URI,
                    DataContract.ConfigParameterMasterEntry.COLUMN_CONFIG_CODE + " = ?", new String[]{parameter.getConfigCode()});
            resolver.insert(DataContract.ConfigParameterMasterEntry.CONFIG_PARAMETER_MASTER_CONTENT_URI,
                    parameter.parseToContentValues());
            // Applied as soon as it is stored, so the new values hold without a restart.
            applyConfigParameter(parameter);
        }
    }

    /**
     * Applies the config rows from the cursor's current row on; null is allowed.
     */
    public void loadConfigMaster(Cursor cursor) {
        // The do-while reads the current row first, so the caller must already have moved to the
        // first row; the cursor is closed here.
        if (cursor == null) {
            return;
        }
        do {
            applyConfigParameter(new VOShoplyConfigParameter(cursor));
        } while (cursor.moveToNext());
        cursor.close();
    }

    /**
     * The configCode is the name of the VOShoplyUser setting it sets.
     */
    private void applyConfigParameter(VOShoplyConfigParameter parameter) {
        String code = parameter.getConfigCode();
        String value = parameter.getConfigValue();
        // An entry with a missing code or value changes nothing.
        if (code == null || value == null) {
            return;
        }
        try {
            // Number values are trimmed first, so " 25 " gives 25. A value that is not a number is
            // logged and the old value stays.
            if (code.equals("BONUS_POINT_FOR_ADD_CARD")) {
                VOShoplyUser.BONUS_POINT_FOR_ADD_CARD = Integer.parseInt(value.trim());
            } else if (code.equals("BONUS_POINT_FOR_CHECKOUT")) {
                VOShoplyUser.BONUS_POINT_FOR_CHECKOUT = Integer.parseInt(value.trim());
            } else if (code.equals("BONUS_POINT_FOR_SHARING_COUPON")) {
                VOShoplyUser.BONUS_POINT_FOR_SHARING_COUPON = Integer.parseInt(value.trim());
            } else if (code.equals("INVITE_REWARD_FOR_COMPIGN_NAME")) {
                VOShoplyUser.INVITE_REWARD_FOR_COMPIGN_NAME = value;
            } else if (code.equals("INVITE_REWARD_FOR_MEDIA_SOURCE")) {
                VOShoplyUser.INVITE_REWARD_FOR_MEDIA_SOURCE = value;
            } else if (code.equals("INVITE_REWARD_FOR_URL")) {
                VOShoplyUser.INVITE_REWARD_FOR_URL = value;
            } else if (code.equals("INVITE_EARN_REWARS_POINTS")) {
                VOShoplyUser.INVITE_EARN_REWARS_POINTS = value;
            } else if (code.equals("SPOTZOT_TOP_OFFER_URL")) {
                VOShoplyUser.SPOTZOT_TOP_OFFER_URL = value;
            } else if (code.equals("SPOTZOT_API_KEY")) {
                VOShoplyUser.SPOTZOT_API_KEY = value;
            } else if (code.equals("SPOTZOT_AFF_ID")) {
                VOShoplyUser.SPOTZOT_AFF_ID = value;
            } else if (code.equals("SPOTZOT_COUPON_COUNT")) {
                VOShoplyUser.SPOTZOT_COUPON_COUNT = value;
            } else if (code.equals("SPOTZOT_COUPON_CATEG")) {
                // Codes not listed here are stored by loadConfigParameter but change nothing.
                VOShoplyUser.SPOTZOT_COUPON_CATEG = value;
            }
        } catch (NumberFormatException e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        }
    }

    /**
     * Loads the giveaways from the cursor's current row on; null is allowed.
     */
    public void loadGiveawayMaseter(Cursor cursor) {
        // A null cursor leaves shoplyGiveaways unchanged; otherwise it is cleared and rebuilt
        // starting at the current row.
        if (cursor == null) {
            return;
        }
        shoplyGiveaways.clear();
        do {
            shoplyGiveaways.add(new VOShoplyGiveaway(cursor));
        } while (cursor.moveToNext());
        // The cursor is closed here, after its last row.
        cursor.close();
    }

    /**
     * Claims the giveaway's gift card; the backend answers with the user, who then holds it.
     */
    public void claimGiftCard(final VOShoplyGiveaway giveaway) {
        JSONObject body = new JSONObject();
        try {
            body.put(NetworkManager.PARAM_CLAIM_ID, giveaway.getGiveAwayId());
            body.put(NetworkManager.PARAM_CLAIM_TYPE, VOShoplyCard.CARD_GIFT);
            // getProfileId gives -1 when there is no user and no stored shopper id.
            body.put(NetworkManager.PARAM_CLAIM_PROFILE_ID, getProfileId());
            body.put(NetworkManager.PARAM_CLAIM_RETAILER_ID, giveaway.getRetailerId());
        } catch (JSONException e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        }
        callService(NetworkManager.SERVICE_CLAIM_GIFT, body, new NetworkResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject userJson = responseObject(response);
                // Null when the status is not OK or Response is not an object.
                if (userJson == null) {
                    // no gift card left for this giveaway
                    RegisterActivityManager.getObjInstance().addActivity(RegisterActivityManager.GIVEAWAY_GIFT_EXCEEDS,
                            giveaway.getRetailerId(), giveaway.getGiveAwayId());
                    return;
                }
                // The claim count is set and stored before the user is saved, so the giveaway
                // shows as claimed even if the returned user has no valid id.
                giveaway.setClaimCount("1");
                ContentValues values = new ContentValues();
                values.put(DataContract.GiveAway.COLUMN_CLAIM_COUNT, giveaway.getClaimCount());
                context.getContentResolver().update(DataContract.GiveAway.GIVEAWAY_CONTENT_URI, values,
                        DataContract.GiveAway.COLUMN_GIVE_AWAY_ID + " = ?", new String[]{giveaway.getGiveAwayId()});
                VOShoplyUser user = VOShoplyUser.newInstance(userJson);
                // Only a user with a positive id replaces the stored one.
                if (user.getProfileId() > 0) {
                    saveUser(user);
                }
                RegisterActivityManager.getObjInstance().addActivity(RegisterActivityManager.GIVEAWAY_GIFT_CARD,
                        giveaway.getRetailerId(), giveaway.getGiveAwayId());
                // The confirmation dialog shows whenever Response was an object, even if the user
                // was not saved.
                InAppMessageManager.getObjInstance().showconfirmDialog(giveaway);
            }

            @Override
            public void onFail() {
                Log.i(TAG, "claimGift failed for giveaway " + giveaway.getGiveAwayId());
            }
        });
    }

    /**
     * Loads the rewards from the bundled asset REWARDS_ASSET.
     */
    public void loadMyRewards() {
        // Cleared first, so a failed read leaves an empty list. A failure partway through keeps
        // the rewards read before it.
        rewardsList.clear();
        try {
            JSONArray rewards = CommonUtils.getObjInstance().loadJsonObjectFromAssets(REWARDS_ASSET)
                    .getJSONArray(JTAG_REWARDS_LIST);
            for (int i = 0; i < rewards.length(); i++) {
                rewardsList.add(new VOShoplyRewards(rewards.getJSONObject(i)));
            }
        } catch (IOException e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        } catch (JSONException e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        }
    }

    public List<VOShoplyRewards> getRewardsList() {
        return rewardsList;
    }

    // ------------------------------------------------------------------ refresh and messages

    /**
     * GETs what changed since the last sync for this profile and location, stores it, and
     * records the sync date and the location it was made at.
     */
    public void refreshContent() {
        SharedPreferences prefs = getPreferences();
        // The location is read once and used for both the stored position and the request
        // parameters.
        final double[] location = fetchCurrentLocation();
        // The refresh position is stored before the request, while LAST_REFRESH is stored only
        // after a success, so the two differ when a refresh fails.
        context.getSharedPreferences(ShoplyConstants.LOCATION_PREFERENCE, Context.MODE_PRIVATE).edit()
                .putFloat(ShoplyConstants.CURRENT_REFRESH_LAT, (float) location[0])
                .putFloat(ShoplyConstants.CURRENT_REFRESH_LON, (float) location[1]).commit();
        callService(NetworkManager.SERVICE_REFRESH_CONTENT, null, new NetworkResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject content = responseObject(response);
                // A response that is not OK, or has no content object, changes nothing, not even
                // the sync date.
                if (content == null) {
                    Log.i(TAG, "refreshContent answered without content");
                    return;
                }
                // The content is stored before the sync date moves on, so a failure while storing
                // cannot advance the date past content that was never saved.
                storeContent(content);
                getPreferences().edit().putString(SP_KEY_LAST_SYNC_DATE,
                        content.optString(JTAG_SYNC_DATE, VOShoplyCoupon.parseDateToString(new Date()))).commit();
                context.getSharedPreferences(ShoplyConstants.LOCATION_PREFERENCE, Context.MODE_PRIVATE).edit()
                        .putFloat(ShoplyConstants.LAST_REFRESH_LAT, (float) location[0])
                        .putFloat(ShoplyConstants.LAST_REFRESH_LON, (float) location[1]).commit();
            }

            @Override
            public void onFail() {
                Log.i(TAG, "refreshContent failed");
            }
        },
                NetworkManager.PARAM_PROFILE_ID, String.valueOf(getProfileId()),
                NetworkManager.PARAM_LAT, String.valueOf(location[0]),
                NetworkManager.PARAM_LON, String.valueOf(location[1]),
                NetworkManager.PARAM_LAST_SYNC_DATE_REFRESH, prefs.getString(SP_KEY_LAST_SYNC_DATE, ""),
                NetworkManager.PARAM_PROFILE_LAST_UPDATE_DATE, prefs.getString(SP_KEY_LAST_PROFILE_UPDATE_DATE, ""));
    }

    /**
     * Stores each part of a refreshContent answer; a part that is absent is left as it is.
     */
    private void storeContent(JSONObject content) {
        // The retailers are stored first, so the master is fresh when the coupon counts and the
        // profile save that follow read it.
        ContentResolver resolver = context.getContentResolver();

        JSONArray retailers = content.optJSONArray(JTAG_RETAILERS);
        if (retailers != null && retailers.length() > 0) {
            List<ContentValues> values = new ArrayList<ContentValues>();
            for (int i = 0; i < retailers.length(); i++) {
                JSONObject obj = retailers.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                VOShoplyRetailer retailer = VOShoplyRetailer.getJsonBundledRetailer(obj);
                ContentValues retailerValues = retailer.parseToContentValues();
                // the user's favourites are kept over the backend's retailer rows
                VOShoplyRetailer known = getRetailerById(retailer.getRetailerId());
                if (known != null) {
                    retailerValues.put(DataContract.RetailerMasterEntry.COLUMN_IS_FAVOURITE, known.isFavourite());
                    retailerValues.put(DataContract.RetailerMasterEntry.COLUMN_FAVOURITE_DATE_ADDED, known.getFavouriteDateAdded());
                }
                values.add(retailerValues);
            }
            resolver.bulkInsert(DataContract.RetailerMasterEntry.RETAILER_MASTER_CONTENT_URI,
                    values.toArray(new ContentValues[values.size()]));
            // Reloads the master from the table, so it now holds the merged rows.
            loadRetailerMaster();
        }

        JSONArray coupons = content.optJSONArray(JTAG_COUPONS);
        if (coupons != null && coupons.length() > 0) {
            VOShoplyCoupon.newcouponId = "";
            List<VOShoplyCoupon> newCoupons = VOShoplyCoupon.parseJSONArray(coupons);
            // Expired and invalid coupons are removed before the insert, so they never reach the
            // table.
            VOShoplyCoupon.removeExpireCouponAndInvalidCoupon(newCoupons);
            VOShoplyCoupon.insertCouponListIntoDatabase(context, newCoupons);
            // The counts are recomputed and the favourites reloaded, because the new rows may
            // change both.
            updateCouponCounts();
            loadFavouriteCouponList();
            refreshCoupon = true;
        }

        JSONArray configParameters = content.optJSONArray(JTAG_CONFIG_PARAMETERS);
        // An empty array is allowed and stores nothing.
        if (configParameters != null) {
            loadConfigParameter(configParameters);
        }

        JSONArray giveaways = content.optJSONArray(JTAG_GIVEAWAYS);
        if (giveaways != null && giveaways.length() > 0) {
            for (int i = 0; i < giveaways.length(); i++) {
                JSONObject obj = giveaways.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                VOShoplyGiveaway giveaway = new VOShoplyGiveaway(obj);
                // The loop runs over a copy because matches are removed from shoplyGiveaways
                // during it. Giveaways without an id never match.
                for (VOShoplyGiveaway known : new ArrayList<VOShoplyGiveaway>(shoplyGiveaways)) {
                    if (known.getGiveAwayId() != null && known.getGiveAwayId().equals(giveaway.getGiveAwayId())) {
                        // a claim made on this device stays claimed
                        giveaway.setClaimCount(known.getClaimCount());
                        shoplyGiveaways.remove(known);
                    }
                }
                // A refreshed giveaway moves to the end. Known [A claimed "1", B] plus incoming
                // [A] gives [B, A claimed "1"].
                shoplyGiveaways.add(giveaway);
            }
            ContentValues[] values = new ContentValues[shoplyGiveaways.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = shoplyGiveaways.get(i).parseToContentValues();
            }
            // The table is emptied and rewritten from the merged list, so it matches
            // shoplyGiveaways exactly.
            resolver.delete(DataContract.GiveAway.GIVEAWAY_CONTENT_URI, null, null);
            resolver.bulkInsert(DataContract.GiveAway.GIVEAWAY_CONTENT_URI, values);
        }

        JSONArray contests = content.optJSONArray(JTAG_CONTESTS);
        if (contests != null && contests.length() > 0) {
            List<ContentValues> values = new ArrayList<ContentValues>();
            for (int i = 0; i < contests.length(); i++) {
                JSONObject obj = contests.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                VOShoplyContest contest = new VOShoplyContest(obj);
                // A contest without an id is skipped, because its row could not be replaced by id.
                if (contest.getContestID() == null) {
                    continue;
                }
                // The row for this id is deleted before the bulk insert, so each contest keeps one
                // row.
                resolver.delete(DataContract.Contest.CONTEST_CONTENT_URI,
                        DataContract.Contest.COLUMN_CONTEST_ID + " = ?", new String[]{contest.getContestID()});
                values.add(contest.parseToContentValues());
            }
            resolver.bulkInsert(DataContract.Contest.CONTEST_CONTENT_URI, values.toArray(new ContentValues[values.size()]));
        }

        JSONObject welcomeMessage = content.optJSONObject(JTAG_WELCOME_MESSAGE);
        if (welcomeMessage != null) {
            // Stored for welcomeMessage to show later. The load flag is set to true in the same
            // commit.
            getPreferences().edit().putString(SP_KEY_WELCOME_MESSAGE_CONTENT, welcomeMessage.toString())
                    .putBoolean(SP_KEY_WELCOME_MESSAGE_LOAD, true).commit();
        }

        JSONObject profile = content.optJSONObject(JTAG_PROFILE);
        if (profile != null) {
            VOShoplyUser user = VOShoplyUser.newInstance(profile);
            // Only a profile with a positive id is saved; saveUser writes its cards, its row and
            // the master.
            if (user.getProfileId() > 0) {
                saveUser(user);
            }
        }
    }

    /**
     * Shows the stored welcome message as a dialog; its buttons carry text, goTo, value1 and
     * buttonID.
     */
    public void welcomeMessage(String welcomeMessageJson) {
        try {
            // getString fails when "message" is missing; the catch then logs the error and no
            // dialog or activity is recorded.
            JSONObject welcomeMsg = new JSONObject(welcomeMessageJson);
            JSONArray buttons = welcomeMsg.optJSONArray(JTAG_BUTTONS);
            InAppMessageManager.getObjInstance().showWelcomeDialogMessage(welcomeMsg.getString(JTAG_MESSAGE), welcomeMsg,
                    "", "", "", "", buttons == null ? new JSONArray() : buttons, false, null);
            RegisterActivityManager.getObjInstance().addActivity(RegisterActivityManager.WELCOME_MESSAGE,
                    welcomeMsg.optString(JTAG_MESSAGE_ID));
        } catch (JSONException e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        }
    }

    /**
     * The daily hot-deal alert: names the retailers of the hot coupons, unless the user turned
     * hot deals off.
     */
    public void sendNotification() {
        // Hot deals are off only when the setting is "N", ignoring case; with no user the alert is
        // still sent.
        if (loggedInUser != null && "N".equalsIgnoreCase(loggedInUser.getDailyHotDeal())) {
            return;
        }
        List<String> retailerNames = new ArrayList<String>();
        Cursor cursor = context.getContentResolver().query(DataContract.CouponEntry.COUPON_CONTENT_URI,
                new String[]{DataContract.CouponEntry.COLUMN_RETAILER_ID}, DataContract.CouponEntry.COLUMN_TAG_ID + " = ?",
                new String[]{String.valueOf(VOShoplyCoupon.TAG_FOR_HOT)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                VOShoplyRetailer retailer = getRetailerById(cursor.getString(0));
                // Each retailer is named once, in the order of its first hot coupon. Coupons of
                // retailers not in the master are skipped.
                if (retailer != null && !retailerNames.contains(retailer.getRetailerName())) {
                    retailerNames.add(retailer.getRetailerName());
                }
            }
            cursor.close();
        }
        // With no hot coupon from a known retailer, nothing is posted and no activity is logged.
        if (retailerNames.isEmpty()) {
            return;
        }
        // The user's language setting picks which manager writes the message text.
        NotificationManager messages = ApplicationShoply.getUserLanguage() == ShoplyConstants.LANGUAGE_TYPE_DEVIL
                ? DemonNotificationManager.getObjInstance() : AngelNotificationManager.getObjInstance();
        RegisterActivityManager.getObjInstance().addActivity(RegisterActivityManager.HOT_DEAL_ALERT);
        // An empty action has no goTo, so the notification carries no extras.
        sendNotification(messages.getHotDealMessage(retailerNames), new JSONObject());
    }

    /**
     * Posts a status-bar notification; tapping it opens ActivityMain, or ActivitySplash when the
     * app is not running, with the action's goTo and value1 as the "Action" and "Value" extras.
     */
    public void sendNotification(String message, JSONObject action) {
        // ActivitySplash is chosen when no ActivityMain instance exists.
        Intent intent = new Intent(context, ActivityMain.getActivityMain() == null ? ActivitySplash.class : ActivityMain.class);
        // NEW_TASK is needed to start from the application context, and SINGLE_TOP reuses an
        // ActivityMain already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (action != null && action.has(JTAG_ACTION)) {
            intent.putExtra("Action", action.optString(JTAG_ACTION));
            intent.putExtra("Value", action.optString(JTAG_ACTION_VALUE));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and its extras are
        // replaced by the latest notification's.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Every notification is posted with the same id, so each new one replaces the last.
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setTicker(message)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .build();
        ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(GcmIntentService.NOTIFICATION_ID, notification);
    }

    // ------------------------------------------------------------------ backend

    /**
     * SCHEME://BASE_URL_NEW/PATH_TO_SERVICES/service?params: a GET, or a POST of the JSON body.
     * params are name, value pairs; pairs with a null value are left out.
     */
    private void callService(String service, JSONObject body, NetworkResponseHandler handler, String... params) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(NetworkManager.SCHEME)
                .authority(NetworkManager.BASE_URL_NEW)
                .appendPath(NetworkManager.PATH_TO_SERVICES)
                .appendPath(service);
        // Reads name and value pairs and skips a trailing name that has no value. ("a", "1", "b",
        // null) gives ?a=1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                builder.appendQueryParameter(params[i], params[i + 1]);
            }
        }
        try {
            URL url = new URL(builder.build().toString());
            Log.d(TAG, "Service request: " + url);
            // A null body gives a GET; any body, even an empty one, is POSTed as JSON.
            if (body == null) {
                NetworkManager.getObjInstance().sendRequest(NetworkManager.RQ_METHODS_GET, url, handler);
            } else {
                NetworkManager.getObjInstance().sendRequestWithJSONParam(NetworkManager.RQ_METHODS_POST, url, body, handler);
            }
        } catch (MalformedURLException e) {
            // A bad URL is logged and the handler gets onFail, so the handler must not be null
            // here.
            new ShoplyBaseException().ShoplyBaseException(e);
            handler.onFail();
        }
    }

    private static boolean isOk(JSONObject response) {
        // optInt gives 0 when Status is missing or not a number, so such answers are not OK.
        return response != null && response.optInt(JTAG_STATUS) == NetworkManager.RESPONSE_OK;
    }

    private static JSONObject responseObject(JSONObject response) {
        return isOk(response) ? response.optJSONObject(JTAG_RESPONSE) : null;
    }

    private static JSONArray responseArray(JSONObject response) {
        return isOk(response) ? response.optJSONArray(JTAG_RESPONSE) : null;
    }

    /**
     * The logged-in user's id, else the stored shopper id, else -1.
     */
    private long getProfileId() {
        // A logged-in user's id is used even when it is not positive.
        if (loggedInUser != null) {
            return loggedInUser.getProfileId();
        }
        try {
            // The stored id is a string; a missing key gives "-1" and text that is not a number
            // also gives -1.
            return Long.parseLong(getPreferences().getString(SP_KEY_SHOPPER_ID, "-1"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private SharedPreferences getPreferences() {
        // The default preferences file, shared with the activity log and the install attribution
        // keys.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
