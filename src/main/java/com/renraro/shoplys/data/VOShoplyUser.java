/*
 * Holds one user profile and moves it between three forms: the server's JSON response, a local
 * database row (a Cursor when reading, ContentValues when writing), and outgoing JSON. A static
 * objInstance holds the current user. The factory methods either replace it with a new object or
 * change the existing object in place when the account type changes. While the server response is
 * parsed, favourite retailers and starred coupons are handed to other classes and then read back
 * from DataManager. Card lists are parsed straight into VOShoplyCard objects. The push token and
 * OS version are read from the device each time, not taken from stored fields.
 */
package com.renraro.shoplys.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.FacebookManager;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.utils.notification.NotificationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VOShoplyUser {

	public static final String ACCOUNT_TYPE_FACEBOOK = "Facebook";
	public static final String ACCOUT_TYPE_ANONYMOUS = "Anonymous";

	public static final String AVATAR_TYPE_ANGEL = "Angel";
	public static final String AVATAR_TYPE_DEVIL = "Devil";

	/**
	 * These are public and non-final, so any code can overwrite the default point values at run
	 * time. addMyPoints is the method here that adds points to a balance.
	 */
	public static int BONUS_POINT_FOR_ADD_CARD = 5;
	public static int BONUS_POINT_FOR_CHECKOUT = 10;
	public static int BONUS_POINT_FOR_SHARING_COUPON = 5;
	/**
	 * The invite reward strings start out empty. Nothing in this class assigns them.
	 */
	public static String INVITE_REWARD_FOR_COMPIGN_NAME = "";
	public static String INVITE_REWARD_FOR_MEDIA_SOURCE = "";
	public static String INVITE_REWARD_FOR_URL = "";
	/**
	 * This is kept as a string, "10", not as an int like the other bonus values.
	 */
	public static String INVITE_EARN_REWARS_POINTS = "10";
	//spotzot
	public static String SPOTZOT_TOP_OFFER_URL="";
	/**
	 * These start out empty. Nothing in this class reads or assigns them.
	 */
	public static String SPOTZOT_API_KEY="";
	public static String SPOTZOT_AFF_ID="";
	public static String SPOTZOT_COUPON_COUNT="";
	public static String SPOTZOT_COUPON_CATEG="";


	private static final String DATE_FORMAT_USER = "yyyy-MM-dd'T'hh:mm:ss";
	private static final SimpleDateFormat sdfUser = new SimpleDateFormat(DATE_FORMAT_USER);


	// basic info
	public static final String JTAG_BASIC_INFO = "basicInfo";
	public static final String JTAG_PROFILE_TYPE = "profileType";
	/**
	 * The key sent over the wire is "avatarType". The field it fills is avaterVersion.
	 */
	public static final String JTAG_AVATER_VERSION = "avatarType";
	public static final String JTAG_PROFILE_ID = "profileID";
	public static final String JTAG_MODIFIED_DATE_TIME = "modifiedDatetime";
	public static final String JTAG_DEVICE_INFO = "deviceInfo";
	public static final String JTAG_DEVICE_ID = "deviceID";
	public static final String JTAG_PUSH_TOKEN_ID = "pushTokenID";
	/**
	 * The fence flag is read from the matching deviceInfo entry, not from basicInfo.
	 */
	public static final String JTAG_FENCE_SET_FLAG = "fenceSetFlag";

	// FacebookRegistration
	public static final String JTAG_FACEBOOK_REGISTRATION = "facebookRegistration";
	public static final String JTAG_DATE_OF_BIRTH = "dateOfBirth";
	public static final String JTAG_EMAIL = "email";
	public static final String JTAG_FACEBOOK_ID = "facebookID";
	public static final String JTAG_FULLNAME = "fullName";
	public static final String JTAG_GENDER = "gender";
	public static final String JTAG_MARITAL_STATUS = "maritalStatus";
	public static final String JTAG_CURRENT_CITY = "currentCity";

	// Loyalty Card
	public static final String JTAG_LOYALTY_CARDS = "loyaltyCards";
	public static final String JTAG_GIFT_CARDS = "giftCards";
	public static final String JTAG_FAVOURITE_RETAILERS = "favoriteRetailers";

	public static final String JTAG_STARRED_COUPONS = "starredCoupons";
	public static final String JTAG_STARRED_COUPONS_ID = "couponID";
	public static final String JTAG_STARRED_COUPONS_DATETIME = "dateAdded";

	// /Basic Info
	public static final String JTAG_CARDS_COUNT = "cardsCount";
	public static final String JTAG_FAVOURITES_COUNT = "favoritesCount";

	// Settings
	public static final String JTAG_SETTINGS = "settings";
	public static final String JTAG_DAILY_HOT_DEAL = "dailyHotDeals";
	public static final String JTAG_NEAR_BY_ALERT = "nearByAlert";
	public static final String JTAG_CONNECT_BEACON = "connectBeacon";
	public static final String JTAG_EXPIRY_REMINDER = "expiryReminder";

	// Rewards
	public static final String JTAG_REWARDS = "rewards";
	public static final String JTAG_REWARD_BALANCE = "rewardBalance";

	// For version
	public static final String JTAG_APP_VERSION = "appVersion";
	public static final String JTAG_OS_VERSION = "osVersion";
	public static final String JTAG_DEVICE_MODEL = "deviceModel";

	/**
	 * Holds "N" or "Y". Objects built from the server and fresh local objects start with "N".
	 * fillUpFacebookInfo sets it to "Y".
	 */
	public static final String JTAG_SWTICH_PROFILE_TYPE = "switchProfileType";

	public static final long ANONYMOUS_ID = 123456789L;
	/**
	 * This is the shared current user. getInstance returns null until one of the newInstance
	 * methods or newFreshInstance has run.
	 */
	private static VOShoplyUser objInstance;

	// Reminder Day
	private static final String EXPIRING_1_DAY_BEFORE = "1";
	private static final String EXPIRING_2_DAY_BEFORE = "2";
	private static final String EXPIRING_3_DAY_BEFORE = "3";
	private static final String EXPIRING_4_DAY_BEFORE = "4";
	private static final String EXPIRING_5_DAY_BEFORE = "5";
	private static final String EXPIRING_6_DAY_BEFORE = "6";
	private static final String EXPIRING_7_DAY_BEFORE = "7";
	private static final String EXPIRING_NEVER = "0";

	// //////////Data Element- User
	private String profileType;
	private String avaterVersion;
	/**
	 * A user built locally gets -1 here when there is no shared instance yet. Otherwise it
	 * inherits the shared instance's id.
	 */
	private long profileId;
	private String modifiedDateTime;
	private String deviceId;
	private String deviceModel;
	private String pushTokenId;
	private String fenceSetFlag;

	private String dateOfBirth;
	private String email;
	private String facebookId;
	private String fullName;
	private String gender;
	private String maritalStatus;
	private String currentCity;

	/**
	 * All four lists are empty, not null, once the server constructor finishes. They stay null on
	 * objects built locally or from a Cursor.
	 */
	private List<VOShoplyCard> loyaltyCardsList;
	private List<VOShoplyCard> giftCardsList;
	private List<VOShoplyRetailer> favouriteRetailerList;
	private List<VOShoplyCoupon> starredCouponsList;

	private String dailyHotDeal;
	private String nearByAlert;
	private String connectBeacon;
	/**
	 * This is a number of days before expiry, and 0 means never. A local user starts at 3, and the
	 * server and Cursor paths copy the stored value.
	 */
	private int expiryReminder;
	private int rewardBalance;

	private String appVersion;
	private String osVersion;

	private String switchProfileType;
	/**
	 * initAvailableExpiringList fills this list.
	 */
	private ArrayList<String> availableExpiringList;

	private NotificationManager mNotificationManager;

	/**
	 * create user object from the Response of server.
	 * 
	 * @param objShoplyUser
	 * @return
	 */

	public static VOShoplyUser newInstance(JSONObject objShoplyUser) {
		objInstance = new VOShoplyUser(objShoplyUser);
		return objInstance;
	}

	/**
	 * The cursor must already be positioned on a row. The object read from it becomes the shared
	 * instance.
	 */
	public static VOShoplyUser newInstance(Cursor objShoplyUser) {
		objInstance = new VOShoplyUser(objShoplyUser);
		return objInstance;
	}

	public static VOShoplyUser getInstance() {

		return objInstance;
	}

	// ////////////Constructor for server response/////////////
	@SuppressWarnings("deprecation")
	private VOShoplyUser(JSONObject objShoplyUser) {

		try {

			// The start and end timestamps are logged in milliseconds, so the time spent on each
			// section can be read from the log.
			Date startTime = new Date();
			Log.i("[Shoply]VOShoplyUser Obj Create -Start",
					startTime.getTime() + "");

			// Basic info
			JSONObject basicInfo = objShoplyUser
					.getJSONObject(JTAG_BASIC_INFO);

			// The OS version comes from this device, not from the server response.
			osVersion = "Android " + android.os.Build.VERSION.RELEASE;
			// Each basicInfo key is optional. If profileID is absent, profileId stays 0.
			if (basicInfo.has(JTAG_PROFILE_TYPE))
				profileType = basicInfo.getString(JTAG_PROFILE_TYPE);

			if (basicInfo.has(JTAG_AVATER_VERSION))
				avaterVersion = basicInfo.getString(JTAG_AVATER_VERSION);

			if (basicInfo.has(JTAG_PROFILE_ID))
				profileId = basicInfo.getLong(JTAG_PROFILE_ID);

			if (basicInfo.has(JTAG_MODIFIED_DATE_TIME))
				modifiedDateTime = basicInfo.getString(JTAG_MODIFIED_DATE_TIME);

			// The deviceId must be set before the deviceInfo loop, because each entry is matched
			// against it.
			deviceId = Settings.Secure.getString(ApplicationShoply
					.getShoplyContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			Log.i("[Shoply]DeviceID:", "" + deviceId);
			// This gives the brand and model joined by " : ".
			deviceModel = android.os.Build.BRAND + " : "
					+ android.os.Build.MODEL;
			appVersion = ApplicationShoply.getShoplyContext().getString(R.string.app_version);

			// Get Pushtoken from deviceinfo array
			if (objShoplyUser.has(JTAG_DEVICE_INFO)) {

				JSONArray deviceInfo = objShoplyUser
						.getJSONArray(JTAG_DEVICE_INFO);

				// Entries are visited until one matches this device; that entry decides the
				// result and the loop stops. If no entry matches, the token is "" and the flag is
				// "Y". With an empty array, both fields stay null.
				for (int index = 0; index < deviceInfo.length(); index++) {
					JSONObject singleDeviceInfo = deviceInfo
							.getJSONObject(index);

					// getString throws when an entry has no deviceID, and that ends the whole
					// parse. Trace with entries [A, B], where B is this device: A sets the token
					// to "" and the flag to "Y", then B overwrites the token. The flag keeps A's
					// "Y" unless B has its own fenceSetFlag.
					if (singleDeviceInfo.getString(JTAG_DEVICE_ID).equals(
							deviceId)) {

						if (singleDeviceInfo.has(JTAG_FENCE_SET_FLAG))
							fenceSetFlag = singleDeviceInfo
									.getString(JTAG_FENCE_SET_FLAG);

						pushTokenId = singleDeviceInfo
								.getString(JTAG_PUSH_TOKEN_ID);
						break;
					} else {
						pushTokenId = "";
						fenceSetFlag = "Y";
					}
				}
			}

			// FacebookRegistration
			JSONObject facebookRegistration = objShoplyUser
					.getJSONObject(JTAG_FACEBOOK_REGISTRATION);

			dateOfBirth = facebookRegistration.has(JTAG_DATE_OF_BIRTH) ? facebookRegistration
					.getString(JTAG_DATE_OF_BIRTH) : "";

			email = facebookRegistration.has(JTAG_EMAIL) ? facebookRegistration
					.getString(JTAG_EMAIL) : "";

			facebookId = facebookRegistration.has(JTAG_FACEBOOK_ID) ? facebookRegistration
					.getString(JTAG_FACEBOOK_ID) : "";

			gender = facebookRegistration.has(JTAG_GENDER) ? facebookRegistration
					.getString(JTAG_GENDER) : "";

			fullName = facebookRegistration.has(JTAG_FULLNAME) ? facebookRegistration
					.getString(JTAG_FULLNAME) : "";

			currentCity = facebookRegistration.has(JTAG_CURRENT_CITY) ? facebookRegistration
					.getString(JTAG_CURRENT_CITY) : "";

			maritalStatus = facebookRegistration.has(JTAG_MARITAL_STATUS) ? facebookRegistration
					.getString(JTAG_MARITAL_STATUS) : "";

			Date d1 = new Date();
			Log.i("[Shoply]VOShoplyUser Get Loyalty card From Response & Make VOLoyalty card-start",
					d1.getTime() + "");

			// Loyalty cards & Gifts card

			loyaltyCardsList = new ArrayList<VOShoplyCard>();
			if (objShoplyUser.has(JTAG_LOYALTY_CARDS)) {

				JSONArray loyaltyCards = objShoplyUser
						.getJSONArray(JTAG_LOYALTY_CARDS);
				// The second argument labels every card in the list as a loyalty card. The gift
				// path below passes "Gift" instead.
				loyaltyCardsList = VOShoplyCard.parseToCardList(loyaltyCards,
						"Loyalty");

			}

			Date d2 = new Date();
			Log.i("[Shoply]VOShoplyUser Get Loyalty card From Response & Make VOLoyalty card-End",
					d2.getTime() + "");

			Date d3 = new Date();
			Log.i("[Shoply]VOShoplyUser Get Gift card From Response & Make Gift card-start",
					d3.getTime() + "");

			giftCardsList = new ArrayList<VOShoplyCard>();
			if (objShoplyUser.has(JTAG_GIFT_CARDS)) {

				JSONArray giftCards = objShoplyUser
						.getJSONArray(JTAG_GIFT_CARDS);
				giftCardsList = VOShoplyCard.parseToCardList(giftCards,
						"Gift");

			}

			Date d4 = new Date();
			Log.i("[Shoply]VOShoplyUser Get Gift card From Response & Make Gift card-End",
					d4.getTime() + "");

			Date d5 = new Date();
			Log.i("[Shoply]VOShoplyUser Get FavRetailerList From Response & Make VORetailerList -start",
					d5.getTime() + "");

			// Favourite Retailers
			favouriteRetailerList = new ArrayList<VOShoplyRetailer>();
			if (objShoplyUser.has(JTAG_FAVOURITE_RETAILERS)) {

				JSONArray favouriteRetailers = objShoplyUser
						.getJSONArray(JTAG_FAVOURITE_RETAILERS);
				if (favouriteRetailers.length() > 0) {

					VOShoplyRetailer.updateRetailerMasterToFavourite(favouriteRetailers);
					favouriteRetailerList = DataManager.getObjInstance()
							.getFavouriteRetailers();
				}

			}

			Date d6 = new Date();
			Log.i("[Shoply]VOShoplyUser Get FavRetailerList From Response & Make VORetailerList -end",
					d6.getTime() + "");

			Date d7 = new Date();
			Log.i("[Shoply]VOShoplyUser Get StarredCoupons From Response & Make VOCoupon -start",
					d7.getTime() + "");

			// Favourite Coupons
			starredCouponsList = new ArrayList<VOShoplyCoupon>();
			// This works the same way as favourite retailers. The array goes to
			// VOShoplyCoupon.updateStarredcoupons, and the list comes back from
			// DataManager.getFavCouponList.
			if (objShoplyUser.has(JTAG_STARRED_COUPONS)) {

				JSONArray starredcoupons = objShoplyUser
						.getJSONArray(JTAG_STARRED_COUPONS);
				if (starredcoupons.length() > 0) {

					VOShoplyCoupon.updateStarredcoupons(starredcoupons);
					starredCouponsList = DataManager.getObjInstance()
							.getFavCouponList();

				}

			}

			Date d8 = new Date();
			Log.i("[Shoply]VOShoplyUser Get StarredCoupons From Response & Make VOCoupon-end",
					d8.getTime() + "");

			// Settings
			dailyHotDeal = "";
			nearByAlert = "";
			expiryReminder = 0;
			connectBeacon = "";

			if (objShoplyUser.has(JTAG_SETTINGS)) {

				JSONObject settings = objShoplyUser.getJSONObject(JTAG_SETTINGS);

				if (settings.has(JTAG_DAILY_HOT_DEAL)) {
					// "true", "TRUE" or "y" become "Y". Any other present value, such as "false",
					// "N" or "1", becomes "N".
					if (settings.getString(JTAG_DAILY_HOT_DEAL)
							.equalsIgnoreCase("true")
							|| settings.getString(JTAG_DAILY_HOT_DEAL)
									.equalsIgnoreCase("Y")) {
						dailyHotDeal = "Y";
					} else {
						dailyHotDeal = "N";
					}
				}

				if (settings.has(JTAG_NEAR_BY_ALERT)) {
					if (settings.getString(JTAG_NEAR_BY_ALERT)
							.equalsIgnoreCase("true")
							|| settings.getString(JTAG_NEAR_BY_ALERT)
									.equalsIgnoreCase("Y")) {
						nearByAlert = "Y";
					} else {
						nearByAlert = "N";
					}
				}

				if (settings.has(JTAG_EXPIRY_REMINDER)) {
					// getInt also accepts a numeric string such as "3". Any other value throws
					// JSONException, and the parse ends here.
					expiryReminder = settings.getInt(JTAG_EXPIRY_REMINDER);
				}

				if (settings.has(JTAG_CONNECT_BEACON)) {
					if (settings.getString(JTAG_CONNECT_BEACON)
							.equalsIgnoreCase("true")
							|| settings.getString(JTAG_CONNECT_BEACON)
									.equalsIgnoreCase("Y")) {
						connectBeacon = "Y";
					} else {
						connectBeacon = "N";
					}
				}
			}

			// Rewards

			rewardBalance = 0;
			if (objShoplyUser.has(JTAG_REWARDS)) {

				JSONObject rewards = objShoplyUser.getJSONObject(JTAG_REWARDS);

				if (rewards.has(JTAG_REWARD_BALANCE)) {

					rewardBalance = rewards.getInt(JTAG_REWARD_BALANCE);
				}
			}

			// A user parsed from the server is never marked as switched.
			switchProfileType = "N";

			Date EndTime = new Date();
			Log.i("[Shoply]VOShoplyUser Obj Create -End",
					EndTime.getTime() + "");

		} catch (JSONException e) {
			e.printStackTrace();
			new ShoplyBaseException().ShoplyBaseException(e);
		} catch (Exception e) {

			new ShoplyBaseException().ShoplyBaseException(e);
		}

	}

	/**
	 * This builds a new local account with notifications on ("Y") and a reminder 3 days before
	 * expiry. For the Facebook type it needs FacebookManager to already hold a Facebook user. Any
	 * other account type gets empty personal fields and the name "Anonymous".
	 */
	private VOShoplyUser(String accountType, String avaterType) {

		profileType = accountType;
		appVersion = ApplicationShoply.getShoplyContext().getString(R.string.app_version);
		avaterVersion = avaterType;
		connectBeacon = "Y";

		deviceId = Settings.Secure.getString(ApplicationShoply
				.getShoplyContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		Log.i("[Shoply]DeviceID:", "" + deviceId);
		deviceModel = android.os.Build.BRAND + " : " + android.os.Build.MODEL;
		dailyHotDeal = "Y";
		nearByAlert = "Y";
		expiryReminder = 3; // by default -3 days.
		fenceSetFlag = "Y";

		if (VOShoplyUser.ACCOUNT_TYPE_FACEBOOK.equals(profileType)) {

			GraphUser facebookUser = FacebookManager.getObjInstance()
					.getFacebookUser();

			// Example: first name "Ann" with a null last name gives "Ann " with a trailing space.
			fullName = facebookUser.getFirstName()
					+ " "
					+ (facebookUser.getLastName() == null ? ""
							: facebookUser.getLastName());

			facebookId = facebookUser.getId();

			// Gender and email are read from the user's raw property map. A missing key gives "".
			Object objGender = facebookUser.asMap().get("gender");
			gender = (objGender == null) ? "" : objGender.toString();

			Object objMail = facebookUser.asMap().get("email");
			email = (objMail == null) ? "" : objMail.toString();

			maritalStatus = "";

			dateOfBirth = facebookUser.getBirthday();
			dateOfBirth = dateOfBirth == null ? "" : dateOfBirth;

			GraphPlace userLocation = facebookUser.getLocation();
			// The stored value is not the bare place name. It is "Location: " plus the name plus
			// two newlines.
			currentCity = userLocation != null ? String.format("Location: %s\n\n", userLocation
					.getProperty("name")) : "";

		} else {
			fullName = VOShoplyUser.ACCOUT_TYPE_ANONYMOUS;
			facebookId = "";
			gender = "";
			maritalStatus = "";
			email = "";
			dateOfBirth = "";
			currentCity = "";
		}

		// This reads the shared instance before the factory replaces it. newFreshInstance clears
		// the shared instance first, so on that path profileId is always -1.
		if (objInstance == null) {

			profileId = -1l;
		} else {
			profileId = objInstance.getProfileId();
		}

		modifiedDateTime = "";
		osVersion = "Android " + android.os.Build.VERSION.RELEASE;

		String pushNotificationRegisteredId = "";
		// The token comes from the SharedPreferences file named "NotificationManager", key
		// "registration_id". It is "" when there is no main activity or no saved id.
		if (ActivityMain.getActivityMain() != null) {

			 pushNotificationRegisteredId = ActivityMain
					.getActivityMain()
					.getSharedPreferences(
							NotificationManager.class.getSimpleName(),
							Context.MODE_PRIVATE)
					.getString("registration_id", "");
			pushTokenId = pushNotificationRegisteredId;

		} else {
			pushTokenId = "";
		}

		rewardBalance = 0;
		switchProfileType = "N";

	}

	// Get From DB
	public VOShoplyUser(Cursor cursor) {
		appVersion = cursor.getString(cursor.getColumnIndex("appVersion"));
		avaterVersion = cursor.getString(cursor.getColumnIndex("avaterVersion"));
		connectBeacon = cursor.getString(cursor.getColumnIndex("connectBeacon"));
		currentCity = cursor.getString(cursor.getColumnIndex("currentCity"));
		dailyHotDeal = cursor.getString(cursor.getColumnIndex("dailyHotDeal"));
		dateOfBirth = cursor.getString(cursor.getColumnIndex("dateOfBirth"));
		deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
		deviceModel = cursor.getString(cursor.getColumnIndex("deviceModel"));
		email = cursor.getString(cursor.getColumnIndex("email"));
		expiryReminder = cursor.getInt(cursor.getColumnIndex("expiryReminder"));
		facebookId = cursor.getString(cursor.getColumnIndex("facebookId"));
		fenceSetFlag = cursor.getString(cursor.getColumnIndex("fenceSetFlag"));
		fullName = cursor.getString(cursor.getColumnIndex("fullName"));
		gender = cursor.getString(cursor.getColumnIndex("gender"));
		maritalStatus = cursor.getString(cursor.getColumnIndex("maritalStatus"));
		modifiedDateTime = cursor.getString(cursor
				.getColumnIndex("modifiedDateTime"));
		nearByAlert = cursor.getString(cursor.getColumnIndex("nearByAlert"));
		osVersion = cursor.getString(cursor.getColumnIndex("osVersion"));
		profileId = cursor.getLong(cursor.getColumnIndex("profileID"));
		profileType = cursor.getString(cursor.getColumnIndex("profileType"));
		pushTokenId = cursor.getString(cursor.getColumnIndex("pushTokenId"));
		rewardBalance = cursor.getInt(cursor.getColumnIndex("rewardBalance"));
		switchProfileType = cursor.getString(cursor
				.getColumnIndex("switchProfileType"));
	}

	/**
	 * These are codes "0" to "7" in the same order as the labels from getValueListForExpiringDay,
	 * so position i in either list means i days, and position 0 means never.
	 */
	private void initAvailableExpiringList() {
		availableExpiringList = new ArrayList<String>();
		availableExpiringList.add(EXPIRING_NEVER);
		availableExpiringList.add(EXPIRING_1_DAY_BEFORE);
		availableExpiringList.add(EXPIRING_2_DAY_BEFORE);
		availableExpiringList.add(EXPIRING_3_DAY_BEFORE);
		availableExpiringList.add(EXPIRING_4_DAY_BEFORE);
		availableExpiringList.add(EXPIRING_5_DAY_BEFORE);
		availableExpiringList.add(EXPIRING_6_DAY_BEFORE);
		availableExpiringList.add(EXPIRING_7_DAY_BEFORE);
	}

	/**
	 * This returns 8 labels: "Never", "1 DAY BEFORE", and then "2 DAYS BEFORE" up to "7 DAYS
	 * BEFORE". Position i matches an expiryReminder of i.
	 */
	public ArrayList<String> getValueListForExpiringDay() {
		ArrayList<String> levelList = new ArrayList<String>();
		levelList.add("Never");

		for (int i = 1; i < 8; i++) {
			// One day uses the singular "DAY", and 2 to 7 use "DAYS".
			if (i == 1) {
				levelList.add(i + " DAY BEFORE");
			} else {
				levelList.add(i + " DAYS BEFORE");
			}
		}
		return levelList;
	}

	// ///////////////getters & setters
	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAvaterVersion() {
		return avaterVersion;
	}

	public void setAvaterVersion(String avaterVersion) {
		this.avaterVersion = avaterVersion;
	}

	public String getConnectBeacon() {
		return connectBeacon;
	}

	public void setConnectBeacon(String connectBeacon) {
		this.connectBeacon = connectBeacon;
	}

	public String getCurrentCity() {
		return currentCity;
	}

	public void setCurrentCity(String currentCity) {
		this.currentCity = currentCity;
	}

	public String getDailyHotDeal() {
		return dailyHotDeal;
	}

	public void setDailyHotDeal(String dailyHotDeal) {
		this.dailyHotDeal = dailyHotDeal;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getExpiryReminder() {
		return expiryReminder;
	}

	/**
	 * Only values 0 to 7 have a label in getValueListForExpiringDay.
	 */
	public void setExpiryReminder(int expiryReminder) {
		this.expiryReminder = expiryReminder;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getFenceSetFlag() {
		return fenceSetFlag;
	}

	public void setFenceSetFlag(String fenceSetFlag) {
		this.fenceSetFlag = fenceSetFlag;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getMaritalStatus() {
		return maritalStatus;
	}

	public void setMaritalStatus(String maritalStatus) {
		this.maritalStatus = maritalStatus;
	}

	public String getModifiedDateTime() {
		return modifiedDateTime;
	}

	public void setModifiedDateTime(String modifiedDateTime) {
		this.modifiedDateTime = modifiedDateTime;
	}

	public String getNearByAlert() {
		return nearByAlert;
	}

	public void setNearByAlert(String nearByAlert) {
		this.nearByAlert = nearByAlert;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public long getProfileId() {
		return profileId;
	}

	public void setProfileId(long profileId) {
		this.profileId = profileId;
	}

	public String getProfileType() {
		return profileType;
	}

	public void setProfileType(String profileType) {
		this.profileType = profileType;
	}

	public String getPushTokenId() {
		return pushTokenId;
	}

	public void setPushTokenId(String pushTokenId) {
		this.pushTokenId = pushTokenId;
	}

	public int getRewardBalance() {
		return rewardBalance;
	}

	/**
	 * This replaces the balance. addMyPoints adds to it instead.
	 */
	public void setRewardBalance(int rewardBalance) {
		this.rewardBalance = rewardBalance;
	}

	/**
	 * This returns the stored list itself, not a copy, so changes made by the caller show up in
	 * this object.
	 */
	public List<VOShoplyCard> getLoyaltyCardsList() {
		return loyaltyCardsList;
	}

	public void setLoyaltyCardsList(List<VOShoplyCard> loyaltyCardsList) {
		this.loyaltyCardsList = loyaltyCardsList;
	}

	public List<VOShoplyCard> getGiftCardsList() {
		return giftCardsList;
	}

	public void setGiftCardsList(List<VOShoplyCard> giftCardsList) {
		this.giftCardsList = giftCardsList;
	}

	public List<VOShoplyRetailer> getFavouriteRetailerList() {
		return favouriteRetailerList;
	}

	public void setFavouriteRetailerList(
			List<VOShoplyRetailer> favouriteRetailerList) {
		this.favouriteRetailerList = favouriteRetailerList;
	}

	public List<VOShoplyCoupon> getStarredCouponsList() {
		return starredCouponsList;
	}

	public void setStarredCouponsList(List<VOShoplyCoupon> starredCouponsList) {
		this.starredCouponsList = starredCouponsList;
	}



	/**
	 * This writes the same columns the Cursor constructor reads. The lists are left out, so saving
	 * and then reloading a user loses its cards and favourites.
	 */
	public ContentValues parseToContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("appVersion", appVersion);
		contentValues.put("avaterVersion", avaterVersion);
		contentValues.put("connectBeacon", connectBeacon);
		contentValues.put("currentCity", currentCity);
		contentValues.put("dailyHotDeal", dailyHotDeal);
		contentValues.put("dateOfBirth", dateOfBirth);
		contentValues.put("deviceId", deviceId);
		contentValues.put("deviceModel", deviceModel);
		contentValues.put("email", email);
		contentValues.put("expiryReminder", expiryReminder);
		contentValues.put("facebookId", facebookId);
		contentValues.put("fenceSetFlag", fenceSetFlag);
		contentValues.put("fullName", fullName);
		contentValues.put("gender", gender);
		contentValues.put("maritalStatus", maritalStatus);
		contentValues.put("modifiedDateTime", modifiedDateTime);
		contentValues.put("nearByAlert", nearByAlert);
		contentValues.put("osVersion", osVersion);
		contentValues.put("profileID", profileId);
		contentValues.put("profileType", profileType);

		// The push token is read from preferences each time, not from pushTokenId. With no main
		// activity the column is written as "".
		String pushNotificationRegisteredId = "";
		if (ActivityMain.getActivityMain() != null) {

			 pushNotificationRegisteredId = ActivityMain
					.getActivityMain()
					.getSharedPreferences(
							NotificationManager.class.getSimpleName(),
							Context.MODE_PRIVATE)
					.getString("registration_id", "");

		}

		contentValues.put("pushTokenId", pushNotificationRegisteredId);
		contentValues.put("rewardBalance", rewardBalance);
		contentValues.put("switchProfileType", switchProfileType);

		return contentValues;
	}

	/**
	 * This builds the full outgoing document from this object alone. osVersion and the push token
	 * are taken from the device at call time instead of from the fields. As a side effect,
	 * starredCouponsList is reloaded from DataManager.
	 */
	public JSONObject parseToJSONObject() {

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(JTAG_APP_VERSION, appVersion);
			jsonObj.put(JTAG_AVATER_VERSION, avaterVersion);
			jsonObj.put(JTAG_CONNECT_BEACON, connectBeacon);
			jsonObj.put(JTAG_CURRENT_CITY, currentCity);
			jsonObj.put(JTAG_DAILY_HOT_DEAL, dailyHotDeal);
			jsonObj.put(JTAG_DATE_OF_BIRTH, dateOfBirth);
			jsonObj.put(JTAG_DEVICE_ID, deviceId);
			jsonObj.put(JTAG_DEVICE_MODEL, deviceModel);
			jsonObj.put(JTAG_EMAIL, email);
			jsonObj.put(JTAG_EXPIRY_REMINDER, expiryReminder);
			jsonObj.put(JTAG_FACEBOOK_ID, facebookId);
			jsonObj.put(JTAG_FENCE_SET_FLAG, fenceSetFlag);
			jsonObj.put(JTAG_FULLNAME, fullName);
			jsonObj.put(JTAG_GENDER, gender);
			jsonObj.put(JTAG_MARITAL_STATUS, maritalStatus);
			jsonObj.put(JTAG_MODIFIED_DATE_TIME, modifiedDateTime);
			jsonObj.put(JTAG_NEAR_BY_ALERT, nearByAlert);
			jsonObj.put(JTAG_OS_VERSION, "Android "
					+ android.os.Build.VERSION.RELEASE);
			jsonObj.put(JTAG_PROFILE_ID, profileId);
			jsonObj.put(JTAG_PROFILE_TYPE, profileType);
			String pushNotificationRegisteredId = "";
			if (ActivityMain.getActivityMain() != null) {

				 pushNotificationRegisteredId = ActivityMain
						.getActivityMain()
						.getSharedPreferences(
								NotificationManager.class.getSimpleName(),
								Context.MODE_PRIVATE)
						.getString("registration_id", "");

			}

			jsonObj.put(JTAG_PUSH_TOKEN_ID, pushNotificationRegisteredId);
			jsonObj.put(JTAG_REWARD_BALANCE, rewardBalance);

			// cardsCount is the number of loyalty cards plus gift cards, and a null list counts as
			// 0. Example: 2 loyalty cards and 1 gift card give 3.
			int cardCount = 0;
			if (loyaltyCardsList != null) {
				cardCount = cardCount + loyaltyCardsList.size();
			}
			if (giftCardsList != null) {
				cardCount = cardCount + giftCardsList.size();
			}

			jsonObj.put(JTAG_CARDS_COUNT, cardCount);

			int favouriteRetailerCount = 0;
			if (favouriteRetailerList != null) {
				favouriteRetailerCount = favouriteRetailerList.size();
			}
			jsonObj.put(JTAG_FAVOURITES_COUNT, favouriteRetailerCount);

			// Get Array Of Favourite Retailers
			JSONArray favouriteRetailers = new JSONArray();
			if (favouriteRetailerList != null) {
				favouriteRetailers = VOShoplyRetailer
						.parseRetailersToJSONObject(favouriteRetailerList);
			}
			jsonObj.put(JTAG_FAVOURITE_RETAILERS, favouriteRetailers);

			// Starred Coupons
			JSONArray starredCoupons = new JSONArray();

			// This overwrites the field with the favourite coupons from DataManager before they
			// are serialized, so the output reflects DataManager rather than the list parsed
			// earlier.
			starredCouponsList = DataManager.getObjInstance()
					.loadOnlyFavouriteCouponList();

			if (starredCouponsList != null) {
				starredCoupons = VOShoplyCoupon
						.parseRetailersToJSONObject(starredCouponsList);
			}
			jsonObj.put(JTAG_STARRED_COUPONS, starredCoupons);

			JSONArray loyaltyCards = new JSONArray();
			if (loyaltyCardsList != null) {

				loyaltyCards = VOShoplyCard
						.parseCardsToJSONObject(loyaltyCardsList);
			}
			jsonObj.put(JTAG_LOYALTY_CARDS, loyaltyCards);

			JSONArray giftCards = new JSONArray();
			if (giftCardsList != null) {
				giftCards = VOShoplyCard.parseCardsToJSONObject(giftCardsList);
			}
			jsonObj.put(JTAG_GIFT_CARDS, giftCards);


			jsonObj.put(JTAG_SWTICH_PROFILE_TYPE, switchProfileType);

		} catch (JSONException e) {
			new ShoplyBaseException().ShoplyBaseException(e);
		} catch (Exception e) {

			new ShoplyBaseException().ShoplyBaseException(e);
		}

		return jsonObj;
	}

	/**
	 * This merges two users. Identity, device and favourite-retailer data come from this object.
	 * Settings, reward balance and cards come from obj, with this object filling in null flags. If
	 * obj is null, the two inner catches skip those keys, so the output has no settings, reward,
	 * loyalty or gift keys, and cardsCount is 0.
	 */
	public JSONObject parseToJSONObject(VOShoplyUser obj) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(JTAG_APP_VERSION, appVersion);
			jsonObj.put(JTAG_AVATER_VERSION, avaterVersion);
			jsonObj.put(JTAG_CONNECT_BEACON, connectBeacon);
			jsonObj.put(JTAG_CURRENT_CITY, currentCity);
			jsonObj.put(JTAG_DATE_OF_BIRTH, dateOfBirth);
			jsonObj.put(JTAG_DEVICE_ID, deviceId);
			jsonObj.put(JTAG_DEVICE_MODEL, deviceModel);
			jsonObj.put(JTAG_EMAIL, email);
			jsonObj.put(JTAG_FACEBOOK_ID, facebookId);
			jsonObj.put(JTAG_FULLNAME, fullName);
			jsonObj.put(JTAG_GENDER, gender);
			jsonObj.put(JTAG_MARITAL_STATUS, maritalStatus);
			jsonObj.put(JTAG_MODIFIED_DATE_TIME, modifiedDateTime);
			jsonObj.put(JTAG_OS_VERSION, osVersion);
			jsonObj.put(JTAG_PROFILE_ID, profileId);
			jsonObj.put(JTAG_PROFILE_TYPE, profileType);

			String pushNotificationRegisteredId = "";
			if (ActivityMain.getActivityMain() != null) {

				 pushNotificationRegisteredId = ActivityMain
						.getActivityMain()
						.getSharedPreferences(
								NotificationManager.class.getSimpleName(),
								Context.MODE_PRIVATE)
						.getString("registration_id", "");

			}

			jsonObj.put(JTAG_PUSH_TOKEN_ID, pushNotificationRegisteredId);

			// No of loyalty and gift cards
			int cardCount = 0;
			try {

				// / Get user data from current user
				if (obj.dailyHotDeal != null) {
					jsonObj.put(JTAG_DAILY_HOT_DEAL, obj.dailyHotDeal);
				} else
					jsonObj.put(JTAG_DAILY_HOT_DEAL, this.dailyHotDeal);

				if (obj.fenceSetFlag != null) {
					jsonObj.put(JTAG_FENCE_SET_FLAG, obj.fenceSetFlag);
				} else {
					jsonObj.put(JTAG_FENCE_SET_FLAG, this.fenceSetFlag);
				}

				if (obj.nearByAlert != null) {
					jsonObj.put(JTAG_NEAR_BY_ALERT, obj.nearByAlert);
				} else {
					jsonObj.put(JTAG_NEAR_BY_ALERT, this.nearByAlert);
				}
				// The expiry reminder is always obj's, as 0 is its "Never". A zero balance on obj
				// counts as unset and is replaced by this object's balance.
				jsonObj.put(JTAG_EXPIRY_REMINDER, obj.expiryReminder);

				// Example: obj has 0 and this object has 40, so 40 is written. If obj has 15, then
				// 15 is written.
				if (obj.rewardBalance != 0) {

					jsonObj.put(JTAG_REWARD_BALANCE, obj.rewardBalance);
				} else {

					jsonObj.put(JTAG_REWARD_BALANCE, this.rewardBalance);
				}

				if (obj.loyaltyCardsList != null) {
					cardCount = cardCount + obj.loyaltyCardsList.size();
				}
				if (obj.giftCardsList != null) {
					cardCount = cardCount + obj.giftCardsList.size();
				}

			} catch (NullPointerException e) {
				new ShoplyBaseException().ShoplyBaseException(e);

			} catch (Exception e) {
				new ShoplyBaseException().ShoplyBaseException(e);
			}

			// The card count comes from obj's lists, but the favourites count below comes from
			// this object's list.
			jsonObj.put(JTAG_CARDS_COUNT, cardCount);

			int favouriteRetailerCount = 0;
			if (favouriteRetailerList != null) {
				favouriteRetailerCount = favouriteRetailerList.size();
			}
			jsonObj.put(JTAG_FAVOURITES_COUNT, favouriteRetailerCount);

			// Get Array Of Favourite Retailers
			JSONArray favouriteRetailers = new JSONArray();
			if (favouriteRetailerList != null) {
				favouriteRetailers = VOShoplyRetailer
						.parseRetailersToJSONObject(favouriteRetailerList);
			}
			jsonObj.put(JTAG_FAVOURITE_RETAILERS, favouriteRetailers);

			// Starred Coupons
			JSONArray starredCoupons = new JSONArray();

			// This has the same side effect as the other overload: the field is replaced by
			// DataManager's favourite coupons.
			starredCouponsList = DataManager.getObjInstance()
					.loadOnlyFavouriteCouponList();

			if (starredCouponsList != null) {
				starredCoupons = VOShoplyCoupon
						.parseRetailersToJSONObject(starredCouponsList);
			}
			jsonObj.put(JTAG_STARRED_COUPONS, starredCoupons);

			try {
				JSONArray loyaltyCards = new JSONArray();
				if (obj.loyaltyCardsList != null) {

					// Get From Current user
					loyaltyCards = VOShoplyCard
							.parseCardsToJSONObject(obj.loyaltyCardsList);
				}
				jsonObj.put(JTAG_LOYALTY_CARDS, loyaltyCards);

				JSONArray giftCards = new JSONArray();
				if (obj.giftCardsList != null) {
					// Get From Current user
					giftCards = VOShoplyCard
							.parseCardsToJSONObject(obj.giftCardsList);
				}
				jsonObj.put(JTAG_GIFT_CARDS, giftCards);

			} catch (NullPointerException e) {
				new ShoplyBaseException().ShoplyBaseException(e);
			}

			// switchProfileType comes from this object, not from obj.
			jsonObj.put(JTAG_SWTICH_PROFILE_TYPE, switchProfileType);

		} catch (JSONException e) {
			e.printStackTrace();
			new ShoplyBaseException().ShoplyBaseException(e);
		} catch (Exception e) {

			new ShoplyBaseException().ShoplyBaseException(e);
		}

		return jsonObj;
	}

	/**
	 * Example: a balance of 40 plus BONUS_POINT_FOR_CHECKOUT (10) gives 50. A negative point value
	 * lowers the balance.
	 */
	public void addMyPoints(int point) {
		rewardBalance = rewardBalance + point;
	}

	/**
	 * With no shared instance, this builds one. Otherwise it changes the existing one in place and
	 * ignores avaterType. The Facebook type, matched in any case, refills the Facebook fields. Any
	 * other type resets the profile to anonymous. Either way, profileId, settings, cards and
	 * reward balance are kept.
	 */
	public static VOShoplyUser newInstance(String accountType, String avaterType) {

		if (objInstance == null) {
			objInstance = new VOShoplyUser(accountType, avaterType);
		} else if (accountType
				.equalsIgnoreCase(VOShoplyUser.ACCOUNT_TYPE_FACEBOOK)) {
			objInstance = fillUpFacebookInfo(objInstance);
		}

		else {
			objInstance = resetAccountForAnonymous(objInstance);
			Log.i("else part", "accountType:" + accountType);
		}

		return objInstance;
	}

	public static VOShoplyUser newFreshInstance(String accountType,
			String avaterType) {
		// Clearing the shared instance first makes the constructor see no instance, so the new
		// user starts with profileId -1 instead of inheriting the old one.
		objInstance = null;
		objInstance = new VOShoplyUser(accountType, avaterType);
		return objInstance;
	}

	/**
	 * This changes the given object and returns that same object. The shared instance is not
	 * replaced. currentCity is left unchanged when Facebook has no location.
	 */
	private static VOShoplyUser fillUpFacebookInfo(VOShoplyUser objInstance) {
		GraphUser graphUserUser = FacebookManager.getObjInstance()
				.getFacebookUser();

		objInstance.fullName = graphUserUser.getFirstName()
				+ " "
				+ (graphUserUser.getLastName() == null ? "" : graphUserUser
						.getLastName());

		objInstance.facebookId = graphUserUser.getId();

		Object objGender = graphUserUser.asMap().get("gender");
		objInstance.gender = (objGender == null) ? "" : objGender.toString();

		objInstance.maritalStatus = "";

		Object objEmail = graphUserUser.asMap().get("email");
		objInstance.email = (objEmail == null) ? "" : objEmail.toString();

		objInstance.dateOfBirth = graphUserUser.getBirthday();

		GraphPlace userLocation = graphUserUser.getLocation();

		if (userLocation != null) {
			objInstance.currentCity = String.format("Location: %s\n\n",
					graphUserUser.getLocation().getProperty("name"));
		}
		// This marks the profile as switched to Facebook. The anonymous reset does not change this
		// flag.
		objInstance.switchProfileType = "Y";
		objInstance.profileType = ACCOUNT_TYPE_FACEBOOK;
		return objInstance;
	}

	/**
	 * Only the personal fields and the type are cleared. profileId, settings, cards, reward
	 * balance and switchProfileType keep their values.
	 */
	private static VOShoplyUser resetAccountForAnonymous(VOShoplyUser obj) {
		obj.fullName = VOShoplyUser.ACCOUT_TYPE_ANONYMOUS;
		obj.facebookId = "";
		obj.gender = "";
		obj.maritalStatus = "";
		obj.email = "";
		obj.dateOfBirth = "";
		obj.currentCity = "";
		obj.profileType = VOShoplyUser.ACCOUT_TYPE_ANONYMOUS;
		return obj;
	}

	/**
	 * The id and type are set first, and then the matching fill or reset runs. On the anonymous
	 * branch, any non-Facebook accountType is replaced by ACCOUT_TYPE_ANONYMOUS. The type check
	 * here is case-sensitive, unlike in newInstance.
	 */
	public static VOShoplyUser resetAccountForSwitchingUser(String accountType,
			long profileID, VOShoplyUser obj) {

		obj.setProfileId(profileID);
		obj.setProfileType(accountType);
		if (VOShoplyUser.ACCOUNT_TYPE_FACEBOOK.equals(accountType)) {
			obj = fillUpFacebookInfo(obj);
		} else {
			obj = resetAccountForAnonymous(obj);
		}
		return obj;

	}

	public String getSwitchProfileType() {
		return switchProfileType;
	}

	public void setSwitchProfileType(String switchProfileType) {
		this.switchProfileType = switchProfileType;
	}

}
