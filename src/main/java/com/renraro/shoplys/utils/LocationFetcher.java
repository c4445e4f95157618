package com.renraro.shoplys.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.renraro.shoplys.utils.consts.ShoplyConstants;

/**
 * Reads the device's position from Android's LocationManager. Latitude and longitude stay -1
 * until fetchLocation finds a fix; a fix found is also kept in ShoplyConstants.currentLat/Lon,
 * replacing the starting coordinates there.
 */
public class LocationFetcher {

    private static final String TAG = "LocationFetcher";

    private LocationManager locationManager;
    private double latitude = -1;
    private double longitude = -1;

    public LocationFetcher(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True when the GPS or the network location provider is switched on.
     */
    public boolean canGetLocation() {
        if (locationManager == null)
            return false;
        // Any error while querying a provider counts as no location.
        try {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Takes the newest last-known fix of the enabled providers, at once. With none, the
     * coordinates stay as they were.
     */
    public void fetchLocation() {
        if (locationManager == null)
            return;
        Location best = null;
        // Only enabled providers are asked.
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // Of all last-known fixes, the one with the latest timestamp wins.
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (SecurityException e) {
                // Without permission for one provider, it is skipped and the others are still
                // tried.
                Log.w(TAG, "No permission for provider " + provider);
            }
        }
        if (best != null) {
            latitude = best.getLatitude();
            longitude = best.getLongitude();
            // Other code reads the shared fields, so a fix found here also replaces any earlier
            // value there.
            ShoplyConstants.currentLat = latitude;
            ShoplyConstants.currentLon = longitude;
        }
    }

    /**
     * -1 when no fix has been found.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * -1 when no fix has been found.
     */
    public double getLongitude() {
        return longitude;
    }
}
