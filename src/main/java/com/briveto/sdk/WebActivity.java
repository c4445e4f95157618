/*
 * Hosts a shared web view in a full-screen portrait activity, taking it from a bound service and
 * layering an optional spinner, button and failure label over it. onStart binds the service,
 * onServiceConnected attaches the web view to the container, and onStop detaches it and unbinds.
 * The web view calls the show and hide methods as its load and ready state change, and they read
 * the web view's "loading" options for flags, texts and delay. Back presses, the button, a lost
 * service or a missing web view all lead to hideContentWithFailSafes, which ends in finishEtc.
 */
package com.briveto.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressWarnings({"UnusedDeclaration"})
public class WebActivity extends Activity implements ServiceConnection {

    private static final String TAG = "WebActivity";

    // Root layout: the web view fills it, the spinner or label is centred, and the button sits
    // below whichever view holds PROGRESS_OR_LABEL_ID.
    private RelativeLayout mContainer;
    private WebView mWebView;
    private Platform.Handler mMainHandler;
    // Set by the first finishEtc call, so later calls from the back key, the button, a disconnect
    // or the web view's own dispose do nothing.
    private boolean mFinished;
    private ProgressBar mProgressBar;
    private TextView mLabel;
    private TextView mButton;

    // Keeps the screen on and shows the activity over the lock screen; added in onCreate and
    // cleared by ScreenRunnable 2000 ms later.
    public final static int WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
    // The spinner and the failure label both use this id, so the button's BELOW rule places it
    // under whichever of them is present.
    public final static int PROGRESS_OR_LABEL_ID = View.generateViewId();
    public final static int BUTTON_ID = View.generateViewId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContainer = new RelativeLayout(this);
        setContentView(mContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        hideActionBar();
        setOrientation();
        getWindow().addFlags(WINDOW_FLAGS);
        mMainHandler = new Platform.Handler(TAG, Looper.getMainLooper());
        // Removes the wake and lock-screen flags after 2 seconds, so they only apply while the
        // activity first appears.
        mMainHandler.postDelayed(new ScreenRunnable(), 2000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if needed; the web view is attached later in
        // onServiceConnected, not here.
        bindService(new Intent(this, Swirl.SERVICE_CLASS), this, BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The web view belongs to the service, so it is detached here to leave it free for the
        // next activity instance to attach.
        mContainer.removeView(mWebView);
        unbindService(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Logger.v(TAG, "back pressed");
        hideContentWithFailSafes();
    }

    // Runs at most once: finishes with a fade-out and no enter animation, clears the shared web
    // view reference and, if this activity was the task root, starts the app's launch intent as a
    // MAIN/LAUNCHER intent.
    public void finishEtc() {
        if (!mFinished) {
            mFinished = true;
            // Read before finish() so it reflects the task as it was while this activity was still
            // in it.
            boolean launchHostAppRootActivity = isTaskRoot();
            Logger.d2(TAG, "finishing: task root? " + launchHostAppRootActivity + " activity count: "
                    + Swirl.getInstance().getActivityCount());
            finish();
            overridePendingTransition(0, android.R.anim.fade_out);
            Swirl.getInstance().setWebView(null);
            if (launchHostAppRootActivity) {
                Intent launchIntent = Util.getLaunchIntent(getApplicationContext());
                Logger.d(TAG, "launch intent: " + launchIntent);
                if (launchIntent != null) {
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    getApplicationContext().startActivity(launchIntent);
                }
            }
        }
    }

    // Acts only while a web view is attached and not yet ready. The spinner is built once when
    // loading.spinner is true; once built, it is re-shown even if that option later reads false.
    // Each call re-adds it and fades it from alpha 0 to 1 after the loading delay.
    public void showSpinnerIfConfigured() {
        if (mWebView != null) {
            if (!mWebView.isReady()) {
                JSONObject options = mWebView.getOptions();

                boolean spinnerConfigured = false;

                if (options.getJSONObject("loading") != null) {
                    if (options.getJSONObject("loading").getBoolean("spinner", false)) {
                        spinnerConfigured = true;
                    }
                }

                if (spinnerConfigured) {
                    if (mProgressBar == null) {
                        mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                        mProgressBar.setIndeterminate(true);
                        mProgressBar.setId(PROGRESS_OR_LABEL_ID);
                    }
                }

                if (mProgressBar != null) {
                    // 100 by 100 pixels, centred in the container.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    // Removing first lets repeated calls re-add the same view, since addView
                    // rejects a child that already has a parent.
                    mContainer.removeView(mProgressBar);
                    mContainer.addView(mProgressBar, layoutParams);
                    mProgressBar.setAlpha(0.f);
                    mProgressBar.animate().alpha(1.0f).setStartDelay(loadingDelay(options));
                }
            }
        }
    }

    // The loading object's "delay" in milliseconds; options without a loading object give none.
    private static long loadingDelay(JSONObject options) {
        JSONObject loading = options.getJSONObject("loading");
        // Seconds to milliseconds, truncated: a delay of 0.25 gives 250 ms before the fade starts.
        return loading != null ? (long) (loading.getDouble("delay") * 1000.f) : 0;
    }

    // Cancelling stops a pending delayed fade-in before the view is removed.
    public void hideSpinner() {
        if (mProgressBar != null) {
            mProgressBar.animate().cancel();
            mContainer.removeView(mProgressBar);
        }
    }

    // Same pattern as the spinner: the button is created once when loading.button is true, and it
    // runs the same teardown as the back key. Its text is loading.button_text, or "Cancel" when
    // that key or the loading object is absent.
    public void showButtonIfConfigured() {
        if (mWebView != null) {
            if (!mWebView.isReady()) {
                JSONObject options = mWebView.getOptions();

                boolean buttonConfigured = false;
                String customText = "Cancel";

                if (options.getJSONObject("loading") != null) {
                    if (options.getJSONObject("loading").getBoolean("button", false)) {
                        buttonConfigured = true;
                    }
                    // The text is read even when the button flag is false, so an existing button
                    // still picks up the current text.
                    customText = options.getJSONObject("loading").getString("button_text", "Cancel");
                }

                if (buttonConfigured) {
                    if (mButton == null) {
                        mButton = new TextView(this);
                        mButton.setId(BUTTON_ID);
                        mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        mButton.setClickable(true);
                        mButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.v(TAG, "close box clicked");
                                hideContentWithFailSafes();
                            }
                        });
                    }
                }

                if (mButton != null) {
                    mButton.setText(customText);
                    RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    buttonLayoutParams.addRule(RelativeLayout.BELOW, PROGRESS_OR_LABEL_ID);
                    mContainer.removeView(mButton);
                    mContainer.addView(mButton, buttonLayoutParams);
                    mButton.setAlpha(0.f);
                    mButton.animate().alpha(1.0f).setStartDelay(loadingDelay(options));
                }
            }
        }
    }

    // Does nothing until showButtonIfConfigured has created the button.
    public void setButtonTitle(String title) {
        if (mButton != null) {
            mButton.setText(title);
        }
    }

    public void hideButton() {
        if (mButton != null) {
            mButton.animate().cancel();
            mContainer.removeView(mButton);
        }
    }

    public void hideLabel() {
        if (mLabel != null) {
            mLabel.animate().cancel();
            mContainer.removeView(mLabel);
        }
    }

    // Called when retries run out while the page is shown. It swaps the spinner for a centred grey
    // label showing loading.error_message, which defaults to an offline message. It then shows the
    // button if configured and retitles it with error_button_text, or "Close".
    public void showLoadFailure() {
        hideSpinner();
        if (mWebView != null) {
            JSONObject options = mWebView.getOptions();
            String customText = "The internet connection appears to be offline.";

            if (options.getJSONObject("loading") != null) {
                customText = options.getJSONObject("loading").getString("error_message", "The internet connection appears to be offline.");
            }

            if (mLabel == null) {
                mLabel = new TextView(this);
                mLabel.setTextColor(Color.LTGRAY);
                mLabel.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                // Takes the spinner's id so the button's BELOW rule now anchors to the label.
                mLabel.setId(PROGRESS_OR_LABEL_ID);
            }

            if (mLabel != null) {
                mLabel.setText(customText);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layoutParams.addRule(RelativeLayout.BELOW, PROGRESS_OR_LABEL_ID);
                mContainer.removeView(mLabel);
                mContainer.addView(mLabel, layoutParams);
            }

            // Re-adding the button resets its text to the loading text, so the error title must be
            // set after this call.
            showButtonIfConfigured();
            setButtonTitle(options.getJSONObject("loading") != null ? options.getJSONObject("loading").getString("error_button_text", "Close") : "Close");
        }
    }

    // The binder must be a SwirlBinder. If the service has no web view, one is requested with
    // reason "show" and read again; if there is still none, the activity tears down. The view is
    // detached from any earlier parent before being added full-size, then redraw replays its ready
    // state onto this activity's overlays.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Logger.v(TAG, "Service connected");
        SwirlService swirlService = ((SwirlService.SwirlBinder) service).getService();
        mWebView = swirlService.getWebView();
        if (mWebView == null) {
            Logger.w(TAG, "No web view available, attempt create");
            Swirl.getInstance().constructContentWebView(new JSONObject().put("reason", "show"));
            mWebView = swirlService.getWebView();
        }

        if (mWebView != null) {
            if (mWebView.getParent() != null) {
                Logger.w(TAG, "web view %d already had parent", mWebView.hashCode());
            }
            mWebView.removeFromParentView();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mContainer.addView(mWebView, layoutParams);
            mWebView.redraw();
        } else {
            Logger.w(TAG, "No web view available, dismissing");
            hideContentWithFailSafes();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Logger.v(TAG, "Service disconnected");
        // Losing the service leaves nothing to display, so the activity runs the same teardown as
        // a back press.
        hideContentWithFailSafes();
    }

    private class ScreenRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // Removes only this runnable instance; any exception while clearing the flags is
                // swallowed.
                mMainHandler.removeCallbacks(this);
                getWindow().clearFlags(WINDOW_FLAGS);
            } catch (Exception e) {
            }
        }
    }

    // Asks Swirl to hide the content, then disposes the web view, which also calls finishEtc if it
    // is attached here. The direct finishEtc call covers a missing or detached web view, and
    // mFinished makes the second call do nothing.
    private void hideContentWithFailSafes() {
        Swirl.getInstance().hideContent();
        if (mWebView != null) {
            mWebView.disposeAndFinish();
        }
        finishEtc();
    }

    @SuppressLint("NewApi")
    private void hideActionBar() {
        // getActionBar is called twice; the null check guards themes that have no action bar.
        if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    private void setOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
