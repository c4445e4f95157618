package com.briveto.sdk;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class representing a generic set of options.  Read and
 * write of the Options is thread safe
 *
 */
public class Options {

  /**
   * Backing store for the persisted options file; set once in the constructor and used by load,
   * commit and reset.
   */
  private FileStore       mFileStore;

  /**
   * Guards all three option maps and mChanged. It is reentrant, so the locked setters can call
   * recalculateOptions while already holding it.
   */
  private ReentrantLock   mLock;

  /**
   * Effective options: defaults, then server options, then application options, with later layers
   * overriding earlier ones. All getters read only this map.
   */
  private JSONObject      mOptions;
  /**
   * Values set by the application through setOptions. This is the highest-priority layer and is
   * persisted under APPLICATION_OPTION_KEY.
   */
  private JSONObject      mApplicationOptions;
  /**
   * Values supplied by the server. They override the defaults but are overridden by application
   * options, and are persisted under SERVER_OPTION_KEY.
   */
  private JSONObject      mServerOptions;

  private Delegates       mDelegates;

  /**
   * Set by every mutation. commit clears it after a successful write, and commit returns false
   * while it is unset.
   */
  private boolean         mChanged;

  private static final String TAG = "Options";

  // file containing stored options
  private static final String FILE  = "options";

  /**
   * Keys of the two layers inside the stored file. loadOptions and commit must use the same names,
   * or stored options are lost on the next load.
   */
  private static final String SERVER_OPTION_KEY = "server";
  private static final String APPLICATION_OPTION_KEY = "application";

  // Public Option string constants
  public static final String  OPTION_API_HOST = "api_host";
  public static final String  OPTION_API_TIMEOUT = "api_timeout";
  public static final String  OPTION_MIN_OS_VERSION = "min_os_version";
  public static final String  OPTION_SCAN_MODE = "scan_mode";

  public static final String  OPTION_HIDE_CONTENT_AFTER = "content_hide_after";
  public static final String  OPTION_CONTENT_EXPIRATION = "content_expiration";
  public static final String  OPTION_CONTENT_SHOW_RETRY_INTERVAL = "content_show_retry_interval";

  public static final String  OPTION_CONTENT_VIEW_OPTIONS = "content_view_options";
  public static final String  OPTION_WEB_VIEW_OPTIONS = "webview_options";

  public static final String  OPTION_LOGIN_DELAY = "login_delay";
  public static final String  OPTION_INVALIDATE_LOGIN_ON_START = "invalidate_login_on_start";

  public static final String  OPTION_MANUAL_LOCATION = "manual_location";

  public static final String  OPTION_REGION_CACHE_EXPIRATION = "region_cache_expiration";
  public static final String  OPTION_BEACON_RSSI_FACTORS = "beacon_rssi_factors";
  public static final String  OPTION_BEACON_CACHE_EXPIRATION = "beacon_cache_expiration";
  public static final String  OPTION_BEACON_SCAN_RESTART_INTERVAL = "beacon_scan_restart_interval";
  public static final String  OPTION_BEACON_SCAN_BATTERY_CUTOFF = "beacon_scan_battery_cutoff";
  public static final String  OPTION_BEACON_PING_INTERVAL = "beacon_ping_interval";
  public static final String  OPTION_BEACON_PING_EVENT_INTERVAL = "beacon_ping_event_interval";
  public static final String  OPTION_BEACON_TIMEOUT = "beacon_timeout";
  public static final String  OPTION_BEACON_TIMEOUT_BG = "beacon_timeout_bg";
  public static final String  OPTION_BEACON_MIN_REENTRY_INTERVAL = "beacon_min_reentry_interval";
  public static final String  OPTION_BEACON_THRESHOLD = "beacon_threshold";
  public static final String  OPTION_BEACON_THRESHOLD_POLICY = "beacon_threshold_policy";
  public static final String  OPTION_BEACON_USE_RSSI_FACTOR = "beacon_use_rssi_factor";
  public static final String  OPTION_BEACON_MAX_PING_AGE = "beacon_max_ping_age";
  public static final String  OPTION_BEACON_REGION_SCAN_WINDOW = "beacon_region_scan_window";

  public static final String  OPTION_BT_ENABLE_ALLOWED = "bt_enable_allowed";
  public static final String  OPTION_BT_ENABLE_THRESHOLD = "bt_enable_threshold";
  public static final String  OPTION_BT_ENABLE_THRESHOLD_USER_ONLY = "bt_enable_threshold_user_only";
  public static final String  OPTION_BT_DISABLE_ALLOWED = "bt_disable_allowed";
  public static final String  OPTION_BT_RETRY_ATTEMPTS = "bt_retry_attempts";
  public static final String  OPTION_BT_RETRY_INTERVAL = "bt_retry_interval";
  public static final String  OPTION_BT_FAIL_WINDOW = "bt_fail_window";

  public static final String  OPTION_USE_LOCATION = "use_location";
  public static final String  OPTION_USE_BEACONS = "use_beacons";
  public static final String  OPTION_USE_CONTENT = "use_content";

  public static final String  OPTION_SETTINGS_TIMEOUT = "settings_timeout";

  public static final String  OPTION_LOGIN_AT_START = "login_at_start";
  public static final String  OPTION_LOGIN_AT_START_DELAY = "login_at_start_delay";

  public static final String  OPTION_USER_KEY = "user_key";
  public static final String  OPTION_USER_STATUS = "user_status";

  public static final String  OPTION_USER_INFO = "user_info";

  public static final String  OPTION_PING_ACTIVE = "ping_active";
  public static final String  OPTION_EXIT_ON_BOOTLOCK = "exit_on_bootlock";
  public static final String  OPTION_WILL_EXIT_INTERVAL = "will_exit_interval";

  public static final String  OPTION_FOREGROUND_GPS_TIME = "fg_gps_time";
  public static final String  OPTION_FOREGROUND_GPS_LIMIT = "fg_gps_limit";

  public static final String  OPTION_LOCATION_TIME_THRESHOLD = "location_time_threshold";
  public static final String  OPTION_LOCATION_DISTANCE_THRESHOLD = "location_distance_threshold";
  public static final String  OPTION_PING_LOCATION = "ping_location";
  public static final String  OPTION_PING_LOCATION_BATCH = "ping_location_batch";
  public static final String  OPTION_PING_LOCATION_THRESHOLD = "ping_location_threshold";

  public static final String  OPTION_PING_EVENT_BATCH = "ping_event_batch";
  public static final String  OPTION_PING_EVENT_BATCH_MAX_PENDING = "ping_event_batch_max_pending";
  public static final String  OPTION_PING_EVENT_BATCH_PER_SENDER = "ping_event_batch_per_sender";
  public static final String  OPTION_PING_EVENT_SENDER_DELAY = "ping_event_sender_delay";
  public static final String  OPTION_PING_EVENT = "ping_event";
  public static final String  OPTION_PING_DEVICE_INFO = "ping_device_info";

  public static final String  OPTION_DEBUG_DEVICE = "debug_device";
  public static final String  OPTION_DEBUG_EVENTS = "debug_events";
  public static final String  OPTION_DEBUG_EXCEPTIONS = "debug_exceptions";
  public static final String  OPTION_LOG_CONSOLE = "log_console";
  public static final String  OPTION_LOG_LEVEL = "log_level";
  public static final String  OPTION_LOG_NOTIFY = "log_notify";
  public static final String  OPTION_LOG_MAX_FILES = "log_max_files";
  public static final String  OPTION_LOG_MAX_SIZE = "log_max_size";

  public static final String  OPTION_NOTIFICATION_DELAY = "notification_delay";
  public static final String  OPTION_NOTIFICATION_ENABLED = "notification_enabled";
  public static final String  OPTION_NOTIFICATION_IMAGE_TIMEOUT = "notification_image_timeout";

  public static final String  OPTION_DEMO_SERIAL = "demo_serial";
  public static final String  OPTION_DEMO_CODE = "demo_code";

  public static final String  OPTION_ALWAYS_UUID_LIST = "always_uuids";
  public static final String  OPTION_SERVICE_UUID_LIST = "service_uuids";

  public static final String  OPTION_FENCE_RADIUS_FACTOR = "fence_radius_factor";
  public static final String  OPTION_ACTIVE_FENCE_RADIUS = "active_fence_radius";

  public static final String  OPTION_OPT_IN_TRACKING = "optin_tracking";
  public static final String  OPTION_MINIMIZED_PREFERRED = "minimized_preferred";

  public static final String  OPTION_USE_BOOT_RECEIVER = "use_boot_receiver";

  public static final String  OPTION_DWELL_WINDOW = "dwell_window";
  public static final String  OPTION_DWELL_THRESHOLD = "dwell_threshold";

  public static final String  OPTION_CONTENT_ENGINE = "content_engine";

  public static final String  OPTION_USE_PIPELINING = "use_pipelining";
  public static final String  OPTION_USE_KEEP_ALIVE = "use_keepalive";

  public static final String  OPTION_USE_URL_CACHE = "use_url_cache";
  public static final String  OPTION_MEM_CACHE_SIZE = "mem_cache_size";
  public static final String  OPTION_DISK_CACHE_SIZE = "disk_cache_size";

  public static final String  OPTION_HANDLE_COOKIES = "handle_cookies";
  public static final String  OPTION_CDN = "cdn";

  public static final String  OPTION_ROUNDED_COORDINATE_FORMAT = "rounded_coordinate_format";

  public static final String  OPTION_USER_AGENT = "user_agent";

  public static final String  TRACKING_ALWAYS = "always";
  public static final String  TRACKING_AFTER_OPT_IN = "after_optin";
  public static final String  TRACKING_UNTIL_OPT_OUT = "until_opt_out";

  public static final String  OPTION_MINIMIZE_ON_HIDE = "content_minimize";

  public static final String  OPTION_REQUEST_DELAY = "request_delay";




  /**
   * Create an Options to use fileStore for storing
   *
   * @param fileStore Store for the options file
   * @param delegates Delegates notified of changes
   */
  public Options(FileStore fileStore, Delegates delegates) {
    // The lock and all three maps are created before loading, so they are non-null even if
    // loadOptions throws. Any load failure is only logged, leaving empty layers.
    mDelegates = delegates;

    // Create lock and empty options
    mLock = new ReentrantLock();

    mOptions = new JSONObject();
    mApplicationOptions = new JSONObject();
    mServerOptions = new JSONObject();

    try {
      mLock.lock();

      // Store file and try to load options
      mFileStore = fileStore;
      // Replaces the server and application layers with the file contents, or with empty maps when
      // nothing is stored, then rebuilds mOptions.
      loadOptions();
    }
    catch (Exception e) {
      Logger.e(TAG, "init exception: " + e);
    }

    finally {
      mLock.unlock();
    }
  }

  /**
   * Only deletes the stored file. The in-memory options stay as they are until the object is
   * rebuilt.
   */
  public void stop(boolean reset) {
    // if reset, delete the option file
    if (reset) reset();
  }

  /*
   * reset options
   */
  private void reset() {
    // Runs without taking mLock. A concurrent commit could write the file again after it is
    // removed.
    if (mFileStore.remove(FILE)) {
      Logger.v(TAG, "Cleared options file");
    }

    else {
      Logger.e(TAG, "Could not clear options file");
    }
  }

  //============================ Setters ================================

  // update option
  private boolean setOption(JSONObject options, String key, Object value) {
    // get the old value
    boolean isChanged = false;
    // Returns true only when the value differs by equals from the current one. Re-setting an
    // identical value therefore leaves mChanged unset and commit has nothing to write.
    Object oldValue = options.get(key);

    // set option
    if (!value.equals(oldValue)) {
      options.put(key, value);
      isChanged = true;
    }

    return isChanged;
  }

  /**
   * Update or create options from key/values
   *
   * @param options Changes
   * @return This (for stringing)
   */
  public Options setOptions(JSONObject options) {
    // A null or empty map returns before locking, so it never marks the options changed.
    if (options == null || options.isEmpty()) return this;
    try {
      // lock it
      mLock.lock();

      // For each key value, decide whether to write to application options
      for (Map.Entry<String, Object> opt : options.entrySet()) {
        // Only the application layer and the effective map are updated, with no full
        // recalculation. Because the application layer has top priority, putting the value
        // straight into mOptions gives the same result.
        if (setOption(mApplicationOptions, opt.getKey(), opt.getValue())) {
          mOptions.put(opt.getKey(), opt.getValue());
          mChanged = true;
        }
      }
    }
    catch (Exception e) {
      Logger.e(TAG, "set exception: " + e);
    }

    finally {
      // unlock in finally
      mLock.unlock();
    }

    return this;
  }

  /**
   * Remove options
   *
   * @param keys Identifiers
   * @return This (for stringing)
   */
  public Options removeOptions(String... keys) {
    return removeOptions(Arrays.asList(keys));
  }

  /**
   * Keys are removed from the application layer only. After recalculateOptions, a server or
   * default value for the same key becomes effective again. mChanged is set even for keys that
   * were absent.
   */
  public Options removeOptions(Collection<String> keys) {
    if (keys == null || keys.isEmpty()) return this;

    try {
      // lock it
      mLock.lock();

      for (String key : keys) {
        mOptions.remove(key);
        mApplicationOptions.remove(key);
        mChanged = true;
      }

      // recalculate options
      recalculateOptions();
    }
    catch (Exception e) {
      Logger.e(TAG, "remove exception: " + e);
    }

    finally {
      // unlock in finally
      mLock.unlock();
    }

    return this;

  }

  /**
   * Set and maybe merge server settings
   *
   * @param options Options
   * @param merge Whether to merge into the existing server options
   * @return This (for stringing)
   */
  public Options setServerOptions(JSONObject options, boolean merge) {
    try {
      // lock it
      mLock.lock();

      // replace server options
      if (mServerOptions == null || !merge) {
        // Without merge, the server layer is replaced, so server keys missing from the new map are
        // dropped. With merge, new values overwrite matching keys and other keys are kept.
        mServerOptions = new JSONObject(options);
      }

      // merge json
      else {
        mServerOptions.putAll(new JSONObject(options));
      }

      // options have changed; recalculate
      mChanged = true;
      // Always marks the options changed, even when the server values are identical, so the next
      // commit always writes the file.
      recalculateOptions();
    }

    catch (Exception e) {
      Logger.e(TAG, "set server exception: " + e);
    }

    finally {
      // unlock in finally
      mLock.unlock();
    }

    return this;
  }

  /**
   * Store options
   *
   * @return boolean - false if nothing changed
   */
  public boolean commit() { return commit(true); }

  /**
   * Returns false only when nothing changed since the last commit. Otherwise it returns true,
   * including when the write throws and is only logged.
   */
  public boolean commit(boolean notify) {
    try {
      // lock it
      mLock.lock();
      // nothing to store
      if (!mChanged) return false;

      // Only the two layers are stored, as copies taken under the lock. Defaults are never
      // written, so changed defaults apply to existing installs.
      JSONObject options = new JSONObject();
      options.put(SERVER_OPTION_KEY, new JSONObject(mServerOptions));
      options.put(APPLICATION_OPTION_KEY, new JSONObject(mApplicationOptions));

      // write the object to the file
      mFileStore.storeObject(FILE, options, true);

      // reset change status
      mChanged = false;
    }
    catch (Exception e) {
      Logger.e(TAG, "commit exception: " + e);
    }

    finally {
      // unlock in finally
      mLock.unlock();
    }

    // send options change event
    if (notify) mDelegates.publish(new Platform.Events.OptionsChangeEvent());

    return true;
  }

  //============================ Getters ================================

  /*
   * Get option
   *
   * @param key Option key
   * @return Object or null
   */
  public Object getOption(String key) {
    // Takes the lock only for the lookup. A value that is a nested JSONObject or JSONArray is
    // returned as the shared instance, not a copy.
    try {
      mLock.lock();

      return mOptions.get(key);
    }

    finally {
      mLock.unlock();
    }
  }

  /**
   * Exists option
   *
   * @param key Option key
   * @return boolean - true if a value is set
   */
  public boolean exists(String key) {
    // Defaults count as set, so this is true for any key in getDefaults unless a layer overrides
    // it with null.
    return getOption(key) != null;
  }

  /**
   * Get option as int
   *
   * @param key Option key
   * @return int - 0 if not found
   */
  public int getInt(String key) {
    // Numbers are truncated through intValue, so 2.9 gives 2. Numeric strings are parsed, and
    // anything else, including a missing key or unparseable text, gives 0.
    Object val = getOption(key);
    if (val instanceof Number) {
      return ((Number) val).intValue();
    }
    else if (val instanceof String) {
      try {
        // Integer.parseInt rejects decimal text, so "1.5" gives 0, not 1.
        return Integer.parseInt((String) val);
      }
      catch (NumberFormatException e) {
        // ignore bad format
      }
    }
    return 0;
  }

  /**
   * Get option as boolean or false if fails
   *
   * @param key Option key
   * @return boolean
   */
  public boolean getBoolean(String key) {
    // A missing key gives false, per the default passed to Util.getBoolean.
    return Util.getBoolean(getOption(key), false);
  }

  /**
   * Get option as double or 0 if fails
   *
   * @param key Option key
   * @return double - 0 if not found
   */
  public double getDouble(String key) {
    // Same rules as getInt but without truncation. A missing value and an explicit 0 both give 0.
    Object val = getOption(key);
    if (val instanceof Number) {
      return ((Number) val).doubleValue();
    }
    else if (val instanceof String) {
      try {
        return Double.parseDouble((String) val);
      }
      catch (NumberFormatException e) {
        // ignore bad format
      }
    }
    return 0;
  }

  /**
   * Get option as long or 0 if fails
   *
   * @param key Option key
   * @return long - 0 if not found
   */
  public long getLong(String key) {
    // Long.parseLong also rejects decimal text, so "30.0" gives 0.
    Object val = getOption(key);
    if (val instanceof Number) {
      return ((Number) val).longValue();
    }
    else if (val instanceof String) {
      try {
        return Long.parseLong((String) val);
      }
      catch (NumberFormatException e) {
        // ignore bad format
      }
    }
    return 0;
  }

  /**
   * Get option as JSONObject or null
   *
   * @param key Option key
   * @return JSONObject or null
   */
  public JSONObject getJSONObject(String key) {
    JSONObject result = null;

    try {
      // A value of another type yields null instead of throwing. A missing key also yields null.
      result = (JSONObject)getOption(key);
    }
    catch (ClassCastException e) {
      /* Ignore cast error */
    }
    return result;
  }

  /**
   * Get option as JSONArray or null
   *
   * @param key Option key
   * @return JSONArray or null
   */
  public JSONArray getJSONArray(String key) {
    JSONArray result = null;

    try {
      result = (JSONArray)getOption(key);
    }
    catch (ClassCastException e) {
      /* Ignore cast error */
    }
    return result;
  }

  /**
   * Get option as String or null
   *
   * @param key Option key
   * @return String - null if not found
   */
  public String getString(String key) {
    // get the object (convert to string)
    Object val = getOption(key);
    if (val instanceof String) {
      return (String) val;
    }
    // Non-string values are converted with toString, so a number like 120.0 becomes "120.0".
    return val != null ? val.toString() : null;
  }

  public String getString(String key, String def) {
    String val = getString(key);
    return val == null ? def : val;
  }

  /**
   * Get all option
   * @return Json object
   */
  public JSONObject getAllOptions() {
    // Returns a copy of the effective map so callers cannot change it. It returns null only when
    // copying throws.
    try {
      mLock.lock();

      // return copy of options
      return new JSONObject(mOptions);
    }
    catch (Exception e) {
      Logger.e(TAG, "options exception: " + e);
    }

    finally {
      mLock.unlock();
    }

    return null;
  }

  /**
   * Get options with prefix
   * @param prefix Value
   * @return Json object
   */
  protected JSONObject getOptionsWithPrefix(String prefix) {
    // Scans only the effective map, so defaults that match the prefix are included. A null prefix
    // gives an empty object.
    JSONObject result = new JSONObject();
    if (prefix == null) return result;
    try {
      mLock.lock();

      // loop through options and find prefixed
      Iterator<String> iter = mOptions.keys();
      while (iter.hasNext()) {
        String key = iter.next();

        if (key.startsWith(prefix)) {
          result.put(key, mOptions.get(key));
        }
      }
    }
    catch (Exception e) {
      Logger.e(TAG, "options exception: " + e);
    }

    finally {
      mLock.unlock();
    }

    return result;
  }

  //==================================== Internal Helpers =======================================

  /*
   * Recalculate the options
   */
  private void recalculateOptions() {
    // create new json object
    JSONObject options = new JSONObject();

    // add defaults, server, then application
    options.putAll(getDefaults());
    // Order sets precedence. For example, api_timeout from the defaults is replaced by a server
    // value, and that is replaced again by an application value.
    options.putAll(mServerOptions);
    options.putAll(mApplicationOptions);

    // set result
    mOptions = options;
  }

  /**
   * Load options from disk
   */
  private void loadOptions() {
    // fetch object from store
    JSONObject options = mFileStore.loadJSONObject(FILE, true);
    // A file that cannot be read is treated like a missing one, giving empty server and
    // application layers.
    if (options != null) {
      mServerOptions = new JSONObject(options.getJSONObject(SERVER_OPTION_KEY));
      mApplicationOptions = new JSONObject(options.getJSONObject(APPLICATION_OPTION_KEY));
    }

    else {
      // clear options
      mServerOptions = new JSONObject();
      mApplicationOptions = new JSONObject();
    }

    // recalculate
    recalculateOptions();
  }

  /*
   * Hard coded defaults
   */
  private JSONObject getDefaults() {
    // A fresh object is built on each call, so changing the result never affects later
    // recalculations. Entries depending on Util.isDebug differ between debug and release builds.
    return new JSONObject()
      .put(OPTION_USE_LOCATION, true)
      .put(OPTION_USE_BEACONS, true)
      .put(OPTION_USE_CONTENT, true)

      .put(OPTION_API_HOST, "api.backend.example")
      .put(OPTION_API_TIMEOUT, 120.0)
      .put(OPTION_USER_STATUS, Swirl.UserStatus.UNKNOWN)

      .put(Options.OPTION_SCAN_MODE, 0)

      .put(OPTION_SETTINGS_TIMEOUT, 10.0)
      .put(OPTION_MIN_OS_VERSION, 18)

      .put(OPTION_LOGIN_AT_START, false)
      .put(OPTION_LOGIN_AT_START_DELAY, 5.0)

      .put(OPTION_HIDE_CONTENT_AFTER, 300)
      .put(OPTION_CONTENT_EXPIRATION, 43200) // 12 hours
      .put(OPTION_CONTENT_SHOW_RETRY_INTERVAL, 1.0)

      .put(OPTION_USER_AGENT, "SwirlSDK/2.5.2 (21389r)")

      .put(OPTION_CONTENT_VIEW_OPTIONS, new JSONObject()
        .put("mixed_content_mode", 0)
        .put("third_party_cookies", true)
        .put("debug_webview", Util.isDebug())
        .put("use_hardware_acceleration", true)
        .put("scroll_enabled", false)
        .put("ready_timeout", 30)
        .put("ready_reload_max", 1)
        .put("loading", new JSONObject()
          .put("spinner", true)
          .put("button", true)
          .put("button_text", "Cancel")
          .put("button_tag", 104)
          .put("delay", 2.5)
          .put("error_button_text", "Close")
          .put("error_button_tag", 104)
          .put("error_message", "No Network Connectivity")))

      .put(Options.OPTION_WEB_VIEW_OPTIONS, new JSONObject()
        .put("toolbar", "back,20,forward,*,action,*,refresh,*,done")
        .put("hook_tap", true))

      .put(OPTION_LOGIN_DELAY, 1800.0)

      .put(OPTION_LOG_CONSOLE, Util.isDebug())
      .put(OPTION_LOG_LEVEL, Util.isDebug() ? Logger.LogLevel.DEBUG2.toInteger() : Logger.LogLevel.WARNING.toInteger())
      .put(OPTION_LOG_NOTIFY, false)
      .put(OPTION_USE_PIPELINING, false)
      .put(OPTION_USE_KEEP_ALIVE, false)
      .put(OPTION_LOG_MAX_FILES, 5)
      .put(OPTION_LOG_MAX_SIZE, Util.isDebug() ? Util.mb(5) : Util.kb(100))
      .put(OPTION_DEBUG_EXCEPTIONS, Util.isDebug())
      .put(OPTION_DEBUG_DEVICE, false)
      .put(OPTION_DEBUG_EVENTS, false)

      .put(OPTION_PING_EVENT, "/mobile/log")
      .put(OPTION_PING_EVENT_BATCH, 64)
      .put(OPTION_PING_EVENT_BATCH_PER_SENDER, 8)
      .put(OPTION_PING_EVENT_BATCH_MAX_PENDING, 32)
      .put(OPTION_PING_EVENT_SENDER_DELAY, 30.0)

      .put(OPTION_HANDLE_COOKIES, true)

		.put(OPTION_WILL_EXIT_INTERVAL, 15.0)

		.put(OPTION_EXIT_ON_BOOTLOCK, false)

      .put(OPTION_INVALIDATE_LOGIN_ON_START, true)

      .put(OPTION_USE_URL_CACHE, false)
      .put(OPTION_MEM_CACHE_SIZE, Util.mb(4))
      .put(OPTION_DISK_CACHE_SIZE, Util.mb(50))

      /* Location Options */
      .put(OPTION_PING_LOCATION_THRESHOLD, 100.0)
      .put(OPTION_PING_LOCATION_BATCH, 64)

      .put(OPTION_PING_DEVICE_INFO, true)

      .put(OPTION_OPT_IN_TRACKING, TRACKING_ALWAYS)

      .put(OPTION_ALWAYS_UUID_LIST, "0C900860-7E44-9182-186D-5C49AD933F81")

      .put(OPTION_SERVICE_UUID_LIST, new JSONArray()
        .put("180F")
        .put("1805")
        .put("FEEB")
        .put("FEEA"))

      .put(OPTION_BEACON_REGION_SCAN_WINDOW, 0.0)

      .put(OPTION_BEACON_SCAN_BATTERY_CUTOFF, 0.0)

      // Default number of seconds between restarting raw Beacon scan
      .put(OPTION_BEACON_SCAN_RESTART_INTERVAL, 120)

      // 10 Default minimum Beacon Ping interval
      .put(OPTION_BEACON_PING_INTERVAL, 10.0)

      // 150 Default minimum Beacon Ping Event interval
      .put(OPTION_BEACON_PING_EVENT_INTERVAL, 150.0)

      .put(OPTION_BEACON_TIMEOUT, 30.0)
      .put(OPTION_BEACON_TIMEOUT_BG, 150.0)
      .put(OPTION_BEACON_MIN_REENTRY_INTERVAL, 10.0)
      .put(OPTION_BEACON_THRESHOLD, 110)

      .put(OPTION_BEACON_MAX_PING_AGE, 20.0)

      .put(OPTION_BEACON_USE_RSSI_FACTOR, false)

      .put(OPTION_BEACON_THRESHOLD_POLICY, new JSONObject()
        // defaults when app in foreground
        .put("foreground", new JSONObject()
          .put("policy", "average")
          .put("max_age", 3.0)
          .put("min_sample", 3)
          .put("max_sample", 10)
          .put("scan_mode", 2)
          .put("report_delay", 0.0)
          .put("report_limit", true)
          .put("scan_threshold", 0.5))
        // defaults when app in background
        .put("background", new JSONObject()
          .put("policy", "average")
          .put("max_age", 30.0)
          .put("min_sample", 2)
          .put("max_sample", 3)
          .put("scan_mode", 0)
          .put("report_delay", 0.0)
          .put("report_limit", true)
          .put("scan_threshold", 1.0)))

      .put(OPTION_BEACON_CACHE_EXPIRATION, 14400.0)

      // Bluetooth enable/disable defaults
      .put(OPTION_BT_ENABLE_ALLOWED, true)
      .put(OPTION_BT_ENABLE_THRESHOLD, 3600.0)
      .put(OPTION_BT_ENABLE_THRESHOLD_USER_ONLY, true)
      .put(OPTION_BT_DISABLE_ALLOWED, true)

      // Default number of total ble restart retry attempts after failure
      .put(OPTION_BT_RETRY_ATTEMPTS, 5)
      // Default number of seconds for the ble retry attempt interval
      .put(OPTION_BT_RETRY_INTERVAL, 1.0)
      // Default number of seconds to look backwards to determine whether previous event was bt related
      .put(OPTION_BT_FAIL_WINDOW, 4.0)

      .put(OPTION_LOCATION_TIME_THRESHOLD, 90.0)
      .put(OPTION_LOCATION_DISTANCE_THRESHOLD, 100.0)

      .put(OPTION_FOREGROUND_GPS_TIME, 0.0)
      .put(OPTION_FOREGROUND_GPS_LIMIT, 600.0)


      .put(OPTION_REGION_CACHE_EXPIRATION, 7200)
      .put(OPTION_FENCE_RADIUS_FACTOR, 0.85)
      .put(OPTION_ACTIVE_FENCE_RADIUS, 30)

      .put(OPTION_MANUAL_LOCATION, false)

      .put(OPTION_ROUNDED_COORDINATE_FORMAT, "%.0f")

      .put(OPTION_DWELL_WINDOW, 15*60.0)
      .put(OPTION_DWELL_THRESHOLD, 60*60.0)

      .put(OPTION_REQUEST_DELAY, 60*60.0)

      .put(OPTION_NOTIFICATION_DELAY, 30.0)
      .put(OPTION_NOTIFICATION_ENABLED, true)
      .put(OPTION_NOTIFICATION_IMAGE_TIMEOUT, 10.0)

      .put(OPTION_MINIMIZE_ON_HIDE, true)
      .put(OPTION_MINIMIZED_PREFERRED, false)
      .put("minimized_expand_text", "\u21bb")

      ;
  }

}
