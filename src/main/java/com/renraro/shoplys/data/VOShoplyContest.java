/*
 * Holds one contest's display text as strings and moves it between three forms: a server JSON
 * object, a database row read through a Cursor, and ContentValues for writing a row back. The JSON
 * constructor fills each field from its tag or leaves an empty string. The Cursor constructor and
 * parseToContentValues use the same thirteen column names, so a row written by one is read back
 * field for field by the other. The getters and setters expose each field with no checks.
 */
package com.renraro.shoplys.data;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class VOShoplyContest {

	/**
	 * These public tags are also the column names that the Cursor constructor and
	 * parseToContentValues spell out literally for the matching fields, so renaming a tag here
	 * does not rename the column.
	 */
	public static final String JTAG_CONTEST_START_TIME= "startDatetime";
	public static final String JTAG_CONTEST_END_TIME= "endDatetime";
	public static final String JTAG_CONTEST_PUBLISHED_TIME= "publishedDatetime";
	public static final String JTAG_CONTEST_TITLE = "title";
	public static final String JTAG_CONTEST_DESCRIPTION = "description";
	public static final String JTAG_CONTEST_RULES = "rules";
	public static final String JTAG_CONTEST_LINK = "link";
	public static final String JTAG_CONTEST_LINK_BUTTON_TEXT = "linkButtonText";
	public static final String JTAG_CONTEST_OVERVIEW_HEADER_TEXT = "overviewHeaderText";


	/**
	 * Used only by the JSON constructor; the overview button text is stored under a column name
	 * that is not this tag.
	 */
	private static final String JTAG_CONTEST_ID = "contestID";
	private static final String JTAG_CONTEST_STATUS = "contestStatus";
	private static final String JTAG_CONTEST_BANNER_IMAGE = "bannerImage";
	private static final String JTAG_CONTEST_OVERVIEW_BUTTON_TEXT = "overviewButtonText";

	private String contestID;
	private String contestStatus;
	private String startDatetime;
	private String endDatetime;
	private String publishedDatetime;
	private String title;
	private String description;
	private String rules;
	private String link;
	private String linkButtonText;
	private String overviewHeaderText;
	private String bannerImage;
	private String overviewButtonText;

	/**
	 * Reads the row the cursor currently points at, so the caller must have moved it onto a row
	 * first. Each column is found by name with getColumnIndex, which returns -1 for a name the
	 * query did not select, so the query may list columns in any order but must include all
	 * thirteen.
	 */
	public VOShoplyContest(Cursor c) {
		contestID = c.getString(c.getColumnIndex("contestID"));
		contestStatus = c.getString(c.getColumnIndex("contestStatus"));
		startDatetime = c.getString(c.getColumnIndex("startDatetime"));
		endDatetime = c.getString(c.getColumnIndex("endDatetime"));
		publishedDatetime = c.getString(c.getColumnIndex("publishedDatetime"));
		description = c.getString(c.getColumnIndex("description"));
		link = c.getString(c.getColumnIndex("link"));
		linkButtonText = c.getString(c.getColumnIndex("linkButtonText"));
		bannerImage = c.getString(c.getColumnIndex("bannerImage"));
		// The column key is "overviewButtonTex", not the JSON tag "overviewButtonText";
		// parseToContentValues writes the same key, so the two must be changed together.
		overviewButtonText = c.getString(c.getColumnIndex("overviewButtonTex"));
		overviewHeaderText = c.getString(c.getColumnIndex("overviewHeaderText"));
		title = c.getString(c.getColumnIndex("title"));
		rules = c.getString(c.getColumnIndex("rules"));

	}

	/**
	 * Builds a row with exactly the keys the Cursor constructor reads. A null field is stored as
	 * SQL NULL by ContentValues.put, while an object built from JSON holds "" for any tag that was
	 * absent.
	 */
	public ContentValues parseToContentValues() {
		ContentValues cv = new ContentValues();

		cv.put("contestID", contestID);
		cv.put("contestStatus", contestStatus);
		cv.put("startDatetime", startDatetime);
		cv.put("endDatetime", endDatetime);
		cv.put("publishedDatetime", publishedDatetime);
		cv.put("description", description);
		cv.put("link", link);
		cv.put("linkButtonText", linkButtonText);
		cv.put("bannerImage", bannerImage);
		cv.put("overviewButtonTex", overviewButtonText);
		cv.put("overviewHeaderText", overviewHeaderText);
		cv.put("title", title);
		cv.put("rules", rules);
		return cv;
	}

	/**
	 * Every field is set to "" before its tag is checked, so a missing key gives an empty string
	 * rather than null. Fields are assigned in the order written; if a read throws, the exception
	 * is only printed, and fields not yet reached keep the Java default of null.
	 */
	public VOShoplyContest(JSONObject objContest){

		try{
			bannerImage = "";
			if(objContest.has(JTAG_CONTEST_BANNER_IMAGE))
				bannerImage = objContest.getString(JTAG_CONTEST_BANNER_IMAGE);

			contestID="";
			if(objContest.has(JTAG_CONTEST_ID))
				contestID = objContest.getString(JTAG_CONTEST_ID);
			contestStatus="";
			if(objContest.has(JTAG_CONTEST_STATUS))
				contestStatus = objContest.getString(JTAG_CONTEST_STATUS);
			description="";
			if(objContest.has(JTAG_CONTEST_STATUS))
				contestStatus = objContest.getString(JTAG_CONTEST_STATUS);
			startDatetime="";
			if(objContest.has(JTAG_CONTEST_START_TIME))
				startDatetime = objContest.getString(JTAG_CONTEST_START_TIME);
			endDatetime="";
			if(objContest.has(JTAG_CONTEST_END_TIME))
				endDatetime = objContest.getString(JTAG_CONTEST_END_TIME);
			publishedDatetime = "";
			if(objContest.has(JTAG_CONTEST_PUBLISHED_TIME))
				publishedDatetime = objContest.getString(JTAG_CONTEST_PUBLISHED_TIME);
			link = "";
			if(objContest.has(JTAG_CONTEST_LINK))
				link = objContest.getString(JTAG_CONTEST_LINK);
			overviewButtonText = "";
			if(objContest.has(JTAG_CONTEST_OVERVIEW_BUTTON_TEXT))
				overviewButtonText = objContest.getString(JTAG_CONTEST_OVERVIEW_BUTTON_TEXT);
			overviewHeaderText = "";
			if(objContest.has(JTAG_CONTEST_OVERVIEW_HEADER_TEXT))
				overviewHeaderText = objContest.getString(JTAG_CONTEST_OVERVIEW_HEADER_TEXT);
			description = "";
			if(objContest.has(JTAG_CONTEST_DESCRIPTION))
				description = objContest.getString(JTAG_CONTEST_DESCRIPTION);
			rules="";
			if(objContest.has(JTAG_CONTEST_RULES))
				rules = objContest.getString(JTAG_CONTEST_RULES);
			title = "";
			if(objContest.has(JTAG_CONTEST_TITLE))
				title = objContest.getString(JTAG_CONTEST_TITLE);
			linkButtonText = "";
			if(objContest.has(JTAG_CONTEST_LINK_BUTTON_TEXT))
				linkButtonText = objContest.getString(JTAG_CONTEST_LINK_BUTTON_TEXT);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Getters and setters store and return the given reference with no validation;
	 * parseToContentValues reads the fields at call time, so it reflects any setter calls made
	 * before it.
	 */
	public String getBannerImage() {
		return bannerImage;
	}
	public void setBannerImage(String bannerImage) {
		this.bannerImage = bannerImage;
	}
	public String getOverviewButtonText() {
		return overviewButtonText;
	}
	public void setOverviewButtonText(String overviewButtonText) {
		this.overviewButtonText = overviewButtonText;
	}
	public String getContestID() {
		return contestID;
	}
	public void setContestID(String contestID) {
		this.contestID = contestID;
	}
	public String getPublishedDatetime() {
		return publishedDatetime;
	}
	public void setPublishedDatetime(String publishedDatetime) {
		this.publishedDatetime = publishedDatetime;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getContestStatus() {
		return contestStatus;
	}
	public void setContestStatus(String contestStatus) {
		this.contestStatus = contestStatus;
	}
	public String getEndDatetime() {
		return endDatetime;
	}
	public void setEndDatetime(String endDatetime) {
		this.endDatetime = endDatetime;
	}
	public String getRules() {
		return rules;
	}
	public void setRules(String rules) {
		this.rules = rules;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getOverviewHeaderText() {
		return overviewHeaderText;
	}
	public void setOverviewHeaderText(String overviewHeaderText) {
		this.overviewHeaderText = overviewHeaderText;
	}
	public String getStartDatetime() {
		return startDatetime;
	}
	public void setStartDatetime(String startDatetime) {
		this.startDatetime = startDatetime;
	}
	public String getLinkButtonText() {
		return linkButtonText;
	}
	public void setLinkButtonText(String linkButtonText) {
		this.linkButtonText = linkButtonText;
	}
}
