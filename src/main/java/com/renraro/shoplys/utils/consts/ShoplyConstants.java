/*
 * Holds app-wide constants: preference file names and keys, reward and language type codes,
 * geofence and notification settings, and UI values. It also holds mutable static fields (sponsor
 * page state, a rotation timer, last notification time, tab index, current coordinates and several
 * non-final key strings). Any class in the process can read and overwrite these fields, so they
 * act as shared global state.
 */
package com.renraro.shoplys.utils.consts;

import java.util.Timer;

public class ShoplyConstants {
	/**
	 * Name of the main preference file; the PREFERENCES_ values below are entry names, and each
	 * must stay distinct within the file it is written to.
	 */
	public static final String APP_PREFERENCES = "shoply_preference";

	public static final String PREFERENCES_FIRST_TIME = "first_time";
    public static final String PREFERENCES_CHECKOUT_BONUS_DATE = "checkout_bonus_date";
    public static final String PREFERENCES_ADD_CARD_BONUS_DATE = "addcard_bonus_date";
    public static final String PREFERENCES_SHARING_COMMON = "sharing_common_bonus_date";
    public static final String PREFERENCES_USER_LANGUAGE = "user_language";
    public static final String PREFERENCES_USER_HOT_RETAILERS = "user_hot_retailer";

    /**
     * Day count that NotificationManager.getExpiringCouponMessage puts into dated expiry messages
     * when no user is logged in; a logged-in user's own reminder setting is used instead.
     */
    public static final int DEFAULT_EXPIRE_COUPON_RANGE = 3;

	/**
	 * Reward type codes are distinct values 1 to 6; SHOPLY_REWARD_POINTS_CHECKOUT below is a point
	 * amount, not another type code.
	 */
	public static final int REWARDS_TYPE_CHECKOUT = 1;
	public static final int REWARDS_TYPE_SHARING_FB = 2;
	public static final int REWARDS_TYPE_ADD_CARD = 3;
    public static final int REWARDS_TYPE_SHARING_WHATAPP = 4;
    public static final int REWARDS_TYPE_SHARING_MESSAGE = 5;
    public static final int REWARDS_TYPE_SHARING_MAIL = 6;
    public static final int SHOPLY_REWARD_POINTS_CHECKOUT = 10;

	public static final String GEOFENCE_PREFERENCES = "GEOFENCE_PREFERENCES";
    public static final double GEOFENCE_RANGE = 40233.6;
    public static final String SESSION_PREFERENCE = "SESSION_PREFERENCE";
    public static final String SESSION_START = "SESSION_START";
    public static final String ACTIVITYSESSION_START = "ACTIVITYSESSION_START";

    public static final String GEOFENCE_ADDED = "GEOFENCE_ADDED";
    public static final String LAST_REFRESH_LAT = "LAST_REFRESH_LAT";
    public static final String LAST_REFRESH_LON = "LAST_REFRESH_LON";
    public static final String CURRENT_REFRESH_LAT = "CURRENT_REFRESH_LAT";
    public static final String CURRENT_REFRESH_LON = "CURRENT_REFRESH_LON";
    public static final String LOCATION_PREFERENCE = "LOCATION_PREFERENCE";
    public static final String GEOFENCE_NOTIFICATION_RECEIVED ="GEOFENCE_NOTIFICATION_RECEIVED";
    public static final String GEOFENCE_NOTIFICATION_PREFERENCES = "GEOFENCE_NOTIFICATION_PREFERENCES";

    public static final int GEOFENCE_NOTIFICATION_ID = 24;
    public static final String GEOFENCE_KEY_MALLS = "GEOFENCE_KEY_MALLS";
    public static final String GEOFENCE_KEY_MALLIDS = "GEOFENCE_KEY_MALLIDS";
    public static final String GEOFENCE_KEY_MALLNAMES = "GEOFENCE_KEY_MALLNAMES";

    /**
     * Not final: any class may change these, and every reader sees the latest value.
     */
    public static boolean sponsorPagecheck = false;
	public static int sponsorPageindex = 0;
	
	/**
	 * Shared timer reference that stays null until some code assigns it.
	 */
	public static Timer featuredCouponRotationTimer;

    public static final String RATING_EMAIL_SUBJECT = "What Shoply can do better";
    public static final String FEEDBACK_EMAIL_SUBJECT = "Question / Feedback";
	
	public static final String NOTI_PREFERENCES = "notifications";
    /**
     * NotificationManager.storeRegistrationId sets this key to true in its own GCM preference
     * file, not in the file named by NOTI_PREFERENCES.
     */
    public static final String NOTI_REGISTERED = "pushNotificationRegistered";

	public static final int LANGUAGE_TYPE_ANGEL = 1;
	public static final int LANGUAGE_TYPE_DEVIL = 2;
	/**
	 * Marks that neither language type has been chosen; it is negative, so it cannot clash with
	 * the positive type codes.
	 */
	public static final int LANGUAGE_NO_SELECTION = -1;
    public static final String USER_HOT_RETAILER_DIVIDER = "-";

	
	public static long mLastNotificationTime = 0;
	//time interval between notifications = four hours
	public static long mNotificationIntervialTime = 14400000;

	public static int tabHostIndex = 2;

    /**
     * Initial coordinates; as non-final statics, any class may overwrite them and all readers
     * share the value.
     */
    public static double currentLat = 39.09970092773437500;
    public static double currentLon = -94.57830047607422;

	//Starred coupon update keys
	public static String STARRED_COUPON_UPDATE_HOT = "STARRED_COUPON_UPDATE_HOT";
	public static String STARRED_COUPON_UPDATE_ALL = "STARRED_COUPON_UPDATE_ALL";
	
	public static String PROFILE_UPDATE_STATE= "PROFILE_UPDATE_STATE";
	
	public static String ACTIVITY_LOG= "ACTIVITY_LOG";
	
	public static String UPDATE_REWARDS_POINTS= "UPDATE_REWARDS_POINTS";
    public static String INSTALL_MEDIA_SOURCE= "media_source";
    public static String INSTALL_CAMPAIGN_NAME= "campaign";
    public static String INSTALL_REFERRAL_ID= "af_sub1";
    public static String INSTALL_STATUS= "af_status";

    public static String USER_SETTING_HOT_DEALS= "USER_SETTING_HOT_DEALS";
    public static String USER_SETTING_EXPIRE_ALERT= "USER_SETTING_EXPIRE_ALERT";
    public static String USER_SETTING_NEARME_ALERT= "USER_SETTING_NEARME_ALERT";
	public static String DEEP_LINK_URL=" http://deeplink.me/www.dealsapp.example/coupon/share?";

	public static final String BUNDLE_CONFIRMATION_TYPE="BUNDLE_CONFIRMATION_TYPE";
    
    public static String MESSAGE_popup_YES ="Settings";
    public static String MESSAGE_popup_NO ="Cancel";

    /**
     * Aspect ratio Values for Card/Coupon Detail Viewpager
     */
    public static final float CARD_DETAIL_ASPECT_RATIO_WIDTH = 470;
    /**
     * Together these give the ratio 470:289, so a pager 940 px wide would be 940 * 289 / 470 = 578
     * px tall.
     */
    public static final float CARD_DETAIL_ASPECT_RATIO_HEIGHT = 289;

    public static String SpotzotApi_profile_id = "YOUR_SPOTZOT_PROFILE_ID";
    /**
     * Same string as the Java package these classes are declared in.
     */
    public static String PACKAGE_NAME = "com.renraro.shoplys";
}
