/*
 * Loads pages with JavaScript and DOM storage enabled, copying cookies from a given store before
 * each load and retrying loads that are not marked ready within a timeout. loadUrl posts
 * ReloadRunnable after ready_timeout seconds, and load errors cancel that post and retry at once.
 * reloadIfNotReady reloads up to ready_reload_max times, then shows the failure in the hosting
 * WebActivity or disposes. setReady, page start and finish counts and loadUrl drive that
 * activity's spinner, button and label. After disposeAndFinish, loads, scripts and navigation are
 * ignored.
 */
package com.briveto.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

@SuppressWarnings("UnusedDeclaration")
public class WebView extends android.webkit.WebView implements View.OnTouchListener {

    private static final String TAG = "WebView";

    /**
     * Meta state that tags the synthetic taps from redraw, so onTouch can tell them from real
     * touches.
     */
    private static final int META_STATE_FAKE = Integer.MAX_VALUE;

    /**
     * Set only through setReady; while it is true, timeouts and errors trigger no reload.
     */
    private boolean mReady;
    private boolean mDisposed;
    /**
     * Reloads done for the current URL; loadUrl resets it only when given a different URL, so
     * retries of the same URL keep counting.
     */
    private int mReloadCount;
    /**
     * Starts minus finishes since the last loadUrl; reset to 0 on each load.
     */
    private int mLoadCount;
    private JSONObject mOptions;
    private String mURL;
    /**
     * Last error text, cleared by each loadUrl; it only chooses which reload message is logged.
     */
    private String mError;
    private Platform.Handler mMainHandler;
    private Runnable mReloadRunnable;
    private CookieStore mCookieStore;

    public WebView(Context context) {
        super(context);
        // This constructor always throws, so only the four-argument one can build a working
        // instance.
        throw new IllegalAccessError("Illegal instantiation, use WebView(context, options, listener)");
    }

    public WebView(Context context, JSONObject options, CookieStore cookieStore, Platform.Handler mainHandler) {
        super(context, null, 0);

        mCookieStore = cookieStore;

        mOptions = options;

        mReloadRunnable = new ReloadRunnable();
        mMainHandler = mainHandler;

        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);

        // Mixed-content mode and whole-document drawing are set only on API 21 and above, and only
        // when the options ask for them.
        if (Build.VERSION.SDK_INT >= 21) {
            if (options.has("mixed_content_mode")) {
                getSettings().setMixedContentMode(options.getInt("mixed_content_mode"));
            }
            if (options.getBoolean("slow_whole_doc_draw", false)) {
                enableSlowWholeDocumentDraw();
            }
        }

        if (isDebuggable()) {
            // This static setting turns on contents debugging for every web view in the process,
            // not just this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The use_hardware_acceleration option picks a hardware or a software layer.
        if (shouldUseHardwareAcceleration()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Black at alpha 1 of 255 gives a nearly transparent background.
        setBackgroundColor(Color.argb(1, 0, 0, 0));
        setOnTouchListener(this);
    }

    /**
     * True whenever the parent view's context is a WebActivity, whatever the visibility;
     * handleFailure uses it to choose between showing the error and disposing.
     */
    @Override
    public boolean isShown() {
        return getParentActivity() != null;
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Assumes the parent is a ViewGroup.
     */
    public void removeFromParentView() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Needs both the debug_webview option and API 19 or above.
     */
    public boolean isDebuggable() {
        return mOptions.getBoolean("debug_webview", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public WebActivity getParentActivity() {
        WebActivity activity = null;
        if (getParent() != null) {
           if (((View) getParent()).getContext() instanceof WebActivity) {
               activity = (WebActivity) ((View) getParent()).getContext();
           }
        }
        return activity;
    }

    public void setLocationHash(String hash) {
        if (mDisposed) {
            Logger.d(TAG, "disposed, ignored (%d) setLocationHash: %s", hashCode(), hash);
        } else {
            Logger.d(TAG, "(%d) setLocationHash: %s", hashCode(), hash);
            // escape so the value cannot break out of the JavaScript string literal
            String escapedHash = hash == null ? null : hash.replace("\\", "\\\\").replace("\"", "\\\"");
            // A null hash becomes the text null through concatenation, so the page receives the
            // string "null".
            evaluateJavascript("window.location.hash=\"" + escapedHash + "\"");
        }
    }

    /**
     * Wraps the code in an immediately invoked function inside a javascript: URL, e.g. "a()"
     * becomes "javascript:(function(){a()})()". It goes through super.loadUrl, so it skips this
     * class's timeout, cookie sync and overlay updates.
     */
    protected void evaluateJavascript(String js) {
        if (mDisposed) {
            Logger.d(TAG, "disposed, ignored: %d javascript: %s", hashCode(), js);
        } else {
            super.loadUrl("javascript:(function(){" + js + "})()");
        }
    }

    /**
     * Idempotent: stops loading, finishes the hosting WebActivity if attached, then clears Swirl's
     * reference to the web view.
     */
    public void disposeAndFinish() {
        if (mDisposed) {
            return;
        }
        mDisposed = true;
        Logger.d2(TAG, "disposing");
        stopLoading();
        WebActivity activity = getParentActivity();
        if (activity != null) {
            activity.finishEtc();
        } else {
            Logger.w(TAG, "%d can't finish, no parent activity", hashCode());
        }
        Swirl.getInstance().setWebView(null); // release
    }

    protected JSONObject getOptions() {
        return mOptions;
    }

    private void handleError(String msg) {
        // Cancels the pending timeout before retrying, so an error and the timer do not both
        // reload the same attempt.
        mMainHandler.removeCallbacks(mReloadRunnable);
        mError = msg;
        reloadIfNotReady();
    }

    /**
     * Ready hides the spinner, button and label; not ready clears the label and shows whatever the
     * loading options configure. Without a parent WebActivity it only stores the flag.
     */
    public void setReady(boolean ready) {
        mReady = ready;
        WebActivity activity = getParentActivity();
        if (activity != null) {
            if (isReady()) {
                activity.hideSpinner();
                activity.hideButton();
                activity.hideLabel();
            } else {
                activity.hideLabel();
                activity.showSpinnerIfConfigured();
                activity.showButtonIfConfigured();
            }
        }
    }

    public void redraw() {
        // synthetic tap tagged with META_STATE_FAKE, consumed by onTouch
        setReady(mReady);
        // Both events share one timestamp and hit the top edge at the horizontal centre, e.g. x =
        // 540 for a width of 1080.
        final long now = SystemClock.uptimeMillis();
        int offset = getWidth()/2;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, offset, 0, META_STATE_FAKE);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, offset, 0, META_STATE_FAKE);
        dispatchTouchEvent(down);
        dispatchTouchEvent(up);
    }

    private void handleFailure() {
        // Read once so the logged value matches the branch taken.
        boolean shown = isShown();
        Logger.w(TAG, "%d load failure after %d retries, shown %b", hashCode(), mReloadCount, shown);
        if (shown) {
            if (getParentActivity() != null) {
                getParentActivity().showLoadFailure();
            }
        } else {
            disposeAndFinish();
        }
    }

    private void reloadIfNotReady() {
        // If either "ready_reload_max" or "ready_timeout" is zero, reloading is off and the first
        // error or timeout before the page is ready counts as failure.
        if (mOptions.getInt("ready_reload_max") != 0 && mOptions.getDouble("ready_timeout") != 0.f) {
            if (!mReady) {
                // With ready_reload_max 3, triggers with counts 0, 1 and 2 reload and the fourth
                // reports failure. Reloading the same mURL keeps the count and re-arms the
                // timeout.
                if (mReloadCount < mOptions.getInt("ready_reload_max")) {
                    if (mError != null) {
                        Logger.w(TAG, "%d error while loading (%s), forcing reload (%d)", hashCode(), mError, mReloadCount);
                    } else {
                        Logger.w(TAG, "%d not ready after %.3f seconds, forcing reload (%d)", hashCode(), mOptions.getDouble("ready_timeout"), mReloadCount);
                    }
                    loadUrl(mURL);
                    mReloadCount += 1;
                } else {
                    handleFailure();
                }
            }
        } else if (!mReady) {
            handleFailure();
        }
    }

    private void syncCookies() {
        // Only each cookie's name, value and domain are copied; the domain is passed as the URL
        // for setCookie.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // Third-party cookie acceptance is set only on API 21 and above when the option
            // exists.
            if (mOptions.has("third_party_cookies")) {
                cookieManager.setAcceptThirdPartyCookies(this, mOptions.getBoolean("third_party_cookies"));
            }
        }
        for (Cookie cookie: mCookieStore.getCookies()) {
            String cookieString = cookie.getName() + "=" + cookie.getValue();
            String domainString = cookie.getDomain();
            cookieManager.setCookie(domainString, cookieString);
        }
        cookieSyncManager.sync();
    }

    /**
     * Ignored after dispose. It applies a non-empty user_agent, resets the error and load count,
     * and refreshes the overlays. It arms the timeout when ready_timeout is positive, records the
     * URL and syncs cookies before starting the load.
     */
    @Override
    public void loadUrl(String url) {
        if (mDisposed) {
            Logger.d(TAG, "disposed, ignored: %d loadRequest: %s", hashCode(), url);
        } else {
            Logger.d(TAG, "%d loadRequest: %s", hashCode(), url);
            String userAgent = mOptions.getString("user_agent");
            if (!TextUtils.isEmpty(userAgent)) {
                getSettings().setUserAgentString(userAgent);
            }
            mError = null;
            mLoadCount = 0;

            WebActivity activity = getParentActivity();
            if (activity != null) {
                activity.hideLabel();
                activity.showSpinnerIfConfigured();
                activity.showButtonIfConfigured();
            }

            if (mOptions.getDouble("ready_timeout") > 0.f) {
                // A request for the URL already loaded is treated as a retry, so the reload count
                // is kept.
                boolean withinSession = (mURL != null && mURL.equals(url));
                if (!withinSession) {
                    mReloadCount = 0;
                }
                // ready_timeout 7.5 gives a 7500 ms delay before the ready check.
                mMainHandler.postDelayed(mReloadRunnable, (long) (mOptions.getDouble("ready_timeout") * 1000.f));
            }

            mURL = url;
            syncCookies();
            super.loadUrl(url);
        }
    }

    private boolean shouldUseHardwareAcceleration() {
        return mOptions.getBoolean("use_hardware_acceleration");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // True consumes the tagged synthetic events in the listener, so only real touches reach
        // the page.
        return event.getMetaState() == META_STATE_FAKE;
    }

    private class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            Logger.d2(TAG, "%d onReceivedError %s", WebView.this.hashCode(), description);
            handleError(description);
        }

        @Override
        public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
            Logger.e(TAG, "%d onReceivedSslError %s", WebView.this.hashCode(), error.toString());
            // SSL errors feed the same retry path as other load errors.
            handleError(error.toString());
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            Logger.d(TAG, "%d onPageStarted %d", WebView.this.hashCode(), mLoadCount);
            // Starts and finishes are counted so the overlays are hidden only when every started
            // page has finished, e.g. after two starts, only the second finish hides them.
            mLoadCount++;
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            mLoadCount--;
            if (mLoadCount == 0 && getParentActivity() != null) {
                getParentActivity().hideSpinner();
                getParentActivity().hideButton();
            }
            Logger.d(TAG, "%d onPageFinished %d", WebView.this.hashCode(), mLoadCount);
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            boolean handled;
            if (mDisposed) {
                Logger.d2(TAG, "disposed, ignored: %d shouldOverrideUrlLoading %s", WebView.this.hashCode(), url);
                handled = true;
            } else {
                Logger.d2(TAG, "%d shouldOverrideUrlLoading %s", WebView.this.hashCode(), url);
                // A true result stops the web view from loading the URL itself; after dispose
                // every navigation is stopped.
                handled = JSBridge.getInstance().dispatchNative(url, (WebView) view, mMainHandler);
            }
            return handled;
        }

        @Override
        public void onLoadResource(android.webkit.WebView view, String url) {
            if (mDisposed) {
                Logger.d2(TAG, "disposed, ignored: %d onLoadResource %s", WebView.this.hashCode(), url);
            } else {
                Logger.d2(TAG, "%d onLoadResource %s", WebView.this.hashCode(), url);
            }
        }
    }

    private class WebChromeClient extends android.webkit.WebChromeClient {

    }

    private class ReloadRunnable implements Runnable {
        @Override
        public void run() {
            // Runs on the handler passed to the constructor after ready_timeout, re-checking
            // readiness.
            WebView.this.reloadIfNotReady();
        }
    }

}
