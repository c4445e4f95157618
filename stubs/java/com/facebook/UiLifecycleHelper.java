// Stand-in for com.facebook.UiLifecycleHelper (Facebook SDK 3.x). While the activity is resumed,
// its callback hears about state changes of the active session. Nothing is saved or restored, and
// no login activity returns results here.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if (mCallback != null) {
            Session.addActiveSessionCallback(mCallback);
        }
    }

    public void onPause() {
        Session.removeActiveSessionCallback(mCallback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
        Session.removeActiveSessionCallback(mCallback);
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
