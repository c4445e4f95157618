/*
 * Holds one circular area parsed from a server JSON object, plus an entered flag that callers set
 * as locations arrive. The constructor validates the input and throws InvalidRegionException on
 * bad data. Equality and hashing use only the identifier, so a set keeps one region per id
 * whatever its entered state.
 */
package com.briveto.sdk;

import android.location.Location;

import java.util.Locale;

public class Region {
    private static final String TAG = "Region";
    private String mIdentifier;
    private String mName;
    private boolean mEntered;
    private boolean mHasBeacons;
    private boolean mHasContent;
    private CircularRegion mRegion;

    protected Region(JSONObject jsonObject) throws InvalidRegionException {
        // The latitude and longitude keys must both be present before any field is read.
        if (jsonObject == null || !jsonObject.has("latitude") || !jsonObject.has("longitude")) {
            throw new InvalidRegionException(jsonObject);
        }
        Location location = new Location("Swirl");
        location.setLatitude(jsonObject.getDouble("latitude", 0.0));
        location.setLongitude(jsonObject.getDouble("longitude", 0.0));
        mIdentifier = jsonObject.getString("id");
        mName = jsonObject.getString("name");
        // The radius arrives in miles and is stored in meters through Util.milesToMeters.
        mRegion = new CircularRegion(location, Util.milesToMeters(jsonObject.getDouble("radius")));
        mHasBeacons = jsonObject.getBoolean("has_beacons", false);
        mHasContent = jsonObject.getBoolean("has_content", false);
        // This is checked after parsing. A blank id such as "  " trims to length zero and is
        // rejected, and so is any radius of zero or less.
        if (mIdentifier == null || mIdentifier.trim().length() == 0 || mRegion.getRadius() <= 0.0) {
            throw new InvalidRegionException(jsonObject);
        }
    }

    protected void setEntered(boolean flag) {
        mEntered = flag;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    protected String getTrackerId() {
        return "R_" + mIdentifier;
    }

    public String getName() {
        return mName;
    }

    public boolean hasBeacons() {
        return mHasBeacons;
    }

    protected boolean hasContent() {
        return mHasContent;
    }

    public CircularRegion getRegion() {
        return mRegion;
    }

    public boolean getEntered() {
        return mEntered;
    }

    @Override
    public String toString() {
        return new JSONObject()
                .put("identifier", mIdentifier)
                .put("name", mName)
                .put("region", String.format(Locale.US, "[%.6f, %.6f] radius: %.2f", mRegion.getCenter().getLatitude(), mRegion.getCenter().getLongitude(), mRegion.getRadius()))
                .put("has_beacons", mHasBeacons)
                .put("has_content", mHasContent)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        // Identifier-only equality lets a freshly parsed region match an older instance with the
        // same id, even when their entered flags or coordinates differ.
        return this == o || o instanceof Region && mIdentifier.equals(((Region)o).mIdentifier);
    }

    @Override
    public int hashCode() {
        return mIdentifier.hashCode();
    }

    protected static class InvalidRegionException extends Exception {
        public InvalidRegionException(JSONObject jsonObject) {
            super("Invalid/Incomplete: " + jsonObject);
        }
    }
}
