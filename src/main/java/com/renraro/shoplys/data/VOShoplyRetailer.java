/*
 * Holds one retailer's catalogue fields plus optional store details, and converts them between
 * JSON, SQLite rows (ContentValues and Cursor) and in-memory lists. Catalogue fields come from a
 * JSON object, a Cursor row or another instance. The same ten columns are written by
 * parseToContentValues and read back by the Cursor constructor, so their column names must stay in
 * step. updateForNearMe later lays store data such as distance, address and coordinates over an
 * existing instance. Static helpers filter, search, sort, de-duplicate and remove entries in
 * retailer lists, treating CREATE_YOUR_OWN_RETAILER_ID as a special entry, and favourites go out
 * and come back as a JSON array of retailerID and dateAdded pairs that
 * updateRetailerMasterToFavourite applies to the retailers DataManager holds.
 */
package com.renraro.shoplys.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.ShoplyBaseException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * String fields stay null and numbers zero until a constructor, setter or updateForNearMe fills
 * them; the no-argument constructor fills none.
 */
public class VOShoplyRetailer {

    // JSON TAGS
    public static final String JTAG_RETAILER_ID = "retailerID";
    /**
     * The constructor tests for a key with a literal string but reads the value through these
     * constants, so changing a constant's text also requires changing the matching has() literal.
     */
    private static final String JTAG_RETAILER_LOGO_IMAGE = "retailerLogoImage";
    private static final String JTAG_RETAILER_NAME = "retailerName";
    private static final String JTAG_RETAILER_CARD_640 = "retailerCard640Image";
    private static final String JTAG_RETAILER_CARD_470 = "retailerCard470Image";
    private static final String JTAG_CATEGORY = "category";
    private static final String JTAG_SUB_CATEGORY = "subCategory";
    private static final String JTAG_SEARCH_TAG = "searchTag";
    private static final String JTAG_FAVOURITE_DATE_ADDED = "dateAdded";
    private static final String JTAG_IS_FAVOURITE = "isFavourite";
    // JSON TAG FOR NEAR ME
    public static final String JTAG_INTERSTITIAL_IMAGE = "interstitialImage";
    /**
     * Keys read by updateForNearMe; the coordinate key names a nested object that holds the lat
     * and lon keys.
     */
    public static final String JTAG_DISTANCE = "distance";
    private static final String JTAG_STORE_NAME = "storeName";
    private static final String JTAG_IS_ACTIVE = "isactive";
    public static final String JTAG_LAT = "lat";
    public static final String JTAG_LON = "lon";
    private static final String JTAG_ADDRESS = "address";
    private static final String JTAG_MODIFIED_DATETIME = "modifiedDatetime";
    private static final String JTAG_STORE_ID = "storeID";
    public static final String JTAG_COORDINATE = "coordinate";
    // CONSTANTS
    private static final int FEET_IN_MILE = 5280;

    // COLUMNS
    private String category;
    /**
     * When generated here it is text in the sdfFavouriteRetailer layout, but JSON and Cursor input
     * is kept exactly as given, without reparsing.
     */
    private String favouriteDateAdded;
    /**
     * Set true by updateRetailerMasterToFavourite; persisted as an integer column that the Cursor
     * constructor reads back.
     */
    private boolean isFavourite;
    private String retailerCard470;
    private String retailerCard640;
    /**
     * Defaults to "-1" when the JSON lacks retailerID; the list helpers compare it ignoring case.
     */
    private String retailerId;
    private String retailerLogoImage;
    private String retailerName;
    private String searchTag;
    private String subCategory;

    // FOR EACH RETAILER FETCHED
    private double distance;
    /**
     * Kept as the raw string from JSON and defaulted to "false" by updateForNearMe; it is never
     * parsed to a boolean.
     */
    private String isActive;
    /**
     * Both coordinates default to -1 in updateForNearMe when the coordinate object or its key is
     * absent.
     */
    private double lat;
    private double lon;
    private String address;
    private String modifiedDatetime;
    /**
     * Built from a JSON number, so an ID of 123 is stored as "123.0"; it defaults to "-1".
     */
    private String storeID;

    // COUPON COUNT FOR EACH RETAILER
    private int couponCount;

    public static final String BUNDLE_NAME_RETAILER = "BUNDLE_NAME_RETAILER";
    public static final String BUNDLE_KEY_RETAILER_ID = "BUNDLE_KEY_RETAILER_ID";

    /**
     * Shared by the constructor, setFavouriteDateAdded and updateForNearMe, so stored date strings
     * all have this one layout. "HH" is the 24-hour clock field.
     */
    private static final SimpleDateFormat sdfFavouriteRetailer = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Set by updateForNearMe; when true that method leaves retailerId untouched.
     */
    private boolean isNearMe;
    /**
     * Sentinel ID for the user-made entry built by createYourOwnRetailer. The gift and loyalty
     * filters drop it whenever their card list is non-empty, and removeCreateYourOwnRetailer
     * strips it from ID lists.
     */
    public static final String CREATE_YOUR_OWN_RETAILER_ID = "999999";
    /**
     * Filled by updateForNearMe, which sets "" when the store JSON has no name; it is null before
     * that call.
     */
    private String storeName;

    /**
     * Parses every catalogue field by delegating with the bundle flag set to false.
     */
    private VOShoplyRetailer(JSONObject objRetailer) {
        this(objRetailer, false);
    }

    /**
     * With the flag false, all ten catalogue fields are read, and each is first given a default
     * ("" for text, "-1" for the ID, false for favourite, the current time for dateAdded) so an
     * absent key still leaves a usable value. With the flag true, only the ID, the name and the
     * three images are read, and category, search tag, sub-category and date stay null. Any
     * exception is handed to ShoplyBaseException and the object keeps what it had reached, so
     * fields after the failing read stay null or false.
     */
    private VOShoplyRetailer(JSONObject objRetailer, boolean isFromJsonBundle) {
        try {
            if (!isFromJsonBundle) {
                category = "";
                if (objRetailer.has("category")) {
                    category = objRetailer.getString(JTAG_CATEGORY);
                }

                // default favourite date is the current date
                favouriteDateAdded = sdfFavouriteRetailer.format(new Date());

                if (objRetailer.has("dateAdded")) {
                    favouriteDateAdded = objRetailer.getString(JTAG_FAVOURITE_DATE_ADDED);
                }

                isFavourite = false;
                if (objRetailer.has("isFavourite")) {
                    isFavourite = objRetailer.getBoolean(JTAG_IS_FAVOURITE);
                }

                retailerCard470 = "";
                if (objRetailer.has("retailerCard470Image")) {
                    retailerCard470 = objRetailer.getString(JTAG_RETAILER_CARD_470);
                }

                retailerCard640 = "";
                if (objRetailer.has("retailerCard640Image")) {
                    retailerCard640 = objRetailer.getString(JTAG_RETAILER_CARD_640);
                }

                retailerId = "-1";
                if (objRetailer.has("retailerID")) {
                    retailerId = objRetailer.getString(JTAG_RETAILER_ID);
                }

                retailerLogoImage = "";
                if (objRetailer.has("retailerLogoImage")) {
                    retailerLogoImage = objRetailer.getString(JTAG_RETAILER_LOGO_IMAGE);
                }

                retailerName = "";
                if (objRetailer.has("retailerName")) {
                    retailerName = objRetailer.getString(JTAG_RETAILER_NAME);
                }

                searchTag = "";
                if (objRetailer.has("searchTag")) {
                    searchTag = objRetailer.getString(JTAG_SEARCH_TAG);
                }

                subCategory = "";
                if (objRetailer.has("subCategory")) {
                    subCategory = objRetailer.getString(JTAG_SUB_CATEGORY);
                }
            } else { // if from json bundle

                retailerId = "-1";
                if (objRetailer.has("retailerID")) {
                    retailerId = objRetailer.getString(JTAG_RETAILER_ID);
                }

                retailerName = "";
                if (objRetailer.has("retailerName")) {
                    retailerName = objRetailer.getString(JTAG_RETAILER_NAME);
                }

                retailerCard470 = "";
                if (objRetailer.has("retailerCard470Image")) {
                    retailerCard470 = objRetailer.getString(JTAG_RETAILER_CARD_470);
                }

                retailerLogoImage = "";
                if (objRetailer.has("retailerLogoImage")) {
                    retailerLogoImage = objRetailer.getString(JTAG_RETAILER_LOGO_IMAGE);
                }

                retailerCard640 = "";
                if (objRetailer.has("retailerCard640Image")) {
                    retailerCard640 = objRetailer.getString(JTAG_RETAILER_CARD_640);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            new ShoplyBaseException().ShoplyBaseException(e);
        } catch (Exception ex) {
            new ShoplyBaseException().ShoplyBaseException(ex);
        }

    }

    /**
     * Reads the current row only and neither moves nor closes the cursor. Column names must match
     * the keys written by parseToContentValues, and isFavourite is true only when the stored
     * integer is exactly 1.
     */
    public VOShoplyRetailer(Cursor cursor) {
        category = cursor.getString(cursor.getColumnIndex("category"));
        favouriteDateAdded = cursor
                .getString(cursor.getColumnIndex("dateAdded"));
        isFavourite = (cursor.getInt(cursor.getColumnIndex("isFavourite")) == 1) ? true
                : false;
        retailerCard470 = cursor
                .getString(cursor.getColumnIndex("card470"));
        retailerCard640 = cursor
                .getString(cursor.getColumnIndex("card640"));
        retailerId = cursor.getString(cursor
                .getColumnIndex("retailerId"));
        retailerLogoImage = cursor
                .getString(cursor.getColumnIndex("retailerLogo"));
        retailerName = cursor.getString(cursor
                .getColumnIndex("retailerName"));
        searchTag = cursor.getString(cursor
                .getColumnIndex("searchTag"));
        subCategory = cursor.getString(cursor
                .getColumnIndex("subCategory"));

    }

    // GETTER SETTER FOR COLUMN
    public String getCategory() {
        return category;
    }

    /**
     * Leaves every field at its Java default; createYourOwnRetailer uses it and then sets only the
     * ID, the name and the card images.
     */
    public VOShoplyRetailer() {

    }

    /**
     * Copies only the ten catalogue fields, so store details, couponCount and isNearMe start at
     * their defaults. A null argument yields an empty instance, as the no-argument constructor
     * does.
     */
    public VOShoplyRetailer(VOShoplyRetailer retailer) {
        if (retailer != null) {
            category = retailer.category;
            favouriteDateAdded = retailer.favouriteDateAdded;
            isFavourite = retailer.isFavourite;
            retailerCard470 = retailer.retailerCard470;
            retailerCard640 = retailer.retailerCard640;
            retailerId = retailer.retailerId;
            retailerLogoImage = retailer.retailerLogoImage;
            retailerName = retailer.retailerName;
            searchTag = retailer.searchTag;
            subCategory = retailer.subCategory;
        }
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getFavouriteDateAdded() {
        return favouriteDateAdded;
    }

    /**
     * A null date is ignored and the earlier value kept; otherwise the date is stored as text in
     * the shared layout, so getFavouriteDateAdded returns a string, not a Date.
     */
    public void setFavouriteDateAdded(Date favouriteDateAdded) {
        if (favouriteDateAdded != null) {
            this.favouriteDateAdded = sdfFavouriteRetailer.format(favouriteDateAdded);
        }
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public void setFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    public String getRetailerCard470() {
        return retailerCard470;
    }

    public void setRetailerCard470(String retailerCard470) {
        this.retailerCard470 = retailerCard470;
    }

    public String getRetailerCard640() {
        return retailerCard640;
    }

    public void setRetailerCard640(String retailerCard640) {
        this.retailerCard640 = retailerCard640;
    }

    public String getRetailerId() {
        return retailerId;
    }

    public void setRetailerId(String retailerId) {
        this.retailerId = retailerId;
    }

    public String getRetailerLogoImage() {
        return retailerLogoImage;
    }

    public void setRetailerLogoImage(String retailerLogoImage) {
        this.retailerLogoImage = retailerLogoImage;
    }

    public String getRetailerName() {
        return retailerName;
    }

    public void setRetailerName(String retailerName) {
        this.retailerName = retailerName;
    }

    public String getSearchTag() {
        return searchTag;
    }

    public void setSearchTag(String searchTag) {
        this.searchTag = searchTag;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    /**
     * No parser here fills couponCount; only setCouponCount changes it, and the copy constructor
     * does not copy it.
     */
    public int getCouponCount() {
        return couponCount;
    }

    public void setCouponCount(int couponCount) {
        this.couponCount = couponCount;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setModifiedDatetime(String modifiedDatetime) {
        this.modifiedDatetime = modifiedDatetime;
    }

    public void setStoreID(String storeID) {
        this.storeID = storeID;
    }

    public boolean isNearMe() {
        return isNearMe;
    }

    public void setNearMe(boolean isNearMe) {
        this.isNearMe = isNearMe;
    }

    public String getIsActive() {
        return isActive;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getAddress() {
        return address;
    }

    public String getModifiedDatetime() {
        return modifiedDatetime;
    }

    public String getStoreID() {
        return storeID;
    }

    // FUNCTIONALITY
    public ContentValues parseToContentValues() {
        // Keys are the column names that the Cursor constructor reads back. isFavourite goes in as
        // a Boolean, which SQLite stores as 1 or 0, and that matches the constructor's == 1 test.
        ContentValues cv = new ContentValues();
        cv.put("category", category);
        cv.put("dateAdded", favouriteDateAdded);
        cv.put("isFavourite", isFavourite);
        cv.put("card470", retailerCard470);
        cv.put("card640", retailerCard640);
        cv.put("retailerId", retailerId);
        cv.put("retailerLogo", retailerLogoImage);
        cv.put("retailerName", retailerName);
        cv.put("searchTag", searchTag);
        cv.put("subCategory", subCategory);
        return cv;

    }

    /**
     * Expects the cursor to be on a valid first row already, because the do-while builds an entry
     * before it calls moveToNext. The cursor is closed here, so callers must not use it
     * afterwards.
     */
    public static List<VOShoplyRetailer> parseCursor(Cursor cursor) {
        List<VOShoplyRetailer> retailerList = new ArrayList<VOShoplyRetailer>();
        do {
            VOShoplyRetailer retailer = new VOShoplyRetailer(cursor);
            retailerList.add(retailer);
        } while (cursor.moveToNext());
        cursor.close();
        return retailerList;
    }

    // Return if this retailer exists or not in retailer master list
        public static Boolean isRetailerIdInList(String retailerId,
                                                 List<VOShoplyRetailer> list) {
        // Returns at the first ID match, ignoring case. An empty list gives false, and retailerId
        // must be non-null because equalsIgnoreCase is called on it.
        Boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            VOShoplyRetailer obj = list.get(i);
            if (retailerId.equalsIgnoreCase(obj.getRetailerId())) {
                found = true;
                break;
            }
        }
        return found;
    }

    // RETURN ALL RETAILER NAME
    public static List<String> getRetailerNameList(List<VOShoplyRetailer> retailerList) {
        // Names keep the list order, one per retailer, and can include null or duplicates.
        List<String> retailerNameList = new ArrayList<String>();
        for (VOShoplyRetailer shoplyRetailer : retailerList) {
            retailerNameList.add(shoplyRetailer.getRetailerName());
        }
        return retailerNameList;
    }

    // Return Retailer By Retailer Name
    public static VOShoplyRetailer getRetaierByName(String retailerName,
                                                    List<VOShoplyRetailer> retailerList) {
        // Returns the first retailer whose name equals retailerName ignoring case, or null when
        // none does; each retailer reached must have a non-null name.
        for (VOShoplyRetailer retailer : retailerList) {
            if (retailer.getRetailerName().equalsIgnoreCase(retailerName)) {
                return retailer;
            }
        }
        return null;
    }

    // PARSE RETAILER OBJECT TO JSON OBJECT
    public JSONObject parseToJSONObject() {
        // Writes only the ID and the date added, the pair that updateRetailerMasterToFavourite
        // reads back. A null date becomes an empty string, while a null ID leaves out the
        // retailerID key, because org.json put with a null value removes the key.
        JSONObject obj = new JSONObject();
        try {
            obj.put(JTAG_RETAILER_ID, retailerId);

            String dateAdded = favouriteDateAdded;
            if (dateAdded == null) {
                dateAdded = "";
            }
            obj.put(JTAG_FAVOURITE_DATE_ADDED, dateAdded);

        } catch (JSONException e) {
            e.printStackTrace();
            new ShoplyBaseException().ShoplyBaseException(e);
        }

        return obj;
    }

    public static void updateRetailerMasterToFavourite(JSONArray favouriteRetailers) {
        // Each element has its own try, so a malformed entry or one without retailerID is reported
        // and skipped while the rest are still applied. Only retailers that DataManager finds are
        // marked favourite; none are cleared, and unknown IDs are ignored.
        for (int i = 0; i < favouriteRetailers.length(); i++) {
            try {
                JSONObject objFavouriteRetailer = favouriteRetailers
                        .getJSONObject(i);
                String retailerId = objFavouriteRetailer
                        .getString(JTAG_RETAILER_ID);
                VOShoplyRetailer favouriteRetailer = DataManager.getObjInstance()
                        .getRetailerById(retailerId);
                if (favouriteRetailer != null) {
                    favouriteRetailer.setFavourite(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                new ShoplyBaseException().ShoplyBaseException(e);
            }
        }

    }

    // MINUS LIST
    public static List<VOShoplyRetailer> minusListToAnotherLoyaltyList(
            List<VOShoplyRetailer> largeList, List<VOShoplyCard> smallList) {
        // A null or empty card list returns largeList itself, not a copy, and the create-your-own
        // entry stays in it. Otherwise a new list keeps each retailer whose ID matches no card's
        // retailer ID; for example, retailers A, B and 999999 with one card for B give [A].
        if (smallList == null || smallList.size() == 0) {
            return largeList;
        }

        List<VOShoplyRetailer> myRetailerMinusList = new ArrayList<VOShoplyRetailer>();
        for (int i = 0; i < largeList.size(); i++) {
            VOShoplyRetailer largeListRetailer = largeList.get(i);
            if (!isRetailerIdInLoyaltyList(largeListRetailer.getRetailerId(),
                    smallList)) {
                myRetailerMinusList.add(largeListRetailer);
            }
        }
        return myRetailerMinusList;
    }

    // RETURN IF RETAILER ID EXISTS IN LIST
    private static Boolean isRetailerIdInLoyaltyList(String retailerId,
                                                     List<VOShoplyCard> list) {
        // The create-your-own test sits inside the loop, so it returns true only when the list
        // holds at least one card; the minus methods ensure that by returning early on an empty
        // list.
        Boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            VOShoplyCard obj = list.get(i);

            // For create your own, return true
            if (retailerId.equalsIgnoreCase(CREATE_YOUR_OWN_RETAILER_ID)) {
                found = true;
                break;
            }

            if (retailerId.equalsIgnoreCase(obj.getCardRetailerId())) {
                found = true;
                break;
            }
        }
        return found;
    }

    // MINUS LIST
    public static List<VOShoplyRetailer> minusListToAnotherGiftList(
            List<VOShoplyRetailer> largeList, List<VOShoplyCard> smallList) {
        // Filters the same way as minusListToAnotherLoyaltyList, through the gift-list check, and
        // a null or empty card list again returns largeList itself.
        if (smallList == null || smallList.size() == 0) {
            return largeList;
        }

        List<VOShoplyRetailer> myRetailerMinusList = new ArrayList<VOShoplyRetailer>();
        for (int i = 0; i < largeList.size(); i++) {
            VOShoplyRetailer largeListRetailer = largeList.get(i);
            if (!isRetailerIdInGiftList(largeListRetailer.getRetailerId(),
                    smallList)) {
                myRetailerMinusList.add(largeListRetailer);
            }
        }
        return myRetailerMinusList;
    }

    // RETURN IF RETAILER ID EXISTS IN LIST
    private static Boolean isRetailerIdInGiftList(String retailerId,
                                                  List<VOShoplyCard> list) {
        // Matches ignore case, and the create-your-own ID counts as present whenever the list is
        // non-empty.
        Boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            VOShoplyCard obj = list.get(i);

            // For create your own, return true
            if (retailerId.equalsIgnoreCase(CREATE_YOUR_OWN_RETAILER_ID)) {
                found = true;
                break;
            }

            if (retailerId.equalsIgnoreCase(obj.getCardRetailerId())) {
                found = true;
                break;
            }

        }
        return found;
    }

    // sort list based on distance from stores
    public static void sortRetailerByDistance(List<VOShoplyRetailer> retailers) {

        // Sorts in place by ascending distance, so 1.5, 0.2 and 0.7 become 0.2, 0.7, 1.5.
        // Retailers never passed to updateForNearMe keep distance 0, and those given no distance
        // key there hold -1 and sort ahead of them.
        Collections.sort(retailers, new Comparator<VOShoplyRetailer>() {

            @Override
            public int compare(VOShoplyRetailer s1, VOShoplyRetailer s2) {

                return s1.getDistance() > s2.getDistance() ? 1 : (s1
                        .getDistance() == s2.getDistance() ? 0 : -1);
            }

        });
    }

    public static void sortListByRetailerName(List<VOShoplyRetailer> retailerList) {
        // Sorts in place by name ignoring case, so "apple" comes before "Banana". Every name must
        // be non-null, because compareToIgnoreCase is called on one name and given the other.
        Collections.sort(retailerList, new Comparator<VOShoplyRetailer>() {

            @Override
            public int compare(VOShoplyRetailer s1, VOShoplyRetailer s2) {

                // sort by name, ignoring case
                return s1.getRetailerName().compareToIgnoreCase(s2.getRetailerName());
            }
        });
    }

    public static VOShoplyRetailer getJsonBundledRetailer(JSONObject objRetailer) {
        // Goes through the full-parse branch (flag false), so all ten catalogue fields are read,
        // not just the bundle subset.
        return new VOShoplyRetailer(objRetailer, false);
    }

    // PARSE LIST TO JSON ARRAY
    public static JSONArray parseRetailersToJSONObject(
            List<VOShoplyRetailer> favouriteRetailerList) {
        // The output keeps list order, with one ID-and-date object per retailer.
        JSONArray favouriteRetailerArray = new JSONArray();

        for (VOShoplyRetailer retailer : favouriteRetailerList) {
            favouriteRetailerArray.put(retailer.parseToJSONObject());
        }

        return favouriteRetailerArray;
    }

    // SEARCH LIST OF RETAILERS BY TEXT
    public static List<VOShoplyRetailer> searchRetailerListByText(String searchText,
                                                                  List<VOShoplyRetailer> retailerList) {
        // Matching is a lowercase substring test against name, category, sub-category and search
        // tag, and null fields are skipped; "cof" matches a retailer whose sub-category is
        // "Coffee". An empty search text matches every retailer with at least one non-null field
        // among these, since every string contains the empty string. The contains check stops an
        // entry already added (by equals) from being added again.
        String subName = searchText.toString().toLowerCase();
        List<VOShoplyRetailer> filteredList = new ArrayList<VOShoplyRetailer>();
        for (VOShoplyRetailer voShoplyRetailer : retailerList) {
            boolean nameCondition = voShoplyRetailer.getRetailerName() != null ? voShoplyRetailer
                    .getRetailerName().toLowerCase().contains(subName) : false;
            boolean categoryCondition = voShoplyRetailer.getCategory() != null ? voShoplyRetailer
                    .getCategory().toLowerCase().contains(subName) : false;
            boolean subCatogeryCondition = voShoplyRetailer.getSubCategory() != null ? voShoplyRetailer
                    .getSubCategory().toLowerCase().contains(subName) : false;
            boolean searchTagCondition = voShoplyRetailer.getSearchTag() != null ? voShoplyRetailer
                    .getSearchTag().toLowerCase().contains(subName) : false;
            boolean isFoundConditon = nameCondition || categoryCondition
                    || subCatogeryCondition || searchTagCondition;
            if (isFoundConditon && !filteredList.contains(voShoplyRetailer)) {
                filteredList.add(voShoplyRetailer);
            }
        }

        return filteredList;
    }

    // fill store details (distance, name, address, coordinate...) from a store JSON object
    public void updateForNearMe(JSONObject obj, boolean isNearMe) {

        // Each store field is reset to a default before its key is read, so reusing one instance
        // for another store leaves nothing from the earlier one. The defaults are -1 for distance
        // and coordinates, "" for name and address, "false" for isActive, "-1" for the store ID
        // and the current time for modifiedDatetime. A failing read ends the method, and fields
        // after it keep their earlier values.
        try {
            setNearMe(isNearMe);

            distance = -1;
            if (obj.has(JTAG_DISTANCE)) {
                setDistance(obj.getDouble(JTAG_DISTANCE));
            }
            storeName = "";
            if (obj.has(JTAG_STORE_NAME)) {
                setStoreName(obj.getString(JTAG_STORE_NAME));
            }
            isActive = "false";
            if (obj.has(JTAG_IS_ACTIVE)) {
                setIsActive(obj.getString(JTAG_IS_ACTIVE));
            }
            address = "";
            if (obj.has(JTAG_ADDRESS)) {
                setAddress(obj.getString(JTAG_ADDRESS));
            }
            modifiedDatetime = sdfFavouriteRetailer.format(new Date());
            if (obj.has(JTAG_MODIFIED_DATETIME)) {
                setModifiedDatetime(obj.getString(JTAG_MODIFIED_DATETIME));
            }
            storeID = "-1";
            if (obj.has(JTAG_STORE_ID)) {
                // The store ID is read as a number and turned back into text, so 42 becomes
                // "42.0"; a non-numeric value throws and ends the update.
                setStoreID(Double.toString(obj.getDouble(JTAG_STORE_ID)));
            }
            lat = -1;
            lon = -1;
            // A coordinate object with no lat or no lon leaves that value at -1, and a coordinate
            // value that is not an object throws.
            if (obj.has(JTAG_COORDINATE)) {
                JSONObject coordinateObj = obj.getJSONObject(JTAG_COORDINATE);
                if (coordinateObj.has(JTAG_LAT)) {
                    setLat(coordinateObj.getDouble(JTAG_LAT));
                }
                if (coordinateObj.has(JTAG_LON)) {
                    setLon(coordinateObj.getDouble(JTAG_LON));
                }
            }

            // Only store-list data (isNearMe false) may replace the retailer ID; near-me data
            // keeps the ID that was already set.
            if (!isNearMe) {
                if (obj.has(JTAG_RETAILER_ID)) {
                    setRetailerId(obj.getString(JTAG_RETAILER_ID));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            new ShoplyBaseException().ShoplyBaseException(e);
        }
    }

    // for non duplicate retailer list
    public static List<String> getRetailerListByList(List<VOShoplyRetailer> retailerList) {
        // Keeps first-seen order and drops repeats by exact, case-sensitive string equality, so
        // IDs A, B, A give [A, B].
        List<String> result = new ArrayList<String>();

        for (VOShoplyRetailer retailer : retailerList) {
            if (!result.contains(retailer.getRetailerId())) {
                result.add(retailer.getRetailerId());
            }
        }

        return result;
    }

    // CREATE YOUR OWN RETAILER
    public static VOShoplyRetailer createYourOwnRetailer(String retailerName) {
        // Create Your Own Retailer entry
        VOShoplyRetailer createYourOwn = new VOShoplyRetailer();
        // The entry gets the sentinel ID, a title-cased name or the fixed label when the name is
        // null, and fixed card image names. Category, search tag, sub-category and logo stay null,
        // so text search can match it only by name.
        createYourOwn.setRetailerId(VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID);
        if (retailerName != null) {
            createYourOwn.setRetailerName(CommonUtils.getObjInstance()
                    .convertTextToTitleCase(retailerName));
        } else {
            createYourOwn.setRetailerName("Create Your Own");
        }
        createYourOwn.setRetailerCard470("CreateYourOwn470.png");
        createYourOwn.setRetailerCard640("CreateYourOwn640.png");
        return createYourOwn;
    }
    
    // return feet
    public double getDistanceInFeet(){
        // Treats distance as miles, so 0.5 gives 2640 feet; the -1 default set by updateForNearMe
        // comes out as -5280.
        return distance*FEET_IN_MILE;
    }

    public static ContentValues[] parseToContentValues(
            List<VOShoplyRetailer> retailerMasterList) {
        // The array holds one ContentValues per retailer in list order, each built by the instance
        // parseToContentValues.
        List<ContentValues> retailerCVs = new ArrayList<ContentValues>();

        for (VOShoplyRetailer retailer : retailerMasterList) {
            retailerCVs.add(retailer.parseToContentValues());
        }

        return retailerCVs.toArray(new ContentValues[retailerMasterList.size()]);
    }

    // remove retailer from given list
    public static void removeThisRetailer(String retailerId,
                                          List<VOShoplyRetailer> allRetailerList) {
        // Matches are collected first and removed after the loop, because removing inside the
        // for-each would throw ConcurrentModificationException. Every retailer whose ID equals
        // retailerId ignoring case is removed, not just the first one, and each retailer's ID must
        // be non-null.
        List<VOShoplyRetailer> removeList = new ArrayList<VOShoplyRetailer>();
        for (VOShoplyRetailer retailer : allRetailerList) {
            if (retailer.getRetailerId().equalsIgnoreCase(retailerId)) {
                removeList.add(retailer);
            }
        }
        allRetailerList.removeAll(removeList);
    }

    // remove createyour own from given list
    public static void removeCreateYourOwnRetailer(
            List<String> additionalRetailerListForHotSection) {
        // Uses the same collect-then-removeAll pattern, so every copy of the sentinel ID is
        // dropped; each ID in the list must be non-null.
        List<String> removeList = new ArrayList<String>();
        for (String retailerId : additionalRetailerListForHotSection) {
            if (retailerId.equalsIgnoreCase(VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID)) {
                removeList.add(retailerId);
            }
        }
        additionalRetailerListForHotSection.removeAll(removeList);
    }

    
}
