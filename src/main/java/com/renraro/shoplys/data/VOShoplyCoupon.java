/*
 * Models one coupon and converts it between server JSON (the JSONObject constructor and
 * parseJSONArray), local SQLite rows (the Cursor constructor, parseCursor and
 * parseToContentValues) and display strings derived from its dates and flags. Static helpers
 * filter, sort, merge and de-duplicate coupon lists, matching coupons by a case-insensitive
 * comparison of their ids. Two static strings carry state between calls: newcouponId collects the
 * id of every coupon parsed from JSON, so that insertCouponListIntoDatabase can delete those rows
 * before inserting them again. starCouponId is filled by getStarredCouponFromDb, so the same
 * insert can mark the starred coupons again once their rows have been replaced. Dates are kept as
 * strings in the yyyy-MM-dd'T'HH:mm:ss pattern and are parsed on demand through one shared static
 * formatter.
 */
package com.renraro.shoplys.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.dao.SQLiteDBHelper;
import com.renraro.shoplys.network.NetworkResponseHandler;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.ShoplyBaseException;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VOShoplyCoupon implements Serializable {

	/**
	 * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. evaluateExpireDate divides by it
	 * to get whole days, and shouldReward uses it as the minimum gap.
	 */
	private static final long HOUR24 = 24 * 60 * 60 * 1000L;
	/**
	 * Seven days in milliseconds, 7 × 86,400,000 = 604,800,000. isEndingSoonCoupon counts a coupon
	 * as ending soon when its expiry falls inside this window after now.
	 */
	private static final long ENDING_SOON_DAYS = 7 * 24 * 60 * 60 * 1000L;

	public static final String BUNDLE_KEY_COUPON_ID="BUNDLE_KEY_COUPON_ID";
	public static final String BUNDLE_KEY_COUPON_IS_CIRCULAR="BUNDLE_KEY_COUPON_IS_CIRCULAR";

	// this is for deep linking
	public static final String BUNDLE_KEY_DEEP_LINKING_COUPON_ID="BUNDLE_KEY_DEEP_LINKING_COUPON_ID";

	public static final String BUNDLE_KEY_COUPON_CATEGORY="BUNDLE_KEY_COUPON_CATEGORY";

	public static final String COUPON_TYPE_WEEKLY_DEAL = "Weekly Deal Coupon";
	/**
	 * getCouponType returns the labels below for the (online, in-store) flag pairs (0,1), (1,0)
	 * and (1,1).
	 */
	public static final String COUPON_TYPE_INSTORE = "In-store only";
	public static final String COUPON_TYPE_ONLINESTORE = "Online only";
	public static final String COUPON_TYPE_BOTH_ONLINE_INLIE_STORE = "In-store & Online";

	public static final String SHARING_SOURCE_FACEBOOK = "Facebook";
	public static final String SHARING_SOURCE_WHATSAPP = "WhatsApp";
	public static final String SHARING_SOURCE_MESSAGE = "Message";
	public static final String SHARING_SOURCE_MAIL = "Mail";


	// tag id for Circular coupon
	public static final int TAG_FOR_CIRCULAR = 8;

	// tag id for sponsorship coupon
	public static final int TAG_FOR_SPONSOR = 9;

	// tag id for hot coupon
	public static final int TAG_FOR_HOT = 10;


	// here hottest coupon
	public static final int COUPONS_STATUS_FOR_HOT_CIRCULAR = 3;

	//*****************************/
	// TAg for coupon json object //
	//****************************/
	private static final String JTAG_COUPON_ID = "couponID";
	/**
	 * Keys read by the JSONObject constructor. When a key is absent, the matching field keeps the
	 * default that the constructor assigns just before checking for it.
	 */
	private static final String JTAG_RETAILER_ID = "retailerID";
	private static final String JTAG_RETAILER_COUPON_WEBSITE = "retailerCouponWebsite";
	private static final String JTAG_RETAILER_COUPON_IMAGE = "retailerCouponImage";

	private static final String JTAG_ONLINE_CODE = "onlineCode";
	private static final String JTAG_TITLE = "title";
	private static final String JTAG_CATEGORY = "category";
	private static final String JTAG_SUBCATEGORY = "subCategory";
	private static final String JTAG_COUPON_DESCRIPTION = "couponDescription";
	private static final String JTAG_COUPON_STATUS = "couponStatus";
	private static final String JTAG_DISCLAIMER = "disclaimer";
	private static final String JTAG_INSTORE_CODE = "instoreCode";
	private static final String JTAG_ONLINE_FLAG = "onlineFlag";
	private static final String JTAG_INSTORE_FLAG = "instoreFlag";
	private static final String JTAG_TAG_ID = "tagID";
	private static final String JTAG_COVER_IMAGE = "coverImage";
	/**
	 * parseToJSONObject writes the starred date under this key, and updateStarredcoupons reads the
	 * same key name from each entry of the server's starred list.
	 */
	private static final String JTAG_STARRED_DATETIME = "dateAdded";

	private static final String JTAG_DISCOUNT = "discount";
	private static final String JTAG_START_DATE = "startDatetime";
	private static final String JTAG_MODIFIED_DATE = "modifiedDatetime";

	private static final String JTAG_EXPIRY_DATE = "expiryDatetime";

	private static final String JTAG_PUBLISHED_DATETIME = "publishedDatetime";

	/**
	 * These values are copied as plain strings in both directions. Nothing in this class reads or
	 * interprets them.
	 */
	private static final String JTAG_SZIMPRPIXEL="szImprPixel";
	private static final String JTAG_SZCLICKPIXEL="szClickPixel";
	private static final String JTAG_SZECPCUNTIL="szECPCUntil";
	private static final String JTAG_SZECPC="szECPC";
	private static final String JTAG_SZCOUPONLINK="szCouponLink";

	private static final String JTAG_SZUSERACPIXELURL="szUserAcURL";
	private static final String JTAG_TPCLICKPIXELURL="tpClickPixel";


	/**
	 * Pattern for every coupon date string (start, modified, expiry, published) and for the reward
	 * date passed to shouldReward. The 'T' is a literal separator between the date and the time.
	 */
	private static final String DATE_FORMAT_COUPON="yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Uses a space instead of a 'T' between the date and the time, so it cannot parse strings
	 * written by sdfCoupon.
	 */
	public static final SimpleDateFormat sdfStarredDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	//*****************************/

	private String isEndingSoon;
	/**
	 * Local database row id, read from the _id column. It is set only by the Cursor constructor or
	 * setId, so it stays 0 for coupons built from JSON or by newSnapCoupon.
	 */
	private long id;
	/**
	 * Identity used by every list helper, compared ignoring case. It is "-1" when the JSON has no
	 * couponID, and retailerName_millis for snap coupons.
	 */
	private String couponId;
	/**
	 * -1 when the JSON lacks the flag. getCouponType only gives a location label when both flags
	 * are 0 or 1.
	 */
	private int onlineFlag;
	private String onlineCode;
	private String couponDescription;
	/**
	 * -1 when absent. Status 3 is the only value kept for non-snap rows by the pruning delete in
	 * insertCouponListIntoDatabase.
	 */
	private int couponStatus;
	private String inStoreCode;
	private int inStoreFlag;

	/**
	 * Compared with TAG_FOR_CIRCULAR (8) by isCircularCoupon and with TAG_FOR_SPONSOR (9) by
	 * isSponsorCoupon.
	 */
	private int tagId;
	private String discount;
	private String startDate;
	private String modifiedDate;
	private String expiryDate;

	private String title;
	private String disclaimer;
	private String category;
	private String subCategory;

	private String retailerId;
	/**
	 * Never read from JSON. It comes from the database row or a setter, or getRetailerName looks
	 * it up lazily in the retailer master list.
	 */
	private String retailerName;
	private String retailerCouponWebsite;
	private String retailerCouponImage;

	/**
	 * A single static instance shared by every coupon. It is used by parseDate, parseDateToString,
	 * the JSON constructor's date defaults and newSnapCoupon.
	 */
	private static final SimpleDateFormat sdfCoupon = new SimpleDateFormat(DATE_FORMAT_COUPON);

	/**
	 * Image URLs. After JSON parsing they come from the coverImage array. After a database read
	 * they come from the shoply_coupon_image table, which also holds retailerCouponImage. A URL
	 * containing "sponsor" in any letter case counts as a sponsor image.
	 */
	private List<String> couponImageList;

	/**
	 * Stored in the database as the text "true" or "false", not as an integer.
	 */
	private boolean isSnapCoupon;
	private boolean isStarCoupon;
	private String searchTag;

	/**
	 * Cached on the first call to getExpiryDateItemView and never recomputed, so the text does not
	 * change while this object lives.
	 */
	private String expiryDateItemView; // the expire string will show in coupon item view
	private String expiryDateDetailView; // the expire string will show in coupon detail view

	private String expiryDateDetailViewTitle; // the expire string will show in coupon detail view title


	private String publishedDateTime;

	/**
	 * parseToContentValues writes this value only when isStarCoupon is true. Otherwise it writes
	 * an empty string.
	 */
	private String starredDateTime;


	private String szImprPixel;
	private String szClickPixel;
	private String szECPCUntil;
	private String szECPC;
	private String szCouponLink;

	private String tpClickPixelURL;
	private String szUserAcURL;

	/**
	 * Each field is first set to a default and then overwritten if its key is present. So a
	 * missing key leaves -1, an empty string, or the current time in coupon format for the three
	 * dates. A JSONException, for example a non-numeric tagID read with getInt, stops the copying
	 * at that key. Every later field keeps its Java default (null, 0 or false), including a null
	 * image list. The error is printed and reported instead of thrown.
	 */
	public VOShoplyCoupon(JSONObject objCoupon) {

		try {

			couponId = "-1";
			if (objCoupon.has(JTAG_COUPON_ID)) {

				// The id is read as a number and stored as text, so a JSON 123 becomes "123".
				couponId =String.valueOf( objCoupon.getLong(JTAG_COUPON_ID) );

				// Prepends the id to the shared static list. Parsing ids 5 and then 7 leaves
				// "7,5,", which insertCouponListIntoDatabase later splits to delete those rows.
				newcouponId = couponId + "," + newcouponId;
			} // if

			onlineFlag = -1;
			if (objCoupon.has(JTAG_ONLINE_FLAG)) {
				onlineFlag = objCoupon.getInt(JTAG_ONLINE_FLAG);
			} // if

			onlineCode = "";
			if (objCoupon.has(JTAG_ONLINE_CODE)) {
				onlineCode = objCoupon.getString(JTAG_ONLINE_CODE);
			} // if

			title = "";
			if (objCoupon.has(JTAG_TITLE)) {
				title = objCoupon.getString(JTAG_TITLE);
			} // if

			couponDescription = "";
			if (objCoupon.has(JTAG_COUPON_DESCRIPTION)) {
				couponDescription = objCoupon.getString(JTAG_COUPON_DESCRIPTION);
			} // if

			category = "";
			if (objCoupon.has(JTAG_CATEGORY)) {
				category = objCoupon.getString(JTAG_CATEGORY);
			} // if

			subCategory = "";
			if (objCoupon.has(JTAG_SUBCATEGORY)) {
				subCategory = objCoupon.getString(JTAG_SUBCATEGORY);
			} // if

			couponStatus = -1;
			if (objCoupon.has(JTAG_COUPON_STATUS)) {
				couponStatus = objCoupon.getInt(JTAG_COUPON_STATUS);
			} // if

			disclaimer = "";
			if (objCoupon.has(JTAG_DISCLAIMER)) {
				disclaimer = objCoupon.getString(JTAG_DISCLAIMER);
			} // if

			inStoreCode = "";
			if (objCoupon.has(JTAG_INSTORE_CODE)) {
				inStoreCode = objCoupon.getString(JTAG_INSTORE_CODE);
			} // if

			inStoreFlag = -1;
			if (objCoupon.has(JTAG_INSTORE_FLAG)) {
				inStoreFlag = objCoupon.getInt(JTAG_INSTORE_FLAG);
			} // if

			tagId = -1;
			if (objCoupon.has(JTAG_TAG_ID)) {
				tagId = objCoupon.getInt(JTAG_TAG_ID);
			} // if

			discount = "";
			if (objCoupon.has(JTAG_DISCOUNT)) {
				discount = objCoupon.getString(JTAG_DISCOUNT);
			} // if

			// Missing dates default to the moment of parsing, so a coupon without expiryDatetime
			// counts as expiring right now.
			modifiedDate = sdfCoupon.format(new Date());
			if (objCoupon.has(JTAG_MODIFIED_DATE)) {
				modifiedDate = objCoupon.getString(JTAG_MODIFIED_DATE);
			} // if

			startDate = sdfCoupon.format(new Date());
			if (objCoupon.has(JTAG_START_DATE)) {
				startDate = objCoupon.getString(JTAG_START_DATE);
			} // if

			expiryDate = sdfCoupon.format(new Date());
			if (objCoupon.has(JTAG_EXPIRY_DATE)) {
				expiryDate = objCoupon.getString(JTAG_EXPIRY_DATE);
			} // if

			retailerId = "-1";
			if (objCoupon.has(JTAG_RETAILER_ID)) {
				// Read as a number like couponId, so both ids become digit strings that can be
				// compared as text.
				retailerId = String.valueOf( objCoupon.getLong(JTAG_RETAILER_ID));
			} // if

			retailerCouponWebsite = "";
			if (objCoupon.has(JTAG_RETAILER_COUPON_WEBSITE)) {
				retailerCouponWebsite = objCoupon.getString(JTAG_RETAILER_COUPON_WEBSITE);
			} // if

			retailerCouponImage="";
			if(objCoupon.has(JTAG_RETAILER_COUPON_IMAGE)){
				retailerCouponImage=objCoupon.getString(JTAG_RETAILER_COUPON_IMAGE);
			}// if

			publishedDateTime="";
			if(objCoupon.has(JTAG_PUBLISHED_DATETIME)){
				publishedDateTime=objCoupon.getString(JTAG_PUBLISHED_DATETIME);
			}// if


			// ad server properties
			szImprPixel="";
			if(objCoupon.has(JTAG_SZIMPRPIXEL)){
				szImprPixel=objCoupon.getString(JTAG_SZIMPRPIXEL);
			} //if

			szClickPixel="";
			if(objCoupon.has(JTAG_SZCLICKPIXEL)){
				szClickPixel=objCoupon.getString(JTAG_SZCLICKPIXEL);
			} //if

			szECPCUntil="";
			if(objCoupon.has(JTAG_SZECPCUNTIL)){
				szECPCUntil=objCoupon.getString(JTAG_SZECPCUNTIL);
			} //if

			szECPC="";
			if(objCoupon.has(JTAG_SZECPC)){
				szECPC=objCoupon.getString(JTAG_SZECPC);
			} //if

			szCouponLink="";
			if(objCoupon.has(JTAG_SZCOUPONLINK)){
				szCouponLink=objCoupon.getString(JTAG_SZCOUPONLINK);
			} //if

			szUserAcURL="";
			if(objCoupon.has(JTAG_SZUSERACPIXELURL)){
				szUserAcURL=objCoupon.getString(JTAG_SZUSERACPIXELURL);
			} //if

			tpClickPixelURL="";
			if(objCoupon.has(JTAG_TPCLICKPIXELURL)){
				tpClickPixelURL=objCoupon.getString(JTAG_TPCLICKPIXELURL);
			} //if


			// After a successful parse the list always exists, even when empty. Each array element
			// is read as a string in array order.
			couponImageList = new ArrayList<String>();
			if (objCoupon.has(JTAG_COVER_IMAGE)) {
				JSONArray couponImageArray = objCoupon.getJSONArray(JTAG_COVER_IMAGE);
				for (int icount = 0; icount < couponImageArray.length(); icount++) {
					couponImageList.add(couponImageArray.getString(icount));
				} // for
			} // if


		} catch (JSONException e) {
			e.printStackTrace();
			// Reports the error instead of rethrowing it, so callers get a partly filled coupon
			// rather than an exception.
			new ShoplyBaseException().ShoplyBaseException(e);
		}
	}// VOShoplyCoupon


	/**
	 * Leaves every field at its Java default. newSnapCoupon and updateStarredcoupons fill it
	 * through setters.
	 */
	public VOShoplyCoupon() {
	}

	/**
	 * Reads the row at the cursor's current position. The caller must have moved the cursor onto a
	 * row, as parseCursor and getStarredCouponFromDb do. Column names mirror those written by
	 * parseToContentValues. Any exception is printed and reported, so later fields stay unset.
	 */
	public VOShoplyCoupon(Cursor cursor) {

		try {

			id = cursor.getLong(cursor.getColumnIndex("_id"));
			couponId = cursor.getString(cursor.getColumnIndex("couponID"));
			onlineFlag = cursor.getInt(cursor.getColumnIndex("onlineFlag"));
			onlineCode = cursor.getString(cursor.getColumnIndex("onlineCode"));
			title = cursor.getString(cursor.getColumnIndex("title"));
			couponDescription = cursor.getString(cursor.getColumnIndex("couponDescription"));
			category = cursor.getString(cursor.getColumnIndex("category"));
			subCategory = cursor.getString(cursor.getColumnIndex("subCategory"));
			couponStatus = cursor.getInt(cursor.getColumnIndex("couponStatus"));
			disclaimer = cursor.getString(cursor.getColumnIndex("disclaimer"));
			inStoreCode = cursor.getString(cursor.getColumnIndex("instoreCode"));
			inStoreFlag = cursor.getInt(cursor.getColumnIndex("instoreFlag"));
			tagId = cursor.getInt(cursor.getColumnIndex("tagID"));
			discount = cursor.getString(cursor.getColumnIndex("discount"));
			modifiedDate = cursor.getString(cursor.getColumnIndex("modifiedDatetime"));
			startDate = cursor.getString(cursor.getColumnIndex("startDatetime"));
			expiryDate = cursor.getString(cursor.getColumnIndex("expiryDatetime"));
			retailerId = cursor.getString(cursor.getColumnIndex("retailerID"));
			retailerCouponWebsite = cursor.getString(cursor.getColumnIndex("retailer_coupon_website"));
			retailerCouponImage =cursor.getString(cursor.getColumnIndex("retailer_coupon_image"));


			couponImageList = new ArrayList<String>();
			// Images are stored in their own table keyed by coupon_id. This means each coupon
			// built here costs one extra query on the shared connection.
			SQLiteDatabase dbConnection = SQLiteDBHelper.getInstance().openDatabase();
			Cursor couponImageCursor = dbConnection.rawQuery("select * from shoply_coupon_image where coupon_id = ?", new String[]{couponId});
			if (couponImageCursor != null) {
				if (couponImageCursor.moveToFirst()) {
					do {
						couponImageList.add(couponImageCursor.getString(couponImageCursor.getColumnIndex("coupon_image")));
					} while (couponImageCursor.moveToNext());
					couponImageCursor.close();
				} // if
			} // if


			retailerName = cursor.getString(cursor.getColumnIndex("retailerName"));
			// Any text other than "true" in some letter case gives false. This mirrors the
			// "true"/"false" strings written by parseToContentValues.
			isSnapCoupon=cursor.getString(cursor.getColumnIndex("isSnapCoupon")).equalsIgnoreCase("true")?true:false;
			isStarCoupon=cursor.getString(cursor.getColumnIndex("isStarCoupon")).equalsIgnoreCase("true")?true:false;
			searchTag=cursor.getString(cursor.getColumnIndex("searchTag"));
			publishedDateTime = cursor.getString(cursor.getColumnIndex("publishedDatetime"));
			starredDateTime = cursor.getString(cursor.getColumnIndex("starredDatetime"));

			// ad server properties
			szImprPixel=cursor.getString(cursor.getColumnIndex("szImprPixel"));
			szClickPixel=cursor.getString(cursor.getColumnIndex("szClickPixel"));
			szECPCUntil=cursor.getString(cursor.getColumnIndex("szECPCUntil"));
			szECPC=cursor.getString(cursor.getColumnIndex("szECPC"));
			szCouponLink =cursor.getString(cursor.getColumnIndex("szCouponLink"));
			// The database column is tpClickPixel, while the field is tpClickPixelURL.
			// parseToContentValues writes it back under the same column name.
			tpClickPixelURL =cursor.getString(cursor.getColumnIndex("tpClickPixel"));
			szUserAcURL=cursor.getString(cursor.getColumnIndex("szUserAcURL"));


		} catch (Exception e) {
			e.printStackTrace();
			new ShoplyBaseException().ShoplyBaseException(e);
		}

	}// VOShoplyCoupon


	/********** Getter & Setter ***************/

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCouponId() {
		return couponId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public String getRetailerId() {
		return retailerId;
	}

	public void setRetailerId(String retailerId) {
		this.retailerId = retailerId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDisclaimer() {
		return disclaimer;
	}

	public void setDisclaimer(String disclaimer) {
		this.disclaimer = disclaimer;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

	public String getDescription() {
		return couponDescription;
	}

	public int getTagId() {
		return tagId;
	}

	public String getOnlineCode() {
		return onlineCode;
	}

	public String getInStoreCode() {
		return inStoreCode;
	}

	public String getRetailerCouponWebsite() {
		return retailerCouponWebsite;
	}

	public void setDescription(String description) {
		this.couponDescription = description;
	}

	public String getModifiedDate() {
		return modifiedDate;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	// this is use to show how many days remaining for the coupon
	public String getExpiryDateItemView() {
		// Lazy: the label is computed once on the first call and cached in the field.
		if (expiryDateItemView == null) {
			evaluateExpireDate();
		} // if
		return expiryDateItemView;
	}// getExpiryDateItemView

	/**
	 * Divides the millisecond gap between expiry and now by HOUR24, which truncates toward zero.
	 * Any gap under one day, in either direction, gives 0 and "LAST DAY". Expiry 36 hours ahead
	 * gives 1, shown as "2 DAYS LEFT" because the partial day is counted. Expiry 30 hours past
	 * gives -1 and "Expired".
	 */
	private void evaluateExpireDate() {

		Date expiryDateObj = parseDate(expiryDate);
		Date toDayDate = new Date();

		int differenceDays = (int) ((expiryDateObj.getTime()-toDayDate.getTime()) / HOUR24);


		switch (differenceDays) {
			case 0:
				expiryDateItemView = "LAST DAY";
				break;
			default:

				if (differenceDays<0) {
					expiryDateItemView="Expired";
				}else {
					// Concatenation runs left to right, so the int addition happens first: 3 days
					// becomes "4 DAYS LEFT", not "31 DAYS LEFT".
					expiryDateItemView=differenceDays+1+" DAYS LEFT";
				}
				break;

		}// switch
	}// evaluateExpireDate


	/**
	 * Returns the field itself, so changes the caller makes to the list change this coupon's
	 * images.
	 */
	public List<String> getCouponImageList() {
		return couponImageList;
	}

	public int getCouponStatus() {
		return couponStatus;
	}

	public void setCouponImageList(List<String> couponImageList) {
		this.couponImageList = couponImageList;
	}

	public int getOnlineFlag() {
		return onlineFlag;
	}

	public void setOnlineFlag(int onlineFlag) {
		this.onlineFlag = onlineFlag;
	}

	public void setOnlineCode(String onlineCode) {
		this.onlineCode = onlineCode;
	}

	public void setCouponDescription(String couponDescription) {
		this.couponDescription = couponDescription;
	}

	public void setCouponStatus(int couponStatus) {
		this.couponStatus = couponStatus;
	}

	public void setInStoreCode(String inStoreCode) {
		this.inStoreCode = inStoreCode;
	}

	public int getInStoreFlag() {
		return inStoreFlag;
	}

	public void setInStoreFlag(int inStoreFlag) {
		this.inStoreFlag = inStoreFlag;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getPublishedDateTime() {
		return publishedDateTime;
	}

	public void setPublishedDateTime(String publishedDateTime) {
		this.publishedDateTime = publishedDateTime;
	}

	public String getStarredDateTime() {
		return starredDateTime;
	}

	public String getSzImprPixel() {
		return szImprPixel;
	}

	public void setSzImprPixel(String szImprPixel) {
		this.szImprPixel = szImprPixel;
	}

	public String getSzClickPixel() {
		return szClickPixel;
	}

	public void setSzClickPixel(String szClickPixel) {
		this.szClickPixel = szClickPixel;
	}

	public String getSzECPCUntil() {
		return szECPCUntil;
	}

	public void setSzECPCUntil(String szECPCUntil) {
		this.szECPCUntil = szECPCUntil;
	}

	public String getSzECPC() {
		return szECPC;
	}

	public void setSzECPC(String szECPC) {
		this.szECPC = szECPC;
	}

	public String getSzCouponLink() {
		return szCouponLink;
	}

	public void setSzCouponLink(String szCouponLink) {
		this.szCouponLink = szCouponLink;
	}

	public void setStarredDateTime(String starredDateTime) {
		this.starredDateTime = starredDateTime;
	}

	/**
	 * When no name is loaded, scans DataManager's retailer master list for the first entry whose
	 * id matches ignoring case, and caches that name. If nothing matches, the field stays null and
	 * the scan runs again on the next call.
	 */
	public String getRetailerName() {

		// fall back to the retailer master list when the name is not set
		if (retailerName == null) {
			List<VOShoplyRetailer> retailerList = DataManager.getObjInstance().getRetailerMaster();
			for (VOShoplyRetailer retailer : retailerList) {
				if (retailer.getRetailerId().equalsIgnoreCase(getRetailerId())) {
					retailerName = retailer.getRetailerName();
					break;
				} // if
			} // for loop
		}// if
		return retailerName;
	}// getRetailerName

	public void setRetailerName(String retailerName) {
		this.retailerName = retailerName;
	}

	public void setRetailerCouponWebsite(String retailerCouponWebsite) {
		this.retailerCouponWebsite = retailerCouponWebsite;
	}

	public String getRetailerCouponImage() {
		return retailerCouponImage;
	}

	public void setRetailerCouponImage(String retailerCouponImage) {
		this.retailerCouponImage = retailerCouponImage;
	}

	public String getSzUserAcURL() {
		return szUserAcURL;
	}

	public void setSzUserAcURL(String szUserAcURL) {
		this.szUserAcURL = szUserAcURL;
	}

	public String getTpClickPixelURL() {
		return tpClickPixelURL;
	}

	public void setTpClickPixelURL(String tpClickPixelURL) {
		this.tpClickPixelURL = tpClickPixelURL;
	}

	public boolean isSnapCoupon() {
		return isSnapCoupon;
	}

	public void setSnapCoupon(boolean isSnapCoupon) {
		this.isSnapCoupon = isSnapCoupon;
	}

	public boolean isStarCoupon() {
		return isStarCoupon;
	}

	public void setStarCoupon(boolean isStarCoupon) {
		this.isStarCoupon = isStarCoupon;
	}

	public String getSearchTag() {
		return searchTag;
	}

	public void setSearchTag(String searchTag) {
		this.searchTag = searchTag;
	}

	public String getFirstImage() {
		// Returns the first image URL, whether or not it is a sponsor image, or null when the list
		// is null or empty.
		if (couponImageList != null && couponImageList.size() > 0) {
			return couponImageList.get(0);
		} // if
		return null;
	}// getFirstImage


	// this is use to set Get Coupon Type for retailer detail view
	public String getCouponType() {
		// Any flag pair other than (0,1), (1,0) or (1,1) falls through to an expiry label. That
		// includes the -1 default for a missing flag and the 0 left unset on snap coupons.
		String couponType = "";

		if (getOnlineFlag() == 0 && getInStoreFlag() == 1) {
			couponType = VOShoplyCoupon.COUPON_TYPE_INSTORE;

		} else if (getOnlineFlag() == 1 && getInStoreFlag() == 0) {
			couponType = VOShoplyCoupon.COUPON_TYPE_ONLINESTORE;

		} else if (getOnlineFlag() == 1 && getInStoreFlag() == 1) {
			couponType = VOShoplyCoupon.COUPON_TYPE_BOTH_ONLINE_INLIE_STORE;

		} else {

			// otherwise show the expiry date
			SimpleDateFormat outDateFormat = new SimpleDateFormat("MM/dd/yy");
			SimpleDateFormat inDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");

			try {
				Date expireDate = inDateFormat.parse(expiryDate);
				couponType = "Expires " + outDateFormat.format(expireDate);

			} catch (Exception e) {
				new ShoplyBaseException().ShoplyBaseException(e);
				// When the expiry string cannot be parsed, the raw string is shown after
				// "Expires", so a label is always returned.
				couponType = "Expires " + expiryDate;
			}
		}// else

		return couponType;

	}// getCouponType


	/**
	 * Reformats a coupon date string into MM/dd/yy. Returns null when the input cannot be parsed;
	 * the error is reported, not thrown.
	 */
	public String dateconversion(String Dates) {

		String date1 = null;

		SimpleDateFormat outDateFormat = new SimpleDateFormat("MM/dd/yy");
		SimpleDateFormat inDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");

		try {
			Date expireDate = inDateFormat.parse(Dates);
			date1 = outDateFormat.format(expireDate);

		} catch (Exception e) {
			new ShoplyBaseException().ShoplyBaseException(e);
		}


		return date1;

	} //dateconversion


	/**
	 * Returns the first URL whose lower-cased form contains "sponsor", or null when there is none
	 * or the list is missing.
	 */
	public String getFirstSponsorImage() {
		String sponsorImage = null;

		if (couponImageList != null && couponImageList.size() > 0) {

			for (int icount = 0; icount < couponImageList.size(); icount++) {

				String imgUrl = couponImageList.get(icount);
				if (imgUrl.toLowerCase().contains("sponsor")) {
					sponsorImage = imgUrl;
					break;
				}// if

			} // for loop
		} // if

		return sponsorImage;
	}// getFirstSponsorImage


	/**
	 * Both branches return the first non-sponsor URL, so the result is the same for snap and other
	 * coupons. It is null when every image is a sponsor image or there are none.
	 */
	public String getFirstNonSponsorImage() {

		String nonSponsorImage = null;
		ArrayList<String> nonSponsorImageList = getNonSponsorImageList();

		if (isSnapCoupon && nonSponsorImageList != null && nonSponsorImageList.size() > 0) {
			return nonSponsorImageList.get(0);

		} else if (nonSponsorImageList != null && nonSponsorImageList.size() > 0) {
			return nonSponsorImageList.get(0);

		} // if

		return nonSponsorImage;
	}// getFirstNonSponsorImage


	/**
	 * Builds a new list on each call, keeps the original order and never returns null. It is the
	 * complement of the sponsor test in getFirstSponsorImage.
	 */
	public ArrayList<String> getNonSponsorImageList() {

		ArrayList<String> nonSponsorImageList = new ArrayList<String>();

		if (couponImageList != null && couponImageList.size() > 0) {
			for (int icount = 0; icount < couponImageList.size(); icount++) {
				String imgUrl = couponImageList.get(icount);
				if (!imgUrl.toLowerCase().contains("sponsor")) {
					nonSponsorImageList.add(imgUrl);
				}// if
			}// for
		}// if

		return nonSponsorImageList;

	}// getNonSponsorImageList


	public boolean isSponsorCoupon() {
		// True only for tag id 9, whatever the coupon's images contain.
		return tagId == TAG_FOR_SPONSOR;

	}// isSponsorCoupon

	/********** Getter & Setter End *************/

	@Override
	public String toString() {
		return "VOShoplyCoupon{" +
				"id='" + id + '\'' +
				"couponId='" + couponId + '\'' +
				"onlineFlag='" + onlineFlag + '\'' +
				"onlineCode='" + onlineCode + '\'' +
				", title='" + title + '\'' +
				", couponDescription='" + couponDescription + '\'' +
				", category='" + category + '\'' +
				", subCategory='" + subCategory + '\'' +
				", couponStatus=" + couponStatus +
				", disclaimer='" + disclaimer + '\'' +
				", inStoreCode='" + inStoreCode + '\'' +
				", inStoreFlag='" + inStoreFlag + '\'' +

				", tagId=" + tagId + '\'' +
				", discount=" + discount + '\'' +
				", startDate='" + startDate + '\'' +
				", modifiedDate='" + modifiedDate + '\'' +
				", expiryDate='" + expiryDate + '\'' +

				", retailerId='" + retailerId + '\'' +
				", retailerName='" + retailerName + '\'' +
				", retailerCouponWebsite='" + retailerCouponWebsite + '\'' +
				", retailerCouponImage='" + retailerCouponImage + '\'' +

				", isSnapCoupon='" + isSnapCoupon + '\'' +
				", isStarCoupon='" + isStarCoupon + '\'' +
				", searchTag='" + searchTag + '\'' +
				'}';


	}// toString

	/**
	 * Builds the shoply_coupon row. Column names must stay in step with the Cursor constructor.
	 * The local id and the image list are not included; insertCouponListIntoDatabase writes images
	 * to their own table.
	 */
	public ContentValues parseToContentValues() {
		ContentValues couponCV = new ContentValues();

		couponCV.put("couponID", couponId);

		couponCV.put("onlineFlag", onlineFlag);
		couponCV.put("onlineCode", onlineCode);
		couponCV.put("title", title);
		couponCV.put("couponDescription", couponDescription);
		couponCV.put("category", category);
		couponCV.put("subCategory", subCategory);
		couponCV.put("couponStatus", couponStatus);
		couponCV.put("disclaimer", disclaimer);
		couponCV.put("instoreCode", inStoreCode);
		couponCV.put("instoreFlag", inStoreFlag);

		couponCV.put("tagID", tagId);
		couponCV.put("discount", discount);
		couponCV.put("startDatetime", startDate);
		couponCV.put("modifiedDatetime", modifiedDate);
		couponCV.put("expiryDatetime", expiryDate);

		couponCV.put("retailerID", retailerId);
		couponCV.put("retailerName", retailerName);
		couponCV.put("retailer_coupon_website", retailerCouponWebsite);
		couponCV.put("retailer_coupon_image", retailerCouponImage);

		// Written as text so the Cursor constructor's equalsIgnoreCase check and the SQL filters
		// comparing with 'true' and 'false' can read it back.
		couponCV.put("isSnapCoupon", isSnapCoupon ? "true" : "false");
		couponCV.put("isStarCoupon", isStarCoupon ? "true" : "false");
		couponCV.put("searchTag", searchTag);

		couponCV.put("publishedDatetime", publishedDateTime);

		// Unstarring a coupon clears its stored starred date the next time the row is written.
		if (isStarCoupon) {
			couponCV.put("starredDatetime", starredDateTime);

		} else {
			couponCV.put("starredDatetime", "");

		}// if


		couponCV.put("szImprPixel", szImprPixel);
		couponCV.put("szClickPixel", szClickPixel);
		couponCV.put("szECPCUntil", szECPCUntil);
		couponCV.put("szECPC", szECPC);
		couponCV.put("szCouponLink", szCouponLink);
		couponCV.put("tpClickPixel", tpClickPixelURL);
		couponCV.put("szUserAcURL", szUserAcURL);

		return couponCV;
	}// parseToContentValues

	/**
	 * Returns null when the string does not match the coupon pattern; the ParseException is
	 * reported, not thrown. Callers that call getTime on the result rely on the string being
	 * parseable.
	 */
	public static Date parseDate(String dateStr) {
		Date date = null;

		try {
			date = sdfCoupon.parse(dateStr);
		} catch (ParseException e) {
			new ShoplyBaseException().ShoplyBaseException(e);
		}

		return date;
	}// parseDate

	/**
	 * Inverse of parseDate. It produces strings in the same pattern that the date comparisons in
	 * this class expect.
	 */
	public static String parseDateToString(Date date) {
		return sdfCoupon.format(date);
	}// parseDateToString



	/**
	 * Walks from the first row to the last. A null or empty cursor gives an empty list. An
	 * exception ends the walk but keeps the coupons already built. The cursor is left open for the
	 * caller to close.
	 */
	public static List<VOShoplyCoupon> parseCursor(Cursor couponCursor) {
		List<VOShoplyCoupon> couponList = new ArrayList<VOShoplyCoupon>();

		if (couponCursor != null) {
			try {
				if (couponCursor.moveToFirst()) {
					do {
						VOShoplyCoupon couponObj = new VOShoplyCoupon(couponCursor);
						couponList.add(couponObj);
					} while (couponCursor.moveToNext());
				} // if
			} catch (Exception e) {
				new ShoplyBaseException().ShoplyBaseException(e);

			}
		} // if

		return couponList;
	}// parseCursor



	// Coupon json array
	public static List<VOShoplyCoupon> parseJSONArray(JSONArray couponArray) {
		// Builds one coupon per element, in order. A non-object element stops the loop but keeps
		// the coupons already parsed. Each coupon built also adds its id to newcouponId.
		List<VOShoplyCoupon> couponList = new ArrayList<VOShoplyCoupon>();
		try {
			for (int icount = 0; icount < couponArray.length(); icount++) {
				JSONObject jsonObj = couponArray.getJSONObject(icount);
				VOShoplyCoupon couponObj = new VOShoplyCoupon(jsonObj);
				couponList.add(couponObj);
			} // for loop
		} catch (Exception e) {
			e.printStackTrace();
			new ShoplyBaseException().ShoplyBaseException(e);
		} // catch
		return couponList;
	}// parseJSONArray


	/**
	 * Describes how long ago the date was, using the largest whole unit. A gap of 50 hours gives
	 * "2 days", 90 minutes gives "1 hour" and 45 seconds gives "45 seconds". It returns "-1" when
	 * the date is now or in the future and "0" for a gap under one second.
	 */
	public static String getTimeAgoFromCurrentDay(String date) {
		//milliseconds
		int SECOND = 1000;
		int MINUTE = 60 * SECOND;
		int HOUR = 60 * MINUTE;
		int DAY = 24 * HOUR;
		
		String ago = "-1";
		Date startDate = parseDate(date);
		Date currentDate=new Date();

	 	long timeDifferenceMilis = ( currentDate.getTime() - startDate.getTime());


		if(timeDifferenceMilis>0){
			if ((int) (timeDifferenceMilis/DAY) > 1) {
				ago = (int) (timeDifferenceMilis/DAY) + " days";
			} else if((int) (timeDifferenceMilis/DAY) == 1){
				ago =  (int) (timeDifferenceMilis/DAY) + " day";
			} else {
				// Here (int) casts the millisecond gap before the division. This is lossless
				// because the branch is reached only for gaps under one day, which fit in an int.
				if ((int) timeDifferenceMilis/HOUR > 1 ) {
					ago = (int) timeDifferenceMilis/HOUR  + " hours";
				} else if((int) timeDifferenceMilis/HOUR == 1){
					ago = (int) timeDifferenceMilis/HOUR  + " hour";
				} else{
					if ((int) timeDifferenceMilis/MINUTE > 1 ) {
						ago = (int) timeDifferenceMilis/MINUTE  + " minutes";
					} else if((int) timeDifferenceMilis/MINUTE == 1){
						ago = (int) timeDifferenceMilis/MINUTE  + " minute";
					} else {
						if ((int) timeDifferenceMilis/SECOND > 1 ) {
							ago = (int) timeDifferenceMilis/SECOND  + " seconds";
						} else if((int) timeDifferenceMilis/SECOND == 1){
							ago = (int) timeDifferenceMilis/SECOND  + " second";
						} else {
							ago = "0";
						}
					}
				}
			}
		}
			
	return ago;
	
	}// getTimeAgoFromCurrentDay
	


	/**
	 * True once at least 24 hours have passed since the given coupon-format date. A gap of 23
	 * hours 59 minutes gives false, and exactly 86,400,000 ms gives true.
	 */
	public static boolean shouldReward(String lastRewardDate) {
		Date rewardPointDate = parseDate(lastRewardDate);
		Date toDayDate = new Date();

		long timeDifference = toDayDate.getTime()-rewardPointDate.getTime();

		if ( timeDifference>=HOUR24) {
			return true;
		}// if

		return false;
	}// shouldReward

	/**
	 * Caches the answer as the string "true" or "false" on the first call, so it stays fixed as
	 * time passes. True when expiry lies between now and now plus seven days, both ends included.
	 * Expiry 3 days ahead gives true; 8 days ahead or already past gives false.
	 */
	public boolean isEndingSoonCoupon() {

		if (isEndingSoon == null) {
			if (this.expiryDate != null) {

				Date expiryDate = parseDate(this.expiryDate);
				Date todayDate = new Date();
				long endingSoonDate = todayDate.getTime()+ENDING_SOON_DAYS;

				if (expiryDate.getTime()>=todayDate.getTime() && expiryDate.getTime()<=endingSoonDate) {
					isEndingSoon = "true";
				} else {
					isEndingSoon = "false";
				}// if
			} // if
		}// if

		return isEndingSoon.equalsIgnoreCase("true");
	}// isEndingSoonCoupon


	/**
	 * Not cached, so it is recomputed on every call. A null expiry string counts as expired. An
	 * expiry exactly equal to now counts as not yet expired.
	 */
	public boolean isExpired() {

		boolean isExpoired=true;

		if (this.expiryDate != null) {
			Date expiryDate = parseDate(this.expiryDate);
			Date todayDate = new Date();

			if (expiryDate.getTime()>=todayDate.getTime()) {
				isExpoired=false;
			} // if
		} // if


		return isExpoired;
	}// isExpired


	/**
	 * True only for tag id 8.
	 */
	public boolean isCircularCoupon() {
		return getTagId() == TAG_FOR_CIRCULAR;

	} //isCircularCoupon


	/**
	 * Linear scan comparing ids ignoring case. A null list gives false, and list entries with a
	 * null id are skipped. If the searched coupon's own id is null, the method returns false as
	 * soon as it looks at the first element.
	 */
	public static boolean isContain(VOShoplyCoupon couponObj, List<VOShoplyCoupon> couponList) {

		boolean isContain = false;

		if (couponList != null) {
			for (int icount = 0; icount < couponList.size(); icount++) {
				VOShoplyCoupon voObj = couponList.get(icount);
				if (couponObj.getCouponId() == null) {
					return isContain;
				}

				if (voObj.getCouponId() != null && couponObj.getCouponId().equalsIgnoreCase(voObj.getCouponId())) {
					isContain = true;
					break;
				} // if
			} // for loop

		}// if

		return isContain;
	}// isContain


	/**
	 * Same ids-ignoring-case test as isContain, but for a bare id. couponList and couponId must
	 * both be non-null.
	 */
	public static boolean isContainCouponId(String couponId, List<VOShoplyCoupon> couponList) {

		boolean isContain = false;

		for (int icount = 0; icount < couponList.size(); icount++) {
			VOShoplyCoupon voObj = couponList.get(icount);
			if (couponId.equalsIgnoreCase(voObj.getCouponId())) {
				isContain = true;
				break;
			} // if
		} // for loop

		return isContain;
	}// isContainCouponId


	/**
	 * Keeps input order. Each coupon's ending-soon answer is cached on it by isEndingSoonCoupon.
	 */
	public static List<VOShoplyCoupon> getEndingSoonCouponList(List<VOShoplyCoupon> couponList) {
		List<VOShoplyCoupon> endingSoonCouponList = new ArrayList<VOShoplyCoupon>();

		for (VOShoplyCoupon couponObj : couponList) {
			if (couponObj.isEndingSoonCoupon()) {
				endingSoonCouponList.add(couponObj);
			}// if
		} // for loop

		return endingSoonCouponList;
	}// getEndingSoonCouponList


	/**
	 * Keeps the first coupon for each id and preserves order. It compares against all kept
	 * coupons, so 100 distinct coupons cost 4,950 id comparisons.
	 */
	public static List<VOShoplyCoupon> removeDuplicateCoupons(List<VOShoplyCoupon> couponSpecialList) {
		List<VOShoplyCoupon> uniqueCouponList = new ArrayList<VOShoplyCoupon>();

		for (VOShoplyCoupon couponObj : couponSpecialList) {
			if (!isContain(couponObj, uniqueCouponList)) {
				uniqueCouponList.add(couponObj);
			}// if
		}// for loop

		return uniqueCouponList;
	}// removeDuplicateCoupons


	/**
	 * Returns the first coupon whose id matches ignoring case, or null when none does. couponId
	 * must not be null.
	 */
	public static VOShoplyCoupon getCouponById(String couponId, List<VOShoplyCoupon> couponList) {

		for (int iCount = 0; iCount < couponList.size(); iCount++) {
			VOShoplyCoupon coupon = couponList.get(iCount);
			if (couponId.equalsIgnoreCase(coupon.getCouponId())) {
				return coupon;
			}
		}

		return null;
	}// getCouponById


	/**
	 * Keeps coupons whose retailer name, title, description, category, sub-category or search tag
	 * contains the keyword, ignoring case; "piz" matches a title "Pizza Deal". Results keep input
	 * order and drop later coupons whose id is already kept. Checking the name first may trigger
	 * getRetailerName's master-list lookup.
	 */
	public static List<VOShoplyCoupon> filterCouponByRetailerName(String searchKeyword, List<VOShoplyCoupon> couponList) {

		List<VOShoplyCoupon> filterResult=new ArrayList<VOShoplyCoupon>();

		searchKeyword=searchKeyword.toLowerCase(); // this is for lower case search


		for (VOShoplyCoupon coupon : couponList) {


			boolean isContain=false;

			isContain = (coupon.getRetailerName() != null && coupon.getRetailerName().toLowerCase().contains(searchKeyword))
					|| (coupon.getTitle() != null && coupon.getTitle().toLowerCase().contains(searchKeyword))
					|| (coupon.getDescription() != null && coupon.getDescription().toLowerCase().contains(searchKeyword))
					|| (coupon.getCategory() != null && coupon.getCategory().toLowerCase().contains(searchKeyword))
					|| (coupon.getSubCategory() != null && coupon.getSubCategory().toLowerCase().contains(searchKeyword))
					|| (coupon.getSearchTag() != null && coupon.getSearchTag().toLowerCase().contains(searchKeyword));

			if (isContain && !isContain(coupon, filterResult)) {
				filterResult.add(coupon);
			}// if

		} // for

		return filterResult;
	}// filterCouponByRetailerName


	// this is to get the sponsorship coupon
	public static void divideSponsorCouponsAndHotCoupons(List<VOShoplyCoupon> allCouponList, List<VOShoplyCoupon> sponsorCouponList, List<VOShoplyCoupon> hotCouponList) {

		// Appends to the two lists the caller supplies and keeps what they already hold. Tag 9
		// goes to the sponsor list and every other tag to the hot list.
		for (VOShoplyCoupon coupon : allCouponList) {
			if (coupon.isSponsorCoupon()) {
				sponsorCouponList.add(coupon);
			} else {
				hotCouponList.add(coupon);
			}// if
		}// for loop

	}// divideSponsorCouponsAndHotCoupons


	/**
	 * Sorts in place, newest modified date first. Coupons with a null modified date move toward
	 * the end.
	 */
	public static void sortCouponListByModifiedDate(List<VOShoplyCoupon> couponList) {

		// sorting get the latest top of the list and old on bottom

		Collections.sort(couponList, new Comparator<VOShoplyCoupon>() {
			public int compare(VOShoplyCoupon s1, VOShoplyCoupon s2) {

				if (s1.getModifiedDate() == null) {
					return 1;
				}// if

				if (s2.getModifiedDate() == null) {
					return -1;
				}// if

				Date startLHSDate = parseDate(s1.getModifiedDate());
				Date startRHSDate = parseDate(s2.getModifiedDate());

				if (startLHSDate.getTime()<startRHSDate.getTime()) {
					return 1;
				} else if (startLHSDate.getTime()==startRHSDate.getTime()) {
					return 0;
				} else {
					return -1;
				}//else
			}//
		});

	}// sortCouponListByModifiedDate


	/**
	 * Sorts in place, earliest expiry first, so the coupon expiring soonest comes first.
	 */
	public static void sortCouponListByExpiredDate(List<VOShoplyCoupon> couponList) {

		// earliest expiry first
		Collections.sort(couponList, new Comparator<VOShoplyCoupon>() {
			public int compare(VOShoplyCoupon s1, VOShoplyCoupon s2) {

				Date startLHSDate = parseDate(s1.getExpiryDate());
				Date startRHSDate = parseDate(s2.getExpiryDate());

				if (startLHSDate.getTime()>startRHSDate.getTime()) {
					return 1;
				} else if (startLHSDate.getTime()==startRHSDate.getTime()) {
					return 0;
				} else {
					return -1;
				}//else
			}//
		});

	}// sortCouponListByExpiredDate



	/**
	 * Ids of every coupon parsed from JSON since the last insert, newest first, each followed by a
	 * comma. It is shared by all threads and instances, and insertCouponListIntoDatabase empties
	 * it.
	 */
	public static String newcouponId="";
	/**
	 * Comma-separated ids of the starred non-snap rows, filled by getStarredCouponFromDb. The
	 * insert clears it after re-starring when the coupon insert wrote rows and the starred
	 * snapshot was non-empty.
	 */
	static String starCouponId="";

	/**
	 * The steps must run in this order. First it takes a snapshot of the starred coupons, which
	 * also fills starCouponId. It then deletes the rows and images whose ids were collected in
	 * newcouponId, and bulk-inserts images and coupons through the content resolver. Finally it
	 * prunes stale rows and stars the snapshot ids again. The snapshot must come first because
	 * coupons built from JSON always carry isStarCoupon false.
	 */
	public static void insertCouponListIntoDatabase(Context context, List<VOShoplyCoupon> couponList) {


		List<ContentValues> couponImageListCV = new ArrayList<ContentValues>();
		List<ContentValues> couponCVList = new ArrayList<ContentValues>();

		SQLiteDatabase dbConnection = SQLiteDBHelper.getInstance().openDatabase();
		ArrayList<VOShoplyCoupon> starredCouponsList = getStarredCouponFromDb();


		// delete the coupons (and their images) that are about to be inserted again
		String deleteCouponIds = newcouponId.endsWith(",") ? newcouponId.substring(0, newcouponId.length() - 1) : newcouponId;
		for (String deleteCouponId : deleteCouponIds.split(",")) {
			if (deleteCouponId.isEmpty()) {
				continue;
			}// if
			dbConnection.execSQL("delete from shoply_coupon where shoply_coupon.couponID = ?", new Object[]{deleteCouponId});
			dbConnection.execSQL("delete from shoply_coupon_image where shoply_coupon_image.coupon_id = ?", new Object[]{deleteCouponId});
		}// for

		// Cleared so ids from this batch are not deleted again by the next insert.
		newcouponId="";

		// here we form the insert data create

		for (int icount = 0; icount < couponList.size(); icount++) {
			VOShoplyCoupon coupon = couponList.get(icount);

			// Each coupon contributes one image row per cover image, plus one for a non-empty
			// retailerCouponImage. Two covers and a retailer image give three rows, and all three
			// come back in couponImageList when the coupon is read from the database.
			List<String> couponImageList = coupon.getCouponImageList();
			// get coupon images
			for (int iCount = 0; iCount < couponImageList.size(); iCount++) {
				String couponImageUrl = couponImageList.get(iCount);
				ContentValues couponImageCV = new ContentValues();
				couponImageCV.put("coupon_id", coupon.getCouponId());
				couponImageCV.put("coupon_image", couponImageUrl);
				couponImageListCV.add(couponImageCV);
			} // for loop


			if (coupon.getRetailerCouponImage() != null && !coupon.getRetailerCouponImage().equals("")) {
				ContentValues couponImageCV = new ContentValues();
				couponImageCV.put("coupon_id", coupon.getCouponId());
				couponImageCV.put("coupon_image", coupon.getRetailerCouponImage());
				couponImageListCV.add(couponImageCV);
			} // if


			ContentValues couponCV = coupon.parseToContentValues();
			couponCVList.add(couponCV);
		}// for



		// first insert coupon image into database
		ContentValues[] couponImageiCVArray = couponImageListCV.toArray(new ContentValues[couponImageListCV.size()]);
		// Listeners on the image URI are notified only when at least one image row was written.
		int insertedRows = context.getContentResolver().bulkInsert(DataContract.CouponImageEntry.COUPON_IMAGE_ENTRY_URI, couponImageiCVArray);
		if (insertedRows > 0) {
			context.getContentResolver().notifyChange(DataContract.CouponImageEntry.COUPON_IMAGE_ENTRY_URI, null);
		}// if

		// now insert coupon into database
		ContentValues[] couponCVListArray = couponCVList.toArray(new ContentValues[couponCVList.size()]);
		insertedRows = context.getContentResolver().bulkInsert(DataContract.CouponEntry.buildShoplyCouponsUri(), couponCVListArray);
		// Pruning and re-starring run only after coupon rows were written. expiryDatetime is
		// compared as text with SQLite's date('now'), the current UTC day in YYYY-MM-DD form. A
		// value starting with today's date followed by "T..." sorts after that bare date, so
		// coupons expiring later today are kept.
		if (insertedRows > 0) {


			// delete expired coupons and non-snap coupons whose status is not available
			ApplicationShoply.getShoplyContext().getContentResolver()
                    .delete(DataContract.CouponEntry.COUPON_CONTENT_URI
                            , "expiryDatetime < date('now') OR (couponStatus!=3 AND isSnapCoupon ='false')", null);


// Each id from the snapshot is marked starred again by its own UPDATE. Ids that this batch did not
// reinsert match no row.
if(!starCouponId.equals("") && starredCouponsList.size()>0){

		for (String starredId : starCouponId.split(",")) {
			if (starredId.isEmpty()) {
				continue;
			}// if
			dbConnection.execSQL("UPDATE shoply_coupon SET isStarCoupon = 'true' where shoply_coupon.couponID = ?", new Object[]{starredId});
		}// for

	starCouponId = "";
}


			// Coupon listeners are notified only when the bulk insert reported written rows.
			context.getContentResolver().notifyChange(DataContract.CouponEntry.buildShoplyCouponsUri(), null);
		}// if

	}// insertCouponListIntoDatabase


	/**
	 * Builds a local coupon. Its id is the retailer name, "_" and the current epoch milliseconds,
	 * so two snaps for one retailer in the same millisecond share an id. The flags, status and tag
	 * stay 0. The image list passed in is stored itself, not a copy.
	 */
	public static VOShoplyCoupon newSnapCoupon(String retailerId, String retailerName, List<String> couponImagePathList, String snapCouponDescription, Date couponExpireDate) {
		VOShoplyCoupon parseSnapCoupon = new VOShoplyCoupon();

		//calling set function
		parseSnapCoupon.setRetailerId(retailerId);
		parseSnapCoupon.setRetailerName(retailerName);
		parseSnapCoupon.setCouponId(retailerName + "_" + new Date().getTime()); // here it will be couponId
		parseSnapCoupon.isSnapCoupon = true;

		parseSnapCoupon.setStartDate(sdfCoupon.format(new Date()));
		parseSnapCoupon.setExpiryDate(sdfCoupon.format(couponExpireDate));
		parseSnapCoupon.setModifiedDate(sdfCoupon.format(new Date()));

		parseSnapCoupon.setDescription(snapCouponDescription);
		parseSnapCoupon.setCouponImageList(couponImagePathList);
		return parseSnapCoupon;
	}// newSnapCoupon



	/**
	 * Calendar months start at 0, hence the +1. Parts are not zero-padded, so month 3 and day 7
	 * give "3/7/" followed by the four-digit year.
	 */
	public String getSharingFBExpireDate() {
		Date expireDate = parseDate(getExpiryDate());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(expireDate);

		// facebook message integration ( shared coupon infomartion with expire date )
		String expireDateStr = (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + "/" + calendar.get(Calendar.YEAR);

		return expireDateStr;
	}// getSharingFBExpireDate


	/**
	 * Calls getRetailerName, so it may trigger the master-list lookup. The text ends with ": " and
	 * contains no link.
	 */
	public String getSharingWhatappStr() {
		String whatappMessage =
				getTitle() + " at " +
						getRetailerName() +
						" from Shoply. Get the coupon here : ";
		return whatappMessage;
	}// getSharingWhatappStr


	public static void removeExpireCouponAndInvalidCoupon(List<VOShoplyCoupon> couponList) {
		List<VOShoplyCoupon> removingCouponList = new ArrayList<VOShoplyCoupon>();
		for (VOShoplyCoupon couponObj: couponList) {

			if(couponObj.isExpired() || couponObj.getCouponStatus()!=3){
				if(couponObj.isSnapCoupon || couponObj.isExpired()) {
					Log.i("removeExpireCouponAndInvalidCoupon", "isSnapCoupon : "+couponObj.isSnapCoupon+" isExpired :"+couponObj.isExpired());
					continue;
				}
				removingCouponList.add(couponObj);
			}// if
		}// for loop

		// The coupons are collected first and removed afterwards, because removing from the list
		// inside the for-each loop would throw ConcurrentModificationException.
		couponList.removeAll(removingCouponList);

	}// removeExpireCouponAndInvalidCoupon


	/**
	 * One ContentValues per coupon, in list order, each built by the instance
	 * parseToContentValues.
	 */
	public static ContentValues[] parseToContentValues(List<VOShoplyCoupon> couponList) {
		List<ContentValues> couponCvList = new ArrayList<>();

		for (VOShoplyCoupon couponObj : couponList) {
			couponCvList.add(couponObj.parseToContentValues());
		}// for

		ContentValues[] couponCvArray = couponCvList.toArray(new ContentValues[couponCvList.size()]);

		return couponCvArray;
	}// parseToContentValues


	/**
	 * New coupons come first, followed by the existing coupons whose ids do not match any new
	 * coupon. The matching entries are removed from existingCouponList itself, so the caller's
	 * list changes. Only the first match per new coupon is removed. For new [A,B] and existing
	 * [B,C], the result is [A,B,C] and existing becomes [C].
	 */
	public static List<VOShoplyCoupon> mergeNewCouponsWithExistingCoupons(List<VOShoplyCoupon> newCouponList, List<VOShoplyCoupon> existingCouponList) {

		List<VOShoplyCoupon> mergedList = new ArrayList<>();

		mergedList.addAll(newCouponList);

		for (VOShoplyCoupon newCouponObj : newCouponList) {

			int duplicateIndex = -1;

			for (int index = 0; index < existingCouponList.size(); index++) {

				VOShoplyCoupon existingCouponObj = existingCouponList.get(index);

				if (newCouponObj.getCouponId().equalsIgnoreCase(existingCouponObj.getCouponId())) {
					duplicateIndex = index;
					break;
				}// if

			} // for loop

			if (duplicateIndex != -1) {
				existingCouponList.remove(duplicateIndex);
			}// if

		}// for loop


		mergedList.addAll(existingCouponList);

		return mergedList;
	}// mergeNewCouponsWithExistingCoupons

	// Parse the favourite coupons to a JSON array
	public static JSONArray parseRetailersToJSONObject(List<VOShoplyCoupon> starredCouponList) {
		JSONArray starredcouponArray = new JSONArray();
		for (VOShoplyCoupon Coupon : starredCouponList) {
			starredcouponArray.put(Coupon.parseToJSONObject());
		}
		return starredcouponArray;
	} //parseRetailersToJSONObject


	/**
	 * Writes only the coupon id and the starred date. A missing starred date is sent as an empty
	 * string.
	 */
	public JSONObject parseToJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(JTAG_COUPON_ID, couponId);
			jsonObj.put(JTAG_STARRED_DATETIME, starredDateTime == null ? "" : starredDateTime);
		} catch (JSONException e) {
			e.printStackTrace();
			new ShoplyBaseException().ShoplyBaseException(e);
		} // catch

		return jsonObj;
	} // parseToJSONObject


	/**
	 * For each server entry, finds the coupon with that id in DataManager's full coupon list. It
	 * marks that coupon as starred with the server's date and collects it. The shared coupon
	 * objects are changed in place. Entries with a missing key or an unknown id are skipped and
	 * logged or reported. The collected list is then handed to
	 * DataManager.updateCouponForFavourite.
	 */
	public static void updateStarredcoupons(JSONArray starredCouponsArray) {

		List<VOShoplyCoupon> voShoplyCouponSpecialList = new ArrayList<VOShoplyCoupon>();
		List<VOShoplyCoupon> getAllCoupon=DataManager.getObjInstance().getAllCoupon();
		JSONObject starredCouponsObj;

		for (int icount = 0; icount < starredCouponsArray.length(); icount++) {
			try {

				starredCouponsObj = starredCouponsArray.getJSONObject(icount);
				String couponID = starredCouponsObj.getString("couponID");
				String starredDataTime = starredCouponsObj.getString("dateAdded");

				VOShoplyCoupon starredCoupon = new VOShoplyCoupon();

				starredCoupon = getCouponById(couponID, getAllCoupon);

				Log.i("updateStarredcoupons","getAllCoupon count :"+getAllCoupon.size());
				if (starredCoupon != null) {
					starredCoupon.setStarCoupon(true);
					starredCoupon.setStarredDateTime(starredDataTime);
					voShoplyCouponSpecialList.add(starredCoupon);
				} else {
					Log.i("updateStarredcoupons","starredCoupon is null");

				} // if

			} catch (JSONException e) {
				e.printStackTrace();
				new ShoplyBaseException().ShoplyBaseException(e);
			}catch (Exception e) {

				new ShoplyBaseException().ShoplyBaseException(e);
			} // catch
		} // for loop


		// Both the success and the failure callback hide the main activity's progress view, but
		// only when that activity instance exists.
		DataManager.getObjInstance().updateCouponForFavourite(voShoplyCouponSpecialList, new NetworkResponseHandler() {
			@Override
			public void onSuccess(JSONObject successResponse) {
				if (ActivityMain.getActivityMain() != null) {
					ActivityMain.getActivityMain().showProgressView(false);
				} // if

			}// onSuccess

			@Override
			public void onFail() {
				if (ActivityMain.getActivityMain() != null) {
					ActivityMain.getActivityMain().showProgressView(false);
				} // if
			}// onFail
		});


	}// updateStarredcoupons

	/**
	 * Loads the rows that are starred and not snap coupons. As a side effect it prepends each id
	 * and a comma to starCouponId and then drops the last character. Rows 5 then 7, starting from
	 * an empty string, give "5," then "7,5,", which ends as "7,5".
	 */
	public static ArrayList<VOShoplyCoupon> getStarredCouponFromDb(){
		ArrayList<VOShoplyCoupon> starredCoupon = new ArrayList<VOShoplyCoupon>();
		SQLiteDatabase dbConnection = SQLiteDBHelper.getInstance().openDatabase();
		Cursor starCouponCursor = dbConnection.rawQuery("select * from shoply_coupon where shoply_coupon.isStarCoupon == 'true' AND shoply_coupon.isSnapCoupon == 'false'", null);

		try {
			if (starCouponCursor != null) {
				if (starCouponCursor.moveToFirst()) {
					do {
						starredCoupon.add(new VOShoplyCoupon(starCouponCursor));
starCouponId = starCouponCursor.getString(starCouponCursor.getColumnIndex("couponID")) + "," + starCouponId;
					} while (starCouponCursor.moveToNext());
					starCouponCursor.close();
				}
			}
			if(!starCouponId.equals("")){
				starCouponId = starCouponId.substring(0, starCouponId.length() - 1);
			}

		} catch (Exception e) {
			e.printStackTrace();
			new ShoplyBaseException().ShoplyBaseException(e);
		}

		return starredCoupon;
	}
}// VOShoplyCoupon
