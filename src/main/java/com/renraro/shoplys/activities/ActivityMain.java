/*
 * Hosts the app's main screen: a drawer layout whose container frame shows one screen fragment at
 * a time. That fragment is picked by the left navigation drawer, by intents that carry a coupon
 * id, or by coupon taps. Around the lifecycle it wires in Facebook session handling, AppsFlyer
 * install attribution and Flurry sessions, plus a profile cursor loader that rebuilds the
 * logged-in user with cards and favourites in DataManager. onCreate connects a GoogleApiClient,
 * and each onStart requests geofences through DataManager and hands them to Location Services,
 * which then starts ReceiveGeofenceNotificationService on transitions. Push registration retries
 * on a scheduler with growing delays until pushNotificationSuccessfullyRegistered cancels it.
 */
package com.renraro.shoplys.activities;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.debug.hv.ViewServer;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.components.loading.ProgressView;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.dao.SQLiteDBHelper;
import com.renraro.shoplys.data.VOShoplyCard;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.data.VOShoplyGeofence;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.fragments.screens.FragmentScreenCouponDetail;
import com.renraro.shoplys.fragments.screens.FragmentScreenUserProfileSetup;
import com.renraro.shoplys.menu.FragmentLeftNavigation;
import com.renraro.shoplys.menu.VOLeftNavigationItem;
import com.renraro.shoplys.network.NetworkManager;
import com.renraro.shoplys.network.NetworkResponseHandler;
import com.renraro.shoplys.services.ReceiveGeofenceNotificationService;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.FacebookManager;
import com.renraro.shoplys.utils.InAppMessageManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.LocationFetcher;
import com.renraro.shoplys.utils.MenuManager;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.utils.consts.ShoplyConstants;
import com.renraro.shoplys.utils.notification.AngelNotificationManager;
import com.renraro.shoplys.utils.notification.NotificationManager;
import com.renraro.shoplys.view.ViewItemCoupon;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the callback target for the drawer, coupon item views, the profile loader,
 * GoogleApiClient connection events and the result of adding geofences, through the raw
 * ResultCallback.
 */
public class ActivityMain extends FragmentActivity implements
        FragmentLeftNavigation.NavigationDrawerCallbacks,
        ViewItemCoupon.ViewItemCouponClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback {
    public static int card_count_facebook;
    LocationFetcher locFetcher;
    private DrawerLayout mDrawerLayout;
    private FragmentLeftNavigation mNavigationDrawerFragment;
    private RelativeLayout containerView;
    private ProgressView mProgressView;
    private FrameLayout mFlContainer;
    /**
     * Starts true and is set false on any successful geofence reply, before its status is checked;
     * read through isNeedInitBaseOnLocation.
     */
    private boolean mNeedInitBaseOnLocation = true;
    /**
     * -1000 stands for no drawer item chosen yet; onNavigationDrawerItemSelected and
     * setCurrentScreenIndex replace it with a menu position.
     */
    private int mCurrentScreenIndex = -1000;
    /**
     * Set by the first Back press at an empty back stack and cleared by a Handler 2000 ms later; a
     * second press while it is true finishes the activity.
     */
    private boolean mIsGonnaQuit = false;
    private UiLifecycleHelper mUiHelper;  // facebook manager
    /**
     * Every Facebook session state change reported through mUiHelper is forwarded to
     * FacebookManager.
     */
    private Session.StatusCallback mFacebookSessionStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                         Exception exception) {
            FacebookManager.getObjInstance().onFacebookSessionChanged(session, state, exception);
        }
    };
    private static final int PROFILE_LOADER_ID = 0;
    /**
     * LocationRequest.setInterval and setFastestInterval take milliseconds, so 300000 is five
     * minutes and 150000 is two and a half minutes.
     */
    private static final int UPDATE_INTERVAL_BY_SECONDS = 300000;
    private static final int FASTEST_UPDATE_INTERVAL_BY_SECONDS = 150000;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Future of the pending push registration run; only the latest one is kept, so
     * cancelPushNotificationRegistration can stop only that one.
     */
    private ScheduledFuture mScheduledPushNotificationRegistration;
    private NotificationManager mNotificationManager;
    /**
     * Passed to DataManager.loadGeofenceData when the geofence list is requested.
     */
    private static final int GEOFENCE_RADIUS = 100; // 100 meter // radious of the current location
    /**
     * Request code given to Play services error dialogs and connection resolutions, so their
     * results come back through onActivityResult with this value.
     */
    private static final int GP_CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Cleared on every onStop.
     */
    public static boolean isHotpage = false;
    /**
     * Set to the coupon detail fragment's simple class name when a coupon is opened from a list
     * item; read or replaced through getTagBackToHome and setTagBackToHome.
     */
    private String TAG_BACK_TO_HOME;
    /**
     * Set in onCreate to the newest instance and returned by getActivityMain.
     */
    private static ActivityMain objInstance;
    /**
     * Base step in seconds for push registration retries; each retry's delay is this value times
     * mPushNotificationAdditionalCount.
     */
    private int mPushNotificationDuration = 60;
    /**
     * Number of retry runs so far; it starts at 0, so the first scheduled attempt runs with no
     * delay.
     */
    private int mPushNotificationAdditionalCount = 0;
    /**
     * Blocks repeat coupon taps: set on the first tap and cleared only by resetCouponClicked.
     */
    private boolean mIsCouponClicked = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stored early so getActivityMain returns this instance for the rest of start-up,
        // including onNavigationDrawerItemSelected, which goes through it for its fragment
        // manager.
        objInstance = this;
        Log.i("Activitymain[ShoplyLifeCyle]", "onCreate");
        // Any Throwable while hiding the action bar is logged as activity code 999 with its stack
        // trace instead of stopping onCreate.
        try {
            if(getActionBar() != null ) {
                getActionBar().hide();
            }
        } catch (Throwable t) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            RegisterActivityManager.getObjInstance().addActivity("999",sw.toString());
        }
        // First launch shows the tap-to-begin flow and starts the advertising id task; later
        // launches go straight to home.
        if (ApplicationShoply.isFirstTime()) {
            NavigationManager.getObjInstance().navigateToTapToBegin();
            /** Call Advertising id fetcher**/
            DataManager.getObjInstance().new AdvertisingIdTask().execute();
        } else
            NavigationManager.getObjInstance().navigateToHome();
        // AppsFlyer gets its key from resources, is allowed to fall back to HTTP, and is told to
        // send install tracking for this launch.
        AppsFlyerLib.setAppsFlyerKey(this.getString(R.string.appsflyer));
        AppsFlyerLib.setUseHTTPFalback(true);
        AppsFlyerLib.sendTracking(getApplicationContext());
        containerView = (RelativeLayout) findViewById(R.id.splash_container_view);
        mFlContainer = (FrameLayout) findViewById(R.id.container);
        // Needs mFlContainer, found just above, to set up the drawer.
        initComponent();
        //Facebook Manager Initialisation
        mUiHelper = new UiLifecycleHelper(this, mFacebookSessionStatusCallback);
        // The helper must receive this onCreate and each later lifecycle call (resume, pause,
        // activity result, save, destroy) to keep the Facebook session in step.
        mUiHelper.onCreate(savedInstanceState);
        mNotificationManager = AngelNotificationManager.getObjInstance(); // grab push notification instance
        // Being offline at start only shows a toast; start-up continues either way.
        if (!NetworkManager.getObjInstance().isOnline()) {
            showOfflineModeDialog();// show offline dialog
        }

       // Notification-style extras: an Action with its Value goes to InAppMessageManager, and a
       // coupon id extra opens that coupon's detail screen on top of the screen chosen above.
       Intent mIntent =getIntent();
        if(mIntent!=null){
            String Action =mIntent.getStringExtra("Action");
            String Value= mIntent.getStringExtra("Value");
            if(Action!=null){
                InAppMessageManager.getObjInstance().setButtonAction(Action,Value);
            }

            //Deep Linking
            String deepLinkingCouponId = mIntent.getStringExtra("BUNDLE_KEY_DEEP_LINKING_COUPON_ID");
            // To check whether Coupon Id and fetching Coupon Details From DB and opening CouponDetails Screen
            if (deepLinkingCouponId != null) {
                String selectionClause = "couponID = ?";
                String[] couponIdMatchStr = {deepLinkingCouponId};
                // Looks the coupon up by id in the local coupon table; if no row matches, nothing
                // is opened.
                Cursor cursor = getContentResolver().query(DataContract.CouponEntry.COUPON_CONTENT_URI, null, selectionClause, couponIdMatchStr, null);
                if (cursor != null && cursor.moveToFirst()) {
                    VOShoplyCoupon deepLinkCoupon = new VOShoplyCoupon(cursor);
                    FragmentScreenCouponDetail fragmentScreenCouponDetail = new FragmentScreenCouponDetail();
                    Bundle bundle = new Bundle();
                    bundle.putString("BUNDLE_KEY_DEEP_LINKING_COUPON_ID", deepLinkingCouponId);
                    // A coupon with tag id 8 opens with the circular flag set in the fragment
                    // arguments.
                    if (deepLinkCoupon.getTagId() == 8)
                        bundle.putBoolean("BUNDLE_KEY_COUPON_IS_CIRCULAR", true);
                    fragmentScreenCouponDetail.setArguments(bundle);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.replace(R.id.container, fragmentScreenCouponDetail);
                    // Added to the back stack so Back returns from the detail to the screen
                    // underneath.
                    fragmentTransaction.addToBackStack(null);
                    cursor.close();
                    fragmentTransaction.commit();
                }
            }
        }



        // Starts the profile loader; its rows arrive in onLoadFinished, which rebuilds the
        // logged-in user.
        getSupportLoaderManager().initLoader(PROFILE_LOADER_ID, null, this);
        showProgressView(false); // Hide Progress
        // Registers the window with ViewServer for view hierarchy inspection; onDestroy removes it
        // again.
        ViewServer.get(this).addWindow(this);
        // Connects the GoogleApiClient that createGoogleLocationBasedGeofences later passes to the
        // geofencing API.
        buildGoogleApiClient();
        createLocationRequest();
        // First push registration attempt; it schedules nothing when registration is already
        // recorded as done.
        startPushNotificaitonRegistration();

        /**** Listener for AppsFlyer Conversion**/
        AppsFlyerLib.registerConversionListener(getApplicationContext() , new AppsFlyerConversionListener() {

            /**** Listener for Conversion**/
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {

                // Values are read by ShoplyConstants keys; an absent key gives null.
                String media_resource = conversionData.get(ShoplyConstants.INSTALL_MEDIA_SOURCE);
                String compaignName = conversionData.get(ShoplyConstants.INSTALL_CAMPAIGN_NAME);
                String installType = conversionData.get(ShoplyConstants.INSTALL_STATUS);
                Log.i("AppsFlyerTest", "conversion data: " + media_resource + conversionData);
                // Organic installs log code 098 and store the install type itself as the media
                // source; non-organic ones log 099 with the device id (empty when no user is
                // logged in), media source and campaign.
                if(installType.equalsIgnoreCase("Organic"))
                {
                    RegisterActivityManager.getObjInstance().addActivity("098");
                    media_resource=installType;

                }
                else if(installType.equalsIgnoreCase("Non-Organic")){
                    String deviecID = "";
                    if(DataManager.getObjInstance().getLoggedInUser() != null) {
                        deviecID = DataManager.getObjInstance().getLoggedInUser().getDeviceId();
                    }
                    RegisterActivityManager.getObjInstance().addActivity("099",deviecID,media_resource,compaignName);
                }
                // A referral id holding the literal text null is stored as an empty string, the
                // same as when the key is absent.
                String referralId = "";
                if(conversionData.containsKey(ShoplyConstants.INSTALL_REFERRAL_ID)) {
                    referralId = conversionData.get(ShoplyConstants.INSTALL_REFERRAL_ID);
                    if(referralId.equalsIgnoreCase("null")) referralId = "";
                }
                // Each value is committed synchronously to default preferences, so later readers
                // see it at once.
                PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).edit().putString(ShoplyConstants.INSTALL_MEDIA_SOURCE, media_resource).commit();
                PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).edit().putString(ShoplyConstants.INSTALL_CAMPAIGN_NAME, compaignName).commit();
                PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).edit().putString(ShoplyConstants.INSTALL_REFERRAL_ID, referralId).commit();
            }

            /**** Listener for Conversion Failure**/

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.i("AppsFlyerTest", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                Log.i("AppsFlyerTest", "error getting conversion data: " + attributionData.keySet());
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.i("AppsFlyerTest", "error getting conversion data: " + errorMessage);
            }
        });
    }

    /**
     * Runs when the activity is already alive and receives a new intent; it applies the same
     * deep-link and Action handling as onCreate, but handles the coupon id first.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("Activitymain", "onNewIntent");
        if (intent != null) {

            String deepLinkingCouponId = intent.getStringExtra("BUNDLE_KEY_DEEP_LINKING_COUPON_ID");
            // To check whether Coupon Id and fetching Coupon Details From DB and opening CouponDetails Screen
            if (deepLinkingCouponId != null) {
                String selectionClause = "couponID = ?";
                String[] couponIdMatchStr = {deepLinkingCouponId};
                Cursor cursor = getContentResolver().query(DataContract.CouponEntry.COUPON_CONTENT_URI, null, selectionClause, couponIdMatchStr, null);
                if (cursor != null && cursor.moveToFirst()) {
                    VOShoplyCoupon deepLinkCoupon = new VOShoplyCoupon(cursor);
                    FragmentScreenCouponDetail fragmentScreenCouponDetail = new FragmentScreenCouponDetail();
                    Bundle bundle = new Bundle();
                    bundle.putString("BUNDLE_KEY_DEEP_LINKING_COUPON_ID", deepLinkingCouponId);
                    if (deepLinkCoupon.getTagId() == 8)
                        bundle.putBoolean("BUNDLE_KEY_COUPON_IS_CIRCULAR", true);
                    fragmentScreenCouponDetail.setArguments(bundle);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.replace(R.id.container, fragmentScreenCouponDetail);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
            // Receive The Action and Values From Bundle
            String Action =intent.getStringExtra("Action");
            String Value= intent.getStringExtra("Value");
            //checking for null
            if(Action!=null){
                InAppMessageManager.getObjInstance().setButtonAction(Action,Value);

            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start opens a Flurry session with verbose logging; onStop ends it.
        FlurryAgent.onStartSession( this, this.getString(R.string.flurry_key));
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setLogLevel(Log.VERBOSE);
        Log.i("Activitymain[ShoplyLifeCyle]", "onStart");

        /*** Preference for Start Activity Session Time*/

        String DATE_FORMAT_REGISTER = "yyyy-MM-dd HH:mm:ss";
        // Start time of this visible session, kept as local time text in yyyy-MM-dd HH:mm:ss form
        // under ACTIVITYSESSION_START.
        SimpleDateFormat regActvy = new SimpleDateFormat(DATE_FORMAT_REGISTER);
        SharedPreferences sessionPrefs= this.getSharedPreferences("SESSION_PREFERENCE", Context.MODE_PRIVATE);
        sessionPrefs.edit().putString("ACTIVITYSESSION_START", regActvy.format(new Date())).commit();

        // Content refresh is skipped on first launch and while a Facebook registration is under
        // way, as flagged by FragmentScreenUserProfileSetup.isRegisteringViaFB.
        if (!ApplicationShoply.isFirstTime()) {
            if (FragmentScreenUserProfileSetup.isRegisteringViaFB == false) // IF fb not called
                DataManager.getObjInstance().refreshContent();
        }
        // Config rows are loaded into DataManager before the geofence request starts.
        loadConfigValue();

        Log.v("Activitymain","Call Load Retailer Data and Load Geofence Data");

        // functionlaity to load Geofence Data
        loadGeofenceData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("Activitymain[ShoplyLifeCyle]", "onResume");
        // Refreshes the shared display metrics on every resume.
        getWindowManager().getDefaultDisplay().getMetrics(ApplicationShoply.getDisplayMetrics());
        ApplicationShoply.setApplicationForeground(true);
        Session session = Session.getActiveSession();
        // Added to check valid session on FB login/Signup
        if (session != null &&
                (session.isOpened() || session.isClosed())) {

            // An opened or closed active session is passed to FacebookManager, and the registering
            // flag is cleared so the next onStart refreshes content again.
            FacebookManager.getObjInstance().onFacebookSessionChanged(session, session.getState(), null);
            FragmentScreenUserProfileSetup.isRegisteringViaFB = false;
        }
        // Purges local rows on every resume. SQL binds AND tighter than OR, so a coupon row is
        // deleted when it has expired, or when its status is not 3 and it is not a snap coupon;
        // giveaways and contests are deleted when ended or when their status is not 3.
        SQLiteDBHelper.getInstance().openDatabase().execSQL("delete from shoply_coupon where expiryDatetime < date('now') OR couponStatus !=3 AND isSnapCoupon = 'false'");
        SQLiteDBHelper.getInstance().openDatabase().execSQL("delete from shoply_giveaway where endDatetime < date('now')OR giveAwayStatus !=3");
        SQLiteDBHelper.getInstance().openDatabase().execSQL("delete from shoply_contest where endDatetime < date('now') OR contestStatus !=3");
        mUiHelper.onResume();
        /**
         * To Show the Mall Proximity Screen When User Exited from Fence and Enters into Home Page
         */
        SharedPreferences getPrefNotificationReceived = getSharedPreferences("GEOFENCE_PREFERENCES", Context.MODE_PRIVATE);
        // A geofence notification flag saved in GEOFENCE_PREFERENCES sends returning users to the
        // mall proximity screen; first-time users are not redirected, and the flag is only read
        // here.
        boolean isNotificationReceived = getPrefNotificationReceived.getBoolean("GEOFENCE_NOTIFICATION_RECEIVED", false);
        if(isNotificationReceived && !ApplicationShoply.isFirstTime()) {
            NavigationManager.getObjInstance().navigateToMallProximity();
        }

        ViewServer.get(this).setFocusedWindow(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        mUiHelper.onPause();
        Log.i("Activitymain[ShoplyLifeCyle]", "onPause");

    }

    @Override
    protected void onStop() {
        // Marks the app as in the background, flushes registered activities and sends the profile
        // update, and only then clears the shared coupon and nearby retailer lists.
        ApplicationShoply.setApplicationForeground(false);
        RegisterActivityManager.getObjInstance().registerActivity();
        DataManager.getObjInstance().sendUpdateProfile(null);
        isHotpage = false;
        Log.i("Activitymain[ShoplyLifeCyle]", "onStop");
        DataManager.couponList.clear();
        DataManager.nearMeRetailerList.clear();
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Activitymain[ShoplyLifeCyle]", "onActivityResult");
        // Every result is forwarded to the Facebook helper.
        mUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUiHelper.onDestroy();
        Log.i("Activitymain[ShoplyLifeCyle]", "onDestroy");
        ViewServer.get(this).removeWindow(this);

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("Activitymain[ShoplyLifeCyle]", "onSaveInstanceState");
        mUiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Any open progress view is hidden first. An open drawer is closed; at an empty back stack
        // the first press shows a toast and a second within 2000 ms exits; otherwise the top
        // fragment is popped.
        showProgressView(false);
        Log.i("Activitymain[ShoplyLifeCyle]", "onBackPressed");
        if (mNavigationDrawerFragment.isDrawerOpen()) { // check if menu is open
            mNavigationDrawerFragment.closeMenu();
        } else {
            int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            if (backStackCount == 0) {
                if (mIsGonnaQuit)
                    super.onBackPressed();
                else {
                    mIsGonnaQuit = true;
                    InAppMessageManager.getObjInstance().showToastMessage(getString(R.string.toast_press_again_to_quit));
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIsGonnaQuit = false;
                        }
                    }, 2000);
                }
            } else {
                // On first launch, once tap-to-begin was pressed and profile creation did not
                // fail, Back ends the first-time state and opens drawer item 0 instead of popping.
                // ProfileCreateFail defaults to true, so a missing value counts as a failure.
                if (ApplicationShoply.isFirstTime()) {
                    SharedPreferences sharedPref = ApplicationShoply.getShoplyContext().getSharedPreferences("shoply_preference",Context.MODE_PRIVATE);
                    boolean profileCreateFail = sharedPref.getBoolean("ProfileCreateFail", true);
                    SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext());
                    boolean TaptoBegin=defPref.getBoolean("TaptoBeginPressed",false);
                    if (TaptoBegin && (!profileCreateFail)) {
                        // To Reset the boolean value for FirstTime
                        ApplicationShoply.setFirstTime(false);
                        ActivityMain activityMain = getActivityMain();
                        activityMain.onNavigationDrawerItemSelected(0);
                    } else
                        super.onBackPressed();

                } else
                    super.onBackPressed();
            }
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        // Loader id 0 reads the profile table and any other id reads the retailer master table,
        // though only id 0 is started here.
        switch (id) {
            case PROFILE_LOADER_ID:
                cursorLoader = new CursorLoader(this, DataContract.ProfileMasterEntry.PROFILE_MASTER_CONTENT_URI, null, null, null, null);
                break;
            default:
                cursorLoader = new CursorLoader(this, DataContract.RetailerMasterEntry.RETAILER_MASTER_CONTENT_URI, null, null, null, null);
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case PROFILE_LOADER_ID:
                // A null or empty cursor means no profile, so the logged-in user is cleared.
                if (data != null && data.moveToFirst()) {
                    VOShoplyUser voShoplyUser = new VOShoplyUser(data);
                    /**Store last updated date time in shared prefs**/
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("SP_KEY_LAST_PROFILE_UPDATE_DATE", String
                            .valueOf(voShoplyUser.getModifiedDateTime())).commit();

                    // load favorite retailer list
                    voShoplyUser.setFavouriteRetailerList(DataManager.getObjInstance().getFavouriteRetailers());
                    // fetch cards list
                    try {
                        // If anything in this block throws, the trace is printed and the remaining
                        // steps are skipped, leaving DataManager's previous user in place. Loyalty
                        // and gift cards come from the same card table filtered by cardType, and
                        // each list is set only when it holds at least one card.
                        Cursor loyaltyCursor = getContentResolver().query(DataContract.UserProfileCardEntry.USER_PROFILE_CARD_CONTENT_URI, null, "cardType = ?", new String[]{"Loyalty"}, null);
                        if (loyaltyCursor != null && loyaltyCursor.moveToFirst()) {
                            List<VOShoplyCard> loyaltyCardList = VOShoplyCard.parseCursor(loyaltyCursor);
                            if (loyaltyCardList != null && loyaltyCardList.size() > 0) {
                                voShoplyUser.setLoyaltyCardsList(loyaltyCardList);
                            }
                        }
                        Cursor giftCursor = getContentResolver().query(DataContract.UserProfileCardEntry.USER_PROFILE_CARD_CONTENT_URI, null, "cardType = ?", new String[]{"Gift"}, null);
                        if (giftCursor != null && giftCursor.moveToFirst()) {
                            List<VOShoplyCard> giftCardList = VOShoplyCard.parseCursor(giftCursor);
                            if (giftCardList != null && giftCardList.size() > 0) {
                                voShoplyUser.setGiftCardsList(giftCardList);
                            }
                        }
                        DataManager.getObjInstance().loadFavouriteCouponList();
                        /**
                         * update the loggedin user for all update
                         **/
                        DataManager.getObjInstance().setLoggedInUser(voShoplyUser);
                        // Runs after the fully built user is set, and is followed by another push
                        // registration attempt now that a profile exists.
                        DataManager.getObjInstance().onUserProfileSetupFinished();

                        startPushNotificaitonRegistration();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    /**set loggeed in user as null When no profile is found **/

                    DataManager.getObjInstance().setLoggedInUser(null);
                }
                break;

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        /**Loader reset, so clear the logged in user.**/
        DataManager.getObjInstance().setLoggedInUser(null);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

    }

    @Override
    public void onNavigationDrawerItemSelected(final int position) {
        // position indexes MenuManager's main menu list, and that item's id also serves as the
        // fragment tag.
        mCurrentScreenIndex = position;
        if (mNavigationDrawerFragment.isDrawerOpen()) { // check if menu is open
            mNavigationDrawerFragment.closeMenu();
        }
        String tag = ((VOLeftNavigationItem) MenuManager.getObjInstance().getMainMenuList()
                .get(mCurrentScreenIndex)).getMenuItemId();
        Fragment fragment = ApplicationShoply.getMainScreen(tag);
        FragmentManager fragmentManager = getActivityMain().getSupportFragmentManager();
        // The screen fragment may already carry arguments from an earlier visit; they are cleared
        // so a drawer pick always opens it without extras.
        Bundle bundle=fragment.getArguments();
        if(bundle==null){
            bundle=new Bundle();
            fragment.setArguments(bundle);
        }
        bundle.clear();
        mNavigationDrawerFragment.setSelectedMenuIndex(position);
        getActivityMain().getFragmentManager().executePendingTransactions();
        // A fragment that is already added is left alone, so picking the current screen only
        // closes the drawer and moves the selection; otherwise the progress view is shown and the
        // container is replaced with no back stack entry.
        if (!fragment.isAdded()) {
            getActivityMain().showProgressView(true);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            fragmentTransaction.replace(R.id.container, fragment, tag);
            fragmentTransaction.show(fragment);
            fragmentTransaction.commit();
        }
    }

    public void toggleMainMenu() {
        mNavigationDrawerFragment.toggleMenu();
    }

    @Override
    public void onViewItemCouponClicked(final VOShoplyCoupon voShoplyCoupon,
                                        boolean isCircular) {
        // Only the first tap navigates; later taps are ignored until resetCouponClicked. Tag id 8
        // forces the circular view, whatever the caller passed.
        if (!mIsCouponClicked) {
            mIsCouponClicked = true;
            if (voShoplyCoupon.getTagId() == 8) isCircular = true;
            TAG_BACK_TO_HOME = FragmentScreenCouponDetail.class.getSimpleName();
            NavigationManager.getObjInstance().navigateToCouponDetail(
                    voShoplyCoupon, isCircular);
        }
    }

    public void resetCouponClicked() {
        mIsCouponClicked = false;
    }

    /**
     * Google Api Client
     *
     * @param bundle
     */

    @Override
    public void onConnected(Bundle bundle) {
       Log.v("ActivityMain", "OnConnetedMethod Called");
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable failure starts Play services' own resolution screen, and if that intent
        // cannot be sent the trace is logged as code 999; an unresolvable failure shows Play
        // services' error dialog.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, GP_CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                RegisterActivityManager.getObjInstance().addActivity("999",sw.toString());
            }
        } else {
            showGeofenceErrorDialog(connectionResult.getErrorCode());
        }
    }

    /*
    * Called with the outcome of adding the geofences to Google's location client.
    */
    @Override
    public void onResult(Result result) {
        // Outcome of the addGeofences call in createGoogleLocationBasedGeofences; success and
        // failure are both written to logcat and the geofence log, with no retry.
        Status status = result.getStatus();
        if (status.isSuccess()) {
            Log.v("ActivityMain", "Adding Geofence to Google's Location Client has completed successfully.");
            CommonUtils.getObjInstance().appendGeofenceLog("Adding Geofence to Google's Location Client has completed successfully.");
        } else {
            Log.v("ActivityMain", "Adding geofences has failed after sending geofence list to Google. result :"+result.toString());
            CommonUtils.getObjInstance().appendGeofenceLog("Adding geofences has failed after sending geofence list to Google. result :"+result.toString());
        }
    }

    /**
     * ********************************************GEOFENCE IMPLEMENTATIO USING GOOGLE API CLIENT STARTS****************************************
     */

    /*
    * Build the single instance of GoogleApiClient
    */
    private synchronized void buildGoogleApiClient() {
        // Only the location services API is added; connection success and failure come back to
        // onConnected and onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        mGoogleApiClient.connect(); // connect Google api client
    }

    /*
    * Load Geofence Data
    * */
    private void loadGeofenceData() {
        SharedPreferences getPrefGeofenceData = getSharedPreferences("GEOFENCE_PREFERENCES", Context.MODE_PRIVATE);
        getPrefGeofenceData.getBoolean("GEOFENCE_ADDED",false);
            Log.v("Activitymain", "loadGeofenceData Called");
            // Runs on every onStart, so the geofence list is requested and registered again each
            // time the activity becomes visible.
            initGoogleLocationBasedGeofencing();
    }

    private boolean isGooglePlayServicesAvailable() {
        // Returns true only when Play services is ready; otherwise it shows Play services' error
        // dialog, when one exists for the code, and returns false.
        int resultInt = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultInt == ConnectionResult.SUCCESS) {
            return true;
        } else {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultInt, this, GP_CONNECTION_FAILURE_RESOLUTION_REQUEST);
            if (dialog != null) {
                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                errorDialogFragment.setDialog(dialog);
                errorDialogFragment.show(getSupportFragmentManager(), "Location Updates");
            }
        }
        return false;
    }

    /*
     * create locaiton request object with request parameters
     */
    private void createLocationRequest() {
        mLocationRequest = LocationRequest.create();
        // Low-power priority favours battery use over accuracy.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        mLocationRequest.setInterval(UPDATE_INTERVAL_BY_SECONDS); // every five minutes
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_BY_SECONDS); // no more than 2.5 minutes
    }

    private void initGoogleLocationBasedGeofencing() {
        DataManager.getObjInstance().loadGeofenceData(GEOFENCE_RADIUS, new NetworkResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    mNeedInitBaseOnLocation = false;
                    int statusCode = jsonObject.getInt("Status");
                    // Only a Status of 200 with a non-empty Response array saves preferences and
                    // registers fences; any other status or an empty array writes nothing.
                    if (statusCode == HttpURLConnection.HTTP_OK) { // http ok
                        JSONArray geoSituationsJson = jsonObject.getJSONArray("Response");
                        Log.v("Activity Main", "The fences are being loaded from services. The total number of fences are "+geoSituationsJson.length()+".");
                        CommonUtils.getObjInstance().appendGeofenceLog("The fences are being loaded from services. The total number of fences are "+geoSituationsJson.length()+".");
                        if (geoSituationsJson.length() > 0) {
                            List<VOShoplyGeofence> shoplyGeofenceList = VOShoplyGeofence.parseJSONArray(geoSituationsJson);
                            saveGeofencesPreferences(shoplyGeofenceList); // Loading Preferneces
                            createGoogleLocationBasedGeofences(shoplyGeofenceList);
                        }
                    }
                } catch (Exception ex) {
                    // Parse and registration errors are handed to ShoplyBaseException instead of
                    // propagating out of the callback.
                    ShoplyBaseException shoplyBaseException = new ShoplyBaseException();
                    shoplyBaseException.ShoplyBaseException(ex);
                }
            }

            @Override
            public void onFail() {
                Log.v("Activity Main", "loadGeofenceData fail ");
                CommonUtils.getObjInstance().appendGeofenceLog("loadGeofenceData fail ");
            }
        });
    }

    /*
    * Save the mall ids and mall names of the geofences in preferences
    * */
    private void saveGeofencesPreferences(List<VOShoplyGeofence> shoplyGeofenceList) {
        String geofenceMallIdArray = new String();
        String geofenceMallNameArray = new String();
        int index = 0;
        // Joins ids and names with commas and no trailing comma: mall ids 4 and 7 named A and B
        // give 4,7 and A,B, with matching positions in both strings.
        for (VOShoplyGeofence shoplyGeofence : shoplyGeofenceList) {
            if (index != shoplyGeofenceList.size() - 1) {
                geofenceMallIdArray = geofenceMallIdArray + ((shoplyGeofence.getMallId()) + ",");
                geofenceMallNameArray = geofenceMallNameArray + ((shoplyGeofence.getMallName()) + ",");
            } else {
                geofenceMallIdArray = geofenceMallIdArray + (shoplyGeofence.getMallId());
                geofenceMallNameArray = geofenceMallNameArray + (shoplyGeofence.getMallName());
            }
            index++;
        }
        // Saving comma separated mall ids and names using share preferences
        SharedPreferences prefs = getSharedPreferences("GEOFENCE_KEY_MALLS", Context.MODE_PRIVATE);
        prefs.edit().putString("GEOFENCE_KEY_MALLIDS", geofenceMallIdArray).commit();
        prefs.edit().putString("GEOFENCE_KEY_MALLNAMES", geofenceMallNameArray).commit();
    }


    /*
    * Create a PendingIntent for google location geofencing
    */
    private PendingIntent getGeofencePendingIntent() {
        // Create an explicit Intent
        Intent intent = new Intent(this, ReceiveGeofenceNotificationService.class);
        // Return the PendingIntent
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /*
  * add Geofence Data To Google Locaiton Client
  * */
    private void createGoogleLocationBasedGeofences(List<VOShoplyGeofence> geoSituationList) {
        // Every fetched geofence is converted with toGeofence and sent in one request;
        // INITIAL_TRIGGER_ENTER makes Location Services fire an enter event at once for fences the
        // device is already inside.
        if (isGooglePlayServicesAvailable()) {
            // Create the geofence list of list using the list of fetched situations
            List<Geofence> googleGeofenceList = new ArrayList<>();
            for (VOShoplyGeofence voShoplyGeofence : geoSituationList) {
                googleGeofenceList.add(voShoplyGeofence.toGeofence());
            }

            // Create the GeofencingRequest(Intial transition, Googel location client) object for geofencing
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            builder.addGeofences(googleGeofenceList);
            //Add the list of geofences to Google Location Services to begin monitoring geofences

            LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, builder.build(), getGeofencePendingIntent()).setResultCallback(this);

            Log.v("ActivityMain", "The geofence lists are being added into location client.");
            CommonUtils.getObjInstance().appendGeofenceLog("The geofence lists are being added into location client.");
        } else {

            Log.v("ActivityMain", "Google Play Service is not available in current device.");
            CommonUtils.getObjInstance().appendGeofenceLog("Google Play Service is not available in current device.");
        }
    }

    /*
    * display location errors
    */
    private void showGeofenceErrorDialog(int resultInt) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultInt, this, GP_CONNECTION_FAILURE_RESOLUTION_REQUEST);
        if (dialog != null) {
            ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
            errorDialogFragment.setDialog(dialog);
            errorDialogFragment.show(getSupportFragmentManager(), "Geofence Detection");
        }
    }

    /**
     * Public and static so the fragment manager can recreate it; onCreateDialog returns the Play
     * services dialog passed in through setDialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private Dialog dialog = null;

        public void setDialog(Dialog dia) {
            dialog = dia;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return dialog;
        }
    }


    /**
     * ********************************************GEOFENCE IMPLEMENTATIO USING GOOGLE API CLIENT ENDS****************************************
     */


    /*
    * update cart Icon when geofence is triggered
    * */
    public void updateCartIcon(boolean isNotificationReceived) {
        // Broadcasts INTENT_SHOW_GEOFENCE_CART when a notification was received and
        // INTENT_HIDE_GEOFENCE_CART otherwise, through LocalBroadcastManager, so only receivers in
        // this process get it.
        if (isNotificationReceived) {
            final Intent intent = new Intent();
            intent.setAction("INTENT_SHOW_GEOFENCE_CART");
            LocalBroadcastManager.getInstance(ActivityMain.this).sendBroadcast(intent);
        } else {
            final Intent intent = new Intent();
            intent.setAction("INTENT_HIDE_GEOFENCE_CART");
            LocalBroadcastManager.getInstance(ActivityMain.this).sendBroadcast(intent);
        }
    }


    /**
     * Itilialized all UI component
     */
    private void initComponent() {
        // The drawer fragment comes from the inflated layout and is set up with the drawer and the
        // content frame, so this must run after setContentView and after mFlContainer is found.
        mNavigationDrawerFragment = (FragmentLeftNavigation) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        mDrawerLayout = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                mDrawerLayout, mFlContainer);
        mProgressView = (ProgressView) findViewById(R.id.progress_view);
    }

    private void showOfflineModeDialog() {
        // The text shown is message type 0 from LanguageExperienceManager.
        String offlineStr = LanguageExperienceManager.getObjInstance().getMsgByType(0);
        InAppMessageManager.getObjInstance().showToastMessage(offlineStr);
    }

    public static ActivityMain getActivityMain() {
        return objInstance;
    }

    /**
     * ****************************************************
     * Push Notification Registration
     * ****************************************************
     */

    private Runnable runnablePushNotificationRegistration = new Runnable() {
        @Override
        public void run() {
            // Each run raises the retry count and schedules the next attempt before registering,
            // so delays go 0, 60, 120, 180 seconds and so on until
            // pushNotificationSuccessfullyRegistered cancels the pending run.
            ++mPushNotificationAdditionalCount;
            beginPushNotificationRegistration();
            registerForPushNotification();
        }
    };

    private void startPushNotificaitonRegistration() {
        // Nothing is scheduled when the GCM preferences already record a successful registration.
        boolean isPushNotificationRegistered = mNotificationManager.getGCMPreferences(this)
                .getBoolean("pushNotificationRegistered", false);
        if (isPushNotificationRegistered == false) {
            beginPushNotificationRegistration();
        }
    }

    public void pushNotificationSuccessfullyRegistered() {
        // Records success in the notifications preferences, then cancels any pending retry.
        SharedPreferences prefs = getSharedPreferences("notifications", MODE_PRIVATE);
        prefs.edit().putBoolean("pushNotificationRegistered", true).commit();
        cancelPushNotificationRegistration();
    }

    private void cancelPushNotificationRegistration() {
        // Null before the first schedule; cancel(true) also interrupts the task if it is running.
        if (mScheduledPushNotificationRegistration != null) {
            mScheduledPushNotificationRegistration.cancel(true);
        }
    }

    private void beginPushNotificationRegistration() {
        cancelPushNotificationRegistration();
        // Each call makes a new single-thread scheduler for one delayed run of the retry runnable.
        ScheduledExecutorService scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
        mScheduledPushNotificationRegistration = scheduleTaskExecutor.schedule(runnablePushNotificationRegistration, mPushNotificationDuration * mPushNotificationAdditionalCount, TimeUnit.SECONDS);
    }

    public void registerForPushNotification() {
        // Registers in the background only when the notification manager reports that Play
        // services is available.
        if (mNotificationManager.checkGooglePlayService()) {
            mNotificationManager.registerInBackground();
        }
    }
    /******************************************************/

    public void showProgressView(boolean isShow) {
        if (isShow) {
            mProgressView.show();
        } else {
            mProgressView.hide();
        }
    }
    public void closeMenu() {
        mNavigationDrawerFragment.closeMenu();
    }

    public int getCurrentScreenIndex() {
        return mCurrentScreenIndex;
    }

    public void setCurrentScreenIndex(int mCurrentScreenIndex) {
        this.mCurrentScreenIndex = mCurrentScreenIndex;
    }

    public boolean isNeedInitBaseOnLocation() {
        return mNeedInitBaseOnLocation;
    }

    public String getTagBackToHome() {
        return TAG_BACK_TO_HOME;
    }

    public void setTagBackToHome(String tagBackToHome) {
        this.TAG_BACK_TO_HOME = tagBackToHome;
    }

    /**
     * Takes a SHA digest of each signing certificate of the installed package and logs it as
     * Base64; lookup or digest errors are logged as activity code 999.
     */
    private void printKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.renraro.shoplys", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("KeyHash:", e.toString());
            String stackTrace = Log.getStackTraceString(e);
            RegisterActivityManager.getObjInstance().addActivity("999",stackTrace);
        } catch (NoSuchAlgorithmException e) {
            Log.e("KeyHash:", e.toString());
            String stackTrace = Log.getStackTraceString(e);
            RegisterActivityManager.getObjInstance().addActivity("999",stackTrace);
        }
    }



    private void loadConfigValue(){
        // moveToNext on a fresh cursor moves to its first row, so an empty config table leaves
        // DataManager's config as it was.
        Cursor VOShoplyConfigCursor = ApplicationShoply.getShoplyContext().getContentResolver().query(DataContract.ConfigParameterMasterEntry.CONFIG_PARAMETER_MASTER_CONTENT_URI, null, null, null, null);
        if (VOShoplyConfigCursor != null && VOShoplyConfigCursor.moveToNext()) {
            DataManager.getObjInstance().loadConfigMaster(VOShoplyConfigCursor);
        }
    }

}
