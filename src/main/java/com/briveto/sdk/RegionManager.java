package com.briveto.sdk;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Region Manager is responsible for monitoring location in the background. It transitions from the initial "stopped"
 * state to a "monitoring" state. In the monitoring state, the platform location is kept at the most accurate location
 * available (initially from network, but will transition to GPS if available and application in foreground).
 * Monitoring state also tracks significant location changes and uses that to trigger fetching of regions from the platform.
 */
public class RegionManager extends Manager {
    private static final String TAG = "RegionManager";

    private OS.LocationManager mLocationManager;
    private boolean mLocationCapable;

    private StateReceiver mStateReceiver;
    private LocationListener mGPSLocationListener;
    private LocationListener mMainLocationListener;
    private StopGPSRunnable mStopGPSRunnable;

    private double mGPSLastStarted;
    private double mGPSStarted;
    private double mMonitoringStarted;
    private boolean mRunning;

    // options...
    private double mCachedMinTime;
    private double mCachedMinDistance;
    private boolean mCachedManualLocation;
    private double mCachedFgGpsTime;
    private double mCachedRegionsExpiration;
    private double mCachedFenceRadiusFactor;

    private Set<Region> mRegions;
    private Location mRegionsLocation;
    private double mRegionsUpdated;
    private double mRegionsRadius;

    private boolean mRegionsUpdating;

    public static class Events {
        public static class EnterRegionEvent extends Delegates.Event {
            public Location location; // the location that triggered the entry
            public List<Region> entered; // regions that were entered
            public List<Region> inside; // all regions that we're currently inside, including those entered

            public EnterRegionEvent(Location l, List<Region> e, List<Region> n) {
                location = new Location(l);
                entered = e;
                inside = n;
            }
        }

        public static class ExitRegionEvent extends Delegates.Event {
            public Location location; // the location that triggered the exit
            public List<Region> exited; // regions that were exited
            public List<Region> inside; // all regions that we're currently inside

            public ExitRegionEvent(Location l, List<Region> e, List<Region> n) {
                location = l != null ? new Location(l) : null;
                exited = e;
                inside = n;
            }
        }
    }

    /**
     * Location is treated as usable only when the network provider exists; GPS and passive use are
     * gated on this too.
     */
    public RegionManager(SwirlService service) {
        super(service);

        mLocationManager = OS.getLocationManager();
        mLocationCapable = mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);

        mStateReceiver = new StateReceiver();
        mGPSLocationListener = new CustomLocationListener();
        mMainLocationListener = new CustomLocationListener();
        mStopGPSRunnable = new StopGPSRunnable();
    }

    protected boolean isMonitoringLocation() {
        return mMonitoringStarted > 0.0;
    }

    protected Swirl.ConfigStatus getLocationStatus() {

        Swirl.ConfigStatus configStatus;
        if (!mLocationCapable) {
            configStatus = Swirl.ConfigStatus.NOT_CAPABLE;
        } else if (!canUseNetwork()) {
            // Missing permission and a disabled network provider both report DENIED.
            configStatus = Swirl.ConfigStatus.DENIED; // for now, this is the same as permission error...
        } else if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            configStatus = Swirl.ConfigStatus.DENIED; // location enablement
        } else {
            configStatus = Swirl.ConfigStatus.OK;
        }

        return configStatus;
    }

    @Delegates.Subscribe
    protected void loginFailed(Platform.Events.LoginFailedEvent event) {
        stopMonitoringLocation();
        // Passing true also deletes the stored regions file, so a failed login leaves no cached
        // regions behind.
        clearRegions(true);
    }

    @Delegates.Subscribe
    protected void onOptionsChanged(Platform.Events.OptionsChangeEvent event) {
        Logger.v(TAG, "onOptionsChange");
        loadOptions();
        startOrStopMonitoringLocation();
    }

    /**
     * When we enter the foreground, try to start GPS
     * @param event
     */
    @Delegates.Subscribe
    protected void onForeground(Platform.Events.EnterForegroundEvent event) {
        startGPSIfAllowed();
    }

    /**
     * the location was changed from any source. if we're running, then update regions and check for enter/exit region
     * as described in updateRegionsIfNecessary and enterExitRegionsWithLocation.
     * @param event contains the location
     */
    @Delegates.Subscribe
    protected void onLocationChange(Platform.Events.LocationChangeEvent event) {

        if (mRunning) {
            Logger.v(TAG, "onLocationChange: %s", event.location);
            updateRegionsIfNecessary(event.location); // may trigger refresh, or not
            enterExitRegionsWithLocation(event.location); // always attempt enter exit
        }
    }

    @Override
    protected RegionManager start() {

        loadOptions();
        mRunning = true;
        // Watches provider on/off changes so monitoring starts or stops when the user toggles
        // location.
        getContext().registerReceiver(mStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        getDelegates().subscribe(this);

        // go ahead and run through, onLocationChanged, etc. we want to do this on Platform thread, so just
        // use this dispatch trick
        getPlatform().dispatch(new Runnable() {
            public void run() {
                // go through the dance also triggered by location change and canceled monitoring...
                onLocationChange(new Platform.Events.LocationChangeEvent(getPlatform().getLocation()));
                startOrStopMonitoringLocation();
            }
        });

        return this;
    }

    @Override
    protected void stop(boolean reset) {
        getDelegates().unsubscribe(this);
        // Unregistering throws if the receiver was never registered, so the exception is ignored.
        try { getContext().unregisterReceiver(mStateReceiver); } catch (Exception e) { } // may not have beeen registered
        mRunning = false;

        stopGPS();
        stopMonitoringLocation();

        if (reset) {
            Logger.v(TAG, "reset");
        }
        // Stopping always discards regions and their stored file, whether or not reset is set.
        clearRegions(true);
    }

    private void loadOptions() {
        Options options = getOptions();
        mCachedManualLocation = options.getBoolean("manual_location");
        mCachedMinTime = options.getDouble("location_time_threshold");
        mCachedMinDistance = options.getDouble("location_distance_threshold");
        mCachedFgGpsTime = options.getDouble("fg_gps_time");
        mCachedRegionsExpiration = options.getDouble("region_cache_expiration");
        mCachedFenceRadiusFactor = options.getDouble("fence_radius_factor");
    }

    private void startMonitoringLocation() {

        // A nonzero start time marks monitoring active, so repeated calls do not register
        // listeners twice.
        if (mMonitoringStarted == 0.0) {
            mMonitoringStarted = Util.currentTime();

            Logger.i(TAG, "START monitoring significant location changes");
            // Options are in seconds; the platform call takes milliseconds, so 30 becomes 30000.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (long)(mCachedMinTime * 1000), (float)mCachedMinDistance, mMainLocationListener, getLooper());
            if (canUsePassive()) {
                mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, (long)(mCachedMinTime * 1000), (float)mCachedMinDistance, mMainLocationListener, getLooper());
            }
            startGPSIfAllowed();
        }

    }

    private void stopMonitoringLocation() {

        if (mMonitoringStarted > 0.0) {
            mMonitoringStarted = 0.0;

            Logger.i(TAG, "STOP monitoring significant location changes.");
            stopGPS();
            mLocationManager.removeUpdates(mMainLocationListener);
            // With manual location, the platform location belongs to the app and is left
            // untouched.
            if (!mCachedManualLocation) {
                getPlatform().setLocation(null);
            }
        }
    }

    /**
     * Guards run in order; GPS starts only when permitted, configured, running, monitoring, in
     * foreground and not already on.
     */
    private void startGPSIfAllowed() {

        if (!canUseGPS()) {
            Logger.w(TAG, "Application did not grant %s or not location capable", Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (mCachedFgGpsTime <= 0.0) {
            Logger.d(TAG, "not using GPS");
        } else if (!mRunning) {
            Logger.d(TAG, "not starting GPS, not running");
        } else if (mCachedManualLocation) {
            Logger.d(TAG, "not starting GPS, manual location");
        } else if (mMonitoringStarted == 0.0) {
            Logger.d(TAG, "not starting GPS, monitoring hasn't started");
        } else if (isBackground()) {
            Logger.d(TAG, "not starting GPS, background");
        } else if (mGPSStarted > 0.0) {
            Logger.d(TAG, "GPS already started");
        } else {
            double elapsed = Util.currentTime() - mGPSLastStarted;
            // Rate-limits GPS starts: if fg_gps_limit is 300 and the last start was 120 seconds
            // ago, this one is skipped.
            if (elapsed < mService.getPlatform().getOptions().getDouble("fg_gps_limit")) {
                Logger.d(TAG, "not starting GPS, too recent (last started %.3f ago)", elapsed);
            } else {
                mGPSLastStarted = mGPSStarted = Util.currentTime();

                Logger.v(TAG, "starting updating GPS location: %.3f", mGPSStarted);
                // Zero interval and a 5 meter minimum give frequent fixes while in foreground; a
                // scheduled task stops it after fg_gps_time.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 5.0f, mGPSLocationListener, getLooper());
                getPlatform().dispatch(mStopGPSRunnable, Util.currentTime() + mCachedFgGpsTime);
            }
        }
    }

    /**
     * A fallback for the scheduled stop: each system fix also checks whether the GPS window has
     * passed.
     */
    private void stopGPSIfExpired() {
        // if expired, stop GPS...
        if (mGPSStarted > 0.0 && Util.currentTime() > mGPSStarted + mCachedFgGpsTime) {
            stopGPS();
        }
    }

    private void stopGPS() {
        // Cancels the pending stop task first so an old one cannot stop a later GPS session.
        getPlatform().dispatchCancel(mStopGPSRunnable);

        if (mGPSStarted > 0.0) {
            Logger.v(TAG, "stopping updating GPS location (%.3f)", Util.currentTime() - mGPSStarted);
            mLocationManager.removeUpdates(mGPSLocationListener);
            mGPSStarted = 0.0;
        }
    }

    /**
     * Start or stop monitoring, depending on application/manual flags and user opt-in status.
     */
    protected void startOrStopMonitoringLocation() {

        // Without permission or capability, nothing is stopped here; only the later branches stop
        // active monitoring.
        if (!canUseNetwork()) {
            Logger.w(TAG, "Not monitoring, application did not grant coarse/fine permission or not location capable");
        } else if (!mRunning) {
            Logger.v(TAG, "Not monitoring, not running");
            stopMonitoringLocation();
        } else if (mCachedManualLocation) {
            Logger.v(TAG, "Not monitoring, manual location");
            stopMonitoringLocation();
        } else if (Swirl.UserStatus.fromString(getOptions().getString("user_status")) == Swirl.UserStatus.DENIED) {
            Logger.v(TAG, "Not monitoring, user not enabled (opted-in)");
            stopMonitoringLocation();
        } else if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Logger.v(TAG, "Not monitoring, location denied");
            stopMonitoringLocation();
        } else {
            startMonitoringLocation();
        }
    }

    /**
     * Determine if any regions have been entered/exited, and persist this information on the Region objects
     * and create EnterRegionEvent/ExitRegionEvent events.
     * @param currentLocation current location (if null, all entered regions are exited)
     */
    private void enterExitRegionsWithLocation(Location currentLocation) {
        Logger.v(TAG, "enterExitRegionsWithLocation: %s regions: %d", currentLocation, mRegions != null ? mRegions.size() : 0);

        List<Region> entered = new ArrayList<>();
        List<Region> exited = new ArrayList<>();
        List<Region> inside = new ArrayList<>();

        if (mRegions != null) {
            for (Region region : mRegions) {

                // A null location counts as outside every region, so all entered regions are
                // exited.
                if (currentLocation != null && region.getRegion().contains(currentLocation)) {
                    if (!region.getEntered()) {
                        region.setEntered(true);
                        entered.add(region);
                    } else {
                        inside.add(region);
                    }
                } else if (region.getEntered()) {
                    region.setEntered(false);
                    exited.add(region);
                }
            }
        }

        // regions still inside...
        inside.addAll(entered);

        Logger.d(TAG, "inside %d entered %d exited %d", inside.size(), entered.size(), exited.size());

        // send the updates...
        if (entered.size() > 0) {
            Events.EnterRegionEvent event = new Events.EnterRegionEvent(currentLocation, entered, inside);
            getDelegates().publish(event);
        }
        if (exited.size() > 0) {
            Events.ExitRegionEvent event = new Events.ExitRegionEvent(currentLocation, exited, inside);
            getDelegates().publish(event);
        }
    }

    /**
     * Process the Android system location notification. This filters locations based on time/accuracy, and then
     * updates the current platform location.
     * @param l location from the system
     */
    private void processSystemLocation(Location l) {
        // Runs before the running checks so GPS is switched off even when this fix is ignored.
        stopGPSIfExpired();

        if (!mRunning) {
            Logger.v(TAG, "no longer running, ignoring system location " + l);
            return;
        }
        if (mMonitoringStarted == 0.0) {
            Logger.v(TAG, "no longer monitoring, ignoring system location " + l);
            return;
        }

        if (!isBetterLocation(l)) {
            Logger.v(TAG, "ignoring system location since not better " + l);
        } else {
            getPlatform().setLocation(l);
        }
    }

    /**
     * Resets the fetch state so the next location forces a region fetch; mRegions stays non-null
     * so stored data is not reloaded.
     */
    private void clearRegions(boolean clearState) {
        if (mRegions != null) {
            mRegions.clear();
        }
        mRegionsLocation = null;
        mRegionsUpdated = 0.0;
        mRegionsRadius = 0.0;
        if (clearState) {
            getFileStore().remove("regions");
        }
    }

    /**
     * Parse a regions response from the platform, updating the mRegions data structure. Regions that were previously
     * "entered" but not "exited" are maintained. If we had some information and then we get an error, we do nothing.
     * If there's a success response, then we create the actual region fence based on the location, but make sure not
     * to lose current context for "entered" regions.
     * @param regionJSON returned from platform (if not valid, error is printed and no changes are made)
     * @return true if the response was processed to create fences, false if not
     */
    private boolean processRegionsResponse(JSONObject regionJSON) {
        boolean result;

        if (regionJSON == null) {
            Logger.v(TAG, "null region response");
            result = false;
        } else {
            JSONArray regions = regionJSON.getJSONArray("regions");
            JSONObject location = regionJSON.getJSONObject("location");

            if (regions == null || location == null) {
                Logger.e(TAG, "error on regions call, malformed response %s", regionJSON.getString("error"));
                result = false;
            } else {

                // A missing radius defaults to 1 mile, kept in meters (about 1609).
                mRegionsRadius = Util.milesToMeters(location.getDouble("radius", 1.0));
                Location loc = new Location("Swirl");
                loc.setLatitude(location.getDouble("latitude"));
                loc.setLongitude(location.getDouble("longitude"));

                // set region data components.
                mRegionsLocation = loc;
                mRegionsUpdated = regionJSON.getDouble("updated", 0.0);
                if (mRegionsUpdated == 0.0) {
                    // no update time in the response, just store the current time.
                    regionJSON.put("updated", mRegionsUpdated = Util.currentTime());
                }

                // get everything that was previously entered, so we can keep "inside" count...
                // this holds on to the regions until we get around to clearing and adding, in which case they
                // should match our saved ones...
                Set<Region> currentlyInside = new HashSet<>();
                // Needs mRegions non-null; the caller creates it before the first call.
                for (Region region : mRegions) {
                    if (region.getEntered()) {
                        currentlyInside.add(region);
                    }
                }
                Logger.d2(TAG, "before process, inside %d", currentlyInside.size());

                mRegions.clear();
                int mergeCount = 0;
                for (int i = 0; i < regions.length(); ++i) {
                    try {
                        Region newRegion = new Region(regions.getJSONObject(i));

                        // if we were already marked entered in a previous region fence, then mark it but remove it from our check list...
                        if (currentlyInside.contains(newRegion)) {
                            currentlyInside.remove(newRegion);
                            newRegion.setEntered(true);
                            ++mergeCount;
                        }

                        mRegions.add(newRegion);
                    } catch (Region.InvalidRegionException e) {
                        Logger.w(TAG, "Ignoring region: " + e);
                    }
                }
                // Entered regions missing from the new list stay in the set so a later check can
                // exit them.
                mRegions.addAll(currentlyInside); // anyone who wasn't found in an update, we're still left inside
                Logger.d(TAG, "total %d regions, %d merged inside, %d added inside", mRegions.size(), mergeCount, currentlyInside.size());
                result = true;
            }
        }

        return result;
    }

    /**
     * Updates the regions based on the passed location, fetching them from the platform if necessary.
     * @param currentLocation location to use
     */
    private void updateRegionsIfNecessary(Location currentLocation) {

        // unless specifically stopped, we always try to fetch regions, even if background. it may have been a while
        // since we've last done so, and there may be a stored set we can immediately process.
        if (currentLocation != null) {
            // load if not loaded
            if (mRegions == null) {
                mRegions = new HashSet<>();

                // process any stored regions response.
                JSONObject storedRegions = getFileStore().loadJSONObject("regions", true);
                if (storedRegions != null && !storedRegions.isEmpty()) {
                    Logger.v(TAG, "loaded stored regions response = %s", storedRegions.toString());
                    processRegionsResponse(storedRegions);
                }
            }

            // check for regions depending on previous options set, including if we don't have regions, previous
            // request failed, or we're outside of the fence radius define by the cached location and regionsRadius
            if (!mRegionsUpdating && (Util.currentTime() > mRegionsUpdated + mCachedRegionsExpiration || mRegionsLocation == null || mRegionsLocation.distanceTo(currentLocation) > (mRegionsRadius * mCachedFenceRadiusFactor))) {
                mRegionsUpdating = true;
                // The weak reference lets a stopped manager be collected instead of being held by
                // a pending request.
                final WeakReference<RegionManager> weakSelf = new WeakReference<RegionManager>(this);

                getPlatform().regions(currentLocation, new Platform.OnJSONCompletionListener() {
                    public void onComplete(JSONObject response) {
                        RegionManager self = weakSelf.get();
                        if (self != null && self.mRunning) {
                            // Uses the platform's location at reply time, since it may have moved
                            // during the request.
                            Location responseLocation = self.getPlatform().getLocation();

                            try {
                                if (Platform.errorCode(response) == 0 && self.processRegionsResponse(response)) {
                                    // Only a response that passed error and parsing checks
                                    // replaces the stored copy.
                                    self.getFileStore().storeObject("regions", response, true);

                                    // check for enter/exit immediately if we managed to load regions (only if successful)
                                    self.enterExitRegionsWithLocation(responseLocation);
                                }
                            } finally {
                                // Cleared in finally so an exception while processing cannot block
                                // every later fetch.
                                self.mRegionsUpdating = false;
                            }

                            // Immediately check again, so that if our location has changed again while we were processing a request,
                            // we handle retrieving the regions for that location.
                            self.updateRegionsIfNecessary(responseLocation);

                        } else {
                            if (self != null) {
                                self.mRegionsUpdating = false;
                            }
                            Logger.v(TAG, "lost ref or not running, ignoring response");
                        }
                    }
                });
            }
        }
    }

    /**
     * Check the newLocation against the current platform location to see if the new location is "better"
     * @param newLocation location to check
     * @return true if better, false if not
     */
    private boolean isBetterLocation(Location newLocation) {

        boolean result;

        if (newLocation == null) {
            result = false;
        } else {
            // no current location, so accept the new one...
            Location currentLocation = getPlatform().getLocation();
            if (currentLocation == null) {
                result = true;
            } else {
                // Check whether the new location fix is newer or older
                final int TWO_MINUTES = 1000 * 60 * 2;
                long timeDelta = newLocation.getTime() - currentLocation.getTime();
                boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
                boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
                boolean isNewer = timeDelta > 0;

                if (isSignificantlyNewer) {
                    // If it's been more than two minutes since the current location, use the new location
                    // because the user has likely moved
                    result = true;
                } else if (isSignificantlyOlder) {
                    // If the new location is more than two minutes older, it must be worse
                    result = false;
                } else {
                    // Check whether the new location fix is more or less accurate
                    int accuracyDelta = (int) (newLocation.getAccuracy() - (currentLocation.hasAccuracy() ? currentLocation.getAccuracy() : 1000.0f));
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    // Over 200 meters worse is rejected even from the same provider.
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                    // Check if the old and new location are from the same provider
                    boolean isFromSameProvider = newLocation.getProvider() != null && newLocation.getProvider().equals(currentLocation.getProvider());

                    // Determine location quality using a combination of timeliness and accuracy
                    if (isMoreAccurate) {
                        // if greater accuracy than we'll take it no matter what (better not be too bad...)
                        result = true;
                    } else if (isNewer && !isLessAccurate) {
                        // if newer and not less accurate (could be same accuracy, could be non-existent), then take, but not crazy less
                        result = true;
                    } else
                        result = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;

                }
            }
        }

        return result;
    }

    private boolean canUseGPS() {
        return mLocationCapable && Util.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Passive updates can carry GPS fixes, so they need the same fine-location permission.
     */
    private boolean canUsePassive() {
        return canUseGPS();
    }

    /**
     * Either coarse or fine permission allows the network provider.
     */
    private boolean canUseNetwork() {
        return mLocationCapable && (Util.hasPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) || Util.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION));
    }

    /**
     * One class serves both the main and GPS listeners; only the instances differ, so each can be
     * removed on its own.
     */
    private class CustomLocationListener implements LocationListener {
        public void onLocationChanged(Location location) {
            processSystemLocation(location);
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        public void onProviderEnabled(String provider) {
        }
        public void onProviderDisabled(String provider) {
        }
    }

    private class StopGPSRunnable implements Runnable {
        @Override
        public void run() {
            Logger.v(TAG, "Stopping GPS if running, time limit reached");
            stopGPS();
        }
    }

    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if(LocationManager.PROVIDERS_CHANGED_ACTION.equals(s)) {
                // Broadcasts arrive on the main thread; the check is moved onto the platform
                // thread.
                getPlatform().dispatch(new Runnable() {
                    @Override
                    public void run() {
                        startOrStopMonitoringLocation();
                    }
                });
            }
        }
    }
}
