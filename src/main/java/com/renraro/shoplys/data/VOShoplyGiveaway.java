/*
 * Holds one giveaway's data as strings and converts between a server JSON object, a database row
 * read through a Cursor, and ContentValues for writing a row back. The Cursor constructor and
 * parseToContentValues use the same eleven column names, so a row stored by one is read back by
 * the other. The JSON constructor defaults every field to "" except claimCount, which it always
 * sets to "0" because no JSON tag feeds it.
 */
package com.renraro.shoplys.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.renraro.shoplys.utils.ShoplyBaseException;

import org.json.JSONException;
import org.json.JSONObject;

public class VOShoplyGiveaway {

	/**
	 * These public tags, and the retailer id tag below, are also the column names the Cursor
	 * constructor and parseToContentValues spell out for the matching fields.
	 */
	public static final String JTAG_GIVEAWAY_START_TIME = "startDatetime";
	public static final String JTAG_GIVEAWAY_END_TIME = "endDatetime";
	public static final String JTAG_GIVEAWAY_PUBLISHED_TIME = "publishedDatetime";
	public static final String JTAG_GIVEAWAY_MAX_LIMIT = "maxLimit";
	public static final String JTAG_GIVEAWAY_ANGEL_MESSAGE = "angelMessage";
	public static final String JTAG_GIVEAWAY_DEVIL_MESSAGE = "devilMessage";

	private static final String JTAG_GIVEAWAY_STATUS = "giveAwayStatus";
	private static final String JTAG_GIVEAWAY_REDEEM_COUNT = "redeemedCount";
	private static final String JTAG_GIVEAWAY_ID = "giveAwayId";
	private static final String JTAG_GIVEAWAY_INTERSTITIAL_IMAGE = "interstitialImage";
	public static final String JTAG_GIVEAWAY_RETAILER_ID = "retailerId";


	private String giveAwayId;
	private String giveAwayStatus;
	private String startDateTime;
	private String endDateTime;
	private String publishedDateTime;
	/**
	 * Kept as the raw string from JSON or the maxLimit column; nothing here parses it as a number.
	 */
	private String maxLimt;
	private String retailerId;
	private String interstitialImage;
	/**
	 * "0" when built from JSON, otherwise whatever the claimCount column held.
	 */
	private String claimCount;
	private String angelMessage;
	private String devilMessage;

	/**
	 * Reads the row the cursor currently points at, finding each column by name, so the query may
	 * select columns in any order. Fields use DateTime while columns use Datetime, e.g.
	 * startDateTime comes from column "startDatetime".
	 */
	public VOShoplyGiveaway(Cursor c) {
		giveAwayId = c.getString(c.getColumnIndex("giveAwayId"));
		giveAwayStatus = c.getString(c.getColumnIndex("giveAwayStatus"));
		startDateTime = c.getString(c.getColumnIndex("startDatetime"));
		endDateTime = c.getString(c.getColumnIndex("endDatetime"));
		publishedDateTime = c.getString(c.getColumnIndex("publishedDatetime"));
		angelMessage = c.getString(c.getColumnIndex("angelMessage"));
		devilMessage = c.getString(c.getColumnIndex("devilMessage"));
		claimCount = c.getString(c.getColumnIndex("claimCount"));
		maxLimt = c.getString(c.getColumnIndex("maxLimit"));
		interstitialImage = c.getString(c.getColumnIndex("interstitialImage"));
		retailerId = c.getString(c.getColumnIndex("retailerId"));
	}

	/**
	 * Writes the same eleven keys the Cursor constructor reads, so a giveaway built from JSON,
	 * stored and read back keeps claimCount "0" and "" for every absent tag.
	 */
	public ContentValues parseToContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("giveAwayId", giveAwayId);
		cv.put("giveAwayStatus", giveAwayStatus);
		cv.put("startDatetime", startDateTime);
		cv.put("endDatetime", endDateTime);
		cv.put("publishedDatetime", publishedDateTime);
		cv.put("angelMessage", angelMessage);
		cv.put("devilMessage", devilMessage);
		cv.put("claimCount", claimCount);
		cv.put("maxLimit", maxLimt);
		cv.put("interstitialImage", interstitialImage);
		cv.put("retailerId", retailerId);
		return cv;
	}



	/**
	 * Each field is set to "" and overwritten only when its tag exists, so a missing tag never
	 * leaves null. Fields are set in the order written; if a read throws, a JSONException is
	 * printed and any exception is handed to ShoplyBaseException, while fields not yet reached
	 * stay null.
	 */
	public VOShoplyGiveaway(JSONObject objGiveaway)
	{
		try
		{
			angelMessage = "";
			if( objGiveaway.has( JTAG_GIVEAWAY_ANGEL_MESSAGE))
				angelMessage = objGiveaway.getString(JTAG_GIVEAWAY_ANGEL_MESSAGE);

			devilMessage = "";
			if( objGiveaway.has( JTAG_GIVEAWAY_DEVIL_MESSAGE))
				devilMessage = objGiveaway.getString(JTAG_GIVEAWAY_DEVIL_MESSAGE);

			// Fixed for every giveaway built from JSON; a later count can only come from
			// setClaimCount or the database column.
			claimCount = "0";

			startDateTime = "";
			if( objGiveaway.has( JTAG_GIVEAWAY_START_TIME))
				startDateTime = objGiveaway.getString(JTAG_GIVEAWAY_START_TIME);

			endDateTime = "";
			if( objGiveaway.has( JTAG_GIVEAWAY_END_TIME))
				endDateTime = objGiveaway.getString(JTAG_GIVEAWAY_END_TIME);

			giveAwayId = "";
			if( objGiveaway.has( JTAG_GIVEAWAY_ID))
				giveAwayId = objGiveaway.getString(JTAG_GIVEAWAY_ID);

			giveAwayStatus = "";
			if( objGiveaway.has( JTAG_GIVEAWAY_STATUS))
				giveAwayStatus = objGiveaway.getString(JTAG_GIVEAWAY_STATUS);

			interstitialImage = "";
			if( objGiveaway.has( JTAG_GIVEAWAY_INTERSTITIAL_IMAGE))
				interstitialImage = objGiveaway.getString(JTAG_GIVEAWAY_INTERSTITIAL_IMAGE);

			maxLimt = "";
			if( objGiveaway.has( JTAG_GIVEAWAY_MAX_LIMIT))
				maxLimt = objGiveaway.getString(JTAG_GIVEAWAY_MAX_LIMIT);

			publishedDateTime = "";
			if( objGiveaway.has( JTAG_GIVEAWAY_PUBLISHED_TIME))
				publishedDateTime = objGiveaway.getString(JTAG_GIVEAWAY_PUBLISHED_TIME);

			retailerId = "";
			if( objGiveaway.has( JTAG_GIVEAWAY_RETAILER_ID))
				retailerId = objGiveaway.getString(JTAG_GIVEAWAY_RETAILER_ID);
		}catch (JSONException e) {
			e.printStackTrace();
			new ShoplyBaseException().ShoplyBaseException(e);
		} catch (Exception e) {
			new ShoplyBaseException().ShoplyBaseException(e);
		}
	}




	/**
	 * Getters and setters store and return references unchecked; parseToContentValues reads the
	 * fields at call time, so setter changes made before it are written out.
	 */
	public String getAngelMessage() {
		return angelMessage;
	}

	public void setAngelMessage(String angelMessage) {
		this.angelMessage = angelMessage;
	}

	public String getDevilMessage() {
		return devilMessage;
	}

	public void setDevilMessage(String devilMessage) {
		this.devilMessage = devilMessage;
	}

	public String getClaimCount() {
		return claimCount;
	}

	public void setClaimCount(String claimCount) {
		this.claimCount = claimCount;
	}

	public String getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public String getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(String endDateTime) {
		this.endDateTime = endDateTime;
	}

	public String getGiveAwayId() {
		return giveAwayId;
	}

	public void setGiveAwayId(String giveAwayId) {
		this.giveAwayId = giveAwayId;
	}

	public String getGiveAwayStatus() {
		return giveAwayStatus;
	}

	public void setGiveAwayStatus(String giveAwayStatus) {
		this.giveAwayStatus = giveAwayStatus;
	}

	public String getInterstitialImage() {
		return interstitialImage;
	}

	public void setInterstitialImage(String interstitialImage) {
		this.interstitialImage = interstitialImage;
	}

	public String getMaxLimt() {
		return maxLimt;
	}

	public void setMaxLimt(String maxLimt) {
		this.maxLimt = maxLimt;
	}

	public String getPublishedDateTime() {
		return publishedDateTime;
	}

	public void setPublishedDateTime(String publishedDateTime) {
		this.publishedDateTime = publishedDateTime;
	}

	public String getRetailerId() {
		return retailerId;
	}

	public void setRetailerId(String retailerId) {
		this.retailerId = retailerId;
	}
}
