// Stand-in for com.facebook.Session (Facebook SDK 3.x). There is no Facebook login here: a session
// is never opened by this class. openForRead leaves the state as it is and tells the callbacks so,
// with a FacebookException. Only a test opens a session, through setStateForTest.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.internal.Utility;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private static final String TAG = "Session";

    private static Session sActiveSession;
    /**
     * Callbacks of resumed UiLifecycleHelpers; they hear about state changes of the active session.
     */
    private static final List<StatusCallback> sActiveSessionCallbacks = new ArrayList<StatusCallback>();

    private final String mApplicationId;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private Session(String applicationId) {
        mApplicationId = applicationId;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    /**
     * The previous active session is left as it is; the SDK closes it.
     */
    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public final SessionState getState() {
        return mState;
    }

    public final boolean isOpened() {
        return mState.isOpened();
    }

    public final boolean isClosed() {
        return mState.isClosed();
    }

    /**
     * Keeps the request's callback, then reports the unchanged state with an exception: no login
     * screen exists here.
     */
    public final void openForRead(OpenRequest openRequest) {
        if (openRequest != null && openRequest.mCallback != null
                && !mCallbacks.contains(openRequest.mCallback)) {
            mCallbacks.add(openRequest.mCallback);
        }
        Log.w(TAG, "openForRead: Facebook login is not available, session stays " + mState);
        notifyCallbacks(new FacebookException("Facebook login is not available"));
    }

    public final void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
        notifyCallbacks(null);
    }

    /**
     * Test hook (not in the real SDK): sets the state, for example OPENED as after a login, and
     * tells the callbacks.
     */
    public final void setStateForTest(SessionState state, Exception exception) {
        mState = state;
        notifyCallbacks(exception);
    }

    static void addActiveSessionCallback(StatusCallback callback) {
        if (!sActiveSessionCallbacks.contains(callback)) {
            sActiveSessionCallbacks.add(callback);
        }
    }

    static void removeActiveSessionCallback(StatusCallback callback) {
        sActiveSessionCallbacks.remove(callback);
    }

    /**
     * Callbacks run at once on the calling thread; the SDK posts them to a handler.
     */
    private void notifyCallbacks(Exception exception) {
        List<StatusCallback> callbacks = new ArrayList<StatusCallback>(mCallbacks);
        if (this == sActiveSession) {
            for (StatusCallback callback : sActiveSessionCallbacks) {
                if (!callbacks.contains(callback)) {
                    callbacks.add(callback);
                }
            }
        }
        for (StatusCallback callback : callbacks) {
            callback.call(this, mState, exception);
        }
    }

    @Override
    public String toString() {
        return "{Session state:" + mState + ", applicationId:" + mApplicationId + "}";
    }

    public static final class Builder {
        private final Context mContext;
        private String mApplicationId;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        /**
         * Without an application id, the one in the manifest meta-data is used.
         */
        public Session build() {
            return new Session(mApplicationId != null ? mApplicationId
                    : Utility.getMetadataApplicationId(mContext));
        }
    }

    public static final class OpenRequest {
        private StatusCallback mCallback;
        private SessionDefaultAudience mDefaultAudience;
        private List<String> mPermissions;
        private SessionLoginBehavior mLoginBehavior;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            mDefaultAudience = defaultAudience;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            mLoginBehavior = loginBehavior;
            return this;
        }
    }
}
