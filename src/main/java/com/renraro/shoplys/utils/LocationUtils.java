/*
 * Places retailer pins on a Google map and moves the camera to them, through a lazily created
 * single instance.
 */
package com.renraro.shoplys.utils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyRetailer;

public class LocationUtils {

    /**
     * Zoom used when centring on one retailer; ZOOM_VALUE_USA gives a much wider view.
     */
    public static final float ZOOM_VALUE = 9f;
    public static final float ZOOM_VALUE_USA = 3f;

    private static LocationUtils objInstance;

    private LocationUtils() {

    }

    public static LocationUtils getObjInstance() {
        if (objInstance == null)
            objInstance = new LocationUtils();

        return objInstance;
    }

    public GoogleMap addMarker(GoogleMap map, VOShoplyRetailer retailer, String title) {
        // A null map is skipped and returned as null, so callers can pass the result on without a
        // check; retailer must be non-null because its coordinates are read.
        if (map != null)
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(retailer.getLat(), retailer.getLon()))
                    .title(title)
                    .draggable(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));

        return map;
    }

    public void animateToMarker(GoogleMap map, VOShoplyRetailer retailer) {
        // Unlike addMarker there is no null check here, so both map and retailer must be non-null.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(retailer.getLat(), retailer.getLon()), ZOOM_VALUE));
    }
}
