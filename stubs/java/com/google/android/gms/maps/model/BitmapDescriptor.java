// Stand-in for Google Play Services' com.google.android.gms.maps.model.BitmapDescriptor: names the
// image of a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
