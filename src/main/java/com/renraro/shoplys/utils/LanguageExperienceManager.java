/*
 * Maps message-type codes to string resources, choosing between two parallel sets of strings by
 * the user's language setting. A lazily created single instance keeps the application context
 * taken at construction. Callers pass one of the MSG_TYPE constants to getMsgByType, or to
 * getMsgByTypeAndParams when the text has a placeholder to fill. Several types share one string,
 * and some declared types have no case at all.
 */
package com.renraro.shoplys.utils;

import android.content.Context;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;

public class LanguageExperienceManager {

    /**
     * Created on the first call to getObjInstance and reused after that.
     */
    private static LanguageExperienceManager objInstance;
    /**
     * Application context from ApplicationShoply, used only to look up strings.
     */
    private Context context;

    /**
     * Each code must stay distinct from every other code used as a case label, because a switch
     * rejects duplicate labels at compile time. The numbering is not in order, so check the whole
     * list before adding a code.
     */
    public static final int MSG_TYPE_NOTIFICATION_EXPIRE_COUPON_REMINDER_FOR_ONE_USER = 31;

    public static final int MSG_TYPE_NOTIFICATION_EXPIRE_COUPON_REMINDER_MORE_USER = 32;

    public static final int MSG_TYPE_NOTIFICATION_EXPIRE_COUPON_REMINDER_MORE_COUPON = 33;
    public static final int MSG_TYPE_NOTIFICATION_GEOFENCE_ALERT = 34;

    public static final int MSG_TYPE_NO_GPS_LOCATION = 37;

    public static final int MSG_TYPE_EXPIRE_WELCOME_MSG_COUPON = 38;


    /**
     * Codes 15 to 21 and 23 name empty-screen messages; 22 and 23 share the empty-notification
     * string.
     */
    public static final int MSG_TYPE_EMPTY_ENDING_SOON = 15;
    public static final int MSG_TYPE_EMPTY_WEEKLY_DEAL = 16;
    public static final int MSG_TYPE_EMPTY_NEARME = 17;
    public static final int MSG_TYPE_EMPTY_COUPON_LOCATION = 18;
    public static final int MSG_TYPE_EMPTY_FAV_RETAILER = 19;
    public static final int MSG_TYPE_EMPTY_HOT_PAGE = 20;
    public static final int MSG_TYPE_EMPTY_CHECKOUT_PAGE = 21;
    public static final int MSG_TYPE_NO_COUPON_CODE = 22;
    public static final int MSG_TYPE_EMPTY_NOTIFICATION_PAGE = 23;
    public static final int MSG_TYPE_FB_NOT_INSTALLED = 24;
    public static final int MSG_TYPE_WHATSAPP_NOT_INSTALLED = 25;
    public static final int MSG_TYPE_DELETE_CARD = 26;
    public static final int MSG_TYPE_MUST_INPUT_RETAILER_NAME = 27;
    public static final int MSG_TYPE_REDEEM_REWARDS_SECTION = 28;

    public static final int MSG_TYPE_EXPIRY_DATE_REQUIRE = 36;

    public static final int MSG_TYPE_NOTIFICATION_WEEKLY_DEAL_ALERT = 35;

    /**
     * Codes 0 to 14 cover toasts and popups for connectivity, GPS, sharing and general errors.
     */
    public static final int MSG_TYPE_INTERNET_CONNECTION_FAILURE = 0;
    public static final int MSG_TYPE_USER_INVALID_ENTRY = 1;
    public static final int MSG_TYPE_SERVER_TIMEOUT = 2;

    public static final int MSG_TYPE_PROMOTE_GPS = 3;


    public static final int MSG_TYPE_ACTIVE_GPS = 4;
    public static final int MSG_TYPE_WHATSAPP_SHARING_ERROR = 5;
    public static final int MSG_TYPE_FB_SHARING_ERROR = 6;
    public static final int MSG_TYPE_FB_PROFILE_ERROR = 7;
    public static final int MSG_TYPE_HAVNT_ADD_CARD= 8;
    public static final int MSG_TYPE_NOTIFICATION_DAILY_DEAL_ALERT_FOR_ONE_RETAILER = 29;
    public static final int MSG_TYPE_NOTIFICATION_DAILY_DEAL_ALERT_MORE_RETAILER = 30;
    public static final int MSG_TYPE_EMPTY_STAR = 9;
    /**
     * Sits outside the 0 to 38 range of the other codes but is handled the same way as they are.
     */
    public static final int MSG_TYPE_EMPTY_ALL_PAGE = 100;
    public static final int MSG_TYPE_SAVING_LOCALLY = 10;
    public static final int MSG_TYPE_CAMERA_ERROR = 11;
    public static final int MSG_TYPE_ADRESS_BOOK_ERROR = 12;
    public static final int MSG_TYPE_IBEACON_ERROR = 13;
    public static final int MSG_TYPE_GENERAL_ERROR= 14;

    /**
     * Private so that instances come only from getObjInstance.
     */
    private LanguageExperienceManager() {
        context = ApplicationShoply.getShoplyContext();
    }

    /**
     * Lazily creates the instance on the first call; later calls return the same object.
     */
    public static LanguageExperienceManager getObjInstance() {
        if (objInstance == null)
            objInstance = new LanguageExperienceManager();

        return objInstance;
    }

    /**
     * Resolves a code to a string by picking a resource id in the switch, then loading it through
     * the stored context. For example, with user language 1 and type 26 it returns
     * popup_delete_card, and with language 2 it returns popup_devil_delete_card.
     */
    public String getMsgByType(int type) {
        // Stays -1 for any type without a case, such as codes 29 to 35; getString is then asked
        // for id -1, which Android resources reject with a NotFoundException.
        int res = -1;
        int lang = ApplicationShoply.getUserLanguage();
        // Languages 1 and -1 select the first resource of each pair; every other value selects the
        // second.
        boolean isAvin = lang == 1 || lang == -1 ? true : false;

        switch (type) {
            case MSG_TYPE_INTERNET_CONNECTION_FAILURE:
                res = isAvin ? R.string.toast_open_in_offline_mode : R.string.toast_devil_open_in_offline_mode;
                break;
            case MSG_TYPE_PROMOTE_GPS:
                res = isAvin ? R.string.popup_promote_gps : R.string.popup_devil_promote_gps;
                break;
            case MSG_TYPE_USER_INVALID_ENTRY:
                res = isAvin ? R.string.toast_invalid_entry : R.string.toast_devil_invalid_entry;
                break;
            case MSG_TYPE_SERVER_TIMEOUT:
                res = isAvin ? R.string.toast_server_timeout : R.string.toast_evil_server_timeout;
                break;
            case MSG_TYPE_ACTIVE_GPS:
                res = isAvin ? R.string.popup_active_gps : R.string.popup_devil_active_gps;
                break;
            case MSG_TYPE_WHATSAPP_SHARING_ERROR:
                res = isAvin ? R.string.toast_sharing_whatsapp_error : R.string.toast_devil_sharing_whatsapp_error;
                break;
            case MSG_TYPE_FB_SHARING_ERROR:
                res = isAvin ? R.string.toast_sharing_fb_error : R.string.toast_devil_sharing_fb_error;
                break;
            case MSG_TYPE_FB_PROFILE_ERROR:
                res = isAvin ? R.string.toast_login_fb_error : R.string.toast_devil_login_fb_error;
                break;

            // Fallthrough group: these two codes share one string, as do the other stacked labels
            // below.
            case MSG_TYPE_EMPTY_STAR:
            case MSG_TYPE_HAVNT_ADD_CARD:
                res = isAvin ? R.string.inscreen_empty_fav_coupon : R.string.inscreen_devil_empty_fav_coupon;
                break;

            case MSG_TYPE_CAMERA_ERROR:
            case MSG_TYPE_SAVING_LOCALLY:
                res = isAvin ? R.string.toast_camera_error : R.string.toast_devil_camera_error;
                break;

            // Three unrelated error codes fall back to the same general error text.
            case MSG_TYPE_ADRESS_BOOK_ERROR:
            case MSG_TYPE_IBEACON_ERROR:
            case MSG_TYPE_GENERAL_ERROR:
                res = isAvin ? R.string.toast_general_error : R.string.toast_devil_general_error;
                break;
            case MSG_TYPE_EMPTY_ENDING_SOON:
                res = isAvin ? R.string.inscreen_empty_endingsoon : R.string.inscreen_devil_empty_endingsoon;
                break;
            case MSG_TYPE_EMPTY_WEEKLY_DEAL:
                res = isAvin ? R.string.inscreen_empty_weekly : R.string.inscreen_devil_empty_weekly;
                break;
            case MSG_TYPE_EMPTY_NEARME:
                res = isAvin ? R.string.inscreen_empty_nearme : R.string.inscreen_devil_empty_nearme;
                break;
            case MSG_TYPE_EMPTY_COUPON_LOCATION:
                res = isAvin ? R.string.inscreen_empty_coupon_location : R.string.inscreen_devil_empty_coupon_location;
                break;
            case MSG_TYPE_EMPTY_FAV_RETAILER:
                res = isAvin ? R.string.inscreen_empty_fav_retailer : R.string.inscreen_devil_empty_fav_retailer;
                break;
            case MSG_TYPE_EMPTY_HOT_PAGE:
                res = isAvin ? R.string.inscreen_empty_hot_coupon : R.string.inscreen_devil_empty_hot_coupon;
                break;
            case MSG_TYPE_EMPTY_CHECKOUT_PAGE:
                res = isAvin ? R.string.inscreen_empty_checkout_page : R.string.inscreen_devil_empty_checkout_page;
                break;
            case MSG_TYPE_NO_COUPON_CODE:
            case MSG_TYPE_EMPTY_NOTIFICATION_PAGE:
                res = isAvin ? R.string.inscreen_empty_notification_page : R.string.inscreen_devil_empty_notification_page;
                break;
            // Both not-installed codes return the same message text.
            case MSG_TYPE_FB_NOT_INSTALLED:
            case MSG_TYPE_WHATSAPP_NOT_INSTALLED:
                res = isAvin ? R.string.toast_whatsapp_not_installed : R.string.toast_devil_whatsapp_not_installed;
                break;
            case MSG_TYPE_DELETE_CARD:
                res = isAvin ? R.string.popup_delete_card : R.string.popup_devil_delete_card;
                break;
            case MSG_TYPE_MUST_INPUT_RETAILER_NAME:
                res = isAvin ? R.string.toast_no_input_retailer_name : R.string.toast_devil_no_input_retailer_name;
                break;
            case MSG_TYPE_REDEEM_REWARDS_SECTION:
                res = isAvin ? R.string.toast_redeem_rewards_section : R.string.toast_devil_redeem_rewards_section;
                break;

            case MSG_TYPE_EMPTY_ALL_PAGE:
                res = isAvin ? R.string.inscreen_empty_all_page : R.string.inscreen_devil_empty_all_page;
                break;
            case MSG_TYPE_EXPIRY_DATE_REQUIRE:
                res = isAvin ? R.string.expiry_date_require_nice : R.string.expiry_date_require_naughty;
                break;
            case MSG_TYPE_NO_GPS_LOCATION:
                res = isAvin ? R.string.popup_no_gps_location : R.string.popup_devil_no_gps_location;
                break;
            case MSG_TYPE_EXPIRE_WELCOME_MSG_COUPON:
                res = isAvin ? R.string.welcome_msg_expire_coupon_nice : R.string.welcome_msg_expire_coupon_naughty;
                break;
        }

        // Uses the context stored at construction rather than any context from the caller.
        return context.getString(res);
    }

    /**
     * Get Msg based on code and variable
     *
     * @param type
     * @param variable
     * @return String
     */
    public String getMsgByTypeAndParams(int type, String variable) {
        int res = -1;
        int lang = ApplicationShoply.getUserLanguage();
        // Same language rule as getMsgByType: 1 or -1 picks the first resource of the pair.
        boolean isAvin = lang == 1 || lang == -1 ? true : false;

        // Only MSG_TYPE_DELETE_CARD is handled; any other type leaves res at -1, and the lookup
        // fails as it does in getMsgByType.
        switch (type) {
            case MSG_TYPE_DELETE_CARD:
                res = isAvin ? R.string.popup_delete_card : R.string.popup_devil_delete_card;
                break;
        }

        // String.format fills the format specifiers in the resource text with variable, so a %s
        // placeholder becomes the passed value; a null variable is rendered as the text null.
        return String.format(context.getString(res), variable);
    }
}
