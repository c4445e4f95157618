// Stand-in for Google Play Services' com.google.android.gms.location.Geofence: a circle with a
// request id, the transitions it reports and an expiration. Serializable so that GeofencingApi can
// hand the triggering fences to the app inside the event intent.
package com.google.android.gms.location;

import java.io.Serializable;

public final class Geofence implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    private final String requestId;
    private final int transitionTypes;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDuration;

    private Geofence(Builder builder) {
        this.requestId = builder.requestId;
        this.transitionTypes = builder.transitionTypes;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.radius = builder.radius;
        this.expirationDuration = builder.expirationDuration;
    }

    public String getRequestId() {
        return requestId;
    }

    int getTransitionTypes() {
        return transitionTypes;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    float getRadius() {
        return radius;
    }

    /** Milliseconds from registration; negative means it never expires. */
    long getExpirationDuration() {
        return expirationDuration;
    }

    public static final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        /**
         * Defaults to never expiring, while the Play services builder refuses to build without an
         * expiration.
         */
        private long expirationDuration = -1L;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        /**
         * Builds without checks, so a missing request id, transition types or region goes through,
         * while the Play services builder throws IllegalArgumentException.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
