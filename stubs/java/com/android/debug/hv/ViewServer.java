// Stand-in for com.android.debug.hv.ViewServer, the Hierarchy Viewer helper (debug aid). It only
// keeps the windows it is handed and which one has focus; no socket server is started.
package com.android.debug.hv;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ViewServer {

    private static ViewServer sServer;

    private final List<Activity> mWindows = new ArrayList<Activity>();
    private Activity mFocusedWindow;

    private ViewServer() {
    }

    /**
     * One server per process, whatever context is passed.
     */
    public static synchronized ViewServer get(Context context) {
        if (sServer == null) {
            sServer = new ViewServer();
        }
        return sServer;
    }

    public synchronized void addWindow(Activity activity) {
        if (!mWindows.contains(activity)) {
            mWindows.add(activity);
        }
    }

    public synchronized void removeWindow(Activity activity) {
        mWindows.remove(activity);
        if (mFocusedWindow == activity) {
            mFocusedWindow = null;
        }
    }

    public synchronized void setFocusedWindow(Activity activity) {
        mFocusedWindow = activity;
    }
}
