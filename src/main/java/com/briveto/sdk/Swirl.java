/*
 * Keeps one process-wide object that starts and binds a background service, then relays app calls
 * to it and keeps two views in step with its events: a full-screen web content activity and a
 * small minimized bar. Calls made before the binding arrives are wrapped as Runnables in
 * mRunnableQueue and replayed in order once SwirlServiceConnection receives the service; once
 * connected, most calls also need the service to report isInitialized. The property getters read
 * live values while connected and fall back to the last cached value otherwise. Methods marked
 * @Delegates.Subscribe take service events (login, notification open and dismiss, location enter
 * and exit, content received, foreground) and build a pending content context, which
 * dispatchContentIfAllowed turns into a web view load, a shown activity or a minimized bar. The
 * inner ActivityTracker follows activity lifecycles to derive foreground and background state and
 * the current activity, which decides where the minimized bar may appear.
 */
package com.briveto.sdk;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

// Android SDK main class
// access singleton public interface with
// Swirl.getInstance()

public final class Swirl {
    private static final String TAG = "Swirl";

    public static final String OPTION_SCAN_MODE = "scan_mode";
    /**
     * Keys read from the params map given to setMinimizedAllowed; showMinimizedIfUnexpiredContent
     * merges those params over the option values whose names start with minimized_, so a caller
     * value wins for the same key.
     */
    public static final String MINIMIZED_IMAGE = "minimized_image";
    public static final String MINIMIZED_LABEL_TEXT = "minimized_label_text";
    public static final String MINIMIZED_LABEL_TEXT_COLOR = "minimized_label_text_color";
    public static final String MINIMIZED_EXPAND_IMAGE = "minimized_expand_image";
    public static final String MINIMIZED_EXPAND_TEXT = "minimized_expand_text";
    public static final String MINIMIZED_BACKGROUND_COLOR = "minimized_background_color";
    public static final String MINIMIZED_LAYOUT_PARAMS = "minimized_layout_params";
    /**
     * Value must be a ViewGroup; setMinimizedAllowed stores it wrapped in a WeakReference and
     * drops any other type with a warning.
     */
    public static final String MINIMIZED_PARENT = "minimized_parent";
    public static final String MINIMIZED_INDEX = "minimized_index";

    public static final String USER_INFO_GENDER = "gender";
    public static final String USER_INFO_BIRTHDAY = "birthday";

    public static final int SCAN_MODE_BEACON_REGION = 0;
    public static final int SCAN_MODE_AUTHORIZED = 1;
    public static final int SCAN_MODE_NOT_DETERMINED = 2;
    public static final int SCAN_MODE_ALWAYS = 3;

    /**
     * Package name of this class, read once when the class is loaded.
     */
    protected static final String PACKAGE = Swirl.class.getPackage().getName();

    /**
     * Non-final, so assigning another class changes which service component start launches and
     * binds, and which one onServiceDisconnected starts again.
     */
    protected static Class<?> SERVICE_CLASS = SwirlService.class;
    protected static Class<Platform> PLATFORM_CLASS = Platform.class;
    protected static Class<BeaconManager> BEACON_MANAGER_CLASS = BeaconManager.class;
    protected static Class<RegionManager> REGION_MANAGER_CLASS = RegionManager.class;
    protected static Class<ContentManager> CONTENT_MANAGER_CLASS = ContentManager.class;

    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static Swirl sInstance;

    /**
     * The Application passed to start; activities launched from it need FLAG_ACTIVITY_NEW_TASK
     * because it is not an Activity context.
     */
    private Context mContext;
    private SwirlDelegateProxy mDelegateProxy;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; isConnected tests only
     * this field, while getPlatform and getOptions dereference it unchecked, so they need a bound
     * service.
     */
    private SwirlService mSwirlService;

    // cached results for fast property access
    private Beacon mCacheClosest;
    /**
     * Each cache field is overwritten by its getter only while connected; while disconnected the
     * getter returns the last stored value, which before any connection is null or the
     * UNKNOWN/NONE default.
     */
    private Location mCacheLocation;
    private ConfigStatus mCacheLocationStatus = ConfigStatus.UNKNOWN;
    private ConfigStatus mCacheBluetoothStatus = ConfigStatus.UNKNOWN;
    private NetworkStatus mCacheNetworkStatus = NetworkStatus.NONE;
    private UserStatus mCacheUserStatus = UserStatus.UNKNOWN;
    private Map<String, Object> mCacheUserInfo;
    private JSONObject mCacheOptions;

    // SDK state variables
    private boolean mContentAllowed;
    /**
     * Set when a web view was built before login was valid; onLogin then loads the content engine
     * URL and clears it.
     */
    private boolean mContentLoadAfterLogin;
    /**
     * Query parameters for the next content page: filled by startOrAddContentContext and
     * onReceiveContent, consumed and reset to null by finishContentContext, and dropped by stop,
     * hideContent and the minimized-preferred path of dispatchContentIfAllowed.
     */
    private JSONObject mContentPendingContext;
    /**
     * Impression id of a notification opened while in background; the next onReceiveContent checks
     * it once and clears it.
     */
    private String mContentBGNotificationOpened;

    // minimized view state
    private boolean mContentMinimizedAllowed;
    /**
     * Copy of the setMinimizedAllowed params, with any parent view held as a WeakReference.
     */
    private Map<String, Object> mContentMinimizedOptions;
    /**
     * Minimized bar currently tracked; set by showMinimizedIfUnexpiredContent and set back to null
     * by hideMinimized or onMinimizedDetached.
     */
    private MinimizedView mContentMinimized;
    /**
     * Activities are held weakly so this long-lived object does not keep a finished Activity
     * alive; get() then returns null, which showMinimizedIfUnexpiredContent treats as nothing to
     * show over.
     */
    private WeakReference<Activity> mContentMinimizedParentActivity = new WeakReference<Activity>(null);
    private WeakReference<Activity> mCurrentActivity = new WeakReference<Activity>(null);

    private ActivityTracker mActivityTracker;

    /**
     * Identity token of the most recent start() still waiting for the binding. A queued start runs
     * only if its token is still current, so three start calls before connection enqueue three
     * runnables but only the last one passes the check and starts the service, with the last
     * arguments. A non-null token also makes onServiceRestart skip.
     */
    private Object mStartWaitingForServiceToken;

    private SwirlServiceConnection mServiceConnection = new SwirlServiceConnection();

    /**
     * Calls deferred until the service is bound, replayed in insertion order by
     * onServiceConnected.
     */
    private Queue<Runnable> mRunnableQueue = new LinkedList<Runnable>();

    /**
     * String forms match the values stored under the user_status option; fromString maps text back
     * to a constant.
     */
    public enum UserStatus {
        UNKNOWN ("unknown"),
        OK ("ok"),
        DEFERRED ("deferred"),
        DENIED_CONTENT ("denied_content"),
        DENIED ("denied");

        private final String str;

        UserStatus(String str) {
            this.str = str;
        }

        @Override
        public String toString() {
            return str;
        }

        /**
         * Case-sensitive: "ok" gives OK, but "OK", any unknown text and null give null rather than
         * UNKNOWN.
         */
        public static UserStatus fromString(String str) {
            if (str == null) return null;
            for (UserStatus status : UserStatus.values()) {
                if (status.toString().equals(str))
                    return status;
            }
            return null;
        }
    }

    public enum NetworkStatus {
        NONE,
        WIFI,
        WWAN,
    }

    /**
     * String forms are lower-case names used when parsing with fromString.
     */
    public enum ConfigStatus {
        UNKNOWN ("unknown"),
        OK ("ok"),
        DENIED ("denied"),
        ERROR ("error"),
        NOT_CAPABLE ("not_capable");

        private final String str;

        ConfigStatus(String str) {
            this.str = str;
        }

        @Override
        public String toString() {
            return str;
        }

        /**
         * Same matching as UserStatus.fromString: exact, case-sensitive text, otherwise null.
         */
        public static ConfigStatus fromString(String str) {
            if (str == null) return null;
            for (ConfigStatus status: ConfigStatus.values()) {
                if (status.toString().equals(str)) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Connected only means the binding delivered a service; most operations also require
     * getService().isInitialized().
     */
    public boolean isConnected() {
        return mSwirlService != null;
    }

    /**
     * Replaces the delegate proxy on every call but registers the lifecycle tracker with the
     * application only the first time. If the service is not yet bound, the service start is
     * queued behind a fresh token and the service is started and bound; once bound, key and
     * options go to the service directly.
     */
    public synchronized void start(Application application, String applicationKey, Map<String, Object> options,
                                   SwirlDelegate delegate) {
        // Below API 18 nothing is set up: no context, delegate, tracker or service.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.i(TAG, "Requires Android API 18+");
        } else {
            mContext = application;
            mDelegateProxy = new SwirlDelegateProxy(delegate);
            if (mActivityTracker == null) {
                mActivityTracker = new ActivityTracker();
                application.registerActivityLifecycleCallbacks(mActivityTracker);
            }

            if (!isConnected()) {
                // A new token per call lets a later start supersede a queued earlier one before
                // the binding arrives.
                final Object token = new Object();
                mStartWaitingForServiceToken = token;
                mRunnableQueue.add(new Runnable() {
                    @Override
                    public void run() {
                        if (token == mStartWaitingForServiceToken) {
                            mStartWaitingForServiceToken = null;
                            getService().start(applicationKey, options);
                        }
                    }
                });
                // startService before bindService makes the service a started service, so it keeps
                // running even when the binding is released.
                Intent intent = new Intent(application, SERVICE_CLASS);
                application.startService(intent);
                application.bindService(intent, mServiceConnection, 1); // 1 => BIND_AUTO_CREATE
            } else {
                getService().start(applicationKey, options);
            }
        }
    }

    /**
     * Restarts with the given key and options only when no start() is pending; a pending queued
     * start will already run once the binding arrives.
     */
    synchronized void onServiceRestart(String applicationKey, Map<String, Object> options) {
        // if we are waiting for a new connection, don't restart yet
        if (mStartWaitingForServiceToken == null) {
            getService().start(applicationKey, options);
        }
    }

    /**
     * Subscribes an extra delegate, wrapped in its own proxy, on the platform's main handler.
     * While disconnected the call is queued; connected but uninitialized, the delegate is dropped.
     */
    private void addDelegate(final SwirlDelegate delegate) {
        if (!isConnected()) {
            mRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    addDelegate(delegate);
                }
            });
        } else {
            if (getService().isInitialized()) {
                getPlatform().getDelegates().subscribe(new SwirlDelegateProxy(delegate), getPlatform().getMainHandler(), (short) 2);
            }
        }
    }

    public void stop() {
        stop(false);
    }

    /**
     * Clears content permission, pending context and the background-notification id at once, even
     * when disconnected, then closes all content and stops the service; only these last two steps
     * are queued while disconnected.
     */
    protected synchronized void stop(final boolean reset) {
        mContentAllowed = false;
        mContentPendingContext = null;
        mContentBGNotificationOpened = null;
        if (!isConnected()) {
            mRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    hideContent(true);
                    getService().stop(reset);
                }
            });
        } else {
            hideContent(true);
            getService().stop(reset);
        }
    }

    protected SwirlDelegateProxy getDelegateProxy() {
        return mDelegateProxy;
    }

    // returns delegate supplied to start(), otherwise null
    protected SwirlDelegate getDelegate() {
        return mDelegateProxy != null ? mDelegateProxy.getDelegate() : null;
    }

    /**
     * Follows the cache pattern: connected but uninitialized, or without a BeaconManager, stores
     * and returns null.
     */
    private Beacon closestBeacon() {
        if (isConnected()) {
            Beacon closest = null;
            if (getService().isInitialized()) {
                BeaconManager bm = getService().getBeaconManager();
                if (bm != null) {
                    closest = bm.getClosest();
                }
            }
            mCacheClosest = closest;
        }
        return mCacheClosest;
    }

    /**
     * Has no cache, unlike the other getters: returns false whenever not connected, not
     * initialized or without a BeaconManager.
     */
    public boolean scanning() {
        boolean scanning = false;
        if (isConnected()) {
            if (getService().isInitialized()) {
                BeaconManager bm = getService().getBeaconManager();
                if (bm != null) {
                    scanning = bm.scanning();
                }
            }
        }
        return scanning;
    }

    /**
     * Stores a copy made with the Location copy constructor, so changing the returned object
     * leaves the platform's instance untouched; connected but uninitialized clears the cache to
     * null.
     */
    public Location location() {
        if (isConnected()) {
            if (getService().isInitialized()) {
                Location location = getPlatform().getLocation();
                mCacheLocation = location != null ? new Location(location) : null;
            } else {
                mCacheLocation = null;
            }
        }
        return mCacheLocation;
    }

    /**
     * Connected without an initialized service or a RegionManager stores and returns UNKNOWN.
     */
    public ConfigStatus locationStatus() {
        if (isConnected()) {
            ConfigStatus status = ConfigStatus.UNKNOWN;
            if (getService().isInitialized()) {
                RegionManager rm = getService().getRegionManager();
                if (rm != null) {
                    status = rm.getLocationStatus();
                }
            }
            mCacheLocationStatus = status;
        }
        return mCacheLocationStatus;
    }

    /**
     * Same pattern as locationStatus, reading the BeaconManager's Bluetooth status.
     */
    public ConfigStatus bluetoothStatus() {
        if (isConnected()) {
            ConfigStatus status = ConfigStatus.UNKNOWN;
            if (getService().isInitialized()) {
                BeaconManager bm = getService().getBeaconManager();
                if (bm != null) {
                    status = bm.getBluetoothStatus();
                }
            }
            mCacheBluetoothStatus = status;
        }
        return mCacheBluetoothStatus;
    }

    /**
     * Connected but uninitialized stores and returns NONE.
     */
    public NetworkStatus networkStatus() {
        if (isConnected()) {
            NetworkStatus status = NetworkStatus.NONE;
            if (getService().isInitialized()) {
                status = getPlatform().getNetworkStatus();
            }
            mCacheNetworkStatus = status;
        }
        return mCacheNetworkStatus;
    }

    // current status of user
    public UserStatus userStatus() {
        // The user_status option is parsed with fromString, so an absent or unknown value yields
        // null, not UNKNOWN; finishContentContext checks for that null.
        if (isConnected()) {
            UserStatus status = UserStatus.UNKNOWN;
            if (getService().isInitialized()) {
                Options options = getOptions();
                if (options != null) {
                    status = UserStatus.fromString(options.getString("user_status"));
                }
            }
            mCacheUserStatus = status;
        }
        return mCacheUserStatus;
    }

    /**
     * Converts the user_info JSON object to a Map on each connected call; stores null when the
     * option or options are absent.
     */
    public Map<String, Object> userInfo() {
        if (isConnected()) {
            Map<String, Object> userInfo = null;
            if (getService().isInitialized()) {
                Options options = getOptions();
                if (options != null) {
                    JSONObject json = options.getJSONObject("user_info");
                    if (json != null) {
                        userInfo = json.asMap();
                    }
                }
            }
            mCacheUserInfo = userInfo;
        }
        return mCacheUserInfo;
    }

    /**
     * Fixed string, returned whether or not the service is connected.
     */
    public String version() {
        return "2.5.2 (21389r)";
    }

    /**
     * Snapshot of all options, cached like the public getters; null while initialization is
     * pending.
     */
    protected JSONObject options() {
        if (isConnected()) {
            JSONObject options = null;
            if (getService().isInitialized()) {
                Options swirlOptions = getOptions();
                if (swirlOptions != null) {
                    options = swirlOptions.getAllOptions();
                }
            }
            mCacheOptions = options;
        }
        return mCacheOptions;
    }

    /**
     * Returns null both for a missing key and when options() yields null.
     */
    public Object getOption(String key) {
        JSONObject op = options();
        return op != null ? op.get(key) : null;
    }

    /**
     * Pattern shared by the setters below: while disconnected the method re-calls itself from the
     * queue once connected; connected but uninitialized, the call is dropped without notice.
     */
    public void setOptions(final Map<String, Object> options) {
        if (!isConnected()) {
            mRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    setOptions(options);
                }
            });
        } else if (getService().isInitialized()) {
            getService().setOptions(new JSONObject(options));
        }
    }

    /**
     * The location is copied before it reaches the platform, so later changes by the caller do not
     * leak into it.
     */
    public void setLocation(final Location location) {
        if (!isConnected()) {
            mRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    setLocation(location);
                }
            });
        } else if (getService().isInitialized()) {
            getPlatform().setLocation(new Location(location));
        }
    }

    /**
     * Unknown strings become null through fromString and are passed on as null.
     */
    protected void setUserStatus(String userStatus) {
        setUserStatus(UserStatus.fromString(userStatus));
    }

    /**
     * After updating, the minimized bar is rebuilt with an animated hide, since DENIED and
     * DENIED_CONTENT stop showMinimizedIfContext from showing it.
     */
    public void setUserStatus(final UserStatus userStatus) {
        if (!isConnected()) {
            mRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    setUserStatus(userStatus);
                }
            });
        } else if (getService().isInitialized()) {
            getPlatform().setUserStatus(userStatus);
            updateMinimized(true);
        }
    }

    public void setUserInfo(final Map<String, Object> userInfo) {
        if (!isConnected()) {
            mRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    setUserInfo(userInfo);
                }
            });
        } else if (getService().isInitialized()) {
            getPlatform().setUserInfo(userInfo);
        }
    }

    /**
     * Sets the flag only; unlike showContentAutomatically it does not dispatch pending content.
     */
    protected void setContentAllowed(boolean val) {
        mContentAllowed = val;
    }

    /**
     * At most one callback runs per call. Disconnected, the call is queued; connected but
     * uninitialized, failed runs at once; otherwise the platform response decides. An exception
     * thrown by either callback is logged and not passed on.
     */
    protected void setDeviceOptions(final Map<String, Object> deviceOptions, final Runnable complete, final Runnable failed) {
        if (!isConnected()) {
            mRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    setDeviceOptions(deviceOptions, complete, failed);
                }
            });
        } else if (getService().isInitialized()) {
            Logger.v(TAG, "setDeviceOptions %s", deviceOptions);
            Platform.OnJSONCompletionListener listener = new Platform.OnJSONCompletionListener() {
                @Override
                public void onComplete(JSONObject response) {
                    // Error code 0 runs complete; any other code runs failed.
                    if (Platform.errorCode(response) == 0) {
                        if (complete != null) {
                            // success
                            try {
                                complete.run();
                            } catch (Exception ex) {
                                Logger.w(TAG, "setDeviceOptions complete exception: " + ex);
                            }
                        }
                    } else if (failed != null) {
                        try {
                            failed.run();
                        } catch (Exception ex) {
                            Logger.w(TAG, "setDeviceOptions failed exception: " + ex);
                        }
                    }
                }
            };
            getPlatform().setDeviceOptions(new JSONObject(deviceOptions), listener);
        } else if (failed != null) {
            try {
                failed.run();
            } catch (Exception ex) {
                Logger.w(TAG, "setDeviceOptions failed exception: " + ex);
            }
        }
    }

    /**
     * Performs the load deferred by constructContentWebView when login was not yet valid. The flag
     * is cleared first, so later logins do not reload; if the web view was disposed meanwhile
     * nothing loads but the flag is still cleared.
     */
    @Delegates.Subscribe
    protected void onLogin(Platform.Events.LoginEvent event) {
        if (mContentLoadAfterLogin) {
            mContentLoadAfterLogin = false;
            WebView engine = getWebView();
            if (engine != null) {
                String url = getOptions().getString("content_engine");
                engine.loadUrl(url);
            }
        }
    }

    /**
     * Only intents carrying the impression id extra count. The open adds reason notification_open
     * and the id to the pending context, overwriting any earlier reason, and logs the event. In
     * background the id is remembered so the matching content-received event is ignored. Because
     * notification_open is a tap-only reason, dispatch then shows content even with automatic
     * display off.
     */
    @Delegates.Subscribe
    protected synchronized void onNotificationOpen(Platform.Events.OpenNotificationEvent event) {
        String impressionID = event.intent.getStringExtra("com.briveto.sdk.extra.EXTRA_NOTIF_IMPRESSION_ID");
        if (impressionID != null) {
            Logger.v(TAG, "onNotificationOpen " + impressionID);
            if (getService().isInitialized()) {
                String reason = "notification_open";
                startOrAddContentContext(new JSONObject().put("reason", reason).put("impression_id", impressionID));
                getPlatform().logEvent(reason, impressionID);
                if (isBackground()) {
                    mContentBGNotificationOpened = impressionID;
                }
                dispatchContentIfAllowed();
            }
        }
    }

    /**
     * Only logs the dismiss; no content or minimized state changes.
     */
    @Delegates.Subscribe
    protected synchronized void onNotificationDismiss(Platform.Events.DismissNotificationEvent event) {
        String impressionId = event.intent.getStringExtra("com.briveto.sdk.extra.EXTRA_NOTIF_IMPRESSION_ID");
        if (impressionId != null) {
            Logger.v(TAG, "onNotificationDismiss " + impressionId);
            if (getService().isInitialized()) {
                getPlatform().logEvent("notification_dismiss", impressionId);
            }
        }
    }

    /**
     * Passes false so a stale web view is closed too, not just the minimized bar.
     */
    @Delegates.Subscribe
    protected void onForeground(Platform.Events.EnterForegroundEvent event) {
        // show new minimized if we entered location in meantime or
        // re-show current minimized view
        hideContentIfStale(false);
    }

    /**
     * Only tries the minimized bar for the entered placement; the gating on permission, user
     * status, expiry and current activity lives in showMinimizedIfUnexpiredContent.
     */
    @Delegates.Subscribe
    protected void onEnterLocation(BeaconManager.Events.EnterLocationEvent event) {
        Logger.v(TAG, "ENTER LOCATION %s %s %s",
                event.placement.getLocation(),
                event.placement.getOrganizationName(),
                event.placement.getLocationName());
        showMinimizedIfUnexpiredContent(event.placement);
    }

    /**
     * Schedules hideContentIfStale(true) on the main thread at the current time plus
     * content_hide_after, so the check runs once the exit can count as stale; passing true limits
     * it to the minimized bar.
     */
    @Delegates.Subscribe
    protected void onExitLocation(BeaconManager.Events.ExitLocationEvent event) {
        Placement placement = event.placement;
        Logger.v(TAG, "EXIT LOCATION %s %s %s",
                placement.getLocation(),
                placement.getOrganizationName(),
                placement.getLocationName());
        double hideDelay = getOptions().getDouble("content_hide_after");
        getPlatform().dispatchMain(new Runnable() {
            @Override
            public void run() {
                hideContentIfStale(true);
            }
        }, Util.currentTime() + hideDelay);
    }

    @Delegates.Subscribe
    protected void onReceiveContent(ContentManager.Events.ContentReceivedEvent event) {
        Logger.v(TAG, "onReceiveContent: %s", event.content.get(event.content.size() - 1));
        if (mContentBGNotificationOpened != null) {
            // background notification opens create both a notification receive
            // and an open notification event
            // we trigger a context from the open notif, so ignore the receive
            boolean contained = event.content.contains(mContentBGNotificationOpened);
            mContentBGNotificationOpened = null;
            if (contained) {
                Logger.v(TAG, "ignoring onReceiveContent due to notification open");
                return;
            }
        }
        // A reason is seeded only when no context is pending, so an earlier reason such as
        // notification_open is kept rather than replaced by content.
        if (mContentPendingContext == null) {
            mContentPendingContext = new JSONObject().put("reason", "content");
        }
        dispatchContentIfAllowed();
    }

    /**
     * Merges into the pending context, later keys replacing earlier ones; with none pending,
     * starts a new one from the argument. Example: pending {reason: content} plus {reason:
     * minibar, location: L} gives {reason: minibar, location: L}.
     */
    protected void startOrAddContentContext(JSONObject context) {
        if (mContentPendingContext != null) {
            mContentPendingContext.putAll(context);
        } else {
            mContentPendingContext = new JSONObject(context);
        }
    }

    /**
     * Consumes the pending context: adds user status and coordinates, then fields of the recent
     * placement's beacon, turns the result into a query string with Util.stringWithQueryParams and
     * resets the context to null, so each context feeds exactly one location hash.
     */
    protected String finishContentContext() {
        if (mContentPendingContext == null) mContentPendingContext = new JSONObject();

        // userStatus() and location() are called again for each use, and every call refreshes its
        // cache.
        if (userStatus() != null) {
            mContentPendingContext.put("user_status", userStatus());
        }

        if (location() != null) {
            mContentPendingContext.put("latitude", location().getLatitude());
            mContentPendingContext.put("longitude", location().getLongitude());
        }

        ContentManager.ContentContext contentContext = getService().getContentManager().recentContext();
        // since_beacon_exit stays 0 while the recent placement has no exit time above 0. Example:
        // exited at 500, now 530, gives 30.
        double sinceExit = 0.0;
        if (contentContext.getExited() > 0) {
            sinceExit = Util.currentTime() - contentContext.getExited();
        }
        JSONObject beaconContext = new JSONObject(contentContext.getPlacement() != null ?
                contentContext.getPlacement().getBeacon() : null);
        // user supplied context is overriden by beacon context
        if (beaconContext.length() > 0) {
            // tap_only is written as 1 or 0 rather than a boolean, defaulting to 0 when the beacon
            // has no such field.
            beaconContext.put("tap_only", beaconContext.getBoolean("tap_only", false) ? 1 : 0);
            beaconContext.put("since_beacon_exit", sinceExit);
            mContentPendingContext.putAll(beaconContext);
        }
        // The pending context is cleared only after serialization, so the next event starts a
        // fresh one.
        String url = Util.stringWithQueryParams(mContentPendingContext);
        mContentPendingContext = null;
        return url;
    }

    /**
     * Does nothing unless initialized with options. Disposes any existing web view, builds view
     * options from content_view_options plus the user_agent and no_connectivity_warning overrides,
     * merges contextOverrides into the pending context, installs the new view in the service, then
     * loads content_engine now or after login. The context itself is consumed later, when
     * engineReady calls finishContentContext.
     */
    protected void constructContentWebView(JSONObject contextOverrides) {
        if (getService().isInitialized() && getOptions() != null) {
            WebView existing = getWebView();
            if (existing != null) {
                Logger.w(TAG, "disposing existing engine %d", existing.hashCode());
                existing.disposeAndFinish();
            }

            JSONObject viewOptions = new JSONObject(getOptions().getJSONObject("content_view_options"));
            String overrideUA = getOptions().getString("user_agent");
            if (overrideUA != null) {
                viewOptions.put("user_agent", overrideUA);
            }
            String warning = getOptions().getString("no_connectivity_warning");
            if (warning != null) {
                // The warning goes into an existing loading object if there is one, otherwise into
                // a new one.
                if (viewOptions.containsKey("loading")) {
                    viewOptions.getJSONObject("loading").put("no_connectivity_warning", warning);
                } else {
                    viewOptions.put("loading", new JSONObject().put("no_connectivity_warning", warning));
                }
            }

            startOrAddContentContext(contextOverrides);

            Logger.v(TAG, "constructing engine with options %s", viewOptions);
            WebView engine = new WebView(mContext, viewOptions, getPlatform().getCookieStore(), getPlatform().getMainHandler());
            setWebView(engine);
            Logger.d2(TAG, "constructed engine %d", engine.hashCode());
            // Without a valid login the load waits for onLogin, signalled through
            // mContentLoadAfterLogin.
            if (getPlatform().loginValid()) {
                mContentLoadAfterLogin = false;
                String url = getOptions().getString("content_engine");
                engine.loadUrl(url);
            } else {
                mContentLoadAfterLogin = true;
                getPlatform().login();
            }
        }
    }

    /**
     * Decides what the pending context leads to. Reasons minibar, notification_open and show, or a
     * tap_only flag, make it tap-only. A web view is built only when the context is tap-only or
     * automatic display is allowed; a ready view instead gets the finished context as its location
     * hash, while a view not yet ready keeps it for engineReady. Only tap-only contexts launch the
     * content activity; automatic ones just load in the background.
     */
    private void dispatchContentIfAllowed() {
        if (mContentPendingContext != null) {
            String reason = mContentPendingContext.getString("reason");
            boolean tapOnly = "minibar".equals(reason) ||
                    "notification_open".equals(reason) ||
                    "show".equals(reason) ||
                    mContentPendingContext.getBoolean("tap_only", false);

            WebView existingView = getWebView();
            // Example: reason content, automatic display off and no web view: the context stays
            // pending, so a later showContentAutomatically(true) can still dispatch it.
            if (!tapOnly && !mContentAllowed && existingView == null) {
                Logger.v(TAG, "not currently allowed to auto show content");
            } else {
                if (existingView == null) {
                    Options options = getOptions();
                    // check if we prefer minimized but context is driven
                    // and not user initiated
                    if (!tapOnly && options.getBoolean("content_minimize") && options.getBoolean("minimized_preferred")) {
                        Logger.v(TAG, "attempt auto show content minimized");
                        mContentPendingContext = null;
                        showMinimizedIfContext();
                        return;
                    }
                    // construct if there is not yet an engine
                    constructContentWebView(null);
                } else if (existingView.isReady()) {
                    existingView.setLocationHash(finishContentContext());
                }
                if (tapOnly) {
                    showContent();
                }
            }
        }
    }

    /**
     * Marks the web view ready and hands it the pending context as its location hash; a ready view
     * with no pending context is disposed instead.
     */
    private void engineReady() {
        WebView engine = getWebView();
        Logger.v(TAG, "engineReady %d", engine != null ? engine.hashCode() : 0);
        if (engine != null) {
            engine.setReady(true);

            if (mContentPendingContext != null) {
                engine.setLocationHash(finishContentContext());
            } else {
                // shouldn't get here but dispose of engine just in case
                Logger.w(TAG, "engineReady but no context, disposing %d", engine.hashCode());
                engine.disposeAndFinish();
            }
        } else {
            Logger.w(TAG, "engineReady but no web view");
        }
    }

    /**
     * The flag is stored even when disconnected, without queueing, but dispatch runs only when
     * connected and initialized with options; a pending automatic context then builds and loads a
     * web view without opening it.
     */
    public synchronized void showContentAutomatically(boolean allowed) {
        Logger.v(TAG, "showContentAutomatically %b", allowed);
        mContentAllowed = allowed;
        if (isConnected() && getService().isInitialized() && getOptions() != null) {
            dispatchContentIfAllowed();
        }
    }

    /**
     * Builds a web view with reason show when none exists and returns if none could be installed.
     * Otherwise hides the minimized bar and launches WebActivity in a new task, reusing the top
     * instance; with a current activity the launch scales up from a zero-height strip along the
     * bottom edge of its window, else no animation.
     */
    public synchronized void showContent() {
        if (!isConnected()) {
            mRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    showContent();
                }
            });
        } else if (getService().isInitialized() && getOptions() != null) {
            WebView engine = getWebView();
            Logger.v(TAG, "showContent %d", engine != null ? engine.hashCode() : 0);
            if (engine == null) {
                // construct engine with an explicit "show" context
                JSONObject pendingContext = new JSONObject().put("reason", "show");
                constructContentWebView(pendingContext);
                engine = getWebView();
                if (engine == null) {
                    return;
                }
            }
            // Content already visible is not launched again.
            if (!engine.isShown()) {
                hideMinimized(true);
                Bundle options = new Bundle();
                Activity activity = mCurrentActivity.get();
                if (activity != null) {
                    View rootView = activity.getWindow().getDecorView();
                    ActivityOptions opt = ActivityOptions.makeScaleUpAnimation(rootView, 0, rootView.getHeight(), rootView.getWidth(), 0);
                    options = opt.toBundle();
                }
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(intent, options);
            } else {
                Logger.v(TAG, "showContent (%d) already shown (%b)", engine.hashCode(), engine.isShown());
            }
        }
    }

    public void hideContent() {
        hideContent(false);
    }

    /**
     * Always hides the minimized bar. An existing web view is disposed and the pending context
     * dropped; when that view was visible and closeAll is false, the bar may return for a context
     * that is not yet expired.
     */
    protected synchronized void hideContent(final boolean closeAll) {
        if (!isConnected()) {
            mRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    hideContent(closeAll);
                }
            });
        } else {
            Logger.v(TAG, "hideContent %b", closeAll);
            hideMinimized(true);
            WebView engine = getWebView();
            if (engine != null) {
                boolean wasShown = engine.isShown();
                Logger.v(TAG, "%d disposing web view shown (%b)", engine.hashCode(), wasShown);
                engine.disposeAndFinish();
                mContentPendingContext = null;

                if (wasShown && !closeAll) {
                    // re-show minimized if the current context is unexpired
                    showMinimizedIfContext();
                }
            }
        }
    }

    // called after a location exit and on entering foreground
    // to hide content of a location exited too long ago
    protected void hideContentIfStale(boolean onlyMinimized) {
        // Stale means the recent context has an exit time and now is at least that time plus
        // content_hide_after; example: exit 1000, hide-after 60, stale from 1060. An exit time of
        // 0 means the placement was not exited and is never stale.
        ContentManager.ContentContext context = getService().getContentManager().recentContext();
        Placement exitedPlacement = context.getPlacement();
        double exitTime = context.getExited();
        boolean isStale = false;
        if (exitTime != 0.0) {
            isStale = Util.currentTime() >= getOptions().getDouble("content_hide_after") + exitTime;
        }

        WebView engine = getWebView();

        Logger.v(TAG, "hideContentIfStale: onlyMin %b min %d web %d exit %.3f %s",
                onlyMinimized,
                mContentMinimized != null ? mContentMinimized.hashCode() : 0,
                engine != null ? engine.hashCode() : 0,
                exitTime, exitedPlacement);

        // The bar is also hidden when its stored placement location differs from the recent
        // context's location, or that location is null, even without staleness; the bar is then
        // offered again for the newer context.
        if (mContentMinimized != null) {
            Placement placement = (Placement) mContentMinimized.getOptions().get("_placement");
            String minLocation = placement == null ? null : placement.getLocation();
            boolean minIsStale = exitedPlacement.getLocation() == null ||
                    !exitedPlacement.getLocation().equals(minLocation);
            Logger.d2(TAG, "hideContentIfStale min %d mloc %s ploc %s exit %.3f",
                    mContentMinimized.hashCode(), minLocation, exitedPlacement.getLocation(), exitTime);
            if (minIsStale || isStale) {
                hideMinimized(true);

                // re-show any newer minimized now that we've exited a location
                showMinimizedIfContext();
            }
        }

        // The web view is closed only on real staleness and only when onlyMinimized is false, as
        // from onForeground rather than the exit timer.
        if (!onlyMinimized && engine != null && isStale) {
            Logger.d2(TAG, "hideContentIfStale web %d exit %.3f", engine.hashCode(), exitTime);
            hideContent(true);
        }
    }

    // opt in to allow display of minimized view
    public void setMinimizedAllowed(boolean allowed, Activity parentActivity, Map<String, Object> params) {
        // parentActivity is dereferenced for logging, so it must not be null. The bar is bound to
        // this activity: showMinimizedIfUnexpiredContent shows it only while this is the current
        // activity.
        Logger.v(TAG, "setMinimizedAllowed: %b, activity: (%d), params: %s", allowed, parentActivity.hashCode(), params);
        mContentMinimizedAllowed = allowed;
        mContentMinimizedParentActivity = new WeakReference<Activity>(parentActivity);

        // Params are copied into a new HashMap, so later changes to the caller's map have no
        // effect; null means no overrides.
        mContentMinimizedOptions = params != null ? new HashMap<String, Object>(params) : new HashMap<String, Object>();

        // wrap integration parent as WeakReference so the view is not held here
        Object parent = mContentMinimizedOptions.remove(MINIMIZED_PARENT);
        if (parent != null) {
            // must be ViewGroup, verify or elsewise ignore
            if (parent instanceof ViewGroup) {
                mContentMinimizedOptions.put(MINIMIZED_PARENT, new WeakReference<ViewGroup>((ViewGroup) parent));
            } else {
                Logger.w(TAG, "setMinimizedAllowed: ignoring specified parent, expects ViewGroup but found " +
                        parent.getClass().getSimpleName());
            }
        }
        // Re-evaluates at once, hiding any existing bar without animation.
        updateMinimized(false);
    }

    /**
     * Hide then maybe show, so a changed setting, user status or current activity takes effect.
     */
    protected void updateMinimized(boolean animateHide) {
        Logger.v(TAG, "updateMinimized %d anim %b", mContentMinimized != null ? mContentMinimized.hashCode() : 0, animateHide);
        hideMinimized(animateHide);
        showMinimizedIfContext();
    }

    // called when a MinimizedView is detached from a parent
    protected void onMinimizedDetached(MinimizedView view) {
        // Compared by identity, so the detach of an older, already replaced view leaves the
        // current one tracked.
        if (mContentMinimized != null && mContentMinimized == view) {
            Logger.v(TAG, "current minimized %d detached", mContentMinimized.hashCode());
            mContentMinimized = null;
        }
    }

    protected boolean minimizedViewAllowedForOrientation(int orientation) {
        // minimized view is only shown in portrait
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Shows nothing unless content_minimize is on, minimizing is allowed, the user is not DENIED
     * or DENIED_CONTENT and no web view is visible. The recent placement is then used if it was
     * not exited, or exited less than content_hide_after ago, the reverse of the stale test in
     * hideContentIfStale.
     */
    protected void showMinimizedIfContext() {
        if (!isConnected()) {
            mRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    showMinimizedIfContext();
                }
            });
        } else if (getService().isInitialized() && getOptions() != null && getOptions().getBoolean("content_minimize")) {
            UserStatus userStatus = userStatus();
            WebView engine = getWebView();
            Logger.v(TAG, "show minimized if context, allowed: %b user: %s, webView: %d shown: %b",
                    mContentMinimizedAllowed, userStatus, engine != null ? engine.hashCode() : 0, engine != null && engine.isShown());
            if (!mContentMinimizedAllowed || userStatus == UserStatus.DENIED || userStatus == UserStatus.DENIED_CONTENT ||
                    (engine != null && engine.isShown())) {
                return;
            }

            ContentManager.ContentContext context = getService().getContentManager().recentContext();
            Placement enteredPlacement = context.getPlacement();
            double exitTime = context.getExited();
            if (enteredPlacement != null && (exitTime == 0.0 ||
                    Util.currentTime() < getOptions().getDouble("content_hide_after") + exitTime)) {
                showMinimizedIfUnexpiredContent(enteredPlacement);
            }
        }
    }

    /**
     * Repeats the gating of showMinimizedIfContext and also needs a non-null location, the parent
     * activity from setMinimizedAllowed being the current activity, and a nonzero content
     * expiration still in the future. A bar for the same location is left as is; one for another
     * location is replaced.
     */
    protected synchronized void showMinimizedIfUnexpiredContent(Placement placement) {
        if (getService().isInitialized() && getOptions() != null && getOptions().getBoolean("content_minimize")) {
            double contentExpiry = getService().getContentManager().contentExpiration(placement.getLocation());
            UserStatus userStatus = userStatus();
            WebView engine = getWebView();
            Activity currentActivity = mCurrentActivity.get();
            Activity parentActivity = mContentMinimizedParentActivity.get();

            Logger.v(TAG, "show minimized if unexpired, allowed:%b user:%s webView:%d shown:%b existing:%d current:%s parent:%s expire:%.3f %s",
                    mContentMinimizedAllowed, userStatus, engine != null ? engine.hashCode() : 0, engine != null && engine.isShown(),
                    mContentMinimized != null ? mContentMinimized.hashCode() : 0, currentActivity, parentActivity, contentExpiry, placement);

            // currentActivity != parentActivity compares identity; when both weak references are
            // empty both are null and this passes, and the later parentActivity == null branch
            // stops the show.
            if (!mContentMinimizedAllowed || userStatus == UserStatus.DENIED || userStatus == UserStatus.DENIED_CONTENT ||
                    (engine != null && engine.isShown()) || placement.getLocation() == null ||
                    currentActivity != parentActivity ||
                    contentExpiry == 0.0 || Util.currentTime() >= contentExpiry) {
                return;
            }

            if (mContentMinimized != null) {
                Placement existingPlacement = (Placement) mContentMinimized.getOptions().get("_placement");
                String existingMinLocation = existingPlacement == null ? null : existingPlacement.getLocation();
                if (placement.getLocation() != null && placement.getLocation().equals(existingMinLocation)) {
                    Logger.v(TAG, "already showing minimized %d for loc %s", mContentMinimized.hashCode(), placement.getLocation());
                    return;
                }
                Logger.v(TAG, "hide existing minimized %d", mContentMinimized.hashCode());
                hideMinimized(true);
            }

            // merges default minimized options with
            // the options given to setMinimizedAllowed()
            Map<String, Object> options = getOptions().getOptionsWithPrefix("minimized_").asMap();
            // Caller params replace option defaults of the same key.
            options.putAll(mContentMinimizedOptions);

            // inject location text if there is no value supplied
            String label_text = Util.getStringFromMap(options, MINIMIZED_LABEL_TEXT, null);
            // An empty or missing label is replaced by the placement's location text when there is
            // one; a non-empty caller label is kept.
            if (label_text == null || label_text.length() == 0) {
                if (placement.getLocationText() != null) {
                    options.put(MINIMIZED_LABEL_TEXT, placement.getLocationText());
                }
            }

            // The placement travels in the view's options, so hideContentIfStale and
            // showContentForMinimized can recover its location later.
            options.put("_placement", placement);

            // Orientation is read at show time; the bar is not shown outside portrait, and no
            // later orientation change is watched here.
            int orient = mContext.getResources().getConfiguration().orientation;
            if (!minimizedViewAllowedForOrientation(orient)) {
                Logger.v(TAG, "orientation %d, can't show minimized location %s label %s",
                        orient, placement.getLocation(), label_text);
            } else if (parentActivity == null) {
                Logger.v(TAG, "activity null, can't show minimized location %s label %s",
                        placement.getLocation(), label_text);
            } else {
                // give delegate a hook to make the minimized view invisible

                if (getDelegate() != null) {
                    // The delegate sees a copy with the parent unwrapped from its WeakReference,
                    // dropped if already collected, and _placement removed. Returning false still
                    // creates the view, marked _invisible, so it is tracked without being seen,
                    // which the log reports as track.
                    Map<String, Object> uiAttrs = new HashMap<>(options);
                    Object parent = uiAttrs.remove(MINIMIZED_PARENT);
                    if (parent != null && parent instanceof WeakReference) {
                        Object parentView = ((WeakReference<?>)parent).get();
                        if (parentView != null && parentView instanceof ViewGroup) {
                            uiAttrs.put(MINIMIZED_PARENT, parentView);
                        }
                    }
                    uiAttrs.remove("_placement");
                    if (!getDelegate().shouldShowMinimizedView(placement, parentActivity, uiAttrs)) {
                        options.put("_invisible", true);
                    }
                }
                // The returned view becomes the tracked one; the log allows for a null result.
                mContentMinimized = MinimizedView.show(parentActivity, options);
                Logger.v(TAG, (Util.getBooleanFromMap(options, "_invisible", false) ? "track" : "show") +
                        " minimized %d location %s label %s",
                        mContentMinimized != null ? mContentMinimized.hashCode() : null,
                        placement.getLocation(), options.get(MINIMIZED_LABEL_TEXT));
            }
        }
    }

    /**
     * Turns a tap on the bar into a minibar context with the bar's location, or an empty string
     * when it has none, then hides the bar and dispatches. minibar is tap-only, so content opens
     * even with automatic display off; without a tracked bar nothing happens.
     */
    public synchronized void showContentForMinimized() {
        if (getService().isInitialized()) {
            WebView engine = getWebView();
            Logger.v(TAG, "showContentForMinimized %d webView %d",
                    mContentMinimized != null ? mContentMinimized.hashCode() : 0,
                    engine != null ? engine.hashCode() : 0);

            if (mContentMinimized != null) {
                Placement placement = (Placement) mContentMinimized.getOptions().get("_placement");
                String location = placement == null ? null : placement.getLocation();
                if (location == null) {
                    Logger.v(TAG, "showContentForMinimized %d no location", mContentMinimized.hashCode());
                    location = "";
                }
                hideMinimized(true);
                startOrAddContentContext(new JSONObject().put("reason", "minibar").put("location", location));
                dispatchContentIfAllowed();
            }
        }
    }

    /**
     * Notifies the delegate before hiding and then forgets the view; does nothing when no bar is
     * tracked.
     */
    protected synchronized void hideMinimized(boolean animated) {
        if (mContentMinimized != null) {
            Logger.v(TAG, "hide minimized %d", mContentMinimized.hashCode());
            if (getDelegate() != null) {
                getDelegate().shouldHideMinimizedView();
            }
            MinimizedView.hide(mContentMinimized, animated);
            mContentMinimized = null;
        }
    }

    public void shareContent(String urlString, String customDialogHeader) {
        shareContentTitle(urlString, customDialogHeader);
    }

    /**
     * Opens the system chooser for plain-text sharing; the given title goes in the subject extra
     * while the chooser title stays fixed. Does nothing for a null URL.
     */
    protected void shareContentTitle(String urlString, String dialogTitle) {
        Logger.v(TAG, "shareContent %s %s", urlString, dialogTitle );
        if (urlString != null) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, dialogTitle);
            sendIntent.putExtra(Intent.EXTRA_TEXT, urlString);

            Intent chooser = Intent.createChooser(sendIntent, "Share URL");
            // Needed because mContext is the Application, not an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(chooser);
        }
    }

    /**
     * Opens the URL the same way as launchWebExternal.
     */
    protected void launchWebDialog(String urlString) {
        launchWebExternal(urlString);
    }

    /**
     * Starts a VIEW intent from the web view's parent activity, so a web view with a parent
     * activity must exist.
     */
    protected void launchWebExternal(String urlString) {
        if (urlString != null) {
            Activity activity = getWebView().getParentActivity();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            activity.startActivity(intent);
        }
    }

    // accepts either a market link or a bare package id
    protected void launchAppStore(String urlString) {
        if (urlString != null) {
            String marketUrl = urlString.contains("market") ? urlString : "market://details?id="+urlString;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
            Activity activity = getWebView().getParentActivity();
            activity.startActivity(intent);
        }
    }

    /**
     * deepLink is used as a package name; when the package manager has no launch intent for it,
     * the store link is opened instead.
     */
    protected void launchAppOrDownload(String deepLink, String fallbackAppStoreLink) {
        PackageManager pm = mContext.getPackageManager();
        Intent appIntent = pm.getLaunchIntentForPackage(deepLink);
        if (appIntent != null) {
            mContext.startActivity(appIntent);
        } else {
            launchAppStore(fallbackAppStoreLink);
        }
    }

    /**
     * Converts the map to a standard JSON object for the delegate and wraps its reply; returns
     * null without a delegate. getInstance returns this same object, as the constructor is
     * private.
     */
    protected JSONObject swirlBridgeCallback(JSONObject jsonMap) {
        Swirl swirl = Swirl.getInstance();
        SwirlDelegate delegate = swirl.getDelegate();
        if (delegate != null) {
            return new JSONObject(delegate.onBridgeCallback(jsonMap.asStandardJSONObject()));
        }
        return null;
    }

    /**
     * Queued while disconnected, dropped when connected but uninitialized.
     */
    protected void logEventData(final String event, final String data) {
        if (!isConnected()) {
            mRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    logEventData(event, data);
                }
            });
        } else if (getService().isInitialized()) {
            getPlatform().logEvent(event, data);
        }
    }

    protected void logDebug(String string) {
        Logger.v(TAG, string);
    }

    /**
     * Null while disconnected; callers test isConnected or isInitialized on the result.
     */
    private SwirlService getService() {
        return mSwirlService;
    }

    /**
     * Dereferences the service directly, so it needs a bound service.
     */
    private Platform getPlatform() {
        return mSwirlService.getPlatform();
    }

    private Options getOptions() {
        return getPlatform().getOptions();
    }

    /**
     * Null while disconnected, so callers can use it without checking the connection.
     */
    private WebView getWebView() {
        return !isConnected() ? null : getService().getWebView();
    }

    /**
     * Queued while disconnected; showContent relies on the connected path installing the view
     * immediately, reading it back right after construction.
     */
    protected void setWebView(final WebView webView) {
        if (!isConnected()) {
            mRunnableQueue.add(new Runnable() {
                @Override
                public void run() {
                    setWebView(webView);
                }
            });
        } else {
            getService().setWebView(webView);
        }
    }

    /**
     * Needs start() to have created the tracker.
     */
    protected boolean isBackground() {
        return mActivityTracker.isBackground();
    }

    /**
     * Created minus destroyed activities seen since start registered the tracker.
     */
    protected int getActivityCount() {
        return mActivityTracker.getActivityCount();
    }

    /**
     * Receives the bound service from the binding start set up and, on loss, asks the system to
     * start the service again.
     */
    private class SwirlServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is stored before the queue is drained, so replayed methods see a
            // connection and run instead of adding to the queue being iterated.
            mSwirlService = ((SwirlService.SwirlBinder) service).getService();
            Iterator<Runnable> itr = mRunnableQueue.iterator();
            // Entries run in insertion order and are removed one by one; an exception from one
            // entry is swallowed and the rest still run. The delegate proxy is notified only after
            // the queue is empty.
            while (itr.hasNext()) {
                try {
                    itr.next().run();
                } catch (Exception ex) {
                }
                itr.remove();
            }
            if (getDelegateProxy() != null) {
                getDelegateProxy().onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the service makes later calls queue again and getters return cached values;
            // startService asks for the service to be started again, and the existing binding
            // delivers it to onServiceConnected when it runs.
            mSwirlService = null;
            mContext.startService(new Intent(mContext, SERVICE_CLASS));
            if (getDelegateProxy() != null) {
                getDelegateProxy().onDisconnected();
            }
        }
    }

    /**
     * Counts created and resumed activities. Foreground begins at the first resume after the count
     * was zero; background is declared BACKGROUND_INTERVAL after the count reaches zero and is
     * cancelled if an activity resumes first, so switching between activities publishes neither
     * event.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Zero or less makes startBackground publish the background event at once, without a
         * timer.
         */
        private long BACKGROUND_INTERVAL = 300L;
        private boolean LOG_DETAIL = false;

        private int mCreateCount;
        private int mResumeCount;
        private Runnable mRunnable;
        /**
         * Runs the delayed background check on the main looper.
         */
        private Platform.Handler mMainHandler;

        public ActivityTracker() {
            mCreateCount = 0;
            mResumeCount = 0;
            mRunnable = null;
            mMainHandler = new Platform.Handler("Swirl", Looper.getMainLooper());
        }

        protected int getActivityCount() {
            return mCreateCount;
        }

        /**
         * Still foreground while the delayed background runnable is pending. Example: the last
         * activity pauses, the count is 0 but the runnable is set, so background starts only when
         * it runs.
         */
        public boolean isBackground() {
            return mResumeCount <= 0 && mRunnable == null;
        }

        /**
         * Cancels any pending background transition; EnterForegroundEvent is published only if the
         * app had really reached background, that is, the delay had elapsed.
         */
        private void startForeground(boolean wasBackground) {
            mMainHandler.removeCallbacks(mRunnable);
            mRunnable = null;
            if (LOG_DETAIL) {
                Logger.d3(TAG, "startForeground");
            }
            if (wasBackground && isConnected() && getService().isInitialized()) {
                getPlatform().getDelegates().publish(new Platform.Events.EnterForegroundEvent());
            }
        }

        /**
         * Any earlier pending runnable is cancelled first, so only one background timer exists.
         */
        private void startBackground() {
            mMainHandler.removeCallbacks(mRunnable);
            if (LOG_DETAIL) {
                Logger.d3(TAG, "startBackground");
            }
            if (BACKGROUND_INTERVAL <= 0L) {
                mRunnable = null;
                // enter background immediately
                if (isConnected() && getService().isInitialized()) {
                    getPlatform().getDelegates().publish(new Platform.Events.EnterBackgroundEvent());
                }
            } else {
                // enter background delayed
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable clears itself before testing isBackground, which can only
                        // be true once mRunnable is null.
                        mMainHandler.removeCallbacks(mRunnable);
                        mRunnable = null;
                        if (isBackground() && isConnected() && getService().isInitialized()) {
                            getPlatform().getDelegates().publish(new Platform.Events.EnterBackgroundEvent());
                        }
                    }
                };
                mMainHandler.postDelayed(mRunnable, BACKGROUND_INTERVAL);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (LOG_DETAIL) {
                Logger.d3(TAG, "activity created %d %s", activity.hashCode(), activity.getLocalClassName());
            }
            mCreateCount++;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (LOG_DETAIL) {
                Logger.d3(TAG, "activity started %d %s", activity.hashCode(), activity.getLocalClassName());
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (LOG_DETAIL) {
                Logger.d3(TAG, "activity resumed %d %s", activity.hashCode(), activity.getLocalClassName());
            }
            // Read before the count rises. Example: one activity pauses and another resumes within
            // the interval, the runnable is still pending, wasBackground is false, so no
            // foreground event is sent.
            boolean wasBackground = isBackground();
            // Post-increment: only the 0 to 1 change starts the foreground.
            if (mResumeCount++ == 0) {
                startForeground(wasBackground);
            }

            // if other than current activity has been resumed (e.g. not reopen from background)
            // show a minimized view if allowed
            Activity cached = Swirl.this.mCurrentActivity.get();
            // Resuming the same activity keeps the bar as is; a different activity becomes current
            // and runs updateMinimized, since the bar may show only over its parent activity.
            if (!activity.equals(cached)) {
                Swirl.this.mCurrentActivity = new WeakReference<Activity>(activity);
                Logger.d2(TAG, "current activity %d %s", activity.hashCode(), activity.getLocalClassName());
                updateMinimized(true);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (LOG_DETAIL) {
                Logger.d3(TAG, "activity paused %d %s", activity.hashCode(), activity.getLocalClassName());
            }
            // Pre-decrement: only the 1 to 0 change starts the background timer.
            if (--mResumeCount == 0) {
                startBackground();
            }

            // clear the current activity when an activity other than it is paused
            if (!activity.equals(Swirl.this.mCurrentActivity.get())) {
                // With the current activity null, the next onActivityResumed treats any activity
                // as new and runs updateMinimized.
                Swirl.this.mCurrentActivity = new WeakReference<Activity>(null);
                Logger.d2(TAG, "current activity null");
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (LOG_DETAIL) {
                Logger.d3(TAG, "activity stopped %d %s", activity.hashCode(), activity.getLocalClassName());
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (LOG_DETAIL) {
                Logger.d3(TAG, "activity destroyed %d %s", activity.hashCode(), activity.getLocalClassName());
            }
            // Paired with the increment in onActivityCreated to give getActivityCount.
            mCreateCount--;
        }
    }


    /**
     * Synchronized on the class, so concurrent first calls still share one instance.
     */
    public static synchronized Swirl getInstance() {
        if (sInstance == null) {
            sInstance = new Swirl();
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way in; state is set later by start.
     */
    private Swirl() {
    }
}
