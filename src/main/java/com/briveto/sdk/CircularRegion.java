package com.briveto.sdk;

import android.location.Location;

/**
 * CircularRegion
 * 
 * In addition to specifying a location, this class introduces a 'radius' (a 
 * distance from the location of interest).
 */
public class CircularRegion {

    private Location mCenter;
    private double mRadius;

    /**
     * Instantiates a new Region object.
     * 
     * @param center Center of the Region
     * @param radius Radius in meters of the Region
     */
    public CircularRegion(Location center, double radius) {
        // The center is required because every accessor and contains dereference it.
        if (center == null) {
            throw new NullPointerException("Center cannot be null");
        }
        mCenter = center;
        mRadius = radius;
    }

    protected Location getCenter() {
        return mCenter;
    }

    /**
     * Get this Region's latitude.
     */
    public double getLatitude() {
        return mCenter.getLatitude();
    }

    /**
     * Get this Region's longitude.
     */
    public double getLongitude() {
        return mCenter.getLongitude();
    }

    /**
     * Get this Region's radius, in meters.
     */
    public double getRadius() {
        return mRadius;
    }

    /**
     * Check if this Region contains the location of interest.
     * 
     * @param location Location of interest
     */
    public boolean contains(Location location) {
        // A null location is never contained; the boundary counts as inside, because the
        // comparison uses distance <= radius in meters.
        return (location != null && mCenter.distanceTo(location) <= mRadius);
    }
}
