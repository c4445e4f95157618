// Stand-in for Google Play Services' geofencing API (LocationServices.GeofencingApi). It does the
// work on the device itself: it keeps the registered circles with their PendingIntent, follows the
// location that Android's LocationManager reports, and sends the PendingIntent with the transition
// and the triggering fences whenever the device enters or leaves a circle.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GeofencingApi {
    private static final String TAG = "GeofencingApi";

    /** A registered circle, the intent to send for it and whether the device is inside it. */
    private static final class Fence {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final long expiresAt;
        final boolean enterOnInitial;
        Boolean inside; // null until the first location is known

        Fence(Geofence geofence, PendingIntent pendingIntent, boolean enterOnInitial) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            long duration = geofence.getExpirationDuration();
            this.expiresAt = duration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + duration;
            this.enterOnInitial = enterOnInitial;
        }
    }

    /** Fences by request id; adding a fence with a known id replaces the old one. */
    private final Map<String, Fence> fences = new LinkedHashMap<>();
    private Context context;
    private Location lastLocation;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            checkFences(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GeofencingApi() {
    }

    /** Call on the main thread. */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        Context appContext = client.getContext().getApplicationContext();
        if (appContext != context) {
            // A new application (process start): forget the previous one and watch the location.
            fences.clear();
            lastLocation = null;
            context = appContext;
            startLocationUpdates();
        }
        boolean enterOnInitial = (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
        for (Geofence geofence : request.getGeofences()) {
            // No count limit is applied here, while Play services refuses more than 100 active
            // geofences per app with GEOFENCE_TOO_MANY_GEOFENCES.
            fences.put(geofence.getRequestId(), new Fence(geofence, pendingIntent, enterOnInitial));
        }
        Log.v(TAG, "addGeofences: " + request.getGeofences().size() + " added, " + fences.size() + " registered");
        if (lastLocation != null) {
            checkFences(lastLocation);
        }
        // Every call reports success here, while Play services can fail it, for example with
        // GEOFENCE_NOT_AVAILABLE when location access is off.
        return new PendingResult<>(new Status(0));
    }

    private void startLocationUpdates() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            locationManager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        lastLocation = newest;
    }

    private void checkFences(Location location) {
        lastLocation = location;
        long now = SystemClock.elapsedRealtime();
        Map<PendingIntent, ArrayList<Geofence>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<Geofence>> exited = new LinkedHashMap<>();
        Iterator<Fence> iterator = fences.values().iterator();
        while (iterator.hasNext()) {
            Fence fence = iterator.next();
            if (now >= fence.expiresAt) {
                iterator.remove();
                continue;
            }
            Geofence geofence = fence.geofence;
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    geofence.getLatitude(), geofence.getLongitude(), distance);
            boolean inside = distance[0] <= geofence.getRadius();
            boolean reportEnter;
            boolean reportExit;
            if (fence.inside == null) {
                reportEnter = inside && fence.enterOnInitial;
                // Only the enter initial trigger is honoured, so a fence first seen from outside
                // never reports exit, while Play services sends one on add for
                // INITIAL_TRIGGER_EXIT.
                reportExit = false;
            } else {
                reportEnter = inside && !fence.inside;
                reportExit = !inside && fence.inside;
            }
            fence.inside = inside;
            int types = geofence.getTransitionTypes();
            if (reportEnter && (types & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                add(entered, fence);
            } else if (reportExit && (types & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                add(exited, fence);
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
    }

    private static void add(Map<PendingIntent, ArrayList<Geofence>> byIntent, Fence fence) {
        ArrayList<Geofence> list = byIntent.get(fence.pendingIntent);
        if (list == null) {
            list = new ArrayList<>();
            byIntent.put(fence.pendingIntent, list);
        }
        list.add(fence.geofence);
    }

    private void send(Map<PendingIntent, ArrayList<Geofence>> byIntent, int transition, Location location) {
        for (Map.Entry<PendingIntent, ArrayList<Geofence>> entry : byIntent.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCES, entry.getValue());
            Log.v(TAG, "transition " + transition + " for " + entry.getValue().size() + " fence(s) at "
                    + location.getLatitude() + "," + location.getLongitude());
            try {
                entry.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "Geofence PendingIntent was cancelled", e);
            }
        }
    }
}
