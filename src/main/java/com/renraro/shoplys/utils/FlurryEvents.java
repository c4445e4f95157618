/*
 * Holds string constants naming analytics events, grouped by screen: home, coupon detail and
 * checkout, cards, navigation, settings, rewards, profile, checkout and app launch. Each value
 * equals its field name except FE_NAV_HELP_FEEDBACK, whose value is "FE_HELP_FEEDBACK".
 */
package com.renraro.shoplys.utils;

/**
 * Holds only constants, with no state or methods.
 */
public class FlurryEvents {

	// Home page flurry events
    public static final String FE_HOME_ALL = "FE_HOME_ALL";
    public static final String FE_HOME_HOT = "FE_HOME_HOT";
    public static final String FE_HOME_ENDING_SOON = "FE_HOME_ENDING_SOON";
    public static final String FE_HOME_NEAR_ME = "FE_HOME_NEAR_ME";

    // Coupon detail page flurry events
    public static final String FE_COUPON_SEARCH = "FE_COUPON_SEARCH";
    public static final String FE_COUPON_NAV_DETAIL = "FE_COUPON_NAV_DETAIL";
    public static final String FE_COUPON_NAV_DESCRIPTION = "FE_COUPON_NAV_DESCRIPTION";
    public static final String FE_COUPON_NAV_WEBLINK = "FE_COUPON_NAV_WEBLINK";
    public static final String FE_COUPON_NAV_LOCATION = "FE_COUPON_NAV_LOCATION";
    public static final String FE_COUPON_SHARE_FACEBOOK = "FE_COUPON_SHARE_FACEBOOK";
    public static final String FE_COUPON_SHARE_WHATSAPP = "FE_COUPON_SHARE_WHATSAPP";
    public static final String FE_COUPON_FAVOURITE = "FE_COUPON_FAVOURITE";
    public static final String FE_COUPON_UNFAVOURITE = "FE_COUPON_UNFAVOURITE";
    public static final String FE_COUPON_NAV_FAVOURITE_COUPON = "FE_COUPON_NAV_FAVOURITE_COUPON";
    public static final String FE_COUPON_NAV_CHECKOUT = "FE_COUPON_NAV_CHECKOUT";
    public static final String FE_COUPON_NAV_SNAP_COUPON ="FE_COUPON_NAV_SNAP_COUPON";
    public static final String FE_COUPON_SNAP_COUPON ="FE_COUPON_SNAP_COUPON";

    /**
     * Coupon confirmation and adding a gift or loyalty card during checkout.
     */
    public static final String FE_COUPON_CONFIRM = "FE_COUPON_CONFIRM";
    public static final String FE_COUPON_CHECKOUT_ADD_GIFT_CARD = "FE_COUPON_CHECKOUT_ADD_GIFT_CARD";
    public static final String FE_COUPON_CHECKOUT_ADD_LOYALTY_CARD = "FE_COUPON_CHECKOUT_ADD_LOYALTY_CARD";
    
 // My card page flurry events
    public static final String FE_MYCARDS_GIFT = "FE_MYCARDS_GIFT";
    public static final String FE_MYCARDS_LOYALTY = "FE_MYCARDS_LOYALTY";

    /**
     * The card events below come in pairs that differ only in CARDL versus CARDG, one constant for
     * each card list.
     */
    public static final String FE_CARDL_NAV_DETAIL = "FE_CARDL_NAV_DETAIL";
    public static final String FE_CARDG_NAV_DETAIL = "FE_CARDG_NAV_DETAIL";

    /**
     * The value matches the field name letter for letter, so changing the spelling also changes
     * the event name that is reported.
     */
    public static final String FE_CARDL_SERACH = "FE_CARDL_SERACH";
    public static final String FE_CARDG_SERACH = "FE_CARDG_SERACH";

    public static final String FE_CARDL_ADD = "FE_CARDL_ADD";
    public static final String FE_CARDG_ADD = "FE_CARDG_ADD";

    public static final String FE_CARDL_REMOVE = "FE_CARDL_REMOVE";
    public static final String FE_CARDG_REMOVE = "FE_CARDG_REMOVE";

    public static final String FE_CARDL_NAV_SCAN_BARCODE = "FE_CARDL_NAV_SCAN_BARCODE";
    public static final String FE_CARDG_NAV_SCAN_BARCODE = "FE_CARDG_NAV_SCAN_BARCODE";

    public static final String FE_CARDL_NAV_ADD = "FE_CARDL_NAV_ADD";
    public static final String FE_CARDG_NAV_ADD = "FE_CARDG_NAV_ADD";


    // Navigation flurry events
    public static final String FE_NAV_HOME = "FE_NAV_HOME";
    public static final String FE_NAV_MY_CARDS = "FE_NAV_MY_CARDS";
    public static final String FE_NAV_REWARDS = "FE_NAV_REWARDS";
    public static final String FE_NAV_PROFILE = "FE_NAV_PROFILE";
    public static final String FE_NAV_CHECKOUT = "FE_NAV_CHECKOUT";
    public static final String FE_NAV_SETTINGS = "FE_NAV_SETTINGS";
    /**
     * The reported name drops the NAV part of the field name, so reports list this event as
     * FE_HELP_FEEDBACK.
     */
    public static final String FE_NAV_HELP_FEEDBACK = "FE_HELP_FEEDBACK";

    // Settings flurry events
    public static final String FE_SETTINGS_ACTION_NEARBY_DEALS_ALERT = "FE_SETTINGS_ACTION_NEARBY_DEALS_ALERT";
    public static final String FE_SETTINGS_ACTION_DAILY_HOT_DEALS_ALERT = "FE_SETTINGS_ACTION_DAILY_HOT_DEALS_ALERT";
    public static final String FE_SETTINGS_ACTION_EXPIRING_COUPON_ALERT = "FE_SETTINGS_ACTION_EXPIRING_COUPON_ALERT";
    public static final String FE_SETTINGS_ACTION_TERM_OF_USE = "FE_SETTINGS_ACTION_TERM_OF_USE";
    public static final String FE_SETTINGS_ACTION_PRIVACY_POLICY = "FE_SETTINGS_ACTION_PRIVACY_POLICY";

    // Home page flurry events
    public static final String FE_HOME_CIRCULAR ="FE_HOME_CIRCULAR";
    
    /**
     * Event name for the user id, not tied to a screen group.
     */
    public static final String FE_USER_ID ="FE_USER_ID";

    // Rewards Page flurry events
    public static final String FE_REWARDS_EARN = "FE_REWARDS_EARN";
    public static final String FE_REWARDS_MY = "FE_REWARDS_MY";

    // Profile Page flurry events
    public static final String FE_PROFILE_YOUR_FAV_RETAILER ="FE_PROFILE_YOUR_FAV_RETAILER";
    public static final String FE_PROFILE_SELECT_FAV_RETAILER = "FE_PROFILE_SELECT_FAV_RETAILER";

    // Checkout Page flurry events
    public static final String FE_CHECKOUT_SELECT_STORE ="FE_CHECKOUT_SELECT_STORE";

    //Application launch events
    public static final String FE_APP_LAUNCH ="FE_APP_LAUNCH";


}
