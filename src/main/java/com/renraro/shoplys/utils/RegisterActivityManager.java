/*
 * Collects user-activity events in memory as code/value pairs and, on each registerActivity call,
 * turns them into one delimited text record that it appends to a JSON array kept in default shared
 * preferences. addActivity builds each event and appends it to activityArray. registerActivity
 * adds the logged-in profile, location, device, app version and session times to those events,
 * writes the record, then starts a new empty activityArray. The events therefore hold everything
 * added since the last successful registerActivity. The single instance is created lazily by
 * getObjInstance and keeps the context it read when it was built.
 */
package com.renraro.shoplys.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.utils.consts.ShoplyConstants;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivityManager {

    /**
     * The "HH" field is the 24-hour clock, so 09:15 and 21:15 format as "09:15:00" and
     * "21:15:00".
     */
    private static final String DATE_FORMAT_REGISTER = "yyyy-MM-dd HH:mm:ss";

    /**
     * Created on the first getObjInstance call and never cleared here, so every caller shares one
     * pending event list.
     */
    private static RegisterActivityManager objInstance;
    /**
     * Application context read once in the constructor; it supplies both preference stores and the
     * app_version string.
     */
    private Context context;

    JSONObject regActivityObj;
    /**
     * Pending events, each an object with activityCode and activityValue. It is replaced only at
     * the end of a successful registerActivity, so events survive a failed call and go out in the
     * next record.
     */
    private JSONArray activityArray = new JSONArray();

    /**
     * Formats the end time of each record; "HH" is the 24-hour clock, so a record ends with a
     * value shaped like "yyyy-MM-dd HH:mm:ss".
     */
    public static final SimpleDateFormat regActvy = new SimpleDateFormat(DATE_FORMAT_REGISTER);

    /**
     * Codes are strings and are written verbatim into the record, so leading zeros stay, e.g.
     * SPLASH_SCREEN is written as "001", not "1".
     */
    public static final String MENU = "000";
    public static final String SPLASH_SCREEN = "001";
    public static final String LOAD_ONBOARDING_SCREEN = "002";
    public static final String LOAD_ONBOARDING_SCREEN_TAP_TO_BEGIN = "003";
    public static final String LOAD_ONBOARDING_SCREEN_PRIVACY = "004";
    public static final String LOAD_ONBOARDING_SCREEN_TERMS = "005";
    public static final String LOAD_ONBOARDING_SKIP_TUTORIAL = "006";
    public static final String LOAD_ONBOARDING_PREVIOUS_TUTORIAL = "007";
    public static final String LOAD_ONBOARDING_NEXT_TUTORIAL = "008";
    public static final String AVATAR_SELECTION = "009";
    public static final String AVATAR_SCREEN_HELP_CLICK = "010";
    public static final String HOT_VIEW = "101";
    public static final String NEAR_ME_VIEW = "102";
    public static final String ALL_VIEW = "103";
    public static final String ENDING_SOON_VIEW = "104";
    public static final String CIRCULAR_VIEW = "105";
    public static final String DETAIL_VIEW = "106";
    public static final String SEARCH = "107";
    public static final String CLICK_STAR = "108";
    public static final String SEARCH_CANCEL = "109";
    public static final String DETAIL_VIEW_CHECK_OUT = "110";
    public static final String LOCAL_DEAL_CALL = "115";

    //CHECK-OUT
    public static final String CHECKOUT_PICK_YOUR_STORE = "301";
    public static final String CHECKOUT_COUPON_TAP = "302";
    public static final String YEAH = "303";
    public static final String NAY = "304";
    public static final String CHECKOUT_PICK_CHECKOUT_TAP = "305";

    //REWARDS
    public static final String EARN_REWARDS = "402";
    public static final String MY_REWARDS = "401";
    public static final String SURVEY = "403";
    public static final String REDEEM = "404";

    public static final String CONTEST_TAP_TO_SEE ="407";
    public static final String CONTEST_OFFICIAL_RULES ="408";

    public static final String INVITE_VIA_MAIL="410";
    public static final String INVITE_VIA_MESSAGE="411";
    public static final String INVITE_VIA_FACEBOOK="412";
    public static final String INVITE_VIA_WHATSAPP="413";

    public static final String INVITE_VIA_INVITE_REWARD="415";
    public static final String GIVEAWAY_CLAIM ="913";
    public static final String GIVEAWAY_POPUP_BUTTON = "914";
    public static final String GIVEAWAY_GIFT_CARD = "915";
    public static final String GIVEAWAY_GIFT_EXCEEDS ="916";

    //NOTIFICATIONS
    public static final String HOT_DEAL_ALERT = "501";
    public static final String NEAR_BY_ALERT = "502";
    public static final String EXPIRING_ALERT = "503";
    public static final String BEACON_ALERT = "506";
    //MY GIFT CARDS
    public static final String ADD_GIFT_CARD = "201";
    public static final String ADD_LOYALTY_CARD = "202";
    public static final String REMOVE_GIFT_CARD = "203";
    public static final String REMOVE_LOYALTY_CARD ="204";
    public static final String VIEW_GIFT_CARD = "205";
    public static final String VIEW_LOYALTY_CARD = "206";
    public static final String ADD_SCAN_LOYALATY_CARD = "207";
    public static final String ADD_SCAN_GIFT_CARD = "208";

    //Sign IN /Log In
    public static final String LOGIN_ANONYMOUSLY = "701";
    public static final String LOGIN_FACEBOOK = "702";

    //FAvourite
    public static final String ADD_FAVOURITE = "703";
    public static final String REMOVE_FAVOURITE = "704";
    public static final String VIEW_FAVOURITE = "705";

    public static final String STAR_COUPON = "804";

    public static final String REMOTE_NOTIFICATION_RCEEIPT = "909";
    public static final String PUSH_NOTIFICATION_RCEEIPT = "910";
    public static final String WELCOME_MESSAGE = "907";
    public static final String WELCOME_MESSAGE_BUTTON_CLICK = "908";

    public static final String INSTALL_ORGANIC = "098";
    public static final String INSTALL_IN_ORGANIC = "099";

    public  static final String ENTER_FENCE = "901";
    public  static final String EXIT_FENCE = "902";
    public  static final String ENTER_FENCE_NO_ALERT ="917";
    public  static final String ENTER_FENCE_ALERT_OFF = "918";

    public static final String MENU_HOME = "100";
    public static final String MENU_MYCARDS = "200";
    public static final String MENU_CHECKOUT = "300";
    public static final String MENU_REWARDS = "400";
    public static final String MENU_SETTINGS = "500";
    public static final String MENU_HELP_AND_FEEDBACK = "600";

    public static final String MENU_PROFILE = "700";
    public static final String SPOTZOT = "112";
    public static final String SPOTZOT_NO_INTERNET = "113";

    /**
     * Holds the same values, in the same order, as MENU_HOME through MENU_HELP_AND_FEEDBACK, so
     * index 0 is "100" and index 5 is "600"; MENU_PROFILE ("700") is not in it.
     */
    public static final String[] LEFT_MENU_INDEX = {"100", "200",
            "300", "400", "500", "600"};

    public static final String FAQ = "601";
    public static final String FEEDBACK = "602";
    public static final String RATE = "603";
    public static final String VIDEO = "604";

    //TERMS & CONDITION
    public static final String TERMS = "505";
    public static final String PRIVACY = "504";

    //SOCIAL SHARE
    public static final String SHARE_FACEBOOK = "802";
    public static final String SHARE_WHATSAPP = "803";

    public static final String CLICK_PLUS = "801";

    public static final String CLICK_RETAILER_WEBSITE_LINK = "806";
    public static final String SNAP_COUPON = "805";

    //ORIGINAL OFFER SHARE or VIEW
    public static final String CLICK_ORGINAL_OFFER = "813";
    public static final String SHARE_MAIL = "814";
    public static final String SHARE_MESSAGE = "815";

    //ERRORS
    public static final String API_CALL ="903";
    public static final String NOTIFICATION ="904";
    public static final String ERROR ="999";

    //ACTIVITY PARAMETERS
    public static final String JTAG_PROFILE_ID = "profileID";
    public static final String JTAG_DEVICE_ID = "deviceID";
    public static final String JTAG_CURRENT_LAT = "currentLat";
    public static final String JTAG_CURRENT_LONG = "currentLong";
    public static final String JTAG_DEVICE_MODEL = "deviceModel";
    public static final String JTAG_DEVICE_OS = "deviceOS";
    public static final String JTAG_APP_VERSION = "appVersion";
    public static final String JTAG_START_DATE_TIME = "startDateTime";
    public static final String JTAG_END_DATE_TIME = "endDateTime";
    public static final String JTAG_ACTIVITY_LIST = "activityList";

    /**
     * Keys of each pending event object, written by addActivity and read back by registerActivity.
     */
    public static final String JTAG_ACTIVITY_CODE = "activityCode";
    public static final String JTAG_ACTIVITY_VALUE = "activityValue";


    /**
     * Returns the shared instance, building it only when none exists yet.
     */
    public static RegisterActivityManager getObjInstance() {
        if (objInstance == null) {
            objInstance = new RegisterActivityManager();

        }

        return objInstance;
    }

    //Constructor
    private RegisterActivityManager() {
        this.context = ApplicationShoply.getShoplyContext();
    }

    /**
     * Joins the values with "#" and no trailing separator, so ("12", "A", "x") gives "12#A#x", one
     * value "12" gives "12", and no values gives "". A null array also gives "", and a null
     * element is concatenated as "null".
     */
    public void addActivity(String activityCode, String... activityValue) {
        JSONObject activityObj = new JSONObject();
        String valueString = "";
        if (activityValue != null) {
            for (int i = 0; i < activityValue.length; i++) {
                if (i != activityValue.length - 1)
                    valueString = valueString + activityValue[i] + "#";
                else
                    valueString = valueString + activityValue[i];
            }
        }
        // On a JSONException the error is handed to ShoplyBaseException, which queues its own
        // ERROR event through this method. The possibly incomplete object is still appended below.
        try {
            activityObj.put(JTAG_ACTIVITY_CODE, activityCode);

            activityObj.put(JTAG_ACTIVITY_VALUE, valueString);
        } catch (JSONException e) {
            e.printStackTrace();
            new ShoplyBaseException().ShoplyBaseException(e);
        }
        activityArray.put(activityObj);
    }

    /**
     * Builds one record: nine fields each followed by "^", then one "code~value|" per pending
     * event. For example, events ("108", "12") and ("109") end the record with "108~12|109~|". Any
     * exception stops the work before the reset, so the pending events stay. The exception goes to
     * ShoplyBaseException, which queues an ERROR event into that same list.
     */
    public void registerActivity() {
        try {

            VOShoplyUser user = DataManager.getObjInstance().getLoggedInUser();

            LocationFetcher locFetcher = new LocationFetcher(
                    ApplicationShoply.getShoplyContext());
            // The fetch runs before the latitude and longitude getters are read, and those two
            // values go into the record as their String.valueOf text.
            locFetcher.fetchLocation();
            double currentLat = locFetcher.getLatitude();
            double currentLon = locFetcher.getLongitude();

            SharedPreferences sharedPreferences = context
                    .getSharedPreferences("SESSION_PREFERENCE",
                            Context.MODE_PRIVATE);
            // Falls back to "Unknown" when no session start has been stored under
            // ACTIVITYSESSION_START.
            String sessionStartTime= sharedPreferences.getString("ACTIVITYSESSION_START",
                    "Unknown");

            // Stays -1 when there is no logged-in user, so anonymous records still carry a numeric
            // profile field.
            long profileID = -1;
            if (user != null)
                profileID = user.getProfileId();
            String deviceId = Settings.Secure.getString(ApplicationShoply.getShoplyContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            // Written as brand, " : ", then model, so the model field itself never contains "^".
            String Model = Build.BRAND + " : " + Build.MODEL;

            // Field order: profile ID, device ID, latitude, longitude, model, "Android " plus
            // release, app version, session start and end time. Each field is followed by "^", and
            // the event list comes right after the last one.
            String str = profileID + "^" + deviceId + "^" + String.valueOf(currentLat)
                    + "^" + String.valueOf(currentLon) + "^" + Model + "^"
                    + "Android " + Build.VERSION.RELEASE + "^"
                    + context.getString(R.string.app_version) + "^"
                    + sessionStartTime + "^" + regActvy.format(new Date())+ "^";

            // Each event adds its code, "~", its joined value and a closing "|", so a record with
            // no events ends just after the last "^".
            for (int i = 0; i < activityArray.length(); i++) {
                JSONObject obj = activityArray.getJSONObject(i);
                String activityCode = obj.getString(RegisterActivityManager.JTAG_ACTIVITY_CODE);
                String actvityValue = obj.getString(RegisterActivityManager.JTAG_ACTIVITY_VALUE);
                str = str + activityCode + "~" + actvityValue + "|";
            }


            JSONArray activityLog = new JSONArray();
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);

            // An empty JSONArray serialises to "[]", so the first call parses an empty array
            // instead of failing on a missing preference.
            String logg =prefs.getString(ShoplyConstants.ACTIVITY_LOG,
                    activityLog.toString());          // getting activity array from prefs

            JSONArray oldLog = new JSONArray(logg);

            // Each call appends exactly one string, and nothing in this class removes entries, so
            // the stored array grows by one per call.
            oldLog.put(str);

            // commit() writes synchronously; its boolean result is not checked.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(ShoplyConstants.ACTIVITY_LOG,
                            oldLog.toString()).commit();


            // Reached only after the record is stored, so a failure at any earlier step keeps the
            // events for the next call.
            activityArray=new JSONArray();

        } catch (Exception e) {

            new ShoplyBaseException().ShoplyBaseException(e);

        }


    }
}
