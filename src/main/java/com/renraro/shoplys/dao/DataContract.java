/*
 * Defines the contract between app code and a content provider for authority com.renraro.shoplys:
 * one base content URI, one path per data set, and a nested BaseColumns class per table holding
 * its table name, content URI, MIME types, column names and URI builders. Callers build URIs with
 * the static builders, and a provider can recover an appended value with the getters that read
 * path segment 1. The URI path and the SQL table name are kept as separate constants, and they do
 * not always match, so SQL must use TABLE_NAME and URIs must use the path. Everything here is a
 * static final constant or a pure function, so nothing is shared or mutable.
 */
package com.renraro.shoplys.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class DataContract {

    /**
     * Authority used both in the base URI and in every MIME type below, so changing it changes
     * every URI and type string the provider must answer to.
     */
    public static final String SHOPLY_CONTENT_AUTHORITY = "com.renraro.shoplys";
    public static final Uri SHOPLY_BASE_CONTENT_URI = Uri.parse("content://" + SHOPLY_CONTENT_AUTHORITY);

    /**
     * Each path is the first path segment of an entry's content URI, which
     * getPathSegments().get(0) would return; the values are compared as plain strings, so spelling
     * must match exactly wherever they are matched.
     */
    public static final String PATH_COUPON = "shoply_coupon";
    public static final String PATH_RETAILER_MASTER = "shoply_retailer_master";
    public static final String PATH_USER_PROFILE_CARD = "shoply_user_profile_cards";
    public static final String PATH_GEOFENCE = "shoply_gefence";
    public static final String PATH_GIVEAWAY = "shoply_giveaway";
    public static final String PATH_PROFILE_MASTER = "shoply_profile_master";
    public static final String PATH_CONFIG_PARAMETER_MASTER = "shoply_config_parameter_master";
    public static final String PATH_CONTEST = "shoply_contest";
    public static final String PATH_COUPON_IMAGE = "shoply_coupon_image";

    /**
     * Contract for stored coupon images keyed by coupon id; like the other entries, it gets _ID
     * and _COUNT from BaseColumns.
     */
    public static final class CouponImageEntry implements BaseColumns{

        public static final String COLUMN_COUPON_IMAGE = "coupon_image";
        public static final String COLUMN_COUPON_ID = "coupon_id";

        public static final Uri COUPON_IMAGE_ENTRY_URI = SHOPLY_BASE_CONTENT_URI.buildUpon().appendPath(PATH_COUPON_IMAGE).build();

        public static final String TABLE_NAME = "shoply_coupon_image";

        /**
         * Directory type for a list of rows, e.g.
         * vnd.android.cursor.dir/com.renraro.shoplys/shoply_coupon_image; the item type below
         * uses the cursor.item prefix for a single row.
         */
        public static final String COUPON_IMAGE_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_COUPON_IMAGE;
        /**
         * Single-row type, e.g. vnd.android.cursor.item/com.renraro.shoplys/shoply_coupon_image,
         * for a URI that ends in one row's id.
         */
        public static final String COUPON_IMAGE_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_COUPON_IMAGE;

        public static Uri buildShoplyCouponImageUri(long id) {
            return ContentUris.withAppendedId(COUPON_IMAGE_ENTRY_URI, id);
        }

        /**
         * Produces the same shape as the id URI, only with an int rendered by String.valueOf, e.g.
         * category 3 gives .../shoply_coupon_image/3 and -3 gives .../-3, so the URI alone does
         * not tell a category from a row id.
         */
        public static Uri buildShoplyCouponImageUriWithCouponCategory(int couponCategory){
            return COUPON_IMAGE_ENTRY_URI.buildUpon().appendPath(String.valueOf(couponCategory)).build();
        }


        /*
        * Use couponCategory as the uri dynamic argument for querying the Image Details
        * */
        public static String getCouponImageCategoryFromUri(Uri uri) {
            // Segment 0 is the path shoply_coupon_image and segment 1 is the appended value,
            // returned as a decoded String that the caller must parse. A URI with nothing appended
            // has one segment, so get(1) throws IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }



    }

    /**
     * Contract for the coupon table; its column constants are stored names, several of which
     * (startDatetime, publishedDatetime, searchTag, category, subCategory, retailerName) recur in
     * other tables, so a join needs table-qualified names.
     */
    public static final class CouponEntry implements BaseColumns {

        public static final Uri COUPON_CONTENT_URI = SHOPLY_BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_COUPON).build();

        /**
         * Table and path strings are equal here, but they stay separate constants so either can
         * change alone.
         */
        public static final String TABLE_NAME = "shoply_coupon";

        /**
         * Directory and item MIME types differ only in the cursor.dir or cursor.item prefix,
         * letting a provider report whether a URI names many rows or one.
         */
        public static final String COUPON_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_COUPON;
        public static final String COUPON_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_COUPON;

        /**
         * Stored as retailerID with a capital D, while RetailerMasterEntry uses retailerId; SQLite
         * matches identifiers without regard to case, but Java string comparisons of these
         * constants do not.
         */
        public static final String COLUMN_RETAILER_ID = "retailerID";
        public static final String COLUMN_SZECPC = "szECPC";
        public static final String COLUMN_SZIMPRPIXEL = "szImprPixel";
        public static final String COLUMN_SEARCH_TAG = "searchTag";
        public static final String COLUMN_ONLINE_CODE = "onlineCode";
        public static final String COLUMN_SZCOUPONLINK = "szCouponLink";
        public static final String COLUMN_COUPON_ID = "couponID";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_IS_STAR_COUPON = "isStarCoupon";
        public static final String COLUMN_EXPIRY_DATE = "expiryDatetime";
        public static final String COLUMN_START_DATE = "startDatetime";
        public static final String COLUMN_SZECPUNTIL = "szECPCUntil";
        public static final String COLUMN_COUPON_DESCRIPTION = "couponDescription";
        public static final String COLUMN_RETAILER_NAME = "retailerName";
        public static final String COLUMN_DISCOUNT = "discount";
        public static final String COLUMN_CATEGORY = "category";
        public static final String COLUMN_INSTORE_CODE = "instoreCode";
        public static final String COLUMN_TPCLICKPIXEL = "tpClickPixel";
        public static final String COLUMN_PUBLISHED_DATETIME = "publishedDatetime";
        public static final String COLUMN_DISCLAIMER = "disclaimer";
        public static final String COLUMN_SZCLICKPIXEL = "szClickPixel";
        public static final String COLUMN_STARRED_DATETIME = "starredDatetime";
        public static final String COLUMN_ONLINE_FLAG= "onlineFlag";
        public static final String COLUMN_SZUSERACURL= "szUserAcURL";
        public static final String COLUMN_SUBCATEGORY= "subCategory";
        public static final String COLUMN_IS_SNAP_COUPON= "isSnapCoupon";
        public static final String COLUMN_TAG_ID = "tagID";
        public static final String COLUMN_INSTORE_FLAG= "instoreFlag";
        public static final String COLUMN_COUPON_STATUS = "couponStatus";
        public static final String COLUMN_MODIFIED_DATE = "modifiedDatetime";
        public static final String COLUMN_RETAILER_COUPON_WEBSITE = "retailer_coupon_website";
        public static final String COLUMN_RETAILER_COUPON_IMAGE = "retailer_coupon_image";

        /**
         * Returns the same constant instance every call, so callers get the whole-table URI
         * without building anything.
         */
        public static Uri buildShoplyCouponsUri(){
            return COUPON_CONTENT_URI;
        }

        public static Uri buildShoplyCouponUri(long id) {
            return ContentUris.withAppendedId(COUPON_CONTENT_URI, id);
        }


        /**
         * Yields .../shoply_coupon/<category>, structurally identical to the id URI above, so a
         * provider can only tell the two apart by how it is registered or called.
         */
        public static Uri buildShoplyCouponUriWithCouponCategory(int couponCategory){
            return COUPON_CONTENT_URI.buildUpon().appendPath(String.valueOf(couponCategory)).build();
        }


        /*
        * Use tagId as the uri dynamic argument for querying the coupons based on category filter
        * */
        public static String getCouponTagFromUri(Uri uri) {
            // Reads the second path segment: for .../shoply_coupon/5 the path segments are
            // [shoply_coupon, 5], so it returns "5" whichever builder appended it. A bare
            // COUPON_CONTENT_URI has only one segment and makes get(1) throw
            // IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }


    }

    /**
     * Contract for cards saved on the user profile, linked to a retailer through cardRetailerId.
     */
    public static final class UserProfileCardEntry implements BaseColumns {

        public static final Uri USER_PROFILE_CARD_CONTENT_URI = SHOPLY_BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_USER_PROFILE_CARD).build();

        /**
         * Differs from the URI path shoply_user_profile_cards by the trailing s, so SQL must use
         * this constant, not PATH_USER_PROFILE_CARD.
         */
        public static final String TABLE_NAME = "shoply_user_profile_card";

        public static final String USER_PROFILE_CARD_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_USER_PROFILE_CARD;
        public static final String USER_PROFILE_CARD_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_USER_PROFILE_CARD;


        /**
         * Column name strings must match the table schema exactly; COLUMN_CARD_PIN_NUBER keeps its
         * spelled name but stores under cardPinNumber.
         */
        public static final String COLUMN_CARD_DATE_ADDED = "cardDateAdded";
        public static final String COLUMN_CARD_NAME = "cardName";
        public static final String COLUMN_CARD_NUMBER = "cardNumber";
        public static final String COLUMN_CARD_TYPE = "cardType";
        public static final String COLUMN_CARD_PIN_NUBER = "cardPinNumber";
        public static final String COLUMN_CARD_SYMBOLOGY = "cardSymbology";
        public static final String COLUMN_CARD_RETAILER_ID = "cardRetailerId";

        public static Uri buildShoplyUserProfileCardUri(long id) {
            return ContentUris.withAppendedId(USER_PROFILE_CARD_CONTENT_URI, id);
        }


    }

    /**
     * Contract for the retailer master table, which also carries per-retailer favourite state
     * through isFavourite and dateAdded.
     */
    public static final class RetailerMasterEntry implements  BaseColumns{

        public static final Uri RETAILER_MASTER_CONTENT_URI = SHOPLY_BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_RETAILER_MASTER).build();

        public static final String TABLE_NAME = "shoply_retailer_master";

        public static final String RETAILER_MASTER_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_RETAILER_MASTER;
        public static final String RETAILER_MASTER_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_RETAILER_MASTER;

        public static final String COLUMN_RETAILER_ID = "retailerId";
        public static final String COLUMN_RETAILER_NAME = "retailerName";
        public static final String COLUMN_RETAILER_LOGO_IMAGE = "retailerLogo";
        /**
         * The two card image columns are separate stored names, card640 and card470; nothing here
         * maps them to any other value.
         */
        public static final String COLUMN_RETAILER_CARD_640_IMAGE = "card640";
        public static final String COLUMN_RETAILER_CARD_470_IMAGE = "card470";
        public static final String COLUMN_SEARCH_TAG = "searchTag";
        public static final String COLUMN_CATEGORY = "category";
        public static final String COLUMN_SUB_CATEGORY = "subCategory";
        public static final String COLUMN_IS_FAVOURITE = "isFavourite";
        public static final String COLUMN_FAVOURITE_DATE_ADDED = "dateAdded";

        /**
         * Same single-row URI pattern as the other entries: the id becomes segment 1 after
         * shoply_retailer_master.
         */
        public static Uri buildShoplyRetailerMasterUri(long id) {
            return ContentUris.withAppendedId(RETAILER_MASTER_CONTENT_URI, id);
        }

    }

    /**
     * Contract for the profile master table, which holds both personal fields and device and
     * notification settings for a profile in one row.
     */
    public static final class ProfileMasterEntry implements BaseColumns{

        public static final Uri PROFILE_MASTER_CONTENT_URI = SHOPLY_BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_PROFILE_MASTER).build();

        public static final String TABLE_NAME = "shoply_profile_master";

        public static final String PROFILE_MASTER_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_PROFILE_MASTER;
        public static final String PROFILE_MASTER_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_PROFILE_MASTER;



        /**
         * Personal profile fields; profileID is a separate column from BaseColumns _ID, so the two
         * are not the same key unless code sets them equal.
         */
        public static final String COLUMN_PROFILE_ID = "profileID";
        public static final String COLUMN_FULLNAME = "fullName";
        public static final String COLUMN_GENDER = "gender";
        public static final String COLUMN_DATE_OF_BIRTH = "dateOfBirth";
        public static final String COLUMN_EMAIL= "email";
        public static final String COLUMN_CURRENT_CITY = "currentCity";
        public static final String COLUMN_FACEBOOK_ID = "facebookId";
        public static final String COLUMN_REWARD_BALANCE = "rewardBalance";
        public static final String COLUMN_MODIFIED_DATE_TIME = "modifiedDateTime";
        public static final String COLUMN_MARITAL_STATUS = "maritalStatus";



        /**
         * Device, app and alert-setting columns stored alongside the personal fields in the same
         * table.
         */
        public static final String COLUMN_APP_VERSION = "appVersion";
        public static final String COLUMN_AVATER_VERSION = "avaterVersion";
        public static final String COLUMN_CONNECT_BEACON = "connectBeacon";
        public static final String COLUMN_DAILY_HOT_DEAL = "dailyHotDeal";
        public static final String COLUMN_DEVICE_ID = "deviceId";
        public static final String COLUMN_DEVICE_MODEL= "deviceModel";
        public static final String COLUMN_EXPIRY_REMINDER = "expiryReminder";
        public static final String COLUMN_FENCE_SET_FLAG = "fenceSetFlag";
        public static final String COLUMN_NEAR_BY_ALERT = "nearByAlert";
        public static final String COLUMN_OS_VERSION = "osVersion";
        public static final String COLUMN_PROFILE_TYPE = "profileType";
        public static final String COLUMN_PUSH_TOKEN_ID = "pushTokenId";
        public static final String COLUMN_SWITCH_PROFILE_TYPE = "switchProfileType";


        public static Uri buildShoplyProfileMasterUri(long id) {
            return ContentUris.withAppendedId(PROFILE_MASTER_CONTENT_URI, id);
        }

    }




    /**
     * Contract for geofence areas, with centre coordinates, a radius and polygon data per mall.
     */
    public static final class GeofenceEntry implements BaseColumns {

        public static final Uri GEOFENCE_CONTENT_URI = SHOPLY_BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_GEOFENCE).build();

       /**
        * Table name is shoply_geofence while the URI path is shoply_gefence; the two must be used
        * in their own places.
        */
       public static final String TABLE_NAME = "shoply_geofence";

        /**
         * Both MIME types embed PATH_GEOFENCE, so they contain the path spelling, not the table
         * name.
         */
        public static final String GEOFENCE_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_GEOFENCE;
        public static final String GEOFENCE_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_GEOFENCE;

        /**
         * Stored names differ from the constant names in places, e.g. COLUMN_MALL_NAME is malName
         * and COLUMN_RTA_LON is ratLon, so queries must go through the constants, not names
         * guessed from them.
         */
        public static final String COLUMN_MALL_NAME = "malName";
        public static final String COLUMN_MALL_ADDRESS = "address";
        public static final String COLUMN_CENTER_LAT = "centerLat";
        public static final String COLUMN_RTA_LON = "ratLon";
        public static final String COLUMN_RTA_LAT = "ratLat";
        public static final String COLUMN_RADIUS = "radius";
        public static final String COLUMN_MALL_ID = "malID";
        public static final String COLUMN_CENTER_LON = "centerLon";
        public static final String COLUMN_DISTANCE = "distance";
        public static final String COLUMN_POLYGON_TYPE = "polygonType";
        public static final String COLUMN_POLYGON_COORDINATES = "polygonCoordinates";
        public static final String COLUMN_MODIFIED_TIME = "modifiedDatetime";


        public static Uri buildShoplyGeofenceUri(long id) {
            return ContentUris.withAppendedId(GEOFENCE_CONTENT_URI, id);
        }


    }

    /**
     * Contract for the giveaway table, with a time window, a status, a claim count and a maximum
     * limit per giveaway.
     */
    public static final class GiveAway implements BaseColumns {

        public static final Uri GIVEAWAY_CONTENT_URI = SHOPLY_BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_GIVEAWAY).build();

        public static final String TABLE_NAME = "shoply_giveaway";

        /**
         * Type constants here are named GIVEAWAY_ITEM_TYPE rather than ..._CONTENT_ITEM_TYPE, so
         * code that switches on them must use these exact names.
         */
        public static final String GIVEAWAY_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_GIVEAWAY;
        public static final String GIVEAWAY_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_GIVEAWAY;

        /**
         * giveAwayId is a separate column from _ID, and retailerId matches the RetailerMasterEntry
         * column spelling.
         */
        public static final String COLUMN_GIVE_AWAY_ID = "giveAwayId";
        public static final String COLUMN_RETAILERID = "retailerId";
        public static final String COLUMN_START_DATETIME = "startDatetime";
        public static final String COLUMN_END_DATETIME = "endDatetime";
        public static final String COLUMN_GIVE_AWAY_STATUS = "giveAwayStatus";
        public static final String COLUMN_CLAIM_COUNT = "claimCount";
        public static final String COLUMN_PUBLISHED_DATETIME = "publishedDatetime";
        public static final String COLUMN_INTERSTITIAL_IMAGE = "interstitialImage";
        public static final String COLUMN_MAX_LIMIT = "maxLimit";
        public static final String COLUMN_ANGEL_MESSAGE = "angelMessage";
        public static final String COLUMN_DEVIL_MESSAGE = "devilMessage";




        /**
         * Same pattern: the id becomes the segment after shoply_giveaway.
         */
        public static Uri buildShoplyGiveAwayUri(long id) {
            return ContentUris.withAppendedId(GIVEAWAY_CONTENT_URI, id);
        }


    }

    /**
     * Contract for configuration parameters stored as rows of code, value, count and type, with
     * modified and last-used times.
     */
    public static final class ConfigParameterMasterEntry implements BaseColumns{

        public static final Uri CONFIG_PARAMETER_MASTER_CONTENT_URI = SHOPLY_BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_CONFIG_PARAMETER_MASTER).build();

        public static final String TABLE_NAME = "shoply_config_parameter_master";

        public static final String CONFIG_PARAMETER_MASTER_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_CONFIG_PARAMETER_MASTER;
        public static final String CONFIG_PARAMETER_MASTER_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_CONFIG_PARAMETER_MASTER;

        /**
         * configId is its own column, distinct from BaseColumns _ID.
         */
        public static final String COLUMN_CONFIG_ID = "configId";
        public static final String COLUMN_CONFIG_CODE = "configCode";
        public static final String COLUMN_CONFIG_VALUE = "configValue";
        public static final String COLUMN_CONFIG_COUNT = "configCount";
        public static final String COLUMN_CONFIG_TYPE = "configType";
        public static final String COLUMN_MODIFIED_DATE_TIME = "modifiedDateTime";
        public static final String COLUMN_LAST_USED_DATE_TIME = "lastUsedDateTime";



        public static Uri buildShoplyConfigParameterMasterUri(long id) {
            return ContentUris.withAppendedId(CONFIG_PARAMETER_MASTER_CONTENT_URI, id);
        }

    }

    /**
     * Contract for contests, with the text, link, banner and time window of each contest.
     */
    public static final class Contest implements BaseColumns{

        public static final Uri CONTEST_CONTENT_URI = SHOPLY_BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_CONTEST).build();

        public static final String TABLE_NAME = "shoply_contest";

        /**
         * Both types follow the same dir/item pattern with PATH_CONTEST as the last segment.
         */
        public static final String CONTEST_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_CONTEST;
        public static final String CONTEST_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + SHOPLY_CONTENT_AUTHORITY + "/" + PATH_CONTEST;

        /**
         * Several stored names are generic (title, description, link, rules), and title is also a
         * coupon column name, so joins with the coupon table need qualified names.
         */
        public static final String COLUMN_CONTEST_ID = "contestID";
        public static final String COLUMN_CONTEST_TITLE = "title";
        public static final String COLUMN_CONTEST_DESCRIPTION = "description";
        public static final String COLUMN_CONTEST_LINK = "link";
        public static final String COLUMN_CONTEST_STATUS = "contestStatus";
        public static final String COLUMN_START_DATETIME = "startDatetime";
        public static final String COLUMN_END_DATETIME = "endDatetime";
        public static final String COLUMN_PUBLISHED_DATETIME = "publishedDatetime";
        public static final String COLUMN_CONTEST_RULES = "rules";
        public static final String COLUMN_BANNER_IMAGE = "bannerImage";
        public static final String COLUMN_CONTEST_OVERVIEW_HEADER_TEXT = "overviewHeaderText";
        public static final String COLUMN_CONTEST_LINK_BUTTON_TEXT = "linkButtonText";
        /**
         * Stored under overviewButtonTex; use the constant, since the string differs from the
         * constant's name.
         */
        public static final String COLUMN_CONTEST_OVERVIEW_BUTTON_TEXT = "overviewButtonTex";


        public static Uri buildShoplyContestUri (long id) {
            return ContentUris.withAppendedId(CONTEST_CONTENT_URI, id);
        }



    }






}
