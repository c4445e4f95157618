/*
 * Manages a client's traffic with a remote API and its analytics uploads, with a single background
 * looper thread as the common execution context. start opens logging, a FileStore and Options,
 * subscribes to its own Delegates and finally allows API calls. Every request goes through
 * makeRequest and sendRequest, which queue it while offline or while a login is pending;
 * processQueuedRequests replays the queue on login or reconnect. Single-permit semaphores
 * serialize login (mLoginLock) and event uploads (mSenderLock). Responses become JSONObjects whose
 * error field drives the retry helpers. Events collect in mEvents, are written to events.* files
 * and are sent one file at a time by startEventSenderIfNecessary.
 */
package com.briveto.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;

public class Platform implements OS.Reachability.OnConnectivityChangeListener {
   private static final String TAG = "Platform";

   /**
    * Option keys for values this class writes itself, as opposed to server settings such as
    * api_host that are read by plain string keys.
    */
   private static final String ACTIVE_DAYS = "active_days";
   private static final String INSTALL_DATE = "install_date";
   private static final String INSTALL_VERSION = "install_version";
   private static final String LAST_ACTIVE_DATE = "last_active_date";
   private static final String LAST_EVENT_BATCH = "last_event_batch";
   protected static final String LAST_LOCATION = "last_location";
   private static final String LOGIN_DEVICE_BOOT = "login_device_boot";
   private static final String LOGIN_DEVICE_NAME = "login_device_name";
   private static final String LOGIN_EXPIRATION = "login_expiration";
   private static final String SETTINGS_EXPIRATION = "settings_expiration";

   /**
    * Directory name used both for the release-build log file and for the FileStore.
    */
   private static final String SWIRL_DIR = "swirl";

   /**
    * Event types passed through Delegates.publish; those with fields carry the new location, the
    * connectivity flag or the notification Intent to subscribers.
    */
   public static class Events {
      public static class EnterBackgroundEvent extends Delegates.Event {}
      public static class EnterForegroundEvent extends Delegates.Event {}
      public static class LocationChangeEvent extends Delegates.Event {
         public Location location;
         public LocationChangeEvent(Location location) {
            this.location = location;
         }
      }
      public static class LoginEvent extends Delegates.Event {}
      public static class LoginFailedEvent extends Delegates.Event {}
      public static class OptionsChangeEvent extends Delegates.Event {}
      public static class ConnectivityChangeEvent extends Delegates.Event {
         public boolean connected;
         public ConnectivityChangeEvent(boolean connected) {
            this.connected = connected;
         }
      }
      public static class OpenNotificationEvent extends Delegates.Event {
         public Intent intent;
         public OpenNotificationEvent(Intent intent) {
            this.intent = intent;
         }
         @Override
         public short getVisibility() {
            return 1;
         }
      }
      public static class DismissNotificationEvent extends Delegates.Event {
         public Intent intent;
         public DismissNotificationEvent(Intent intent) {
            this.intent = intent;
         }
         @Override
         public short getVisibility() {
            return 1;
         }
      }
      public static class StartEvent extends Delegates.Event {}
   }

   /**
    * Wraps android.os.Handler so that an exception thrown by a posted Runnable or message is
    * logged instead of propagating and ending the looper's thread; mTag only labels the log line.
    */
   protected static class Handler extends android.os.Handler {
      private final String mTag;

      public Handler(String tag, Looper looper) {
         super(looper);
         mTag = tag;
      }

      @Override public void dispatchMessage(Message msg) {
         try {
            super.dispatchMessage(msg);
         } catch (Exception ex) {
            // Stack traces are printed only in debug builds; the summary line below is logged in
            // every build.
            if (Util.isDebug()) {
               ex.printStackTrace();
            }
            Logger.e(mTag, "Handler caught uncaught exception: " + ex + "\n" +
               "message: " + ex.getMessage() + "\n" +
               "cause: " + ex.getCause());
         }
      }
   }

   /**
    * Codes compared against the error field of responses. ERROR_OS_ERROR and ERROR_UNKNOWN are
    * also produced locally by handleResponse and errorCode, and ERROR_NONE is the only value
    * treated as success.
    */
   protected static final int ERROR                       =  9000;
   protected static final int ERROR_BEACON_UNAVAILABLE    =  9202;
   protected static final int ERROR_INCORRECT_SHARD       =  9007;
   protected static final int ERROR_INVALID_APPLICATION   =  9002;
   protected static final int ERROR_INVALID_BEACON        =  9203;
   protected static final int ERROR_INVALID_METHOD        =  9001;
   protected static final int ERROR_INVALID_PAYLOAD       =  9201;
   protected static final int ERROR_INVALID_SESSION       =  9008;
   protected static final int ERROR_INVALID_USER_KEY      =  9005;
   protected static final int ERROR_LOGIN                 =  9100;
   protected static final int ERROR_MAX_DAILY_USERS       =  9103;
   protected static final int ERROR_MAX_TOTAL_OPTIN       =  9101;
   protected static final int ERROR_MAX_TOTAL_USERS       =  9102;
   protected static final int ERROR_MISSING_PROPERTY      =  9003;
   protected static final int ERROR_NONE                  =     0;
   protected static final int ERROR_OS_ERROR              = -1000;
   protected static final int ERROR_UNKNOWN               =    -1;
   protected static final int ERROR_UNKNOWN_TABLE         =  9004;

   /**
    * Gate checked by login, checkSessionState, processQueuedRequests and response delivery. It is
    * set true at the end of start and false on ERROR_INVALID_APPLICATION.
    */
   protected boolean mAllowApiCalls;
   /**
    * Number of batches sent in the current sender round. It is compared with
    * ping_event_batch_per_sender to pace uploads, and reset on a forced flush or once the sender
    * delay has passed.
    */
   protected int mBatchesSent;
   protected Context mContext;
   protected Delegates mDelegates;
   protected Handler mHandler;
   protected Handler mMainHandler;
   protected OS.Http mHttp;
   /**
    * Location last added to mLocationChanges, used as the reference for the
    * ping_location_threshold distance check; separate from mLocation, the current location.
    */
   protected Location mLastLoggedLocation;
   protected Location mLocation;
   protected Options mOptions;
   protected OS.Reachability mReachability;
   /**
    * Single-permit semaphores. mLoginLock is held from login until processLoginResponse handles
    * the reply, and mSenderLock from startEventSenderIfNecessary until a batch finishes, so at
    * most one login and one event upload run at a time.
    */
   protected Semaphore mLoginLock;
   protected Semaphore mSenderLock;
   /**
    * Requests held while offline or forced to wait for a login; processQueuedRequests drains it
    * under the instance lock.
    */
   protected Queue<OS.Http.Request> mRequestQueue;
   /**
    * Keys of the event files chosen for the current sender round, sent from the head of the list;
    * null when no round is in progress.
    */
   protected List<String> mBatchesPending;
   /**
    * In-memory events not yet written to a file, and location entries not yet pinged. Both may be
    * null and are recreated on demand.
    */
   protected JSONArray mEvents;
   protected JSONArray mLocationChanges;
   /**
    * UTC day formatter, so pingActive counts one active day per UTC calendar day whatever the
    * device time zone.
    */
   private SimpleDateFormat mDateFormat;
   protected String mApiHost;
   protected String mApplicationKey;
   /**
    * Timeouts and delays in seconds, refreshed from options in onOptionsChange.
    */
   protected double mApiTimeout;
   protected double mLoginDelay;
   protected FileStore mFileStore;

   /**
    * One looper thread shared by every Platform instance; getHandlerThread creates it lazily.
    */
   protected static HandlerThread sHandlerThread;

   public abstract static class OnJSONCompletionListener {
      public abstract void onComplete(JSONObject result);
   }

   public abstract static class OnBitmapCompletionListener {
      public abstract void onComplete(Bitmap bitmap);
   }

   /**
    * Only wires up helpers. Options, the file store and logging are not ready until start runs, so
    * getOptions returns null before then.
    */
   public Platform(Context context) {
      mContext = context;
      mHttp = OS.getHttp();
      mReachability = OS.getReachability();
      // mHandler runs on the shared background thread and backs dispatch, Delegates and response
      // handling; mMainHandler posts to the UI thread.
      mHandler = new Handler(TAG, getHandlerThread().getLooper());
      mMainHandler = new Handler(TAG, Looper.getMainLooper());
      mDelegates = new Delegates(mHandler);
      mRequestQueue = new LinkedList<OS.Http.Request>();
      mLoginLock = new Semaphore(1);
      mSenderLock = new Semaphore(1);
      mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
   }

   protected Delegates getDelegates() {
      return mDelegates;
   }

   protected FileStore getFileStore() {
      return mFileStore;
   }

   protected Options getOptions() {
      return mOptions;
   }

   protected boolean isBackground() {
      return Swirl.getInstance().isBackground();
   }

   protected Location getLocation() {
      return mLocation;
   }

   protected Swirl.NetworkStatus getNetworkStatus() {
      return mReachability.getNetworkStatus();
   }

   protected CookieStore getCookieStore() {
      return mHttp.getCookieStore();
   }

   protected Looper getLooper() {
      return getHandlerThread().getLooper();
   }

   protected Handler getMainHandler() {
      return mMainHandler;
   }

   /**
    * Order matters: the FileStore and Options must exist before onOptionsChange, the location
    * restore and the event and ping loads read them. API calls are allowed only at the end, so on
    * a first start the event sender triggered by dbgEvent is refused by checkSessionState.
    */
   protected Platform start(String applicationKey) {
      mApplicationKey = applicationKey;

      // enable logging
      String logName = Util.getApplicationIdentifier(mContext) + ".swirl.txt";
      // Stays null when the files directory is unavailable; in release builds Logger.init is still
      // called with that null path.
      File path = null;

      if (Util.isDebug()) {
         // put a debug build under the app's external folder
         path = new File(mContext.getExternalFilesDir(null), logName);
         Logger.init(mContext.getApplicationContext(), path,
               Logger.LogLevel.DEBUG3, true, isBackground());
      } else {
         File filesdir = mContext.getFilesDir();
         if (filesdir != null) {
            File dir = new File(filesdir, SWIRL_DIR);
            path = new File(dir, logName);
         }
         Logger.init(mContext.getApplicationContext(), path,
               Logger.LogLevel.WARNING, false, isBackground());
      }

      // A permit still held from before a stop would block login or event sending forever.
      // Releasing only when none is available keeps each semaphore at one permit.
      if (mLoginLock.availablePermits() == 0) {
         mLoginLock.release();
      }

      if (mSenderLock.availablePermits() == 0) {
         mSenderLock.release();
      }

      getDelegates().subscribe(this);

      // persistent storage
      mFileStore = new FileStore(SWIRL_DIR, mApplicationKey != null ? mApplicationKey.getBytes() : new byte[]{}, mContext);
      // Options is built over the FileStore created just above and publishes its changes through
      // mDelegates.
      mOptions = new Options(mFileStore, mDelegates);
      // Called directly because no OptionsChangeEvent has been published yet; it applies the log
      // settings, timeouts, login delay and API host.
      onOptionsChange(new Events.OptionsChangeEvent());

      // restore values
      mLocation = JSONObject.toLocation(mOptions.getJSONObject(LAST_LOCATION));

      // Restores the location entries and any partly filled event array left on disk by a previous
      // run.
      loadPingsIfNecessary();
      loadEventsIfNecessary();

      // Records whether the process started in the background or the foreground; it is logged only
      // when debug_events is on.
      String tag = "app_start_" + (isBackground() ? "background" : "foreground");
      dbgEvent(tag, null);

      mReachability.setOnConnectivityChangeListener(this);
      Logger.d(TAG, "network status " + getNetworkStatus());

      // Removing the login expiration forces the next API call that goes through checkSessionState
      // to log in again.
      if (!isBackground() && getOptions().getBoolean("invalidate_login_on_start")) {
         Logger.v(TAG, "invalidating login on foreground start");
         invalidateLogin();
      }

      setAllowApiCalls(true);
      return this;
   }

   /**
    * Detaches the listeners and drops pending runnables. When clear is set it also wipes cookies
    * and passes the flag on to Options.stop. mAllowApiCalls is left unchanged.
    */
   protected void stop(boolean clear) {
      if (clear) {
         mHttp.getCookieStore().clear();
      }
      if (mReachability != null) {
         mReachability.setOnConnectivityChangeListener(null);
      }
      if (mOptions != null) {
         mOptions.stop(clear);
      }
      getDelegates().unsubscribe(this);
      // Although the thread is shared, removeCallbacksAndMessages on this handler removes only
      // messages targeted at this handler.
      mHandler.removeCallbacksAndMessages(null);
   }

   /**
    * dispatch posts to the shared background handler; dispatchMain posts to the main thread.
    */
   protected void dispatch(Runnable runnable) {
      mHandler.post(runnable);
   }

   protected void dispatchMain(Runnable runnable) {
      mMainHandler.post(runnable);
   }

   /**
    * at is an absolute time in seconds. It is scaled to milliseconds and the current wall-clock
    * time is subtracted to get the delay, so at = now + 15 gives roughly 15000 ms. A time already
    * past gives a negative delay, which posts at once.
    */
   protected void dispatch(Runnable runnable, double at) {
      mHandler.postDelayed(runnable, (long)(at * 1000) - System.currentTimeMillis());
   }

   protected void dispatchMain(Runnable runnable, double at) {
      mMainHandler.postDelayed(runnable, (long)(at * 1000) - System.currentTimeMillis());
   }

   /**
    * Cancellation matches by Runnable identity, so the caller must pass the same instance that was
    * posted.
    */
   protected void dispatchCancel(Runnable runnable) {
      mHandler.removeCallbacks(runnable);
   }

   protected void dispatchMainCancel(Runnable runnable) {
      mMainHandler.removeCallbacks(runnable);
   }

   /**
    * Builds the common request parameters. status adds the user, Bluetooth and location statuses
    * plus 0/1 flags, each 1 only when its status string equals the OK value. device merges device
    * and app info from Util.
    */
   private JSONObject baseArgs(boolean device, boolean status) {
      Swirl swirl = Swirl.getInstance();
      final JSONObject args = new JSONObject()
         .put("application_key", mApplicationKey)
         .put("user_key", getOptions().getString("user_key"))
         .put("sdk_version", "2.5.2");
      if (status) {
         args.put("user_status", getOptions().getString("user_status"))
            .put("bluetooth_status", swirl.bluetoothStatus())
            .put("location_status", swirl.locationStatus())
            .put("opt_in", Swirl.UserStatus.OK.toString().equals(args.getString("user_status")) ? 1 : 0)
            .put("bluetooth", Swirl.ConfigStatus.OK.toString().equals(args.getString("bluetooth_status")) ? 1 : 0)
            .put("location", Swirl.ConfigStatus.OK.toString().equals(args.getString("location_status")) ? 1 : 0);
      }
      if (device) {
         args.putAll(Util.getDeviceInfo(mContext));
         args.putAll(Util.getAppInfo(mContext));
      }
      return args;
   }

   protected synchronized void setAllowApiCalls(boolean allowApiCalls) {
      mAllowApiCalls = allowApiCalls;
   }

   /**
    * A new location 0 m from the stored one is ignored, and so is null when nothing is stored.
    * Otherwise the value is kept, persisted under LAST_LOCATION (or removed when null) and
    * published as a LocationChangeEvent. distance stays -1 when either side is null and is only
    * logged.
    */
   protected synchronized void setLocation(Location location) {
      if (location != null && location.getTime() <= 0) {
         // default a missing timestamp to the current time
         location.setTime(System.currentTimeMillis());
      }
      float distance = -1;
      if (mLocation != null) {
         if (location != null) {
            distance = mLocation.distanceTo(location);
            if (distance == 0) {
               return;
            }
         }
      }
      else {
         if (location == null) {
            return;
         }
      }
      Logger.v(TAG, "setLocation %s (distance=%f)", location, distance);
      mLocation = location;
      if (location != null) {
         getOptions().setOptions(new JSONObject()
            .put(LAST_LOCATION, JSONObject.fromLocation(location)))
            .commit(false);
      }
      else {
         getOptions().removeOptions(LAST_LOCATION).commit(false);
      }

      getDelegates().publish(new Events.LocationChangeEvent(location));
   }

   /**
    * Only a change of status is persisted and sent. Sending also needs a valid login or the
    * login_at_start option; otherwise the stored status goes out with the next login, because
    * baseArgs includes user_status.
    */
   protected synchronized void setUserStatus(final Swirl.UserStatus userStatus) {
      Logger.v(TAG, "setUserStatus %s", userStatus);
      Swirl.UserStatus prev = Swirl.UserStatus.fromString(getOptions().getString("user_status"));
      if (prev != userStatus) {
         getOptions().setOptions(new JSONObject().put("user_status", userStatus)).commit();
         if (loginValid() || getOptions().getBoolean("login_at_start")) {
            sendUserStatus(userStatus);
         }
      }
   }

   /**
    * checkSessionState starts a login when needed. force is then true, so the request is queued
    * and sent only when onLogin drains the queue. ERROR_INVALID_SESSION invalidates the login and
    * calls this method again; other results are dropped.
    */
   private synchronized void sendUserStatus(final Swirl.UserStatus userStatus) {
      if (checkSessionState()) {
         makeRequest("/mobile/optin", new JSONObject().put("user_status", userStatus), null,
                     !loginValid(), mApiTimeout, new OnJSONCompletionListener() {
            @Override public void onComplete(final JSONObject result) {
               Runnable retry = new Runnable() {
                  @Override public void run() {
                     sendUserStatus(userStatus);
                  }
               };
               handlePlatformRetry(result, retry);
            }
         });
      }
   }

   /**
    * Compares against a copy of the stored user_info. An empty map removes the stored value
    * instead of storing an empty object.
    */
   protected synchronized void setUserInfo(final Map<String, Object> map) {
      final JSONObject userInfo = new JSONObject(map);
      Logger.v(TAG, "setUserInfo %s", userInfo);
      final JSONObject prev = new JSONObject(getOptions().getJSONObject("user_info"));
      if (!prev.equals(userInfo)) {
         if (userInfo.isEmpty()) {
            getOptions().removeOptions("user_info").commit(false);
         }
         else {
            getOptions().setOptions(new JSONObject().put("user_info", userInfo)).commit(false);
         }
         if (loginValid() || getOptions().getBoolean("login_at_start")) {
            sendUserInfo(userInfo);
         }
      }
   }

   /**
    * Uses the same queue-until-login and invalid-session retry as sendUserStatus; each info entry
    * becomes a query parameter.
    */
   private synchronized void sendUserInfo(final JSONObject userInfo) {
      if (checkSessionState()) {
         makeRequest("/mobile/update_user_info", userInfo, null, !loginValid(), mApiTimeout, new OnJSONCompletionListener() {
            @Override public void onComplete(final JSONObject result) {
               Runnable retry = new Runnable() {
                  @Override public void run() {
                     sendUserInfo(userInfo);
                  }
               };
               handlePlatformRetry(result, retry);
            }
         });
      }
   }

   /**
    * No retry handling here: the listener gets the raw result, including ERROR_INVALID_SESSION,
    * and is not called at all when checkSessionState refuses.
    */
   protected synchronized void setDeviceOptions(final JSONObject options, final OnJSONCompletionListener listener) {
      if (checkSessionState()) {
         makeRequest("/mobile/update_device", options, null, !loginValid(),
                     mApiTimeout, new OnJSONCompletionListener() {
            @Override public void onComplete(JSONObject result) {
               if (listener != null) {
                  listener.onComplete(result);
               }
            }
         });
      }
   }

   /**
    * Refusals publish LoginFailedEvent, which clears the request queue. When a login already holds
    * mLoginLock, this call does nothing and publishes no event.
    */
   protected synchronized void login() {
      if (mApplicationKey == null) {
         Logger.v(TAG, "onLoginFailed: no application key");
         getDelegates().publish(new Events.LoginFailedEvent());
      }
      else if (!mAllowApiCalls) {
         Logger.v(TAG, "onLoginFailed: allowApiCalls == false");
         getDelegates().publish(new Events.LoginFailedEvent());
      }
      else if (mLoginLock.availablePermits() == 0) {
         Logger.d(TAG, "login already in flight, returning");
      }
      else {
         // If interrupted while acquiring, no permit is held and the method returns without
         // publishing anything.
         try {
            mLoginLock.acquire();
         }
         catch (InterruptedException e) {
            return;
         }

         // Cookies for the exact current host plus an unexpired login let the session be reused
         // without a request. The permit is released before LoginEvent is published.
         if (loginValid() && cookiesForDomain(mApiHost).size() > 0) {
            // we have a valid session, no need to login
            mLoginLock.release();
            Logger.v(TAG, "logging in using cookies for domain: %s", mApiHost);
            getDelegates().publish(new Events.LoginEvent());
         }
         else {
            // The login sends device and status fields, the user info serialized as a single
            // string, and build identifiers.
            final JSONObject args = baseArgs(true, true)
               .put("user_info", new JSONObject(getOptions().getJSONObject("user_info")).toString())
               .put("sdk_build", "2.5.2 (21389r)")
               .put("sdk_timestamp", "2015-07-10T11:58:57-04:00");

            // the advertising id lookup may fail; login goes on without it
            try {
               AdvertisingId.AdInfo info = AdvertisingId.getAdvertisingIdInfo(mContext);
               // The identifier is added only when limit-ad-tracking is off.
               if (!info.isLimitAdTrackingEnabled()) {
                  args.put("advertising_identifier", info.getId());
               }
            } catch (Exception ex) { }

            // The device name and boot time at login are saved so that checkSessionState can end
            // the session after a reboot or a device-name change.
            getOptions().setOptions(new JSONObject()
                  .put(LOGIN_DEVICE_NAME, args.get("device_name"))
                  .put(LOGIN_DEVICE_BOOT, Util.getBootTime()))
               .commit(false);

            // force is false, so the login is sent now, or queued only when offline. The lock
            // stays held until processLoginResponse runs. If a queued login expires, its listener
            // gets null, which reaches the default branch and releases the lock.
            makeRequest("/mobile/login", args, null, false, mApiTimeout, new OnJSONCompletionListener() {
               @Override public void onComplete(JSONObject result) {
                  processLoginResponse(result);
               }
            });
         }
      }
   }

   /**
    * Retries come first. An invalid session logs in again and resends, and an error with a
    * positive request_retry_seconds schedules a resend. Only otherwise does the listener see the
    * result.
    */
   protected void beacon(final JSONObject args, final OnJSONCompletionListener listener) {
      if (checkSessionState()) {
         makeRequest("/mobile/beacon", args, null, !loginValid(),
                     mApiTimeout, new OnJSONCompletionListener() {
            @Override public void onComplete(final JSONObject result) {
               Runnable retry = new Runnable() {
                  @Override public void run() {
                     beacon(args, listener);
                  }
               };
               if (!handlePlatformRetry(result, retry) &&
                   !handleRetryDelay(result, retry)) {
                  if (listener != null) {
                     listener.onComplete(result);
                  }
               }
            }
         });
      }
   }

   /**
    * Location defaults to 0.0 when none is known, and the caller's args are merged after the fixed
    * fields. The retry resends the original args, so the fixed fields are rebuilt with current
    * values.
    */
   protected void content(final JSONObject args, final OnJSONCompletionListener listener) {
      if (checkSessionState()) {
         final JSONObject finalArgs = new JSONObject()
            .put("user_status", getOptions().getString("user_status"))
            .put("model_info", Util.getModelInfo())
            .put("browser", "android")
            .put("background", isBackground())
            .put("longitude", mLocation != null ? mLocation.getLongitude() : 0.0)
            .put("latitude", mLocation != null ? mLocation.getLatitude() : 0.0);

         finalArgs.putAll(args);

         // demo_code is sent only when that option exists.
         if (getOptions().exists("demo_code")) {
            finalArgs.put("demo_code", getOptions().getString("demo_code"));
         }
         makeRequest("/mobile/content", finalArgs, null, !loginValid(), mApiTimeout, new OnJSONCompletionListener() {
            @Override public void onComplete(JSONObject result) {
               Runnable retry = new Runnable() {
                  @Override public void run() {
                     content(args, listener);
                  }
               };
               // An ERROR_UNKNOWN result, which covers empty or unparsable bodies, is retried
               // after 15 seconds without calling the listener.
               if (!handlePlatformRetry(result, retry) &&
                   !handleUnknownRetry(result, retry)) {
                  if (listener != null) {
                     listener.onComplete(result);
                  }
               }
            }
         });
      }
   }

   /**
    * Coordinates are rounded with the rounded_coordinate_format option; for example, a format of
    * %.2f turns 40.7128 into 40.71. The request goes to the config- prefixed host built from
    * api_host, not to the shard host in mApiHost.
    */
   protected void regions(Location location, OnJSONCompletionListener listener) {
      String format = getOptions().getString("rounded_coordinate_format");
      String lat = String.format(Locale.US, format, location.getLatitude());
      String lng = String.format(Locale.US, format, location.getLongitude());
      Uri.Builder builder = new Uri.Builder().scheme("https")
         .authority("config-" + getOptions().getString("api_host"))
         .path("mobile/regions")
         .appendQueryParameter("application_key", mApplicationKey)
         .appendQueryParameter("sdk_version", "2.5.2")
         .appendQueryParameter("platform", "android")
         .appendQueryParameter("longitude", lng)
         .appendQueryParameter("latitude", lat);
      // The absolute-URI overload adds no timestamp or api_request tag, so a queued regions
      // request keeps its own host.
      makeRequest(builder.build(), null, null, false, mApiTimeout, listener);
   }

   /**
    * Any exception while building the URI or making the request reports a null bitmap to the
    * listener immediately.
    */
   protected void notificationImage(String url, OnBitmapCompletionListener listener) {
      try {
         Uri uri = Uri.parse(getOptions().getString("cdn")).buildUpon()
            .path("api/" + url).build();
         // Uses notification_image_timeout instead of mApiTimeout.
         makeRequest(uri, null, null, false, getOptions().getDouble("notification_image_timeout"), listener);
      }
      catch (Exception ex) {
         Logger.e(TAG, "Could not get notification image: " + ex);
         listener.onComplete(null);
      }
   }

   /**
    * Throttled by SETTINGS_EXPIRATION: within the window the listener gets null at once. Before
    * the request, the expiration is pushed 60 seconds ahead, so calls made while it is in flight
    * or after it fails are skipped; for example, a call at 1000 sets 1060, and a call at 1030
    * returns null. Success replaces the value with now plus the expiration option.
    */
   protected void settings(final OnJSONCompletionListener listener) {
      double now = Util.currentTime();
      if (now > getOptions().getDouble(SETTINGS_EXPIRATION)) {
         Logger.d(TAG, "settings expiration now=%.3f expiration=%.3f", now, getOptions().getDouble(SETTINGS_EXPIRATION));
         Uri.Builder builder = new Uri.Builder().scheme("https")
            .authority("config-" + getOptions().getString("api_host"))
            .path("mobile/settings")
            .appendQueryParameter("application_key", mApplicationKey)
            .appendQueryParameter("sdk_version", "2.5.2")
            .appendQueryParameter("platform", "android");
         getOptions().setOptions(new JSONObject().put(SETTINGS_EXPIRATION, now + 60));
         // A zero or negative settings_timeout falls back to mApiTimeout.
         double timeout = getOptions().getDouble("settings_timeout");
         if (timeout <= 0) {
            timeout = mApiTimeout;
         }
         makeRequest(builder.build(), null, null, false, timeout, new OnJSONCompletionListener() {
            @Override public void onComplete(JSONObject result) {
               if (errorCode(result) == Platform.ERROR_NONE) {
                  JSONObject settings = result.getJSONObject("application");
                  // The expiration argument is evaluated after setServerOptions returns, so it
                  // reads any expiration value that call stored.
                  getOptions().setServerOptions(settings, true)
                     .setOptions(new JSONObject().put(SETTINGS_EXPIRATION,
                           Util.currentTime() + getOptions().getDouble("expiration")))
                     .commit();
               }
               if (listener != null) {
                  listener.onComplete(result);
               }
            }
         });
      }
      else if (listener != null) {
         listener.onComplete(null);
      }
   }

   /**
    * Sends the JSON arguments as the request body to the URL stored under key. Values not starting
    * with http are ignored, and with no listener the response goes nowhere.
    */
   private void ping(String key, JSONObject baseArgs) {
      String url = getOptions().getString(key);
      if (url != null && url.startsWith("http")) {
         try {
            Uri uri = Uri.parse(url);
            makeRequest(uri, null, baseArgs.toString().getBytes(), false, mApiTimeout, null);
         }
         catch (Exception ex) {
            Logger.e(TAG, "Could not ping: " + ex);
         }
      }
   }

   /**
    * Counts at most one active day per UTC date. The first call of a new day bumps ACTIVE_DAYS
    * (for example from 4 to 5), records the date and pings. When the stored install version
    * differs from this build's, the install version and date are first set to today.
    */
   protected synchronized void pingActive() {
      String now = mDateFormat.format(new Date());
      String url = getOptions().getString("ping_active");
      if (url != null && url.startsWith("http")) {
         if (!now.equals(getOptions().getString(LAST_ACTIVE_DATE))) {
            if (!"2.5.2".equals(getOptions().getString(INSTALL_VERSION))) {
               getOptions().setOptions(new JSONObject()
                  .put(INSTALL_VERSION, "2.5.2")
                  .put(INSTALL_DATE, now));
            }
            getOptions().setOptions(new JSONObject()
                  .put(LAST_ACTIVE_DATE, now)
                  .put(ACTIVE_DAYS, getOptions().getInt(ACTIVE_DAYS) + 1))
               .commit(false);
            // Device info is included only when ping_device_info is on; install_date falls back to
            // today when none is stored.
            JSONObject args = baseArgs(getOptions().getBoolean("ping_device_info"), true)
               .put("event", "active")
               .put("timestamp", String.format(Locale.US, "%.3f", Util.currentTime()))
               .put("install_date", getOptions().getString(INSTALL_DATE, now))
               .put("active_days", getOptions().getInt(ACTIVE_DAYS));
            ping("ping_active", args);
         }
      }
   }

   /**
    * Recording needs a ping_location URL and a status other than DENIED; with any status but OK it
    * also needs optin_tracking to differ from after_optin. A point is added on the first fix, when
    * the location becomes null, or after moving at least ping_location_threshold meters from the
    * last recorded point.
    */
   protected synchronized void pingLocation(Location location) {
      String url = getOptions().getString("ping_location");
      if (url != null && url.startsWith("http")) {
         Swirl.UserStatus userStatus = Swirl.UserStatus.fromString(getOptions().getString("user_status"));
         if (userStatus != Swirl.UserStatus.DENIED && (userStatus == Swirl.UserStatus.OK ||
               !"after_optin".equals(getOptions().getString("optin_tracking")))) {
            boolean addLocation = false;
            if (mLastLoggedLocation != null) {
               // changed threshold meters or more
               if (location == null ||
                  mLastLoggedLocation.distanceTo(location) >= getOptions().getDouble("ping_location_threshold")) {
                  addLocation = true;
               }
            }
            else {
               // went from no location to having one
               if (location != null) {
                  addLocation = true;
               }
            }
            if (addLocation) {
               mLastLoggedLocation = location;
               if (mLocationChanges == null) {
                  mLocationChanges = new JSONArray();
               }
               // Each entry holds time, latitude, longitude and accuracy with 3, 5, 5 and 1
               // decimals; a null location is written as zeros.
               String entry = String.format(Locale.US, "%.3f,%.5f,%.5f,%.1f",
                     Util.currentTime(),
                     location != null ? location.getLatitude() : 0.0,
                     location != null ? location.getLongitude(): 0.0,
                     location != null ? location.getAccuracy() : 0.0F);
               mLocationChanges.put(entry);
               // Once ping_location_batch entries have accumulated (for example the third entry
               // with a batch of 3), they are sent in one ping. The persisted copy under pings and
               // the in-memory array are then discarded.
               if (mLocationChanges.length() >= getOptions().getInt("ping_location_batch")) {
                  JSONObject args = baseArgs(false, false)
                     .put("event", "location")
                     .put("timestamp", String.format(Locale.US, "%.3f", Util.currentTime()))
                     .put("locations", mLocationChanges);
                  ping("ping_location", args);
                  getFileStore().remove("pings");
                  mLocationChanges = null;
               }
            }
         }
      }
   }

   /**
    * Called on entering the background, so unsent location entries are kept in the file store for
    * loadPingsIfNecessary on the next start.
    */
   private void flushPingsIfNecessary() {
      if (mLocationChanges != null && mLocationChanges.length() > 0) {
         getFileStore().storeObject("pings", mLocationChanges, true);
      }
   }

   private void loadPingsIfNecessary() {
      // Replaces mLocationChanges with an array built from the stored pings value.
      mLocationChanges = new JSONArray(getFileStore().loadJSONArray("pings", true));
   }

   /**
    * A successful login releases the requests queued while it was pending, resumes event uploads
    * and, for debug devices, uploads rolled logs.
    */
   @Delegates.Subscribe protected synchronized void onLogin(Events.LoginEvent event) {
      Logger.i(TAG, "onLogin");
      processQueuedRequests();
      startEventSenderIfNecessary();
      if (getOptions().getBoolean("debug_device")) {
         sendDeviceLogs();
      }
   }

   /**
    * Queued requests are dropped without calling their listeners.
    */
   @Delegates.Subscribe protected synchronized void onLoginFailed(Events.LoginFailedEvent event) {
      Logger.i(TAG, "onLoginFailed");
      mRequestQueue.clear();
   }

   @Delegates.Subscribe protected synchronized void onForeground(Events.EnterForegroundEvent event) {
      Logger.i(TAG, "onForeground");
      dbgEvent("app_foreground", null);
      Logger.flush();
      startEventSenderIfNecessary();
   }

   /**
    * Entering the background forces in-memory events into a file and starts a new sender round,
    * then flushes pings and logs to storage.
    */
   @Delegates.Subscribe protected synchronized void onBackground(Events.EnterBackgroundEvent event) {
      Logger.i(TAG, "onBackground");
      dbgEvent("app_background", null);
      flushEvents(true, false);
      flushPingsIfNecessary();
      Logger.flush();
   }

   /**
    * Applies the options that can change at runtime. It is called from start and on each
    * OptionsChangeEvent, and reselects the API host in case the shard mapping changed.
    */
   @Delegates.Subscribe protected synchronized void onOptionsChange(Events.OptionsChangeEvent event) {
      Logger.d(TAG, "onOptionsChange");
      Options options = getOptions();
      Logger.setConsole(options.getBoolean("log_console"));
      Logger.setNotify(options.getBoolean("log_notify"));
      Logger.setLogLevel(Logger.LogLevel.fromInteger(options.getInt("log_level")));
      Logger.setMaxLogFiles(options.getInt("log_max_files"));
      Logger.setMaxLogSize(options.getLong("log_max_size"));
      mApiTimeout = options.getDouble("api_timeout");
      mLoginDelay = options.getDouble("login_delay");
      setApiHost();
   }

   /**
    * Each location change may record a ping entry, and refreshes settings if their expiration has
    * passed.
    */
   @Delegates.Subscribe protected synchronized void onLocationChange(Events.LocationChangeEvent event) {
      Logger.d(TAG, "onLocationChange");
      pingLocation(event.location);
      settings(null);
   }

   @Delegates.Subscribe protected void onConnectivityChange(Events.ConnectivityChangeEvent event) {
      Logger.i(TAG, "onConnectivityChange: " + event.connected + " " + getNetworkStatus());
      // Reconnecting replays the queued requests and restarts the event sender.
      if (event.connected) {
         processQueuedRequests();
         startEventSenderIfNecessary();
      }
   }

   /**
    * An option keyed by the api_host value holds the shard host stored by processLoginResponse,
    * and takes precedence when present. For example, with api_host H and an option H mapped to S,
    * mApiHost becomes S. The field is rewritten only on a real change.
    */
   private void setApiHost() {
      String api_host = getOptions().getString("api_host");
      String shard = getOptions().getString(api_host);
      if (shard == null) {
         if (!api_host.equals(mApiHost)) {
            Logger.v(TAG, "host changed. Using %s as api_host", api_host);
            mApiHost = api_host;
         }
      }
      else if (!shard.equals(mApiHost)) {
         Logger.v(TAG, "host changed. Using %s as api_host", shard);
         mApiHost = shard;
      }
   }

   /**
    * The session counts as valid strictly before LOGIN_EXPIRATION; invalidateLogin ends it early
    * by removing that option.
    */
   protected boolean loginValid() {
      double now = Util.currentTime();
      double expiration = getOptions().getDouble(LOGIN_EXPIRATION);
      return now < expiration;
   }

   protected void invalidateLogin() {
      Logger.i(TAG, "invalidating login");
      getOptions().removeOptions(LOGIN_EXPIRATION).commit(false);
   }

   /**
    * Returns false only when API calls are disallowed. Otherwise it returns true even when a login
    * has just started, because callers pass !loginValid() as force and so queue their request
    * until onLogin. A valid login is dropped when the boot time or hashed device name differs from
    * the values saved at login.
    */
   private boolean checkSessionState() {
      if (!mAllowApiCalls) {
         Logger.i(TAG, "mAllowApiCalls is false, returning");
         return false;
      }

      if (mApiHost == null) {
         Logger.i(TAG, "checkSessionState -- mApiHost is null, resetting");
         setApiHost();
      }

      if (loginValid()) {
         boolean bootChanged = (getOptions().getDouble(LOGIN_DEVICE_BOOT) != Util.getBootTime());
         boolean deviceNameChanged = !getOptions().getString(LOGIN_DEVICE_NAME).equals(Util.getHashedDeviceName(mContext));
         if (bootChanged || deviceNameChanged) {
            Logger.i(TAG, "boot (%b) or name (%b) changed", bootChanged, deviceNameChanged);
            invalidateLogin();
         }
         else {
            return true;
         }
      }
      else {
         Logger.i(TAG, "invalid login, logging in");
      }

      login();
      return true;
   }

   /**
    * Runs on the handler thread while login still holds mLoginLock; the branches release the
    * permit before publishing or logging in again.
    */
   private void processLoginResponse(JSONObject result) {
      switch (errorCode(result)) {
         case Platform.ERROR_NONE: 
            // The session lasts the larger of the server's request_retry_seconds and login_delay;
            // 300 and 600 give now + 600 seconds. A missing request_retry_seconds reads as
            // login_delay.
            double retryAfter = result.getDouble("request_retry_seconds", mLoginDelay);
            JSONObject options = result.getJSONObject("application");
            getOptions().setServerOptions(options, false)
               .setOptions(new JSONObject().put(LOGIN_EXPIRATION,
                  Util.currentTime() + Math.max(retryAfter, mLoginDelay)))
               .commit();
            mLoginLock.release();
            getDelegates().publish(new Events.LoginEvent());
            break;
         // An invalid application stops all API calls until the next start.
         case Platform.ERROR_INVALID_APPLICATION:
            mLoginLock.release();
            setAllowApiCalls(false);
            getDelegates().publish(new Events.LoginFailedEvent());
            break;
         // The server names the correct shard. It is stored under the api_host value, so
         // setApiHost and later starts use it. The permit is released before login is called
         // again, because login returns early while the permit is held.
         case Platform.ERROR_INCORRECT_SHARD:
            JSONObject shard = result.getJSONObject("shard");
            String domain = shard.getString("domain");
            if (domain != null) {
               Logger.i(TAG, "changing shard from %s to %s", mApiHost, domain);
               getOptions().setOptions(new JSONObject()
                  .put(getOptions().getString("api_host"), domain))
                  .commit();
               setApiHost();
               mLoginLock.release();
               login();
            }
            break;
         default:
            mLoginLock.release();
            getDelegates().publish(new Events.LoginFailedEvent());
      }
   }

   /**
    * Matches domains exactly, so a cookie whose domain string differs in any way, including a
    * leading dot, is not counted.
    */
   private List<Cookie> cookiesForDomain(String domain) {
      List<Cookie> cookies = new ArrayList<Cookie>();
      CookieStore cookieStore = mHttp.getCookieStore();
      for (Cookie c : cookieStore.getCookies()) {
         if (c.getDomain().equals(domain)) {
            cookies.add(c);
         }
      }
      return cookies;
   }

   /**
    * On success the file is removed, the batch dropped from mBatchesPending and the sender restarted
    * for the next batch; on an invalid session or ERROR_UNKNOWN the lock stays held while the
    * retry runs.
    */
   private void sendEventBatch(final String batch, final byte[] data) {
      // A non-empty ping_event option replaces the /mobile/log path, which the path overload
      // places under mApiHost. The batch travels as the request body, with only the timestamp as a
      // query parameter.
      String pingEvent = getOptions().getString("ping_event");
      makeRequest(!TextUtils.isEmpty(pingEvent) ? pingEvent : "/mobile/log",
            null, data, !loginValid(), mApiTimeout, new Platform.OnJSONCompletionListener() {
                  @Override public void onComplete(final JSONObject result) {
                     final Runnable retry = new Runnable() {
                        @Override public void run() {
                           sendEventBatch(batch, data);
                        }
                     };
                     // Any other result, including server errors other than the two retried ones,
                     // counts as done: the file is deleted and never resent.
                     if (!handlePlatformRetry(result, retry) &&
                         !handleUnknownRetry(result, retry)) {
                        getFileStore().remove(batch);
                        synchronized (Platform.this) {
                           if (mBatchesPending != null) {
                              mBatchesPending.remove(batch);
                           }
                           mBatchesSent++;
                        }
                        // LAST_EVENT_BATCH starts the ping_event_sender_delay wait that
                        // startEventSenderIfNecessary checks.
                        getOptions().setOptions(new JSONObject()
                           .put(LAST_EVENT_BATCH, Util.currentTime())).commit(false);
                        mSenderLock.release();
                        startEventSenderIfNecessary();
                     }
                  }
            });
   }

   /**
    * Sends one batch at a time. It holds mSenderLock until a batch goes to sendEventBatch, whose
    * completion releases it and calls back here, or until there is nothing to send. A round picks
    * up to ping_event_batch_per_sender files, and after a full round the next waits
    * ping_event_sender_delay seconds; with 5 and 60, the sixth file waits until 60 seconds after
    * the fifth.
    */
   private void startEventSenderIfNecessary() {
      try {
         if (!mSenderLock.tryAcquire(0, TimeUnit.MILLISECONDS)) {
            // a batch is already in flight; its completion starts the sender again
            return;
         }
         final int batchesPerSender = getOptions().getInt("ping_event_batch_per_sender");
         final double nextBatchTime = getOptions().getDouble(LAST_EVENT_BATCH) + getOptions().getDouble("ping_event_sender_delay");
         if (mBatchesPending == null || mBatchesPending.size() == 0) {
            if (mBatchesSent >= batchesPerSender && Util.currentTime() < nextBatchTime) {
               mSenderLock.release();
               return;
            }
            List<String> available = getFileStore().objectsWithKeyPrefix("events.", true);
            // When too many batches are stored, all of them are deleted rather than sent. The
            // permit is released before logEvent, since logging can flush and re-enter this
            // method, which needs the permit.
            if (available.size() > getOptions().getInt("ping_event_batch_max_pending")) {
               getFileStore().remove(available);
               mSenderLock.release();
               logEvent("event_truncate", String.valueOf(available.size()));
               return;
            }
            else if (available.size() > 0) {
               final int min = Math.min(available.size(), batchesPerSender);
               synchronized (this) {
                  // The round's key list is copied from the available keys; the sent counter is
                  // reset only once the sender delay has passed.
                  mBatchesPending = new ArrayList<String>(available.subList(0, min));
                  if (Util.currentTime() > nextBatchTime) {
                     mBatchesSent = 0;
                  }
               }
            }
         }
         String key = null;
         synchronized (this) {
            if (mBatchesPending != null && mBatchesPending.size() > 0) {
               key = mBatchesPending.get(0);
            }
         }
         if (key != null) {
            // If the file cannot be loaded or the session check refuses, the key stays at the head
            // of mBatchesPending and the permit is released below, so the next trigger tries the
            // same key again.
            final byte[] data = getFileStore().loadByteArray(key, true);
            if (data != null && checkSessionState()) {
               // we got a batch of events that were pending a send
               sendEventBatch(key, data);
               return;
            }
         }
      }
      catch (InterruptedException e) {
         Logger.e(TAG, "Interrupted Exception while sending events");
      }
      // we aren't in the process of sending a batch of events, nor got a new one to send
      mSenderLock.release();
   }

   /**
    * Only the last key returned is examined. If it holds fewer than ping_event_batch events, it
    * becomes the in-memory array again and its file is removed, so new events are appended to it
    * before it is written again.
    */
   private synchronized void loadEventsIfNecessary() {
      // if there were unsaved in-memory events, load the most recent one as our in-memory array
      List<String> available = getFileStore().objectsWithKeyPrefix("events.", true);
      if (!available.isEmpty()) {
         String key = available.get(available.size() - 1);
         JSONObject data = getFileStore().loadJSONObject(key, true);
         if (data.getJSONArray("events").length() < getOptions().getInt("ping_event_batch")) {
            mEvents = data.getJSONArray("events");
            getFileStore().remove(key);
         }
      }
   }

   /**
    * Writes mEvents to a new events.<time> file when force is set and events exist, or when the
    * array has grown past ping_event_batch (the 51st event with a batch of 50). Force also ends
    * the sender round and clears LAST_EVENT_BATCH so the next round is not delayed. immediate
    * stops the sender from being started.
    */
   private void flushEvents(boolean force, boolean immediate) {
      JSONObject data = null;
      synchronized (this) {
         // && binds tighter than ||, so the test reads as (force and non-empty) or (over the batch
         // size).
         if (force && mEvents != null && mEvents.length() > 0 ||
             mEvents != null && mEvents.length() > getOptions().getInt("ping_event_batch")) {
            data = new JSONObject()
               .put("application_key", mApplicationKey)
               .put("sdk_version", "2.5.2")
               .put("user_key", getOptions().getString("user_key"))
               .put("events", mEvents);
            mEvents = null;
         }
      }
      if (data != null) {
         // The key carries the current time with five decimals, so files written at different
         // instants get distinct names.
         getFileStore().storeObject(String.format(Locale.US, "events.%.5f", Util.currentTime()), data, true);
      }
      if (force) {
         synchronized (this) {
            mBatchesPending = null;
            mBatchesSent = 0;
            getOptions().removeOptions(LAST_EVENT_BATCH).commit(false);
         }
      }
      if (data != null || force) {
         if (!immediate) {
            startEventSenderIfNecessary();
         }
      }
   }

   /**
    * Appends one event with a timestamp, the current location (or zeros) and the data (or an empty
    * string). The append runs under the instance lock; flushEvents is called after the lock is
    * released.
    */
   protected void logEvent(String event, String data) {
      Logger.d(TAG, "logEvent: %s %s", event, data);
      synchronized (this) {
         if (mEvents == null) {
            mEvents = new JSONArray();
         }
         mEvents.put(new JSONObject()
            .put("event", event)
            .put("timestamp", String.format(Locale.US, "%.3f", Util.currentTime()))
            .put("latitude", mLocation != null ? mLocation.getLatitude() : 0.0)
            .put("longitude", mLocation != null ? mLocation.getLongitude() : 0.0)
            .put("data", data == null ? "" : data));
      }

      flushEvents(false, false);
   }

   protected void dbgEvent(String event, String data) {
      // Debug-only events are recorded only when the debug_events option is on.
      if (getOptions().getBoolean("debug_events")) {
         logEvent(event, data);
      }
   }

   /**
    * Rolls the log, then uploads every rolled file, each read whole into memory and removed only
    * after an ERROR_NONE reply. An invalid session reruns this whole method, which resends any
    * files not yet removed.
    */
   protected synchronized void sendDeviceLogs() {
      if (loginValid() && checkSessionState()) {
         Logger.roll(false);

         for (final File file : Logger.rolledLogs()) {
            RandomAccessFile in = null;
            byte[] data = null;
            try {
               in = new RandomAccessFile(file, "r");
               data = new byte[(int)in.length()];
               in.read(data);
               if (data.length > 0) {
                  // log_time is taken from the file name, not from the file's contents.
                  String fileName = Util.fileWithoutExtension(file.getName());
                  String debugDurationRemoved = Util.fileExtension(fileName);
                  Logger.v(TAG, "sending log file %s with timestamp: %s", file.getName(), debugDurationRemoved);
                  makeRequest("/mobile/device_log", new JSONObject().put("log_time", debugDurationRemoved),
                              data, !loginValid(), mApiTimeout, new OnJSONCompletionListener() {
                     @Override public void onComplete(JSONObject result) {
                        Runnable retry = new Runnable() {
                           @Override public void run() {
                              sendDeviceLogs();
                           }
                        };
                        if (!handlePlatformRetry(result, retry) &&
                              Platform.errorCode(result) == Platform.ERROR_NONE) {
                           Util.remove(file);
                        }
                     }
                  });
               }
            }
            catch (Exception ex) {
               // Any failure, not only a missing file, skips that file and continues with the
               // next.
               Logger.w(TAG, "cant find log file %s", file.getAbsolutePath());
            }
            finally {
               Util.closeSilently(in);
            }
         }
      }
   }

   // return true if a retry has been scheduled that would override any other action
   private boolean handlePlatformRetry(JSONObject result, Runnable retry) {
      // The retry runs immediately on the current thread. With the login now invalid, the retried
      // call starts a login and its request is queued until onLogin.
      if (errorCode(result) ==  Platform.ERROR_INVALID_SESSION) {
         invalidateLogin();
         retry.run();
         return true;
      }
      return false;
   }

   private boolean handleRetryDelay(JSONObject result, Runnable retry) {
      // Only an error result with a positive request_retry_seconds schedules the retry, that many
      // seconds from now; otherwise the caller handles the result.
      if ((Platform.errorCode(result) != Platform.ERROR_NONE) && result != null) {
         double delay = result.optDouble("request_retry_seconds", 0.0);
         if (!(delay <= 0)) {
            dispatch(retry, Util.currentTime() + delay);
            return true;
         }
      }
      return false;
   }

   private boolean handleUnknownRetry(JSONObject result, Runnable retry) {
      // Covers results that handleResponse maps to ERROR_UNKNOWN, such as empty or non-JSON
      // bodies, with a fixed 15-second delay. ERROR_OS_ERROR from a transport exception is not
      // retried here.
      if (Platform.errorCode(result) == Platform.ERROR_UNKNOWN) {
         dispatch(retry, Util.currentTime() + 15);
         return true;
      }
      return false;
   }

   /**
    * Sends each queued request whose time_queued plus its own timeout is still ahead; expired ones
    * report null to their listener unless API calls are off. A request queued at 100 with a
    * 30-second timeout is sent if processed before 130. The queue is copied and cleared first, so
    * a request that sendRequest queues again lands in the fresh queue with a new time_queued.
    */
   private synchronized void processQueuedRequests() {
      if (mRequestQueue.isEmpty() ||
          mAllowApiCalls == false ||
          mReachability.isConnected() == false) {
         Logger.d(TAG, "processQueuedRequests: count=%d, allow=%b reachable=%b",
               mRequestQueue.size(),
               mAllowApiCalls,
               mReachability.isConnected());
         return;
      }

      Logger.d(TAG, "processQueuedRequests %d", mRequestQueue.size());

      Queue<OS.Http.Request> requests = new LinkedList<OS.Http.Request>(mRequestQueue);
      mRequestQueue.clear();

      for (OS.Http.Request request : requests) {
         double date = (Double)request.getTag("time_queued");
         Object listener = request.getTag("completion");
         if (Util.currentTime() < (date + request.getTimeout())) {
            // The shard or api_host may have changed while the request waited, so its authority is
            // rewritten to the current mApiHost; absolute-URI requests such as settings or images
            // keep their own host.
            if (request.getTag("api_request") != null && !request.getUri().getHost().equals(mApiHost)) {
               Logger.d(TAG, "host change detected for queued requests changing to %s", mApiHost);
               request.setUri(request.getUri().buildUpon().authority(mApiHost).build());
            }
            request.removeTag("queued_at");
            request.removeTag("completion");
            sendRequest(request, false, listener);
         }
         else {
            // request expired
            Logger.d(TAG, "request expired %s", request.getUri().toString());
            // Listeners of expired requests are skipped when API calls are off, as in
            // sendRequest's delivery.
            if (!mAllowApiCalls || listener == null) {
               continue;
            }
            // A throwing listener is logged so the remaining requests are still processed.
            try {
               if (listener instanceof OnBitmapCompletionListener) {
                  ((OnBitmapCompletionListener)listener).onComplete(null);
               }
               else if (listener instanceof OnJSONCompletionListener) {
                  ((OnJSONCompletionListener)listener).onComplete(null);
               }
               else {
                  Logger.e(TAG, "Invalid listener, cannot process request %s, got %s",
                        request.getUri().toString(), listener.getClass().toString());
               }
            }
            catch (Exception ex) {
               Logger.e(TAG, "completion exception: " + ex);
            }
         }
      }
   }

   /**
    * Absolute-URI variant: params become query parameters and no api_request tag is set.
    */
   private void makeRequest(Uri uri, JSONObject params, byte[] body, boolean force, double timeout, Object listener) {
      Uri.Builder builder = uri.buildUpon();

      if (params != null) {
         for (Map.Entry<String, Object> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue().toString());
         }
      }

      sendRequest(new OS.Http.Request(builder.build(), body, timeout), force, listener);
   }

   /**
    * Relative-path variant rooted at mApiHost over https. Every call gets a timestamp query
    * parameter, and the api_request tag lets processQueuedRequests retarget the request after a
    * host change.
    */
   private void makeRequest(String path, JSONObject params, byte[] body, boolean force, double timeout, Object listener) {
      Uri.Builder builder = new Uri.Builder().scheme("https")
         .authority(mApiHost)
         .path(path);

      builder.appendQueryParameter("timestamp", String.format(Locale.US, "%.3f", Util.currentTime()));

      if (params != null) {
         for (Map.Entry<String, Object> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue().toString());
         }
      }

      OS.Http.Request request = new OS.Http.Request(builder.build(), body, timeout);
      request.setTag("api_request", Boolean.TRUE);
      sendRequest(request, force, listener);
   }



   /**
    * Queues instead of sending when offline or when force is set, keeping the queue time and
    * listener as tags for processQueuedRequests. Otherwise the body is read in the HTTP response
    * callback, as a string for JSON listeners or a bitmap for image listeners, and the result is
    * handled on the handler thread.
    */
   private void sendRequest(final OS.Http.Request request, boolean force, final Object listener) {

      if (mReachability.isConnected() == false || force) {
         Logger.d(TAG, "network down=%b or queue=%b.. queueing %s", !mReachability.isConnected(), force, request.getUri().toString());
         request.setTag("time_queued", Util.currentTime());
         request.setTag("completion", listener);
         synchronized (this) {
            mRequestQueue.add(request);
         }
         return;
      }

      final double requestTime = Util.currentTime();
      Logger.d(TAG, "%s body-size=%d", request.getUri(), request.getBody() != null ?
            request.getBody().length : 0);

      // echo the cookie count so we can debug cookie storage issues without logging session values
      String host = request.getUri().getHost();
      Logger.d2(TAG, "cookies for %s: %d", host, cookiesForDomain(host).size());

      mHttp.sendRequest(request, new OS.Http.ResponseListener() {
         @Override public void onResponse(final OS.Http.Response response) {
            if (listener instanceof OnJSONCompletionListener) {
               response.getString();
            }
            else if (listener instanceof OnBitmapCompletionListener) {
               response.getBitmap(); // loads data into bitmap
            }

            // Parsing and listener calls run on the shared handler thread, one after another with
            // the other dispatched work.
            dispatch(new Runnable() {
               @Override public void run() {
                  final JSONObject result = handleResponse(response, requestTime, listener);
                  // Once API calls are disallowed, results are still logged by handleResponse but
                  // no listener is called.
                  if (!mAllowApiCalls) {
                     return;
                  }
                  if (listener instanceof OnBitmapCompletionListener) {
                     ((OnBitmapCompletionListener)listener).onComplete(response.getBitmap());
                  }
                  else if (listener instanceof OnJSONCompletionListener) {
                     ((OnJSONCompletionListener)listener).onComplete(result);
                  }
                  else if (listener != null) {
                     Logger.e(TAG, "Invalid listener, cannot process request %s, got %s",
                           request.getUri().toString(), listener.getClass().toString());
                  }
               }
            });
         }
      });
   }

   /**
    * A transport exception becomes ERROR_OS_ERROR with its message, and a non-empty body for a
    * JSON listener is parsed as is. Everything else, including bitmap responses and empty or
    * unparsable bodies, becomes ERROR_UNKNOWN. Log lines get the STALE prefix when API calls are
    * disallowed.
    */
   private JSONObject handleResponse(OS.Http.Response response, double requestTime, Object listener) {
      double elapsed = Util.currentTime() - requestTime;
      String uri = response.getUri().toString();

      // check for exception
      if (response.getException() != null) {
         Logger.e(TAG, "%s(%.3f secs) %s HTTP=%d, %s", mAllowApiCalls ? "" : "STALE: ",
               elapsed, uri, response.getStatusCode(), response.getException());
         return new JSONObject()
            .put("error", ERROR_OS_ERROR)
            .put("error_description", response.getException().getMessage());
      }

      // check for json response
      if (listener instanceof OnJSONCompletionListener && response.getString() != null && response.getString().length() > 0) {
         try {
            org.json.JSONObject raw = new org.json.JSONObject(response.getString());
            Logger.d(TAG, "%s(%.3f secs) %s result:\n%s", mAllowApiCalls ? "" : "STALE: ",
                  elapsed, uri, raw.toString(2));
            Logger.d2(TAG, "%s%s", mAllowApiCalls ? "" : "STALE: ", response.getHeaders());
            return new JSONObject(raw);
         }
         catch (JSONException ex) {
            Logger.d(TAG, "%s(%.3f secs) %s result: %s", mAllowApiCalls ? "" : "STALE: ",
                  elapsed, uri, response.getString());
            Logger.e(TAG, "JSONException while decoding response: " + ex);
            return new JSONObject().put("error", ERROR_UNKNOWN);
         }
      }

      Logger.d(TAG, "%s(%.3f secs) %s response", mAllowApiCalls ? "" : "STALE: ",
            elapsed, uri);

      return new JSONObject().put("error", ERROR_UNKNOWN);
   }

   /**
    * A null result or one without an error field counts as ERROR_UNKNOWN, so success requires the
    * server to send error 0 explicitly.
    */
   protected static int errorCode(JSONObject result) {
      if (result != null && result.has("error")) {
         return result.getInt("error", ERROR_UNKNOWN);
      }
      return ERROR_UNKNOWN;
   }

   @Override
   public void onConnectivityChange(boolean connected) {
      // Republishes the reachability callback through Delegates, so the subscriber of the same
      // name handles it as a ConnectivityChangeEvent.
      mDelegates.publish(new Events.ConnectivityChangeEvent(connected));
   }

   public void onNotificationOpen(Intent intent) {
      // Notification intents are only forwarded as events; no other handling happens here.
      mDelegates.publish(new Events.OpenNotificationEvent(intent));
   }

   public void onNotificationDismiss(Intent intent) {
      mDelegates.publish(new Events.DismissNotificationEvent(intent));
   }

   /**
    * Creates and starts the shared HandlerThread on first use; the class lock prevents concurrent
    * constructors from starting two.
    */
   private static synchronized HandlerThread getHandlerThread() {
      if (sHandlerThread == null) {
         sHandlerThread = new HandlerThread("Swirl");
         sHandlerThread.start();
      }
      return sHandlerThread;
   }
}
