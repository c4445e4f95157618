/*
 * Hosts the SDK runtime as a sticky Android service. onCreate builds the platform and the beacon,
 * content and region managers by reflection from class objects held by Swirl. start saves the app
 * key and options to shared preferences, subscribes Swirl and its delegate proxy to the platform's
 * event bus and fetches settings. It then starts each enabled manager on the main thread,
 * publishes StartEvent and schedules the first active ping and login. When the system restarts the
 * service with a null intent, the saved key and options go back through Swirl.onServiceRestart.
 * stop tears things down in order and builds fresh components so start can run again, with
 * mInitialized guarding both.
 */
package com.briveto.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

public class SwirlService extends Service
{
    /**
     * Intent actions that onStartCommand routes to the platform's notification open and dismiss
     * handlers.
     */
    protected final static String ACTION_NOTIF_OPEN = "com.briveto.sdk.action.ACTION_NOTIF_OPEN";
    protected final static String ACTION_NOTIF_DISMISS = "com.briveto.sdk.action.ACTION_NOTIF_DISMISS";
    protected final static String EXTRA_NOTIF_ID = "com.briveto.sdk.extra.EXTRA_NOTIF_ID";
    protected final static String EXTRA_NOTIF_IMPRESSION_ID = "com.briveto.sdk.extra.EXTRA_NOTIF_IMPRESSION_ID";
    protected final static String EXTRA_NOTIF_REASON = "com.briveto.sdk.extra.EXTRA_NOTIF_REASON";
    protected final static String EXTRA_NOTIF_CONTENT = "com.briveto.sdk.extra.EXTRA_NOTIF_CONTENT";
    protected final static String EXTRA_NOTIF_TAG = "com.briveto.sdk.extra.EXTRA_NOTIF_TAG";

    private static final String TAG = "SwirlService";
    /**
     * Preference file and keys where start saves the app key and options, so a system restart can
     * read them back.
     */
    private static final String SHARED_PREF = "swirl";
    private static final String SHARED_PREF_APP_KEY = "app_key";
    private static final String SHARED_PREF_OPTIONS = "options";

    private SharedPreferences mSharedPreferences;
    private Binder mBinder;

    private Platform mPlatform;
    private BeaconManager mBeaconManager;
    private ContentManager mContentManager;
    private RegionManager mRegionManager;
    private WebView mWebView;

    /**
     * True between a start and the next stop; start acts only while it is false, while setOptions
     * and stop act only while it is true.
     */
    private boolean mInitialized;

    @Override
    public void onCreate() {
        super.onCreate();
        // OS.init receives this service as its context before OS.start runs; onDestroy calls
        // OS.stop to match.
        initOS();
        OS.start();
        mSharedPreferences = getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
        mBinder = new SwirlBinder();

        // Components
        mPlatform = newPlatform(this);
        // Each factory returns null if the configured class has no matching constructor or its
        // construction throws.
        mBeaconManager = newBeaconManager(this);
        mContentManager = newContentManager(this);
        mRegionManager = newRegionManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent means the system restarted the sticky service
        if(intent == null) {
            Logger.v(TAG, "Service restarted (%d)", hashCode());

            try {
                // Falls back to "{}" when no options were saved, which parses to an empty map.
                String appKey = mSharedPreferences.getString(SHARED_PREF_APP_KEY, "");
                JSONObject options = JSONObject.fromString(mSharedPreferences.getString(SHARED_PREF_OPTIONS, "{}"));
                Swirl.getInstance().onServiceRestart(appKey, options.asMap());
            } catch (JSONException e) {
                // If the saved options cannot be parsed, the restart is skipped, but the action
                // handling below still runs.
                Logger.e(TAG, "JSONException when parsing options");
            }
        }

        // A null intent has no action, so after a restart neither branch below matches.
        String action = intent != null ? intent.getAction() : "";
        if(ACTION_NOTIF_DISMISS.equals(action)) {
            if (getPlatform() != null)
                getPlatform().onNotificationDismiss(intent);
        } else if(ACTION_NOTIF_OPEN.equals(action)) {
            if (getPlatform() != null)
                getPlatform().onNotificationOpen(intent);
        }
        // START_STICKY asks the system to recreate the service after it is killed and to deliver a
        // null intent, which the restart branch above handles.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.v(TAG, "onDestroy (%d)", hashCode());
        // Passing false keeps personal data; stop does nothing if start never ran.
        stop(false);
        OS.stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * onBind returns this binder, so a client bound in the same process can call getService and
     * reach this instance directly.
     */
    class SwirlBinder extends Binder {
        public SwirlService getService() {
            return SwirlService.this;
        }
    }

    public void start(String appKey, Map<String, Object> userOptions) {
        // A second start while initialized is ignored along with its key and options; stop must
        // run first before a new app key can take effect.
        if (!mInitialized) {
            mInitialized = true;
            final JSONObject options = new JSONObject(userOptions);
            // apply writes in the background; onStartCommand reads these values back after a
            // sticky restart.
            mSharedPreferences
                    .edit()
                    .putString(SHARED_PREF_APP_KEY, appKey)
                    .putString(SHARED_PREF_OPTIONS, options.toString())
                    .apply();
            Swirl.getInstance().setContentAllowed(true);
            getPlatform().start(appKey);
            Logger.v(TAG, "SWIRL: start key=%s options=%s", appKey, options);

            // Start with sub-components...
            getPlatform().getDelegates().subscribe(Swirl.getInstance(), getPlatform().getMainHandler());
            // The proxy is subscribed with the extra priority argument 2, while Swirl is
            // subscribed without it; both receive events on the main handler.
            if (getDelegateProxy() != null) {
                getPlatform().getDelegates().subscribe(getDelegateProxy(), getPlatform().getMainHandler(), (short) 2);
            }

            // Generate a random user key if none is set...
            if (options.get("user_key") == null) {
                // The user key is taken from the new options first, then from the platform's
                // stored options, and only then generated as a random UUID. A stored key is not
                // copied into options, so setOptions sees no user_key and does not invalidate
                // login.
                String userKey = getOptions().getString("user_key");
                if (userKey == null) {
                    userKey = UUID.randomUUID().toString();
                    options.put("user_key", userKey);
                }
            }
            // This call must come after mInitialized is set, because setOptions does nothing while
            // the flag is false.
            setOptions(options);
            // Everything below waits until the settings request completes and is then moved onto
            // the main thread through dispatchMain.
            getPlatform().settings(new Platform.OnJSONCompletionListener() {
                @Override
                public void onComplete(final JSONObject jsonObject) {
                    getPlatform().dispatchMain(new Runnable() {
                        @Override
                        public void run() {
                            // Capture options..
                            final Options options = getOptions();

                            // Update boot receiver enabled/disabled setting...
                            Boolean enableOverride = options.exists("use_boot_receiver")
                                    ? options.getBoolean("use_boot_receiver")
                                    : null;
                            // When use_boot_receiver is absent, null is passed, and Receiver
                            // decides the setting itself.
                            Receiver.updateEnabledSetting(getApplicationContext(), enableOverride);

                            // Verify client is good... (i.e. OS version)
                            int minOSAPI = options.getInt("min_os_version");
                            // For example, a min_os_version of 21 on an API 19 device stops the
                            // service again, so no manager starts.
                            if (android.os.Build.VERSION.SDK_INT < minOSAPI) {
                                Logger.i(TAG, "Not starting, app only enabled for Android API " + minOSAPI + "+");
                                stop(false);
                            } else {
                                // Start modules as appropriate...
                                if (options.getBoolean("use_content"))
                                    getContentManager().start();
                                if (options.getBoolean("use_location"))
                                    getRegionManager().start();
                                if (options.getBoolean("use_beacons"))
                                    getBeaconManager().start();

                                // Platform after others...
                                double now = Util.currentTime();
                                // now is read before the publish, so the login delay counts from
                                // this point and not from after any work the publish sets off.
                                getPlatform().getDelegates().publish(new Platform.Events.StartEvent());

                                // Minor initial login ping delay...
                                final double loginAt = now + options.getDouble("login_at_start_delay");
                                // dispatch takes an absolute time: with now at 1000.0 and
                                // login_at_start_delay at 2.5, the ping and the optional login run
                                // at 1002.5.
                                getPlatform().dispatch(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The active ping runs every time this runnable runs;
                                        // login follows only when login_at_start is true.
                                        getPlatform().pingActive();
                                        if (options.getBoolean("login_at_start"))
                                            getPlatform().login();
                                    }
                                }, loginAt);
                            }
                        }
                    });
                }
            });
        }
    }

    public void stop(boolean removeAllPersonalData) {
        if (mInitialized) {
            Logger.v(TAG, "stopping...reset=%b", removeAllPersonalData);
            // Cleared at the start so that setOptions and any repeated stop do nothing from this
            // point on.
            mInitialized = false;

            // Unsubscribe the delegate proxy first...
            if (getDelegateProxy() != null) {
                getPlatform().getDelegates().unsubscribe(getDelegateProxy());
            }

            // The stopped platform's events reach no one, not even those the components send
            // while they stop (such as the lost location).
            getDelegates().shutdown();

            // Now with components...
            getBeaconManager().stop(removeAllPersonalData);
            // Stop order: the beacon, region and content managers first, and the platform last.
            getRegionManager().stop(removeAllPersonalData);
            getContentManager().stop(removeAllPersonalData);

            // Platform last...
            getPlatform().stop(removeAllPersonalData);

            // Recreate components...
            mPlatform = newPlatform(this);
            // Fresh instances let a later start run on new objects instead of on the platform
            // whose bus was just shut down.
            mBeaconManager = newBeaconManager(this);
            mContentManager = newContentManager(this);
            mRegionManager = newRegionManager(this);

            Logger.flush();
        }
    }

    protected Platform getPlatform() {
        return mPlatform;
    }

    /**
     * Delegates and Options are read through the current platform, so after a stop they belong to
     * the rebuilt one.
     */
    protected Delegates getDelegates() {
        return getPlatform().getDelegates();
    }

    protected Options getOptions() {
        return getPlatform().getOptions();
    }

    protected BeaconManager getBeaconManager() {
        return mBeaconManager;
    }

    protected RegionManager getRegionManager() {
        return mRegionManager;
    }

    protected ContentManager getContentManager() {
        return mContentManager;
    }

    protected WebView getWebView() {
        return mWebView;
    }

    /**
     * The proxy is held by the Swirl singleton, not by this service, and the callers here treat a
     * null proxy as having nothing to subscribe.
     */
    protected SwirlDelegateProxy getDelegateProxy() {
        return Swirl.getInstance().getDelegateProxy();
    }

    protected boolean isInitialized() {
        return mInitialized;
    }

    @SuppressWarnings("unchecked")
    private Platform newPlatform(Context context) {
        Platform platform;
        try {
            // The platform needs a constructor that takes a Context, while the managers below need
            // one that takes a SwirlService.
            Constructor platformConstructor = Swirl.PLATFORM_CLASS.getDeclaredConstructor(Context.class);
            platform = (Platform)platformConstructor.newInstance(context);
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            // Any reflection exception is caught and becomes a null result.
            platform = null;
        }
        return platform;
    }

    private BeaconManager newBeaconManager(SwirlService context) {
        BeaconManager beaconManager;
        try {
            Constructor beaconManagerConstructor = Swirl.BEACON_MANAGER_CLASS.getDeclaredConstructor(SwirlService.class);
            beaconManager = (BeaconManager) beaconManagerConstructor.newInstance(context);
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            beaconManager = null;
        }
        return beaconManager;
    }

    private RegionManager newRegionManager(SwirlService context) {
        RegionManager regionManager;
        try {
            Constructor regionManagerConstructor = Swirl.REGION_MANAGER_CLASS.getDeclaredConstructor(SwirlService.class);
            regionManager = (RegionManager) regionManagerConstructor.newInstance(context);
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            regionManager = null;
        }
        return regionManager;
    }

    private ContentManager newContentManager(SwirlService context) {
        ContentManager contentManager;
        try {
            Constructor contentManagerConstructor = Swirl.CONTENT_MANAGER_CLASS.getDeclaredConstructor(SwirlService.class);
            contentManager = (ContentManager) contentManagerConstructor.newInstance(context);
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            contentManager = null;
        }
        return contentManager;
    }

    protected void setOptions(JSONObject options) {
        if (mInitialized) {
            // Set options...
            Logger.v(TAG, "setOptions: %s", options);

            // Strip out any underscore-prefixed options...
            JSONObject safeOptions = new JSONObject();
            if (options != null) {
                for (Map.Entry<String, Object> pair : options.entrySet()) {
                    // A key whose first character is '_' is dropped, so {_debug:1, user_key:"a"}
                    // becomes {user_key:"a"}.
                    if (pair.getKey().charAt(0) != '_')
                        safeOptions.put(pair.getKey(), pair.getValue());
                }
            }

            // If user is being changed, invalidate login...
            String userKey = safeOptions.getString("user_key");
            // An absent or empty user_key never invalidates login; only a non-empty key that
            // differs from the stored one does.
            if ((userKey != null) && (userKey.length() > 0)) {
                if (!userKey.equals(getPlatform().getOptions().getString("user_key"))) {
                    Logger.v(TAG, "changing user key to (%s)", userKey);
                    getPlatform().invalidateLogin();
                }
            }

            // Set (or unset) custom user options...
            getPlatform().getOptions().setOptions(safeOptions).commit();
        }
    }

    protected void setWebView(WebView webView) {
        mWebView = webView;
    }

    /**
     * Protected so that subclasses can change how OS is set up before onCreate starts it.
     */
    protected void initOS() {
        OS.init(this);
    }
}
