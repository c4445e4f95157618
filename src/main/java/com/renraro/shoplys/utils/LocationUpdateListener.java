package com.renraro.shoplys.utils;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.renraro.shoplys.utils.consts.ShoplyConstants;

/**
 * Keeps ShoplyConstants.currentLat/Lon at the newest fix and centres the given map (which may be
 * null) on the first fix it receives, leaving later panning and zooming to the screen and user.
 */
public class LocationUpdateListener implements LocationListener {

    private final GoogleMap googleMap;
    private boolean isMapCentred = false;

    public LocationUpdateListener(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;
        // The shared coordinates are updated on every fix, even without a map.
        ShoplyConstants.currentLat = location.getLatitude();
        ShoplyConstants.currentLon = location.getLongitude();

        if (googleMap != null && !isMapCentred) {
            // The flag is set before animating, so only the first fix moves the camera.
            isMapCentred = true;
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(
                    new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    /**
     * These callbacks are required by LocationListener; provider changes need no action.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
