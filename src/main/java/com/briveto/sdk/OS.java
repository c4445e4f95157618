/*
 * Holds replaceable wrappers for HTTP, connectivity, location, Bluetooth and notifications, shared
 * across the process. Each wrapper is an abstract class with a private default subclass that
 * forwards to the Android framework. OS.init builds the five defaults from a Context, start and
 * stop drive only the HTTP and reachability instances, and the setters let any wrapper be swapped
 * for a simulated one. Requests go through Http.sendRequest, which runs them on a thread pool with
 * a shared cookie store kept in SharedPreferences and reports every outcome, failures included, to
 * a ResponseListener as a Response. Calls must follow the order init, start, use, stop.
 */
package com.briveto.sdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Static accessors for various OS components. The normal implementation forwards directly to the Android OS and its classes, but
 * these can be customized to simulate these services.
 */
public final class OS {

    /**
     * All five are null until init runs, and each getter returns whatever was stored last, so a
     * setter called after init overrides the default.
     */
    private static Http sHttp;
    private static LocationManager sLocationManager;
    private static BluetoothAdapter sBluetoothAdapter;
    private static NotificationManager sNotificationManager;
    private static Reachability sReachability;

    /**
     * Creates fresh defaults on every call and discards any instances installed earlier through
     * the setters, so custom wrappers must be set after init. The HTTP and reachability defaults
     * keep the Context for later use.
     */
    public static void init(Context context) {
        sHttp = new Http.DefaultHttp(context);
        sLocationManager = new LocationManager.DefaultLocationManager(context);
        sBluetoothAdapter = new BluetoothAdapter.DefaultBluetoothAdapter(context);
        sNotificationManager = new NotificationManager.DefaultNotificationManager(context);
        sReachability = new Reachability.DefaultReachability(context);
    }

    /**
     * Only the HTTP and reachability wrappers have a lifecycle. sendRequest must not be called
     * before this, because the DefaultHttp executor, client and cookie store are null until start
     * creates them.
     */
    public static void start() {
        sHttp.start();
        sReachability.start();
    }

    /**
     * Acts on whichever instances are current at the time, so a wrapper swapped in after start is
     * the one that gets stopped.
     */
    public static void stop() {
        sHttp.stop();
        sReachability.stop();
    }

    /**
     * Replaces the shared instance without starting or stopping either the old one or the new one.
     */
    public static void setHttp(Http http) {
        sHttp = http;
    }

    public static void setLocationManager(LocationManager locationManager) {
        sLocationManager = locationManager;
    }

    public static void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
        sBluetoothAdapter = bluetoothAdapter;
    }

    public static void setNotificationManager(NotificationManager notificationManager) {
        sNotificationManager = notificationManager;
    }

    public static void setReachability(Reachability reachability) {
        sReachability = reachability;
    }

    public static Http getHttp() {
        return sHttp;
    }

    public static LocationManager getLocationManager() {
        return sLocationManager;
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        return sBluetoothAdapter;
    }

    public static NotificationManager getNotificationManager() {
        return sNotificationManager;
    }

    public static Reachability getReachability() {
        return sReachability;
    }

    public abstract static class Http {

        /**
         * Mutable description of one request. A non-empty body makes DefaultHttp send a POST,
         * otherwise a GET. The timeout is in seconds. Tags are a per-request key/value map that
         * DefaultHttp never reads.
         */
        public static class Request {
            private Uri mUri;
            private byte[] mBody;
            private double mTimeout;
            private Map<String, Object> mTags;

            public Request(Uri uri, byte[] body, double timeout) {
                mUri = uri;
                mBody = body;
                mTimeout = timeout;
                mTags = new HashMap<String, Object>();
            }

            public void setUri(Uri uri) {
                mUri = uri;
            }

            public void setBody(byte[] body) {
                mBody = body;
            }

            public void setTimeout(double timeout) {
                mTimeout = timeout;
            }

            public void setTag(String key, Object value) {
                mTags.put(key, value);
            }

            public Uri getUri() {
                return mUri;
            }

            public byte[] getBody() {
                return mBody;
            }

            public double getTimeout() {
                return mTimeout;
            }

            public Object getTag(String key) {
                return mTags.get(key);
            }

            /**
             * Returns true only if the key held a non-null value. A key mapped to null is still
             * removed but reports false, because HashMap.remove returns null in both cases.
             */
            public boolean removeTag(String key) {
                return (mTags.remove(key) != null);
            }

        }

        /**
         * Carries a status code, headers and an unread body stream. Status -1 with a non-null
         * exception marks a request that never got an HTTP response. The body can be read once,
         * either as text or as a Bitmap.
         */
        public static class Response {
            private int mStatusCode;
            private Uri mUri;
            private String mString;
            private Bitmap mBitmap;
            private InputStream mStream;
            private List<Header> mHeaders;
            private Exception mException;

            public Response(int statusCode, Uri uri, InputStream stream, Header[] headers, Exception exception) {
                mStatusCode = statusCode;
                mUri = uri;
                mStream = stream;
                // Null headers, as passed on the failure paths, become an empty list so callers
                // can iterate without a null check. Arrays.asList gives a fixed-size view backed
                // by the array.
                mHeaders = headers != null ? Arrays.asList(headers) : new ArrayList<Header>();
                mException = exception;
            }

            public int getStatusCode() {
                return mStatusCode;
            }

            public Uri getUri() {
                return mUri;
            }

            public Exception getException() {
                return mException;
            }

            public List<Header> getHeaders() {
                return mHeaders;
            }

            /**
             * Consumes the stream on the first call and caches the text. mStream is cleared before
             * reading, so a later getBitmap, or a retry after an IOException, finds no stream and
             * returns null. A read failure is stored in mException and null is returned.
             */
            public String getString() {
                if (mString == null)
                    if (mStream != null) {
                        InputStream tmpS = mStream;
                        mStream = null;
                        try {
                            // Gzip stays off because DefaultHttp already hands over ungzipped
                            // content.
                            mString = convertStreamToString(tmpS, false);
                        } catch (IOException ex) {
                            mException = ex;
                        }
                    }
                return mString;
            }

            /**
             * Follows the same one-shot rule as getString, so whichever of the two runs first
             * takes the stream. BitmapFactory returns null for data it cannot decode, which leaves
             * mBitmap null with no exception recorded.
             */
            public Bitmap getBitmap() {
                if (mBitmap == null) {
                    if (mStream != null) {
                        InputStream tmpS = mStream;
                        mStream = null;
                        try {
                            mBitmap = convertStreamToBitmap(tmpS);
                        } catch (IOException ex) {
                            mException = ex;
                        }
                    }
                }
                return mBitmap;
            }

            /**
             * Reads line by line and appends a newline after each line, so "a\r\nb" becomes
             * "a\nb\n" and any non-empty result ends in a newline. The decoder from newDecoder
             * reports malformed bytes as an IOException instead of substituting characters. The
             * reader and the stream are closed even when reading fails.
             */
            private static String convertStreamToString(InputStream is, boolean isGzipEnabled) throws IOException {
                if (isGzipEnabled)
                    is = new GZIPInputStream(is);
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8").newDecoder()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    return sb.toString();
                } finally {
                    Util.closeSilently(reader);
                    Util.closeSilently(is);
                }
            }

            /**
             * Closes the stream whether or not decoding succeeds.
             */
            private static Bitmap convertStreamToBitmap(InputStream is) throws IOException {
                try {
                    if(is == null) {
                        return null;
                    } else {
                        return BitmapFactory.decodeStream(is);
                    }
                } finally {
                    Util.closeSilently(is);
                }
            }

        }

        /**
         * DefaultHttp calls this on an executor thread for completed and failed requests, and on
         * the caller's thread when the request is refused. Exceptions thrown from it are caught
         * and logged, never propagated.
         */
        public interface ResponseListener {
            public void onResponse(Response response);
        }

        /**
         * Empty by default, so a simple substitute only has to implement sendRequest and
         * getCookieStore.
         */
        public void start() {}

        public void stop() {}

        /**
         * DefaultHttp calls the listener exactly once per request, whatever the outcome, and
         * tolerates a null listener.
         */
        public abstract void sendRequest(Request request, ResponseListener listener);

        /**
         * Returns the store whose cookies DefaultHttp attaches to every request. In the default it
         * is null until start.
         */
        public abstract CookieStore getCookieStore();

        /**
         * Holds one AndroidHttpClient, one cookie store and one cached thread pool, all created in
         * start and shared by every request.
         */
        private static class DefaultHttp extends Http {

            private final static String TAG = "Http";

            private Context mContext;
            private AndroidHttpClient mHttpClient;
            private CookieStore mCookieStore;
            private ExecutorService mExecutorService;

            DefaultHttp(Context context) {
                mContext = context;
            }

            @Override
            public void start() {
                // The argument becomes the client's User-Agent. The cookie store is rebuilt from
                // SharedPreferences on every start.
                mHttpClient = AndroidHttpClient.newInstance("swirl");
                mCookieStore = new PersistentCookieStore(mContext);
                // A cached pool creates threads on demand, so the number of concurrent requests
                // has no cap.
                mExecutorService = Executors.newCachedThreadPool();
            }

            @Override
            public void stop() {
                // shutdown lets tasks already submitted finish and refuses new ones.
                mExecutorService.shutdown();
                mHttpClient.close();
            }

            @Override
            public void sendRequest(final Request urlRequest, final ResponseListener listener) {
                // isTerminated becomes true only after stop, once every submitted task has
                // finished. Between those two points execute throws RejectedExecutionException,
                // which is handled below. Either way the listener gets a -1 Response on the
                // calling thread.
                if (mExecutorService.isTerminated()) {
                    if (listener != null) {
                        try {
                            listener.onResponse(new Response(-1, urlRequest.getUri(),
                                    null, null, new Exception("Executor was stopped")));
                        } catch (Exception ex) {
                            Logger.e(TAG, "terminated onResponse exception: " + ex);
                        }
                    }
                } else {
                    try {
                        mExecutorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                InputStream responseBody = null;
                                try {
                                    // Each request gets a fresh context that points at the shared
                                    // cookie store. Cookies set by one response are therefore sent
                                    // with later requests and persisted by PersistentCookieStore.
                                    BasicHttpContext context = new BasicHttpContext();
                                    context.setAttribute("http.cookie-store", DefaultHttp.this.getCookieStore());
                                    HttpParams httpParams = new BasicHttpParams();
                                    // Seconds become milliseconds and are truncated to int. For
                                    // example, 2.5 gives 2500 ms, and 0.0001 gives 0, which
                                    // HttpClient treats as no timeout.
                                    HttpConnectionParams.setConnectionTimeout(httpParams, (int) (urlRequest.getTimeout() * 1000.0));
                                    HttpConnectionParams.setSoTimeout(httpParams, (int) (urlRequest.getTimeout() * 1000.0));
                                    HttpUriRequest httpRequest;
                                    // A null or zero-length body means GET. Any other body is sent
                                    // as a POST carrying the raw bytes.
                                    if (urlRequest.getBody() != null && urlRequest.getBody().length > 0) {
                                        HttpPost post = new HttpPost(urlRequest.getUri().toString());
                                        post.setEntity(new ByteArrayEntity(urlRequest.getBody()));
                                        httpRequest = post;
                                    } else {
                                        httpRequest = new HttpGet(urlRequest.getUri().toString());
                                    }
                                    httpRequest.setParams(httpParams);
                                    // Adds an Accept-Encoding gzip header. getUngzippedContent
                                    // below unwraps the body when the server compresses it.
                                    AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpRequest);
                                    HttpResponse response = mHttpClient.execute(httpRequest, context);
                                    HttpEntity entity = response.getEntity();
                                    int status = response.getStatusLine().getStatusCode();
                                    responseBody = AndroidHttpClient.getUngzippedContent(entity);
                                    // The listener must read the body inside onResponse. The
                                    // finally block closes responseBody as soon as onResponse
                                    // returns, so reading a retained Response later records an
                                    // IOException and returns null.
                                    if (listener != null) {
                                        try {
                                            listener.onResponse(new Response(status, urlRequest.getUri(),
                                                    responseBody, response.getAllHeaders(), null));
                                        } catch (Exception ex) {
                                            Logger.e(TAG, "onResponse exception: " + ex);
                                        }
                                    }
                                } catch (Exception ex) {
                                    if (listener != null) {
                                        try {
                                            listener.onResponse(new Response(-1, urlRequest.getUri(),
                                                    null, null, ex));
                                        } catch (Exception ex2) {
                                            Logger.e(TAG, "ex onResponse exception: " + ex2);
                                        }
                                    }
                                } finally {
                                    Util.closeSilently(responseBody);
                                }
                            }
                        });
                    } catch (RejectedExecutionException ex) {
                        if (listener != null) {
                            try {
                                listener.onResponse(new Response(-1, urlRequest.getUri(),
                                        null, null, ex));
                            } catch (Exception ex2) {
                                Logger.e(TAG, "rejected execution onResponse exception: " + ex2);
                            }
                        }
                    }
                }
            }

            @Override
            public CookieStore getCookieStore() {
                return mCookieStore;
            }

            /**
             * Copies every Cookie property into plain fields so the cookie can go through Java
             * serialization. addCookie wraps each cookie in this type before encoding, and decode
             * reads it back as a Cookie.
             */
            private static class SerializableCookie implements Serializable, Cookie {

                private String mName, mValue, mComment, mCommentUrl, mDomain, mPath;
                private Date mExpiryDate;
                private boolean mIsPersistent, mIsSecure;
                private int[] mPorts;
                private int mVersion;

                public SerializableCookie(Cookie cookie) {
                    mName = cookie.getName();
                    mValue = cookie.getValue();
                    mComment = cookie.getComment();
                    mCommentUrl = cookie.getCommentURL();
                    mExpiryDate = cookie.getExpiryDate();
                    mIsPersistent = cookie.isPersistent();
                    mDomain = cookie.getDomain();
                    mPath = cookie.getPath();
                    mPorts = cookie.getPorts();
                    mIsSecure = cookie.isSecure();
                    mVersion = cookie.getVersion();
                }

                @Override
                public String getName() {
                    return mName;
                }

                @Override
                public String getValue() {
                    return mValue;
                }

                @Override
                public String getComment() {
                    return mComment;
                }

                @Override
                public String getCommentURL() {
                    return mCommentUrl;
                }

                @Override
                public Date getExpiryDate() {
                    return mExpiryDate;
                }

                @Override
                public boolean isPersistent() {
                    return mIsPersistent;
                }

                @Override
                public String getDomain() {
                    return mDomain;
                }

                @Override
                public String getPath() {
                    return mPath;
                }

                @Override
                public int[] getPorts() {
                    return mPorts;
                }

                @Override
                public boolean isSecure() {
                    return mIsSecure;
                }

                @Override
                public int getVersion() {
                    return mVersion;
                }

                @Override
                public boolean isExpired(Date date) {
                    // A cookie with no expiry date, such as a session cookie, never counts as
                    // expired, and neither does any cookie checked against a null date. An expiry
                    // equal to the given time counts as expired.
                    return (mExpiryDate != null)
                            && (date != null)
                            && (mExpiryDate.getTime() <= date.getTime());
                }

            }

            /**
             * Keeps an in-memory BasicCookieStore that serves reads and mirrors each change into
             * one SharedPreferences file. Each cookie is one entry, keyed by getCookieKey, whose
             * value is the hex-encoded serialized cookie.
             */
            private static class PersistentCookieStore implements org.apache.http.client.CookieStore {

                private static final String COOKIE_PREFS = "SwirlCookiePrefs";
                private static final String TAG = "PersistentCookieStore";

                private BasicCookieStore mCookieStore;
                private SharedPreferences mSharedPreferences;

                /**
                 * Loads every stored entry back into memory. Entries that fail to decode are
                 * collected and deleted in one batch so they are not retried on the next start.
                 */
                public PersistentCookieStore(Context context) {
                    mCookieStore = new BasicCookieStore();
                    mSharedPreferences = context.getSharedPreferences(COOKIE_PREFS, 0);

                    List<String> unDecodedCookieKeys = new ArrayList<String>();
                    Map<String, ?> prefsMap = mSharedPreferences.getAll();
                    for (String key : prefsMap.keySet()) {
                        String cookieStr = mSharedPreferences.getString(key, null);
                        Cookie decodedCookie = null;
                        // The assignment sits inside the condition, so decode runs only when a
                        // string was found.
                        if (cookieStr != null
                                && (decodedCookie = decode(cookieStr)) != null) {
                            mCookieStore.addCookie(decodedCookie);
                        } else {
                            unDecodedCookieKeys.add(key);
                        }
                    }
                    if (unDecodedCookieKeys.size() > 0) {
                        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
                        for (String key : unDecodedCookieKeys) {
                            Logger.w(TAG, "could not decode %s", key);
                            prefsEditor.remove(key);
                        }
                        prefsEditor.apply();
                    }
                }

                /**
                 * Updates the in-memory store first; BasicCookieStore replaces an equivalent
                 * cookie and does not add an expired one. An already expired cookie deletes its
                 * stored entry, which is how a server's expiring Set-Cookie removes it from disk.
                 * Any other cookie overwrites the entry under the same key.
                 */
                public void addCookie(Cookie cookie) {
                    mCookieStore.addCookie(cookie);
                    Date now = new Date();
                    if (cookie.isExpired(now)) {
                        mSharedPreferences.edit().remove(getCookieKey(cookie)).apply();
                    } else {
                        mSharedPreferences.edit().putString(getCookieKey(cookie),
                                encode(new SerializableCookie(cookie))).apply();
                    }
                }

                @Override
                public List<Cookie> getCookies() {
                    return mCookieStore.getCookies();
                }

                /**
                 * Deletes expired entries from disk first, using the current in-memory list. It
                 * then lets the in-memory store drop them and returns whether any were removed.
                 */
                public boolean clearExpired(Date date) {
                    SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
                    for (Cookie cookie : getCookies()) {
                        if (cookie.isExpired(date)) {
                            prefsEditor.remove(getCookieKey(cookie));
                        }
                    }
                    prefsEditor.apply();
                    return mCookieStore.clearExpired(date);
                }

                @Override
                public void clear() {
                    mSharedPreferences.edit().clear().apply();
                    mCookieStore.clear();
                }

                /**
                 * The key is plain concatenation: domain "example.com" and name "sid" give
                 * "example.comsid". The path is not part of the key, so cookies that differ only
                 * by path share one entry.
                 */
                private String getCookieKey(Cookie cookie) {
                    return cookie.getDomain() + cookie.getName();
                }

                /**
                 * Serializes the cookie with Java object serialization and hex-encodes the bytes
                 * through Util so it fits in a string preference. On failure it logs the cookie
                 * name and returns null.
                 */
                private String encode(Cookie cookie) {
                    ObjectOutputStream objectOutputStream = null;
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    try {
                        objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                        objectOutputStream.writeObject(cookie);
                        return Util.byteArrayToHexString(byteArrayOutputStream.toByteArray());
                    } catch (Exception ex) {
                        Logger.e(TAG, "Could not encode cookie: %s", cookie.getName());
                    } finally {
                        Util.closeSilently(objectOutputStream);
                        Util.closeSilently(byteArrayOutputStream);
                    }
                    return null;
                }

                /**
                 * Reverses encode. Error is caught as well as Exception, so a corrupt or
                 * incompatible stored entry yields null, which the constructor treats as
                 * undecodable and deletes.
                 */
                private Cookie decode(String data) {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Util.hexStringToByteArray(data));
                    ObjectInputStream objectInputStream = null;
                    try {
                        objectInputStream = new ObjectInputStream(byteArrayInputStream);
                        return ((Cookie) objectInputStream.readObject());
                    } catch (Exception ex) {
                        Logger.e(TAG, "Could not decode cookie with data: %s", data);
                    } catch (Error err) {
                        Logger.e(TAG, "Could not decode cookie with data: %s", data);
                    } finally {
                        Util.closeSilently(objectInputStream);
                        Util.closeSilently(byteArrayInputStream);
                    }
                    return null;
                }

            }

        }

    }

    /**
     * Connectivity abstraction with a single listener slot. Setting a new listener replaces the
     * old one.
     */
    public abstract static class Reachability {

        protected OnConnectivityChangeListener mListener;

        public interface OnConnectivityChangeListener {
            public void onConnectivityChange(boolean isConnected);
        }

        public void start() {}

        public void stop() {}

        public void setOnConnectivityChangeListener(OnConnectivityChangeListener listener) {
            mListener = listener;
        }

        public OnConnectivityChangeListener getOnConnectivityChangeListener() {
            return mListener;
        }

        public abstract boolean isConnected();

        public abstract Swirl.NetworkStatus getNetworkStatus();

        /**
         * Answers state queries from ConnectivityManager on demand. A broadcast receiver
         * registered in start reports transitions to the listener.
         */
        private static class DefaultReachability extends Reachability {

            private boolean mPreviousConnectionState;
            private Context mContext;
            private ConnectivityManager mConnectivityManager;
            private ConnectivityBroadcastReceiver mReceiver;

            DefaultReachability(Context context) {
                mContext = context;
                mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                mReceiver = new ConnectivityBroadcastReceiver();
                // Seeds the last known state at construction, which happens during OS.init. The
                // first broadcast after start fires the listener only if connectivity differs from
                // that moment.
                mPreviousConnectionState = isConnected();
            }

            @Override
            public void start() {
                mContext.registerReceiver(mReceiver,
                        new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            }

            @Override
            public void stop() {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // The exception is swallowed so stop can run without a matching start, or twice.
                try {
                    mContext.unregisterReceiver(mReceiver);
                } catch (Exception ex) { }
            }

            @Override
            public boolean isConnected() {
                NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }

            @Override
            public Swirl.NetworkStatus getNetworkStatus() {
                Swirl.NetworkStatus status;
                NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
                // Any connected type outside the five mobile types, for example TYPE_WIFI or
                // TYPE_ETHERNET, is reported as WIFI. No active network, or one that is not
                // connected, gives NONE.
                if (networkInfo != null && networkInfo.isConnected()) {
                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                        case ConnectivityManager.TYPE_MOBILE_DUN:
                        case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        case ConnectivityManager.TYPE_MOBILE_MMS:
                        case ConnectivityManager.TYPE_MOBILE_SUPL:
                            status = Swirl.NetworkStatus.WWAN;
                            break;
                        default:
                            status = Swirl.NetworkStatus.WIFI;
                            break;
                    }
                } else {
                    status = Swirl.NetworkStatus.NONE;
                }
                return status;
            }

            /**
             * Registered without a Handler, so it runs on the main thread. It re-queries the state
             * instead of reading the intent. The stored state changes only while a listener is
             * set, so a change made with no listener is reported once a listener exists and the
             * next broadcast arrives.
             */
            private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final boolean connected = isConnected();
                    if ((getOnConnectivityChangeListener() != null)
                            && (mPreviousConnectionState != connected)) {
                        mPreviousConnectionState = connected;
                        getOnConnectivityChangeListener().onConnectivityChange(connected);
                    }
                }
            }

        }

    }

    /**
     * Mirrors a subset of android.location.LocationManager. The default forwards each call
     * unchanged, so permission failures and argument checks come from the platform.
     */
    public abstract static class LocationManager {

        public abstract void addProximityAlert(double latitude, double longitude, float radius,
                                               long expiration, PendingIntent intent);
        public abstract List<String> getAllProviders();
        public abstract String getBestProvider(Criteria criteria, boolean enabledOnly);
        public abstract Location getLastKnownLocation(String provider);
        public abstract List<String> getProviders(boolean enabledOnly);
        public abstract List<String> getProviders(Criteria criteria, boolean enabledOnly);
        public abstract boolean isProviderEnabled(String provider);
        public abstract void removeProximityAlert(PendingIntent intent);
        public abstract void removeUpdates(LocationListener listener);
        public abstract void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener);
        public abstract void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener, Looper looper);
        public abstract void requestSingleUpdate(String provider, LocationListener listener, Looper looper);

        private static class DefaultLocationManager extends LocationManager {

            private android.location.LocationManager mLocationManager;

            /**
             * The system service is looked up and cast once, then reused for every forwarded call.
             */
            DefaultLocationManager(Context context) {
                mLocationManager = (android.location.LocationManager) context.getSystemService(
                        Context.LOCATION_SERVICE);
            }

            public void addProximityAlert(double latitude, double longitude, float radius,
                                          long expiration, PendingIntent intent) {
                mLocationManager.addProximityAlert(latitude, longitude, radius, expiration, intent);
            }

            public List<String> getAllProviders() {
                return mLocationManager.getAllProviders();
            }

            public String getBestProvider(Criteria criteria, boolean enabledOnly) {
                return mLocationManager.getBestProvider(criteria, enabledOnly);
            }

            public Location getLastKnownLocation(String provider) {
                return mLocationManager.getLastKnownLocation(provider);
            }

            public List<String> getProviders(boolean enabledOnly) {
                return mLocationManager.getProviders(enabledOnly);
            }

            public List<String> getProviders(Criteria criteria, boolean enabledOnly) {
                return mLocationManager.getProviders(criteria, enabledOnly);
            }

            public boolean isProviderEnabled(String provider) {
                return mLocationManager.isProviderEnabled(provider);
            }

            public void removeProximityAlert(PendingIntent intent) {
                mLocationManager.removeProximityAlert(intent);
            }

            public void removeUpdates(LocationListener listener) {
                mLocationManager.removeUpdates(listener);
            }

            public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
                mLocationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
            }

            public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener, Looper looper) {
                mLocationManager.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
            }

            public void requestSingleUpdate(String provider, LocationListener listener, Looper looper) {
                mLocationManager.requestSingleUpdate(provider, listener, looper);
            }

        }

    }

    /**
     * Wraps the platform adapter so that devices without Bluetooth, or below API 21, get false,
     * null or STATE_OFF instead of a failure.
     */
    public abstract static class BluetoothAdapter {

        public abstract boolean disable();
        public abstract boolean enable();
        public abstract int getState();
        public abstract boolean isEnabled();
        public abstract Object getBluetoothLeScanner(); // use Object so we can compile below API 21
        public abstract boolean isOffloadedFilteringSupported();
        public abstract boolean isOffloadedScanBatchingSupported();
        public abstract boolean startLeScan(android.bluetooth.BluetoothAdapter.LeScanCallback callback);
        public abstract boolean startLeScan(UUID[] serviceUuids, android.bluetooth.BluetoothAdapter.LeScanCallback callback);
        public abstract void stopLeScan(android.bluetooth.BluetoothAdapter.LeScanCallback callback);

        private static class DefaultBluetoothAdapter extends BluetoothAdapter {

            private Object mBluetoothScanner = null;
            private android.bluetooth.BluetoothAdapter mBluetoothAdapter;

            /**
             * getDefaultAdapter returns null on hardware without Bluetooth, and every method below
             * checks for that.
             */
            DefaultBluetoothAdapter(Context context) {
                mBluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
            }

            @Override
            public boolean disable() {
                // Short-circuit evaluation skips the platform call and returns false when there is
                // no adapter.
                return mBluetoothAdapter != null && mBluetoothAdapter.disable();
            }

            @Override
            public boolean enable() {
                return mBluetoothAdapter != null && mBluetoothAdapter.enable();
            }

            @Override
            public int getState() {
                return mBluetoothAdapter != null ? mBluetoothAdapter.getState() : android.bluetooth.BluetoothAdapter.STATE_OFF;
            }

            @Override
            public boolean isEnabled() {
                return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public Object getBluetoothLeScanner() {
                // Caches the scanner once one is obtained. A null result, below API 21, with no
                // adapter or from the platform, is not cached, so the lookup repeats on the next
                // call.
                if(mBluetoothScanner == null) {
                    if(Build.VERSION.SDK_INT >= 21 && mBluetoothAdapter != null)
                        mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                return mBluetoothScanner;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean isOffloadedFilteringSupported() {
                // The SDK check comes first, so the API 21 method is never reached on older
                // systems.
                return Build.VERSION.SDK_INT >= 21 && mBluetoothAdapter != null && mBluetoothAdapter.isOffloadedFilteringSupported();
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean isOffloadedScanBatchingSupported() {
                return Build.VERSION.SDK_INT >= 21 && mBluetoothAdapter != null && mBluetoothAdapter.isOffloadedScanBatchingSupported();
            }

            @Override
            public boolean startLeScan(android.bluetooth.BluetoothAdapter.LeScanCallback callback) {
                return mBluetoothAdapter != null && mBluetoothAdapter.startLeScan(callback);
            }

            @Override
            public boolean startLeScan(UUID[] serviceUuids, android.bluetooth.BluetoothAdapter.LeScanCallback callback) {
                return mBluetoothAdapter != null && mBluetoothAdapter.startLeScan(serviceUuids, callback);
            }

            @Override
            public void stopLeScan(android.bluetooth.BluetoothAdapter.LeScanCallback callback) {
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.stopLeScan(callback);
                }
            }

        }

    }

    /**
     * Thin forwarder to android.app.NotificationManager. A notification posted with a tag must be
     * cancelled with the same tag and id.
     */
    public abstract static class NotificationManager {

        public abstract void cancel(int id);
        public abstract void cancel(String tag, int id);
        public abstract void cancelAll();
        public abstract void notify(int id, Notification notification);
        public abstract void notify(String tag, int id, Notification notification);

        private static class DefaultNotificationManager extends NotificationManager {

            private android.app.NotificationManager mNotificationManager;

            /**
             * The system service is looked up and cast once, then reused for every forwarded call.
             */
            DefaultNotificationManager(Context context) {
                mNotificationManager = (android.app.NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            public void cancel(int id) {
                mNotificationManager.cancel(id);
            }

            public void cancel(String tag, int id) {
                mNotificationManager.cancel(tag, id);
            }

            public void cancelAll() {
                mNotificationManager.cancelAll();
            }

            public void notify(int id, Notification notification) {
                mNotificationManager.notify(id, notification);
            }

            public void notify(String tag, int id, Notification notification) {
                mNotificationManager.notify(tag, id, notification);
            }

        }

    }

}
