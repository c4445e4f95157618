// Stand-in for the Scandit scanner overlay returned by ScanditSDK.getOverlayView(). It keeps the
// result listeners and the search bar and beep settings; it never reports a scan on its own.
package com.mirasense.scanditsdk.interfaces;

import java.util.ArrayList;
import java.util.List;

public class ScanditSDKOverlay {

    private final List<ScanditSDKListener> mListeners = new ArrayList<ScanditSDKListener>();
    private boolean mSearchBarShown;
    private boolean mBeepEnabled;

    public void addListener(ScanditSDKListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Only stored in this stub; Scandit's overlay shows the bar.
     */
    public void showSearchBar(boolean show) {
        mSearchBarShown = show;
    }

    public void setBeepEnabled(boolean enabled) {
        mBeepEnabled = enabled;
    }
}
