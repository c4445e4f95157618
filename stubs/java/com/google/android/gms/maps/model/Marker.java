// Stand-in for Google Play Services' com.google.android.gms.maps.model.Marker: a marker placed on
// the map, remembering the options it was made from.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }
}
