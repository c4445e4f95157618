/*
 * Turns one mall geofence entry from a server JSON object into fields, then hands it either to the
 * Play services location API as a circular Geofence or to the database as ContentValues.
 * parseJSONArray builds the list from a JSON array, the static toContentValues turns that list
 * into an array of rows, and toGeofence uses only the center point and radius. Numeric fields
 * default to -1 and text fields to "" when their tag is missing, and the flat polygon coordinates
 * are joined into one comma-separated string for storage.
 */
package com.renraro.shoplys.data;

import android.content.ContentValues;

import com.google.android.gms.location.Geofence;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.ShoplyBaseException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VOShoplyGeofence {

	/**
	 * Passed to Geofence.Builder.setExpirationDuration, which takes milliseconds.
	 */
	public static final long GEOFENCE_EXPIRATION = 961032704L;
	private static final int GEOFENCE_EXPIRATION_YEAR = 10;
	/**
	 * Geofence.GEOFENCE_TRANSITION_ENTER (1) combined with GEOFENCE_TRANSITION_EXIT (2), so a
	 * registered fence reports both entering and leaving.
	 */
	public static final int GEOFENCE_TRANSITION_ENTER_EXIT = 3;

	// geofence tags
	private static final String JTAG_MALL_NAME = "mallName";
	private static final String JTAG_MALL_ADDRESS = "address";
	private static final String JTAG_MALL_ID = "mallID";
	private static final String JTAG_CENTER = "centerCoordinate";
	private static final String JTAG_LAT = "lat";
	private static final String JTAG_LON = "lon";
	private static final String JTAG_POLYGON = "polygonCoordinates";
	private static final String JTAG_POLYGON_TYPE = "type";
	private static final String JTAG_POLYGON_COORDINATE = "coordinates";
	private static final String JTAG_DISTANCE = "distance";
	private static final String JTAG_RTA = "rtaCoordinate";
	private static final String JTAG_RADIUS = "radius";
	private static final String JTAG_MODIFIED_DATE_TIME = "modifiedDatetime";

	private long mallId;
	private String mallAddress;
	private String mallName;
	private double centerLat;
	private double centerLon;
	private String polygonType;
	private double[] polygonCoordinateList;
	private double distance;
	private double rtaLat;
	private double rtaLon;
	private String radius;
	private String modifiedDatetime;

	/**
	 * Throws JSONException when a present tag holds the wrong type, for example centerCoordinate
	 * holding a string instead of an object, or a coordinate that cannot be read as a number.
	 */
	public VOShoplyGeofence(JSONObject geofenceObj) throws JSONException {
		mallId = -1L;
		if(geofenceObj.has(JTAG_MALL_ID))
			mallId = geofenceObj.getLong(JTAG_MALL_ID);

		mallAddress = "";
		if(geofenceObj.has(JTAG_MALL_ADDRESS))
			mallAddress = geofenceObj.getString(JTAG_MALL_ADDRESS);

		mallName = "";
		if(geofenceObj.has(JTAG_MALL_NAME))
			mallName = geofenceObj.getString(JTAG_MALL_NAME);


		// Each coordinate is replaced only if its own key exists, so a center object with only
		// "lat" leaves centerLon at -1.
		centerLat = -1.0D;
		centerLon = -1.0D;
		if(geofenceObj.has(JTAG_CENTER)) {
			JSONObject objCenter = geofenceObj.getJSONObject(JTAG_CENTER);
			if(objCenter.has(JTAG_LAT))
				centerLat = objCenter.getDouble(JTAG_LAT);

			if(objCenter.has(JTAG_LON))
				centerLon = objCenter.getDouble(JTAG_LON);
		}

		polygonType = "";
		// Starts as an empty array rather than null, so toContentValues can loop over it unchecked
		// and store "".
		polygonCoordinateList = new double[0];
		if(geofenceObj.has(JTAG_POLYGON)) {
			JSONObject polygonObj = geofenceObj.getJSONObject(JTAG_POLYGON);

			if(polygonObj.has(JTAG_POLYGON_TYPE))
				polygonType = polygonObj.getString(JTAG_POLYGON_TYPE);

			if(polygonObj.has(JTAG_POLYGON_COORDINATE)) {
				JSONArray poligonCoordinateArr = polygonObj.getJSONArray(JTAG_POLYGON_COORDINATE);
				// The array is read as flat numbers, e.g. [10.1, 20.2, 10.3, 20.4] gives four
				// doubles; a nested array element makes getDouble throw.
				polygonCoordinateList = new double[poligonCoordinateArr.length()];

				for(int index=0; index<poligonCoordinateArr.length(); index++)
					polygonCoordinateList[index] = poligonCoordinateArr.getDouble(index);
			}

		}

		distance = -1.0D;
		if(geofenceObj.has(JTAG_DISTANCE))
			distance = geofenceObj.getDouble(JTAG_DISTANCE);

		rtaLat = -1.0D;
		rtaLon = -1.0D;
		if(geofenceObj.has(JTAG_RTA)) {
			JSONObject objRTA = geofenceObj.getJSONObject(JTAG_RTA);
			if(objRTA.has(JTAG_LAT))
				rtaLat = objRTA.getDouble(JTAG_LAT);

			if(objRTA.has(JTAG_LON))
				rtaLon = objRTA.getDouble(JTAG_LON);
		}

		// Kept as the JSON string; toGeofence parses it only when registering.
		radius = "";
		if(geofenceObj.has(JTAG_RADIUS))
			radius = geofenceObj.getString(JTAG_RADIUS);

		modifiedDatetime = "";
		if(geofenceObj.has(JTAG_MODIFIED_DATE_TIME))
			modifiedDatetime = geofenceObj.getString(JTAG_MODIFIED_DATE_TIME);
    }


    public long getMallId() {
		return mallId;
	}

	public String getMallAddress() {
		return mallAddress;
	}

	public double getCenterLat() {
		return centerLat;
	}

	public double getCenterLon() {
		return centerLon;
	}

	public String getPolygonType() {
		return polygonType;
	}

	public double getDistance() {
		return distance;
	}

	public double getRtaLat() {
		return rtaLat;
	}

	public double getRtaLon() {
		return rtaLon;
	}

	public String getRadius() {
		return radius;
	}

	public String getMallName() {
		return mallName;
	}

	/**
	 * Logs the entry, then builds a circular fence whose request id is the mall id as text, e.g.
	 * 42 gives "42", or "-1" when the id tag was missing. Float.parseFloat throws
	 * NumberFormatException when radius is the "" default or not numeric, and nothing here catches
	 * it.
	 */
	public Geofence toGeofence() {
		// Build a new Geofence object
		CommonUtils.getObjInstance().appendGeofenceLog("Added Geofence : mallId = " + mallId+", mallName = "+mallName+", Lat = "
				+centerLat+", Lon = "+centerLon+", radius = "+radius);
		return new Geofence.Builder()
				.setRequestId(String.valueOf(mallId))
				.setTransitionTypes(GEOFENCE_TRANSITION_ENTER_EXIT)
				.setCircularRegion( centerLat, centerLon, Float.parseFloat(radius))
				.setExpirationDuration(GEOFENCE_EXPIRATION)
				.build();
	}

	/**
	 * Keeps input order for the entries that parse. getJSONObject also throws when an element is
	 * not an object, landing in the same catch, where the error is printed and passed to
	 * ShoplyBaseException before the loop continues.
	 */
	public static List<VOShoplyGeofence> parseJSONArray(JSONArray geofenceJSONArray) {
		List<VOShoplyGeofence> geofenceList = new ArrayList<VOShoplyGeofence>();
		// a malformed entry is skipped, the rest are still parsed
		for(int index=0; index<geofenceJSONArray.length(); index++) {
			try {
				geofenceList.add(new VOShoplyGeofence(geofenceJSONArray.getJSONObject(index)));
			} catch (JSONException e) {
				e.printStackTrace();
				new ShoplyBaseException().ShoplyBaseException(e);
			}
		}
		return geofenceList;
	}

	/**
	 * Element i of the result is the row for element i of the list; an empty list gives a
	 * zero-length array.
	 */
	public static ContentValues[] toContentValues(List<VOShoplyGeofence> shoplyGeofenceList) {
		ContentValues[] cvArr = new ContentValues[shoplyGeofenceList.size()];
		for(int i=0; i<shoplyGeofenceList.size(); i++) {
			VOShoplyGeofence shoplyGeofence = shoplyGeofenceList.get(i);
			cvArr[i] = shoplyGeofence.toContentValues();
		}
		return cvArr;
	}

	/**
	 * These keys are not the JSON tags: the mall id goes under "malID", the rta values under
	 * "ratLat" and "ratLon" and the name under "malName", so any reader of this row must use these
	 * spellings.
	 */
	private ContentValues toContentValues() {
		ContentValues shoplyGeofenceCV = new ContentValues();
		shoplyGeofenceCV.put("malID", mallId);
		shoplyGeofenceCV.put("address", mallAddress);
		shoplyGeofenceCV.put("centerLat", centerLat);
		shoplyGeofenceCV.put("centerLon", centerLon);
		shoplyGeofenceCV.put("polygonType", polygonType);

		// Coordinates are joined with "," and no trailing separator, e.g. [1.5, -2.0] becomes
		// "1.5,-2.0". An empty array gives "".
		String coordinateStr = "";
		for(int index=0; index<polygonCoordinateList.length; index++) {
			coordinateStr += Double.toString(polygonCoordinateList[index]);
			if( index != polygonCoordinateList.length-1)
				coordinateStr += ",";
		}

		shoplyGeofenceCV.put("polygonCoordinates", coordinateStr);
		shoplyGeofenceCV.put("distance", distance);
		shoplyGeofenceCV.put("ratLat", rtaLat);
		shoplyGeofenceCV.put("ratLon", rtaLon);
		shoplyGeofenceCV.put("radius", radius);
		shoplyGeofenceCV.put("malName", mallName);
		shoplyGeofenceCV.put("modifiedDatetime", modifiedDatetime);
		return shoplyGeofenceCV;
	}
}
