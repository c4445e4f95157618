package com.renraro.shoplys.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.renraro.shoplys.ApplicationShoply;

/**
 * Singleton giving the screen size and dp conversions from the application context's display
 * metrics, so it also works in static initialisers before any activity has been shown.
 */
public class ScreenUtils {

    /**
     * Created on the first call and kept for the life of the process; not guarded for calls from
     * several threads at once.
     */
    private static ScreenUtils objInstance;
    private Context context;

    private ScreenUtils() {
        // Holds the application context, never an activity's, because this object outlives every
        // screen.
        context = ApplicationShoply.getShoplyContext();
    }

    public static ScreenUtils getObjInstance() {
        if (objInstance == null)
            objInstance = new ScreenUtils();

        return objInstance;
    }

    private DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Converts dp to whole pixels for the current density, rounded to the nearest pixel.
     */
    public int getPixelFromDPI(float dp) {
        // Adding 0.5 before the cast rounds to nearest for positive input: 3 dp at density 1.5 is
        // 4.5, giving 5. A negative result is truncated toward zero.
        return (int) (dp * getDisplayMetrics().density + 0.5f);
    }

    public int getWidthOfScreen() {
        return getDisplayMetrics().widthPixels;
    }

    public int getHeightOfScreen() {
        return getDisplayMetrics().heightPixels;
    }
}
