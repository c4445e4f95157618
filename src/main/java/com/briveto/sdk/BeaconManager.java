/*
 * Scans for Bluetooth LE beacon advertisements and turns them into enter, exit and ping events for
 * beacons, their placements and their locations. Region events, option changes, app state changes
 * and system broadcasts all lead to startStopMonitoringForBeacons, which uses scanAllowed to
 * decide between starting a scan (or enabling Bluetooth first) and stopping it. Scan callbacks
 * parse each record and hand the beacons to the platform dispatcher, where
 * processBeaconAdvertisements merges them into mBeacons and updateBeaconStatus moves each one
 * through its status states. A single beacon timer, kept at the earliest time any tracked beacon
 * needs checking, runs processBeaconTimer to time out, expire and drop beacons. start must run
 * before any of this, and stop cancels the timers and clears the shared state.
 */
package com.briveto.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Uses inherited accessors for context, options, platform dispatcher, delegates and app state.
 * Each piece of mutable state is written from dispatched runnables or subscribed handlers, except
 * mClosest, which has synchronized accessors.
 */
public class BeaconManager extends Manager {
    private static final String TAG = "BeaconManager";

    /**
     * Persisted option keys. The regions-entered value is an object with "time" and "ids". The
     * enable start and end times bracket a session in which this class turned Bluetooth on, and
     * the session counts as open while end < start.
     */
    private static final String OPTION_BT_REGIONS_ENTERED = "bt_regions_entered";
    private static final String OPTION_BT_ENABLE_START = "bt_enable_start";
    private static final String OPTION_BT_ENABLE_END = "bt_enable_end";

    /**
     * Added to the scan-window timer so that, when mScanWindowRunnable runs, the check now >=
     * enter + window in scanAllowed already holds. For example, entry at 1000 with a 60 s window
     * dispatches at 1062, and at 1062 >= 1060 the scan is refused.
     */
    private static final double SCAN_WINDOW_PADDING = 2.0d;

    public static class Events {
        /**
         * Event types published through getDelegates(). Each getVisibility returns 1 when the
         * beacon or placement is private, and 3 otherwise.
         */
        public static class EnterBeaconEvent extends Delegates.Event {
            public Beacon beacon;
            public EnterBeaconEvent(Beacon beacon) { this.beacon = beacon; }
            @Override public short getVisibility() { return beacon.isPrivate() ? (short) 1 : (short) 3; }
        }
        public static class ExitBeaconEvent extends Delegates.Event {
            public Beacon beacon;
            public ExitBeaconEvent(Beacon beacon) { this.beacon = beacon; }
            @Override public short getVisibility() { return beacon.isPrivate() ? (short) 1 : (short) 3; }
        }
        public static class PingBeaconEvent extends Delegates.Event {
            public Beacon beacon;
            public PingBeaconEvent(Beacon beacon) { this.beacon = beacon; }
            @Override public short getVisibility() { return beacon.isPrivate() ? (short) 1 : (short) 3; }
        }
        public static class EnterPlacementEvent extends Delegates.Event {
            public Placement placement;
            /**
             * For enter and exit placement events this carries the beacon's status-updated time,
             * and for ping events its last updated time.
             */
            public double time;
            public EnterPlacementEvent(Placement placement, double time) { this.placement = placement; this.time = time; }
            @Override public short getVisibility() { return placement.isPrivate() ? (short) 1 : (short) 3; }
        }
        public static class ExitPlacementEvent extends Delegates.Event {
            public Placement placement;
            public double time;
            public ExitPlacementEvent(Placement placement, double time) { this.placement = placement; this.time = time; }
            @Override public short getVisibility() { return placement.isPrivate() ? (short) 1 : (short) 3; }
        }
        public static class PingPlacementEvent extends Delegates.Event {
            public Placement placement;
            public double time;
            public PingPlacementEvent(Placement placement, double time) { this.placement = placement; this.time = time; }
            @Override public short getVisibility() { return placement.isPrivate() ? (short) 1 : (short) 3; }
        }
        public static class EnterLocationEvent extends Delegates.Event {
            public Placement placement;
            public double time;
            public EnterLocationEvent(Placement placement, double time) { this.placement = placement; this.time = time; }
            @Override public short getVisibility() { return placement.isPrivate() ? (short) 1 : (short) 3; }
        }
        public static class ExitLocationEvent extends Delegates.Event {
            public Placement placement;
            public double time;
            public ExitLocationEvent(Placement placement, double time) { this.placement = placement; this.time = time; }
            @Override public short getVisibility() { return placement.isPrivate() ? (short) 1 : (short) 3; }
        }
    }

    /**
     * Reasons passed to stopMonitoringForBeacons. RESTART returns right after stopping the scan,
     * which skips the enable-session bookkeeping. BT_DISABLE comes from a STATE_OFF broadcast and
     * clears mReturningToDisabled at the end.
     */
    private static final int SCAN_STOP_NOT_ALLOWED = 0;
    private static final int SCAN_STOP_RESTART = 1;
    private static final int SCAN_STOP_BT_DISABLE = 2;

    /**
     * Bounds for the per-model RSSI factor read in loadOptions. A configured value outside 0.8 to
     * 1.2 leaves the factor at 1.0.
     */
    private static final double MIN_RSSI_FACTOR = 0.8d;
    private static final double MAX_RSSI_FACTOR = 1.2d;

    /**
     * Null when the device has no adapter. scanAllowed and stopMonitoringForBeacons check it
     * before use, so the start and enable paths can assume it is set.
     */
    private OS.BluetoothAdapter mBluetoothAdapter;
    private List<Beacon> mBeacons;
    private List<UUID> mServiceUUIDs;
    private boolean mRunning;
    private double mNextTimer;
    /**
     * Factor passed to every Beacon.getRange call, so the closest and threshold checks use the
     * same scaling.
     */
    private double mRSSIF;
    private int mDefaultThreshold;
    private JSONObject mDefaultThresholdPolicy;
    private boolean mOffloadedFiltering;
    private boolean mOffloadedBatching;
    /**
     * Set after SCAN_FAILED_FEATURE_UNSUPPORTED. While it is set, attemptScanLollipop ignores the
     * policy and builds default scan settings.
     */
    private boolean mScanSettingsFailed;
    /**
     * Normalized serials from demo_serial, or null when none are configured. When it is non-empty,
     * only resolved beacons whose serial appears here stay valid.
     */
    private ArrayList<String> mSerialFilter;

    /**
     * Time at which the current set of beacon regions was entered, or 0 when no beacon region is
     * inside. Scan mode 0 and the scan window both depend on it.
     */
    private double mBeaconRegionEnter;
    /**
     * Time the current scan started, or 0 when not scanning. It is set as soon as a Lollipop scan
     * is requested, and onScanFailed sets it back to 0.
     */
    private double mScanStarted;
    /**
     * Number of retries since the last stopRetry, compared against bt_retry_attempts in
     * mRetryRunnable.
     */
    private int mRetryAttempts;
    private double mBeaconMinReentryInterval;
    private double mBeaconPingInterval;
    private double mBeaconPingEventInterval;
    private double mBeaconTimeout;
    private double mBeaconTimeoutBg;
    private double mBeaconCacheExpiration;
    private double mApiTimeout;

    /**
     * Held as Object and cast at each use, because its type depends on the API level:
     * ScanCallbackLollipop on Lollipop and later, the LeScanCallback implementation from
     * JELLY_BEAN_MR2, and null below that, which makes scanAllowed refuse.
     */
    private Object mScanCallback;
    /**
     * Settings of the running Lollipop scan, or null when none is running. currentPolicy and
     * scanSettingsNoReportDelayLollipop read them to choose the policy and the throttling.
     */
    private Object mScanSettings;
    private Beacon mClosest;
    private double mLowBatteryLevel;
    /**
     * True once this class has disabled Bluetooth at the end of an enable session. Until the
     * resulting STATE_OFF is handled, it blocks a second disable and, with
     * bt_enable_threshold_user_only, a second end stamp.
     */
    private boolean mReturningToDisabled;

    private Runnable mBeaconTimer;
    private Runnable mRetryRunnable;
    private Runnable mStopRetryRunnable;
    private Runnable mScanWindowRunnable;

    private StateReceiver mStateReceiver;

    /**
     * Only detects capabilities and builds the reusable runnables and callbacks. Nothing is
     * scheduled or scanned until start runs.
     */
    public BeaconManager(SwirlService service) {
        super(service);

        mBluetoothAdapter = OS.getBluetoothAdapter();
        mOffloadedFiltering = (mBluetoothAdapter != null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothAdapter.isOffloadedFilteringSupported());
        mOffloadedBatching = (mBluetoothAdapter != null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothAdapter.isOffloadedScanBatchingSupported());
        mBeacons = new ArrayList<>();
        mServiceUUIDs = new ArrayList<>();
        mLowBatteryLevel = 0.0d;

        // obtain Android defined low battery level
        int resId = Resources.getSystem().getIdentifier("config_lowBatteryWarningLevel", "integer", "android");
        // getIdentifier returns 0 when the system resource does not exist, so the level then stays
        // 0.0, which means unknown.
        if (resId > 0) {
            try {
                int value = getContext().getResources().getInteger(resId);
                Logger.v(TAG, "Android 'low battery' level: " + value);
                // Stored as a fraction, for example 15 becomes 0.15, to match the battery-cutoff
                // scale used in scanAllowed.
                mLowBatteryLevel = value / 100.0d;
            } catch (android.content.res.Resources.NotFoundException ignored) {}
        }
        if (mLowBatteryLevel == 0.0d) {
            Logger.v(TAG, "Android 'low battery' level: unknown");
        }

        // After stop sets mNextTimer to 0, a pending run does nothing. Otherwise mNextTimer is
        // reset to MAX_VALUE before processing, so scheduleBeaconTimer accepts whatever earliest
        // time processBeaconTimer computes.
        mBeaconTimer = new Runnable() { @Override public void run() {
            if (mNextTimer != 0.0d) {
                mNextTimer = Double.MAX_VALUE;
                processBeaconTimer();
            }
        }};

        // Each run uses one retry and repeats the whole start/stop decision. With
        // bt_retry_attempts 3, the runs at counts 0, 1 and 2 retry, and the fourth run calls
        // stopRetry, which resets the count to 0.
        mRetryRunnable = new Runnable() { @Override public void run() {
            int attemptsAllowed = getOptions().getInt("bt_retry_attempts");
            if (mRetryAttempts < attemptsAllowed) {
                mRetryAttempts++;
                Logger.w(TAG, "Retry attempt:%d max:%d", mRetryAttempts, attemptsAllowed);
                startStopMonitoringForBeacons();
            } else {
                Logger.e(TAG, "Retry not allowed, max:%d", mRetryAttempts, attemptsAllowed);
                stopRetry();
            }
        }};

        // Scheduled bt_fail_window after a Lollipop scan is requested. If the scan is still marked
        // started by then, no onScanFailed arrived, so the retry state is cleared.
        mStopRetryRunnable = new Runnable() { @Override public void run() {
            if (mScanStarted > 0.0d) {
                Logger.d(TAG, "no scan failure within window");
                stopRetry();
            }
        }};

        // Fires just after the beacon-region scan window ends. The repeated decision then fails
        // the window check in scanAllowed, and the scan stops.
        mScanWindowRunnable = new Runnable() { @Override public void run() {
            Logger.v(TAG, "beacon region scan window elapsed");
            startStopMonitoringForBeacons();
        }};

        mStateReceiver = new StateReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallbackLollipop();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mScanCallback = new ScanCallback();
        }
    }

    @Override
    protected BeaconManager start() {
        // Options are loaded before any state is reset or receivers are registered, so callbacks
        // see the current thresholds and policy.
        loadOptions();

        mNextTimer = Double.MAX_VALUE;
        mBeaconRegionEnter = 0.0d;
        mBeacons.clear();
        mReturningToDisabled = false;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);

        // Set before registering the receiver and subscribing, so handlers triggered right away
        // pass the mRunning checks.
        mRunning = true;
        getContext().registerReceiver(mStateReceiver, intentFilter);
        getDelegates().subscribe(this);

        if (!mOffloadedFiltering || !mOffloadedBatching) {
            Logger.w(TAG, "No on-chip support for" + (!mOffloadedFiltering ? " filtering" : "") + (!mOffloadedBatching ? " batching" : ""));
        }

        // The first start/stop decision runs on the dispatcher. In the foreground, the scan window
        // is restarted from now first.
        getPlatform().dispatch(new Runnable() { @Override public void run() {
            if (!isBackground()) {
                resetScanWindow();
            }
            startStopMonitoringForBeacons();
        }});
        return this;
    }

    @Override
    protected void stop(boolean finalStop) {
        // Unsubscribing, unregistering and cancelling come first so that no new events, broadcasts
        // or timers reach the state being cleared below.
        getDelegates().unsubscribe(this);
        // Exceptions from unregistering, such as when the receiver is not registered, are ignored
        // so that stop continues.
        try { getContext().unregisterReceiver(mStateReceiver); } catch (Exception ignored) {}
        getPlatform().dispatchCancel(mBeaconTimer);
        getPlatform().dispatchCancel(mScanWindowRunnable);

        mRunning = false;
        // mRunning is already false, so late callbacks are ignored. The NOT_ALLOWED reason still
        // closes an open enable session and may disable Bluetooth.
        stopMonitoringForBeacons(SCAN_STOP_NOT_ALLOWED);
        mBeacons.clear();
        // 0 rather than MAX_VALUE, so mBeaconTimer ignores a late firing and scheduleBeaconTimer
        // schedules nothing, because no positive time is below 0.
        mNextTimer = 0.0d;
        mBeaconRegionEnter = 0.0d;
        mReturningToDisabled = false;
        setClosest(null);
    }

    /**
     * Reports NOT_CAPABLE without an adapter, DENIED when Bluetooth is off, and OK otherwise.
     */
    public Swirl.ConfigStatus getBluetoothStatus() {
        if (mBluetoothAdapter == null) {
            return Swirl.ConfigStatus.NOT_CAPABLE;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            return Swirl.ConfigStatus.DENIED;
        }
        return Swirl.ConfigStatus.OK;
    }

    /**
     * Keeps the earlier entry time when the entered beacon regions match the stored set, so
     * re-entering the same regions does not extend the scan window. For example, stored {A,B} at
     * 1000 with an event for {A,B} keeps 1000, while {A} alone stores the current time.
     */
    @Delegates.Subscribe
    protected void onEnteredRegions(RegionManager.Events.EnterRegionEvent event) {
        Set<String> beaconEnteredRegionIDs = beaconRegionIDs(event.entered);
        if (beaconEnteredRegionIDs.size() > 0) {
            double storedEntered = 0.0d;
            Set<Object> storedEnteredIDs = null;
            JSONObject storedJSON = getOptions().getJSONObject(OPTION_BT_REGIONS_ENTERED);
            if (storedJSON != null) {
                storedEntered = storedJSON.getDouble("time", 0.0d);
                JSONArray jsonIdentifiers = storedJSON.getJSONArray("ids");
                if (jsonIdentifiers != null) {
                    // Set.equals compares members, so the order of the stored ids does not matter.
                    storedEnteredIDs = new HashSet<>(jsonIdentifiers.asList());
                }
            }
            if (storedEntered > 0.0d && beaconEnteredRegionIDs.equals(storedEnteredIDs)) {
                Logger.d(TAG, "re-entered %d beacon region(s)", beaconEnteredRegionIDs.size());
                mBeaconRegionEnter = storedEntered;
            } else {
                Logger.i(TAG, "entered %d beacon region(s)", beaconEnteredRegionIDs.size());
                mBeaconRegionEnter = Util.currentTime();
                JSONObject jsonObject = new JSONObject().put("time", mBeaconRegionEnter).put("ids", new ArrayList<>(beaconEnteredRegionIDs));
                getOptions().setOptions(new JSONObject().put(OPTION_BT_REGIONS_ENTERED, jsonObject)).commit(false);
            }
            // Only a beacon-region entry reschedules the window, but the scan decision runs for
            // every region event.
            rescheduleScanWindow();
        }
        startStopMonitoringForBeacons();
    }

    /**
     * Cancelling first keeps at most one window timer pending. Nothing is scheduled outside beacon
     * regions or when the window option is 0 or less.
     */
    private void rescheduleScanWindow() {
        getPlatform().dispatchCancel(mScanWindowRunnable);
        if (mBeaconRegionEnter > 0.0d) {
            double scanWindow = getOptions().getDouble("beacon_region_scan_window");
            if (scanWindow > 0.0d) {
                getPlatform().dispatch(mScanWindowRunnable, mBeaconRegionEnter + scanWindow + SCAN_WINDOW_PADDING);
            }
        }
    }

    /**
     * Inside a beacon region, the window restarts from now and the stored time is updated. Outside
     * one, the stored entry is removed. In both cases the window timer is then rescheduled.
     */
    private void resetScanWindow() {
        if (mBeaconRegionEnter > 0.0d) {
            Logger.v(TAG, "resetting beacon region scan window");
            mBeaconRegionEnter = Util.currentTime();
            JSONObject storedJSON = getOptions().getJSONObject(OPTION_BT_REGIONS_ENTERED);
            if (storedJSON != null) {
                storedJSON.put("time", mBeaconRegionEnter);
                getOptions().setOptions(new JSONObject().put(OPTION_BT_REGIONS_ENTERED, storedJSON)).commit(false);
            }
        } else {
            Logger.v(TAG, "removing beacon region scan window");
            getOptions().removeOptions(OPTION_BT_REGIONS_ENTERED).commit(false);
        }
        rescheduleScanWindow();
    }

    /**
     * Tests the regions still inside, not the ones just exited. State is cleared only when no
     * beacon region remains.
     */
    @Delegates.Subscribe
    protected void onExitedRegions(RegionManager.Events.ExitRegionEvent event) {
        Set<String> beaconInsideRegionIDs = beaconRegionIDs(event.inside);
        if (beaconInsideRegionIDs.size() == 0) {
            mBeaconRegionEnter = 0.0d;
            getPlatform().dispatchCancel(mScanWindowRunnable);
            getOptions().removeOptions(OPTION_BT_REGIONS_ENTERED).commit(false);
            Logger.i(TAG, "exited all beacon regions");
        }
        startStopMonitoringForBeacons();
    }

    /**
     * Returns the identifiers of regions that have beacons. A null list gives an empty set, which
     * callers treat as no beacon region.
     */
    protected Set<String> beaconRegionIDs(List<Region> regions) {
        Set<String> identifiers;
        if (regions == null) {
            identifiers = new HashSet<>();
        } else {
            identifiers = new HashSet<>(regions.size());
            for (Region region : regions) {
                if (region.hasBeacons()) {
                    identifiers.add(region.getIdentifier());
                }
            }
        }
        return identifiers;
    }

    /**
     * The window is rescheduled because beacon_region_scan_window may have changed.
     */
    @Delegates.Subscribe
    protected void onOptionsChange(Platform.Events.OptionsChangeEvent event) {
        Logger.d(TAG, "onOptionsChange");
        loadOptions();
        rescheduleScanWindow();
        startStopMonitoringForBeacons();
    }

    /**
     * Stops scanning without waiting for scanAllowed. NOT_ALLOWED also runs the enable-session
     * bookkeeping.
     */
    @Delegates.Subscribe
    protected void onLoginFailed(Platform.Events.LoginFailedEvent event) {
        stopMonitoringForBeacons(SCAN_STOP_NOT_ALLOWED);
    }

    /**
     * Entering the foreground restarts the scan window, restarts the scan so foreground policy
     * applies, and rechecks beacons because the foreground timeout differs from beacon_timeout_bg.
     */
    @Delegates.Subscribe
    protected void onForeground(Platform.Events.EnterForegroundEvent event) {
        resetScanWindow();
        restartScanIfNecessary();
        processBeaconTimer();
    }

    @Delegates.Subscribe
    protected void onBackground(Platform.Events.EnterBackgroundEvent event) {
        restartScanIfNecessary();
        processBeaconTimer();
    }


    /**
     * Service UUIDs that fail to parse are logged and skipped, so one bad entry does not drop the
     * rest.
     */
    private void loadOptions() {
        Options options = getOptions();
        mServiceUUIDs.clear();
        JSONArray jsonServiceUUIDs = options.getJSONArray("service_uuids");
        if (jsonServiceUUIDs != null) {
            for (int z = 0; z < jsonServiceUUIDs.length(); ++z) {
                String s = jsonServiceUUIDs.getString(z);
                try {
                    mServiceUUIDs.add(Util.UUIDfromShortString(s));
                } catch (IllegalArgumentException ee) {
                    Logger.e(TAG, "Invalid uuid : %s", s);
                }
            }
        }
        // Reset to 1.0 on each load, so turning the option off or removing this model's entry
        // restores the neutral factor.
        mRSSIF = 1.0d;
        if (options.getBoolean("beacon_use_rssi_factor")) {
            JSONObject mapRSSI_F = options.getJSONObject("beacon_rssi_factors");
            if (mapRSSI_F != null) {
                double valueRSSI_F = mapRSSI_F.getDouble(Util.getModelInfo());
                // For example, 0.9 is used, while 1.25 or 0 (for example when the model is
                // missing) keeps 1.0.
                if (valueRSSI_F >= MIN_RSSI_FACTOR && valueRSSI_F <= MAX_RSSI_FACTOR) {
                    mRSSIF = valueRSSI_F;
                }
            }
        }
        mDefaultThreshold = options.getInt("beacon_threshold");
        mDefaultThresholdPolicy = options.getJSONObject("beacon_threshold_policy");
        mBeaconPingInterval = options.getDouble("beacon_ping_interval");
        mBeaconTimeout = options.getDouble("beacon_timeout");
        mBeaconTimeoutBg = options.getDouble("beacon_timeout_bg");
        mBeaconCacheExpiration = options.getDouble("beacon_cache_expiration");
        mApiTimeout = options.getDouble("api_timeout");
        mBeaconMinReentryInterval = options.getDouble("beacon_min_reentry_interval");
        mBeaconPingEventInterval = options.getDouble("beacon_ping_event_interval");

        String demoSerials = options.getString("demo_serial");
        mSerialFilter = null;
        if (demoSerials != null && demoSerials.length() > 0) {
            // For example, " 00123, 45" becomes the entries "123" and "45".
            mSerialFilter = new ArrayList<>(Arrays.asList(demoSerials.split(",")));
            for (int z = 0; z < mSerialFilter.size(); ++z) {
                String serial = mSerialFilter.get(z).trim();
                // Serials are trimmed and leading zeros are removed, so they compare equal to
                // resolved serials normalized the same way. mSerialFilter is cleared when
                // demo_serial becomes empty.
                mSerialFilter.set(z, Util.stringByTrimmingLeadingZeros(serial));
            }
        }
    }

    protected boolean scanning() {
        return mScanStarted != 0.0d;
    }

    /**
     * Checks run in order, and the first failure is logged. Scan modes: 0 needs location OK and a
     * beacon region inside its window, 1 needs location OK, 2 accepts OK or UNKNOWN, 3 always
     * allows, and any other value refuses.
     */
    private boolean scanAllowed() {
        boolean allowed = false;
        if (!mRunning) {
            Logger.v(TAG, "Scanning not allowed, not running");
        } else if (mBluetoothAdapter == null) {
            Logger.v(TAG, "Scanning not allowed, no adapter");
        } else if (!hasBluetoothLE()) {
            Logger.v(TAG, "Scanning not allowed, no BLE");
        } else if (mScanCallback == null) {
            Logger.v(TAG, "Scanning not allowed, API " + Build.VERSION.SDK_INT);

        } else if (!Util.hasPermission(getContext(), Manifest.permission.BLUETOOTH_ADMIN)) {
            Logger.e(TAG, "Scanning not allowed, lacking %s", Manifest.permission.BLUETOOTH_ADMIN);
        } else if (Swirl.UserStatus.fromString(getOptions().getString("user_status")) == Swirl.UserStatus.DENIED) {
            Logger.v(TAG, "Scanning not allowed, user denied");

        } else {
            double deviceBatteryCutoff = getScanBatteryCutoff();
            // A negative cutoff turns the battery check off, and a negative battery level is
            // treated as unknown and does not block.
            if (deviceBatteryCutoff >= 0.0d) {
                double deviceBatteryLevel = Util.getBatteryLevel(getContext());
                if (deviceBatteryLevel >= 0.0d && deviceBatteryLevel <= deviceBatteryCutoff) {
                    Logger.v(TAG, "Scanning not allowed, device battery " + Util.formatDouble(deviceBatteryLevel) + " cutoff " + Util.formatDouble(deviceBatteryCutoff));
                    return false;
                }
            }

            int scanMode = getOptions().getInt("scan_mode");
            Swirl.ConfigStatus locationStatus = Swirl.getInstance().locationStatus();

            switch (scanMode) {
                case 0: allowed = (locationStatus == Swirl.ConfigStatus.OK && mBeaconRegionEnter > 0.0d);
                    if (allowed) {
                        double scanWindow = getOptions().getDouble("beacon_region_scan_window");
                        // For example, entry at 1000 with a 300 s window refuses scanning from
                        // 1300 on. A window of 0 or less has no limit.
                        if (scanWindow > 0.0d && Util.currentTime() >= (mBeaconRegionEnter + scanWindow)) {
                            Logger.v(TAG, "Scanning not allowed, limited by beacon region scan window");
                            return false;
                        }
                    }
                    break;
                case 1: allowed = (locationStatus == Swirl.ConfigStatus.OK); break;
                case 2: allowed = (locationStatus == Swirl.ConfigStatus.OK || locationStatus == Swirl.ConfigStatus.UNKNOWN); break;
                case 3: allowed = true; break;
            }
            Logger.v(TAG, "Scanning%s allowed, scan mode : %d | in beacon region : %b", allowed ? "" : " not", scanMode, mBeaconRegionEnter > 0.0d);
        }
        return allowed;
    }

    /**
     * A configured 1.0 means use the system low-battery level instead. If that level is unknown
     * (0.0), only a battery level of exactly 0 blocks scanning.
     */
    private double getScanBatteryCutoff() {
        double cutoff = getOptions().getDouble("beacon_scan_battery_cutoff");
        if (cutoff == 1.0d) {
            cutoff = mLowBatteryLevel;
        }
        return cutoff;
    }

    /**
     * Called only after scanAllowed, so the adapter is non-null. When Bluetooth is off it tries to
     * enable it, and scanning starts later from the STATE_ON broadcast.
     */
    private void startMonitoringForBeacons() {
        if (mScanStarted > 0.0d) {
            Logger.d(TAG, "Continue scanning");

        } else if (!mBluetoothAdapter.isEnabled()) {
            attemptEnable();
        } else {
            attemptScan();
        }
    }

    /**
     * On Lollipop the scan is stopped with RESTART, so it restarts with settings built from the
     * policy for the current app state. The enable session is not touched.
     */
    private void restartScanIfNecessary() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.d(TAG, "restartScanIfNecessary");
            stopMonitoringForBeacons(SCAN_STOP_RESTART);
        }
        startStopMonitoringForBeacons();
    }

    /**
     * Enabling needs bt_enable_allowed and a cooldown after the last closed session. For example,
     * a session from 100 to 200 with threshold 600 refuses until 800. A new session start is
     * stored only on the first attempt and when no session is open.
     */
    private void attemptEnable() {
        double enableStart = getOptions().getDouble(OPTION_BT_ENABLE_START);
        double enableEnd = getOptions().getDouble(OPTION_BT_ENABLE_END);
        double enableThreshold = getOptions().getDouble("bt_enable_threshold");
        if (!getOptions().getBoolean("bt_enable_allowed")) {
            Logger.v(TAG, "Not allowed to enable");

        } else if (enableEnd > enableStart && Util.currentTime() < (enableEnd + enableThreshold)) {
            Logger.v(TAG, "Too recent to enable");
        } else {
            if (mRetryAttempts == 0 && enableEnd >= enableStart) {
                Logger.d(TAG, "Enable session start");
                getOptions().setOptions(new JSONObject().put(OPTION_BT_ENABLE_START, Util.currentTime())).commit(false);
            }

            Logger.v(TAG, "Attempting enable");
            if (!mBluetoothAdapter.enable()) {
                Logger.v(TAG, "Enable failed, may retry");
                getPlatform().dispatchCancel(mRetryRunnable);
                // Cancel before dispatch, so at most one retry is pending.
                getPlatform().dispatch(mRetryRunnable, Util.currentTime() + getOptions().getDouble("bt_retry_interval"));
            }
        }
    }

    /**
     * Before Lollipop, startLeScan reports success at once, so retry state is cleared here. A
     * Lollipop failure arrives later through onScanFailed, so clearing waits for
     * mStopRetryRunnable.
     */
    private void attemptScan() {
        Logger.v(TAG, "Attempting scan");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            attemptScanLollipop();
        } else {
            if (mBluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) mScanCallback)) {
                mScanStarted = Util.currentTime();
                stopRetry();
                Logger.v(TAG, "Started scanning");
            } else {
                Logger.v(TAG, "Scan failed, may retry");
                getPlatform().dispatchCancel(mRetryRunnable);
                getPlatform().dispatch(mRetryRunnable, Util.currentTime() + getOptions().getDouble("bt_retry_interval"));
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void attemptScanLollipop() {
        // One filter per configured service UUID, plus two manufacturer-data filters built from
        // the data and mask constants in Beacon.IBeacon, hence the capacity of size + 2.
        List<ScanFilter> filters = new ArrayList<>(mServiceUUIDs.size() + 2);
        for (UUID uuid : mServiceUUIDs) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }

        filters.add(new ScanFilter.Builder().setManufacturerData(0x4c, Util.hexStringToByteArray(Beacon.IBeacon.DATA_IBEACON), Util.hexStringToByteArray(Beacon.IBeacon.MASK_IBEACON)).build());
        filters.add(new ScanFilter.Builder().setManufacturerData(0xB5, Util.hexStringToByteArray(Beacon.IBeacon.DATA_IBEACON_PLUS), Util.hexStringToByteArray(Beacon.IBeacon.MASK_IBEACON_PLUS)).build());

        ScanSettings.Builder builder = new ScanSettings.Builder();
        // After a settings failure, the policy is chosen from default-built settings, and the
        // policy's scan values are not applied, so the scan keeps the defaults.
        JSONObject policy = currentPolicy(mDefaultThresholdPolicy, mScanSettingsFailed ? builder.build() : null);
        if (policy != null && !mScanSettingsFailed) {
            if (policy.has("scan_mode")) {
                builder.setScanMode(policy.getInt("scan_mode", ScanSettings.SCAN_MODE_LOW_POWER));
            }

            if (policy.has("report_delay")) {
                // Seconds to milliseconds, for example 1.5 becomes 1500. Without on-chip
                // filtering, any positive delay is replaced by 0.
                long delayMillis = (long) (policy.getDouble("report_delay", 0.0d) * 1000.0d);
                if (!mOffloadedFiltering && delayMillis > 0) {
                    Logger.d(TAG, "Using report_delay 0 (instead of " + delayMillis + ") since no on-chip support");
                    builder.setReportDelay(0);
                } else {
                    builder.setReportDelay(delayMillis);
                }
            }
        }
        // Stored so that currentPolicy and scanSettingsNoReportDelayLollipop match the settings
        // actually in use.
        mScanSettings = builder.build();
        Logger.d(TAG, "Scan settings: mode " + ((ScanSettings)mScanSettings).getScanMode() + " delay_ms " + ((ScanSettings)mScanSettings).getReportDelayMillis());

        BluetoothLeScanner scanner = (BluetoothLeScanner) mBluetoothAdapter.getBluetoothLeScanner();
        // A null scanner is treated like a failed start and schedules a retry.
        if (scanner == null) {
            Logger.w(TAG, "No scanner to start, may retry");
            getPlatform().dispatchCancel(mRetryRunnable);
            getPlatform().dispatch(mRetryRunnable, Util.currentTime() + getOptions().getDouble("bt_retry_interval"));
        } else {
            scanner.startScan(filters, ((ScanSettings)mScanSettings), (android.bluetooth.le.ScanCallback)mScanCallback);
            // Marked started right away. If onScanFailed arrives later, it clears the mark and
            // schedules a retry instead.
            mScanStarted = Util.currentTime();
            getPlatform().dispatchCancel(mStopRetryRunnable);
            getPlatform().dispatch(mStopRetryRunnable, Util.currentTime() + getOptions().getDouble("bt_fail_window"));
        }
    }

    /**
     * Cancels both retry runnables and resets the attempt count, so the next failure starts a
     * fresh series.
     */
    private void stopRetry() {
        getPlatform().dispatchCancel(mRetryRunnable);
        getPlatform().dispatchCancel(mStopRetryRunnable);
        if (mRetryAttempts > 0) {
            Logger.d2(TAG, "Stop retry");
        }
        mRetryAttempts = 0;
    }

    /**
     * Stops any running scan, then, unless restarting, closes an open enable session and may turn
     * Bluetooth back off. Nothing happens without an adapter.
     */
    protected void stopMonitoringForBeacons(int reason) {
        if (mBluetoothAdapter != null) {
            Logger.v(TAG, "Stop beacon monitoring");

            stopRetry();

            if (mScanStarted > 0.0d) {
                Logger.v(TAG, "Stopping scan");
                mScanStarted = 0.0d;
                // Cleared with the scan, so currentPolicy falls back to choosing by app state.
                mScanSettings = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    stopScanLollipop();
                } else {
                    mBluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback)mScanCallback);
                }
            }

            switch(reason) {
            case SCAN_STOP_NOT_ALLOWED: break;
            case SCAN_STOP_RESTART: return;
            case SCAN_STOP_BT_DISABLE: break;
            }

            boolean canDisable = mBluetoothAdapter.isEnabled();
            // While the service is not initialized, only a log line is written and no
            // enable-session options change.
            if (!mService.isInitialized()) {
                Logger.d(TAG, "Shutting down, enabled? " + canDisable);
            } else {
                double enableStart = getOptions().getDouble(OPTION_BT_ENABLE_START);
                double enableEnd = getOptions().getDouble(OPTION_BT_ENABLE_END);

                if (enableEnd < enableStart) {
                    // The end is stamped always when bt_enable_threshold_user_only is false. When
                    // it is true, the end is stamped only on a STATE_OFF that this class did not
                    // cause through its own disable.
                    double now = Util.currentTime();

                    // Record end time of enable session, if it hasn't already been set during the current session
                    if ((reason == SCAN_STOP_BT_DISABLE && !mReturningToDisabled) || !(getOptions().getBoolean("bt_enable_threshold_user_only"))) {
                        Logger.d(TAG, "Enable session end");
                        getOptions().setOptions(new JSONObject().put(OPTION_BT_ENABLE_END, now)).commit(false);
                    }

                    // Disable at the end of this enable session, if the setting is turned on, and assuming we haven't just
                    // tried to disable
                    if (canDisable && getOptions().getBoolean("bt_disable_allowed") && !mReturningToDisabled) {
                        Logger.d(TAG, "Attempting to return to disable state");
                        // On success, the STATE_OFF that follows calls back with BT_DISABLE while
                        // mReturningToDisabled is true, so neither a second disable nor a
                        // user-only end stamp happens. The flag is then cleared below.
                        if (mBluetoothAdapter.disable()) {
                            mReturningToDisabled = true;
                        } else {
                            Logger.d(TAG, "Unable to disable");
                        }
                    }
                }
            }

            if (reason == SCAN_STOP_BT_DISABLE) {
                mReturningToDisabled = false;
            }
        }
    }

    /**
     * An IllegalStateException from stopScan is ignored so that stop bookkeeping still runs.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScanLollipop() {
        BluetoothLeScanner scanner = (BluetoothLeScanner) mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            Logger.w(TAG, "No scanner to stop");
        } else {
            try {
                scanner.stopScan((android.bluetooth.le.ScanCallback)mScanCallback);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Pre-Lollipop callback. Each record is timed at arrival and handed on as a one-element list.
     * Processing happens later on the dispatcher.
     */
    private class ScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            if (!mRunning) {
                Logger.d2(TAG, "not running, ignoring scan callback");
            } else {
                Beacon beacon = parseBeacon(scanRecord, rssi, Util.currentTime());
                if (beacon != null) {
                    ArrayList<Beacon> beacons = new ArrayList<>(1);
                    beacons.add(beacon);
                    dispatchToProcess(beacons);
                }
            }
        }
    }

    /**
     * Results are timed from each result's elapsed-nanos timestamp, so batched advertisements keep
     * the time they were seen rather than the time they were delivered.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ScanCallbackLollipop extends android.bluetooth.le.ScanCallback {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            if (!mRunning) {
                Logger.d2(TAG, "not running, ignoring scan callback");
            } else if (results != null) {
                ArrayList<Beacon> beacons = new ArrayList<>(results.size());
                // With report_limit, HashSet.add returns false for an address already seen in this
                // batch, so later records from the same device are dropped.
                Set<String> reportLimitAddresses = null;

                // Chosen from the running scan's settings, the same policy the scan was started
                // with.
                JSONObject policy = currentPolicy(mDefaultThresholdPolicy);
                if (policy != null && policy.getBoolean("report_limit", false)) {
                    // if there are multiple advertising records for one address, we only want to report with the first.
                    reportLimitAddresses = new HashSet<>(results.size());
                }

                for (ScanResult scanResult : results) {
                    if (reportLimitAddresses == null || reportLimitAddresses.add(scanResult.getDevice().getAddress())) {
                        if (scanResult.getScanRecord() != null) {
                            Beacon beacon = parseBeacon(scanResult.getScanRecord().getBytes(), scanResult.getRssi(), Util.timeFromElapsedNanos(scanResult.getTimestampNanos()));
                            if (beacon != null) {
                                beacons.add(beacon);
                            }
                        }
                    }
                }
                if (beacons.size() > 0) {
                    dispatchToProcess(beacons);
                }
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (!mRunning) {
                Logger.d2(TAG, "not running, ignoring scan callback");
            } else if (result.getScanRecord() != null) {
                Beacon beacon = parseBeacon(result.getScanRecord().getBytes(), result.getRssi(), Util.timeFromElapsedNanos(result.getTimestampNanos()));
                if (beacon != null) {
                    ArrayList<Beacon> beacons = new ArrayList<>(1);
                    beacons.add(beacon);
                    dispatchToProcess(beacons);
                }
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            super.onScanFailed(errorCode);
            getPlatform().dispatch(new Runnable() { @Override public void run() {
                if (!mRunning) {
                    Logger.d2(TAG, "not running, ignoring onScanFailed " + errorCode);
                } else {
                    switch(errorCode) {
                        case android.bluetooth.le.ScanCallback.SCAN_FAILED_ALREADY_STARTED: Logger.d(TAG, "onScanFailed " + errorCode); return;
                        case android.bluetooth.le.ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                            mScanSettingsFailed = true;
                            Logger.w(TAG, "onScanFailed " + errorCode + ", fallback to default scan settings");
                            break;
                    }
                    mScanStarted = 0.0d;
                    mScanSettings = null;
                    getPlatform().dispatchCancel(mStopRetryRunnable);
                    Logger.w(TAG, "onScanFailed " + errorCode + ", may retry");
                    getPlatform().dispatchCancel(mRetryRunnable);
                    getPlatform().dispatch(mRetryRunnable, Util.currentTime() + getOptions().getDouble("bt_retry_interval"));
                }
            }});
        }
    }

    /**
     * Entry point used by every trigger: scan when allowed, otherwise stop with NOT_ALLOWED.
     */
    protected void startStopMonitoringForBeacons() {
        if (!scanAllowed()) {
            stopMonitoringForBeacons(SCAN_STOP_NOT_ALLOWED);
        } else {
            startMonitoringForBeacons();
        }
    }

    /**
     * Walks backwards so that remove(index) does not skip the next beacon. The timer is set to the
     * earliest time any remaining beacon needs checking.
     */
    private void processBeaconTimer() {
        Logger.d3(TAG, "processBeaconTimer");
        double nextTimer = Double.MAX_VALUE;
        int count = mBeacons.size(), index;
        for (index = count - 1; index >= 0; --index) {
            Beacon beacon = mBeacons.get(index);
            double nextBeaconTimer = updateBeaconStatus(beacon);
            if (nextBeaconTimer < nextTimer) {
                nextTimer = nextBeaconTimer;
            }
            if (beacon.getBeaconStatus() == Beacon.BeaconStatus.EXPIRED) {
                mBeacons.remove(index);
                Logger.d3(TAG, "removed expired beacon " + beacon.getDebugLabels());
            }
        }
        scheduleBeaconTimer(nextTimer);
        updateClosest();
    }

    /**
     * Only moves the timer earlier. For example, with 50 pending, 40 reschedules and 60 is
     * ignored, since the run at 50 recomputes all beacons. mBeaconTimer resets mNextTimer before
     * each run, so later times are accepted again.
     */
    private void scheduleBeaconTimer(double nextBeaconTimer) {
        if (nextBeaconTimer < mNextTimer) {
            double now = Util.currentTime();
            getPlatform().dispatchCancel(mBeaconTimer);
            Logger.d3(
                    TAG, "scheduleBeaconTimer rescheduling: %.3f (was %.3f)",
                    nextBeaconTimer - now,
                    mNextTimer != Double.MAX_VALUE ? mNextTimer - now : 0.0d);
            mNextTimer = nextBeaconTimer;
            getPlatform().dispatch(mBeaconTimer, mNextTimer);
        }
    }

    protected synchronized Beacon getClosest() {
        return mClosest;
    }

    /**
     * Synchronized because getClosest may be called from other threads.
     */
    private synchronized void setClosest(Beacon beacon) {
        if (beacon != mClosest) {
            mClosest = beacon;
        }
    }

    private void updateClosest() {
        setClosest(findClosest());
    }

    /**
     * Picks the resolved INSIDE or OUTSIDE beacon with the smallest range. Ranges of 255 or more
     * are never chosen, so it can return null.
     */
    private Beacon findClosest() {
        double bestRange = 255.0d;
        Beacon best = null;
        int count = mBeacons.size(), index;
        for (index = count - 1; index >= 0; --index) {
            Beacon beacon = mBeacons.get(index);
            if (beacon.isResolved()) {
                if (beacon.getBeaconStatus() == Beacon.BeaconStatus.INSIDE ||
                    beacon.getBeaconStatus() == Beacon.BeaconStatus.OUTSIDE) {
                    double range = beacon.getRange(mRSSIF, currentPolicy(beacon));
                    if (range < bestRange) {
                        bestRange = range;
                        best = beacon;
                    }
                }
            }
        }
        return best;
    }

    /**
     * True when this beacon is the nearest within its own threshold, compared with exclusive,
     * thresholded beacons that are currently seen. For example, A (threshold 3, range 2.5) loses
     * to B (threshold 5, range 1.8), but wins if B's range is 6. On equal ranges the beacon met
     * first, the one later in the list, keeps the place.
     */
    private synchronized boolean insideClosest(Beacon beacon) {
        double bestRange = 255.0d;
        Beacon best = null;
        int count = mBeacons.size(), index;
        for (index = count - 1; index >= 0; --index) {
            Beacon b = mBeacons.get(index);
            // the beacon itself always competes; others only if thresholded, exclusive and currently seen
            if (b == beacon || ((b.getThreshold() > 0.0d) && !b.getOverlapping() && (b.getBeaconStatus() == Beacon.BeaconStatus.INSIDE || b.getBeaconStatus() == Beacon.BeaconStatus.OUTSIDE))) {
                double range = b.getRange(mRSSIF, currentPolicy(b));
                if (range <= b.getThreshold() && range < bestRange) {
                    bestRange = range;
                    best = b;
                }
                Logger.d3(TAG, "closest: %s(threshold:%.3f, range:%.3f last_pathloss:%d rssif=%.3f) %s", range <= b.getThreshold() ? "*" : " ", b.getThreshold(), range, b.getPathloss(), mRSSIF, b.getDebugLabels());
            }
        }
        if (best != null) {
            Logger.d3(TAG, "closest: !(threshold:%.3f, best_range:%.3f last_pathloss:%d rssif=%.3f) %s", best.getThreshold(), bestRange, best.getPathloss(), mRSSIF, best.getDebugLabels());
        }
        return best == beacon;
    }

    /**
     * Overlapping beacons do not compete. Each is inside when its own range is within its own
     * threshold.
     */
    private synchronized boolean insideOverlapping(Beacon beacon) {
        boolean inside = beacon.getOverlapping() && beacon.getRange(mRSSIF, currentPolicy(beacon)) <= beacon.getThreshold();
        if (inside) {
            Logger.d3(TAG, "overlapping: %s", beacon.getDebugLabels());
        }
        return inside;
    }

    /**
     * True only for a beacon with threshold 0 while mDefaultThreshold is not negative. Such a
     * beacon counts as inside whatever its range.
     */
    private synchronized boolean insideUnthresholded(Beacon beacon) {
        boolean inside = (beacon.getThreshold() == 0.0d && beacon.getThreshold() <= mDefaultThreshold);
        if (inside) {
            Logger.d3(TAG, "unthresholded: %s", beacon.getDebugLabels());
        }
        return inside;
    }

    /**
     * Advances one beacon's status and returns the next time it needs checking. For example,
     * updated at 100 with timeout 10, and created at 50 with expiration 300: at 115 it becomes
     * TIMED_OUT and returns 350, and at 360 it becomes EXPIRED and returns MAX_VALUE, so
     * processBeaconTimer drops it.
     */
    private double updateBeaconStatus(Beacon beacon) {
        double now = Util.currentTime();

        double whenTimeout = beacon.getUpdated() + (isBackground() ? mBeaconTimeoutBg : mBeaconTimeout);
        double whenExpire = beacon.getCreated() + mBeaconCacheExpiration;
        JSONObject options = currentPolicy(beacon);
        if (now >= whenTimeout) {
            switch (beacon.getBeaconStatus()) {
            // Only an INSIDE beacon produces an exit event on timeout. Other states change
            // quietly, and states already past timeout are left as they are.
            case INSIDE: beacon.setBeaconStatus(Beacon.BeaconStatus.TIMED_OUT, options); exitBeacon(beacon, "timeout"); break;
            case UNKNOWN:
            case RESOLVING:
            case OUTSIDE: beacon.setBeaconStatus(Beacon.BeaconStatus.TIMED_OUT, options); break;
            default:
            }
            if (now < whenExpire) {
                whenTimeout = whenExpire;
            } else {
                if (beacon.getBeaconStatus() != Beacon.BeaconStatus.EXPIRED) {
                    beacon.setBeaconStatus(Beacon.BeaconStatus.EXPIRED, options);
                }
                whenTimeout = Double.MAX_VALUE;
            }
        } else if (beacon.getBeaconStatus() == Beacon.BeaconStatus.UNKNOWN) {
            // Starts a resolve request and rechecks after api_timeout in case no answer arrives.
            resolveBeacon(beacon);
            whenTimeout = now + mApiTimeout;
        } else {
            if (beacon.isResolved() && beacon.getBeaconStatus() != Beacon.BeaconStatus.INVALID) {

                // Short-circuit order: unthresholded, then overlapping, then the closest-exclusive
                // test, so insideClosest runs only for exclusive thresholded beacons.
                if (insideUnthresholded(beacon) || insideOverlapping(beacon) || insideClosest(beacon)) {
                    if (beacon.getBeaconStatus() == Beacon.BeaconStatus.INSIDE) {
                        if (now > beacon.getNextPing()) {
                            beacon.setNextPing(mBeaconPingInterval + now);
                            pingBeacon(beacon);
                        }
                    } else if (beacon.getTap() || now > (beacon.getExited() + mBeaconMinReentryInterval)) {
                        beacon.setBeaconStatus(Beacon.BeaconStatus.INSIDE, options);
                        beacon.setNextPing(mBeaconPingInterval + now);
                        enterBeacon(beacon);
                    }
                } else {
                    // A beacon that is no longer inside becomes OUTSIDE, with an exit event only
                    // if it was INSIDE.
                    if (beacon.getBeaconStatus() == Beacon.BeaconStatus.INSIDE) {
                        beacon.setBeaconStatus(Beacon.BeaconStatus.OUTSIDE, options);
                        exitBeacon(beacon, "pathloss");
                    } else if (beacon.getBeaconStatus() != Beacon.BeaconStatus.OUTSIDE) {
                        beacon.setBeaconStatus(Beacon.BeaconStatus.OUTSIDE, options);
                    }
                }
            }

            // live beacons are next checked at their timeout, all others at their cache expiration
            switch (beacon.getBeaconStatus()) {
            case INSIDE:
            case OUTSIDE:
            case UNKNOWN:
            case RESOLVING: break;
            default: whenTimeout = whenExpire; break;
            }
        }
        return whenTimeout;
    }

    /**
     * Each advertisement is merged into the matching tracked beacon or added as a new one. Then
     * the closest beacon is recomputed once for the whole list.
     */
    private void processBeaconAdvertisements(List<Beacon> beacons) {
        if (beacons != null && beacons.size() != 0) {
            for (Beacon aBeacon : beacons) {
                int count = mBeacons.size(), index;
                boolean merged = false;
                for (index = count - 1; index >= 0; --index) {
                    Beacon b = mBeacons.get(index);
                    if (b.match(aBeacon)) {
                        boolean skip = false;

                        // without a report delay, advertisements arriving within scan_threshold are dropped
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || scanSettingsNoReportDelayLollipop()) {
                            JSONObject options = currentPolicy(b);
                            double scanThreshold = (options != null) ? options.getDouble("scan_threshold", 0.0d) : 0.0d;
                            // For example, with scan_threshold 1.0, a beacon updated at 10.0 drops
                            // a new advertisement at 10.4 and accepts one at 11.0.
                            skip = (scanThreshold > 0.0d && aBeacon.getUpdated() < (b.getUpdated() + scanThreshold));
                        }

                        if (!skip) {
                            b.merge(aBeacon);
                            scheduleBeaconTimer(updateBeaconStatus(b));
                        }
                        // Set even when the advertisement was skipped, so a throttled duplicate is
                        // not appended as a new beacon.
                        merged = true;
                        break;

                    }
                }
                if (!merged) {
                    mBeacons.add(aBeacon);
                    scheduleBeaconTimer(updateBeaconStatus(aBeacon));
                }
            }
            updateClosest();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean scanSettingsNoReportDelayLollipop() {
        return mScanSettings != null && ((ScanSettings)mScanSettings).getReportDelayMillis() == 0;
    }

    /**
     * Counts tracked beacons in the given status that belong to this placement. Beacons without a
     * placement are not counted.
     */
    private int countPlacementBeacons(String placementID, Beacon.BeaconStatus status) {
        int count = 0;
        for (Beacon b : mBeacons) {
            if (b.getBeaconStatus() == status && b.getPlacement() != null && b.getPlacement().getIdentifier().equals(placementID)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A null locationID matches nothing, so it counts 0.
     */
    private int countLocationBeacons(String locationID, Beacon.BeaconStatus status) {
        int count = 0;
        for (Beacon b : mBeacons) {
            if (b.getBeaconStatus() == status && b.getPlacement() != null && b.getPlacement().getLocation() != null
                    && b.getPlacement().getLocation().equals(locationID)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Forces every other INSIDE exclusive beacon to OUTSIDE with a "force" exit. The entering
     * beacon's policy is used for these status changes.
     */
    private void exitNonOverlappingBeaconsExcept(Beacon exceptBeacon) {
        int count = mBeacons.size(), index;
        for (index = count - 1; index >= 0; --index) {
            Beacon b = mBeacons.get(index);
            if (b != exceptBeacon && b.getOverlapping() == false && b.getBeaconStatus() == Beacon.BeaconStatus.INSIDE) {
                Logger.d(TAG, "forcing exit on exclusive beacon: %s", b.getDebugLabels());
                b.setBeaconStatus(Beacon.BeaconStatus.OUTSIDE, currentPolicy(exceptBeacon));
                exitBeacon(b, "force");
            }
        }
    }

    private void enterBeacon(Beacon beacon) {
        Logger.i(TAG, "%.3f enterBeacon %s", Util.currentTime(), beacon.getDebugLabels());
        getPlatform().logEvent("beacon_enter", beacon.getIdentifier());
        double now = Util.currentTime();
        beacon.setLastEventTime(now);
        beacon.setEntered(now);

        // The caller has already set this beacon INSIDE, so a count of 1 means it is the first
        // inside for its placement. The counts are taken before the forced exits below.
        boolean enteredPlacement = (beacon.getPlacement() != null && countPlacementBeacons(beacon.getPlacement().getIdentifier(), Beacon.BeaconStatus.INSIDE) == 1);
        boolean enteredLocation = (beacon.getPlacement() != null && countLocationBeacons(beacon.getPlacement().getLocation(), Beacon.BeaconStatus.INSIDE) == 1);

        if (!beacon.getOverlapping()) {
            exitNonOverlappingBeaconsExcept(beacon);
        }
        getDelegates().publish(new Events.EnterBeaconEvent(beacon));
        // A location entry is published only together with a placement entry.
        if (enteredPlacement) {
            getDelegates().publish(new Events.EnterPlacementEvent(beacon.getPlacement(), beacon.getStatusUpdated()));
            if (enteredLocation) {
                getDelegates().publish(new Events.EnterLocationEvent(beacon.getPlacement(), beacon.getStatusUpdated()));
            }
        }
    }

    /**
     * Callers move the beacon out of INSIDE first, so a count of 0 means it was the last inside
     * for its placement or location.
     */
    private void exitBeacon(Beacon beacon, String reason) {
        Logger.i(TAG, "%.3f exitBeacon %s %s", Util.currentTime(), reason, beacon.getDebugLabels());
        getPlatform().logEvent("beacon_exit_" + reason, beacon.getIdentifier());
        double now = Util.currentTime();
        beacon.setLastEventTime(now);
        beacon.setExited(now);
        getDelegates().publish(new Events.ExitBeaconEvent(beacon));

        if (beacon.getPlacement() != null &&
            countPlacementBeacons(beacon.getPlacement().getIdentifier(), Beacon.BeaconStatus.INSIDE) == 0) {
            getDelegates().publish(new Events.ExitPlacementEvent(beacon.getPlacement(), beacon.getStatusUpdated()));
            if (beacon.getPlacement().getLocation() != null &&
                countLocationBeacons(beacon.getPlacement().getLocation(), Beacon.BeaconStatus.INSIDE) == 0) {
                getDelegates().publish(new Events.ExitLocationEvent(beacon.getPlacement(), beacon.getStatusUpdated()));
            }
        }
    }

    /**
     * The delegate ping is published on every call. The platform log event is limited to once per
     * beacon_ping_event_interval since the last logged event.
     */
    private void pingBeacon(Beacon beacon) {
        Logger.v(TAG, "%.3f pingBeacon %s", beacon.getNextPing(), beacon.getDebugLabels());
        if ((Util.currentTime() - beacon.getLastEventTime()) > mBeaconPingEventInterval) {
            getPlatform().logEvent("beacon_ping", beacon.getIdentifier());
            beacon.setLastEventTime(Util.currentTime());
        }
        getDelegates().publish(new Events.PingBeaconEvent(beacon));
        if (beacon.getPlacement() != null) {
            getDelegates().publish(new Events.PingPlacementEvent(beacon.getPlacement(), beacon.getUpdated()));
        }
    }

    private void resolveBeacon(final Beacon beacon) {
        // The RESOLVING guard keeps a beacon from having two requests in flight. The completion
        // callback changes the status only.
        if (beacon.getBeaconStatus() != Beacon.BeaconStatus.RESOLVING) {
            beacon.setBeaconStatus(Beacon.BeaconStatus.RESOLVING, currentPolicy(beacon));
            getPlatform().beacon(beacon.getRequestParams(), new Platform.OnJSONCompletionListener() {
                @Override
                public void onComplete(JSONObject data) {
                    final int errorCode = Platform.errorCode(data);
                    switch(errorCode) {
                    case 0: {
                        beacon.resolve(data.getJSONObject("beacon"));
                        // Without an identifier, execution falls through to default and the beacon
                        // returns to UNKNOWN, so a later check resolves it again.
                        if (beacon.getIdentifier() != null) {
                            processResolvedBeacon(beacon);
                            break;
                        }
                    }
                    default: beacon.setBeaconStatus(Beacon.BeaconStatus.UNKNOWN, currentPolicy(beacon)); break;
                    case 9000:
                    case 9201:
                    case 9202:
                    // These error codes mark the beacon INVALID, which removes it from the enter,
                    // exit and ping logic until it expires.
                    case 9203: beacon.setBeaconStatus(Beacon.BeaconStatus.INVALID, currentPolicy(beacon)); break;
                    }
                }
            });
        }
    }

    /**
     * Applies the serial filter, then replaces any other tracked beacon that now matches this one,
     * taking over its status so an INSIDE beacon does not re-enter.
     */
    private void processResolvedBeacon(final Beacon beacon) {
        if (!mRunning) {
            Logger.d2(TAG, "not running, ignoring resolved beacon: " + beacon);
        } else {
            if (mSerialFilter != null && mSerialFilter.size() > 0) {
                String localSerial = Util.stringByTrimmingLeadingZeros(beacon.getSerial());
                if (mSerialFilter.indexOf(localSerial) < 0) {
                    Logger.d2(TAG, "filtering %s", beacon.getDebugLabels());
                    beacon.setBeaconStatus(Beacon.BeaconStatus.INVALID, currentPolicy(beacon));
                    // A filtered beacon is next checked at its cache expiration, when it can be
                    // dropped.
                    scheduleBeaconTimer(beacon.getCreated() + mBeaconCacheExpiration);
                    updateClosest();
                    return;
                }

            }
            int count = mBeacons.size(), index;
            for (index = count - 1; index >= 0; --index) {
                Beacon b = mBeacons.get(index);
                // Only the first other match is removed, and the loop stops there.
                if (b != beacon && b.match(beacon)) {
                    beacon.setBeaconStatus(b.getBeaconStatus(), currentPolicy(beacon));
                    mBeacons.remove(index);
                    Logger.d3(TAG, "removed old matching beacon " + b.getDebugLabels());
                    break;
                }
            }
            scheduleBeaconTimer(updateBeaconStatus(beacon));
            updateClosest();
        }
    }

    protected boolean hasBluetoothLE() {
        return Util.hasFeature(getContext(), PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private JSONObject currentPolicy(JSONObject rootPolicy) {
        return currentPolicy(rootPolicy, mScanSettings);
    }

    private JSONObject currentPolicy(Beacon beacon) {
        return currentPolicy(beacon.getThresholdPolicy(mDefaultThresholdPolicy));
    }

    /**
     * Picks the "foreground" or "background" sub-policy. Before Lollipop it is always foreground.
     * A low-power scan uses background. Otherwise the current app state decides. A null root gives
     * null.
     */
    private JSONObject currentPolicy(JSONObject rootPolicy, Object optionalScanSettings) {
        return (rootPolicy == null ? null
                : (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? rootPolicy.getJSONObject("foreground")
                : (scanSettingsLowPowerLollipop(optionalScanSettings) ? rootPolicy.getJSONObject("background") : rootPolicy.getJSONObject(isBackground() ? "background" : "foreground"))));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean scanSettingsLowPowerLollipop(Object optionalScanSettings) {
        // Null settings count as not low power, so the policy follows the app state.
        return (optionalScanSettings != null && ((ScanSettings)optionalScanSettings).getScanMode() == ScanSettings.SCAN_MODE_LOW_POWER);
    }

    /**
     * Returns null for records that Beacon.fromRecord rejects, and callers skip them.
     */
    private Beacon parseBeacon(byte[] scanRecord, int rssi, double time) {
        Beacon beacon = null;
        try {
            beacon = Beacon.fromRecord(scanRecord, rssi, time, getPlatform(), getOptions());
        } catch (Beacon.InvalidBeaconException ignored) {}
        return beacon;
    }

    /**
     * mRunning is checked again when the runnable runs, because stop may run between the callback
     * and the dispatch.
     */
    private void dispatchToProcess(final List<Beacon> beacons) {
        getPlatform().dispatch(new Runnable() { @Override public void run() {
            if (!mRunning) {
                Logger.d2(TAG, "not running, ignoring beacons: " + String.valueOf(beacons));
            } else {
                processBeaconAdvertisements(beacons);
            }
        }});
    }

    /**
     * Each broadcast is handled on the dispatcher. Bluetooth off stops with BT_DISABLE, and on, a
     * location provider change or a battery low/okay broadcast repeats the scan decision. Other
     * Bluetooth states are ignored.
     */
    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                getPlatform().dispatch(new Runnable() { @Override public void run() {
                    switch(state) {
                    case BluetoothAdapter.STATE_OFF: Logger.v(TAG, "bluetooth off"); stopMonitoringForBeacons(SCAN_STOP_BT_DISABLE); break;
                    case BluetoothAdapter.STATE_ON: Logger.v(TAG, "bluetooth on"); startStopMonitoringForBeacons(); break;
                    }
                }});
            } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                getPlatform().dispatch(new Runnable() { @Override public void run() {
                    Logger.d(TAG, "providers changed");
                    startStopMonitoringForBeacons();
                }});
            } else if (Intent.ACTION_BATTERY_LOW.equals(action) || Intent.ACTION_BATTERY_OKAY.equals(action)) {
                getPlatform().dispatch(new Runnable() { @Override public void run() {
                    Logger.v(TAG, "battery action: " + action);
                    startStopMonitoringForBeacons();
                }});
            }
        }
    }
}
