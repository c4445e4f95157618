package com.renraro.shoplys.components.textview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * A TextView in the AbbeyRoad font from assets. The font is loaded once per process; in edit mode
 * or when the asset cannot be loaded the view keeps the default face.
 */
public class AbbeyRoadTextView extends TextView {

    private static final String FONT_PATH = "fonts/AbbeyRoad.ttf";

    /**
     * Shared by all instances; null until the first load, and stays null if that load failed.
     */
    private static Typeface typeface;

    /**
     * Set after the first load attempt, so a missing asset is not looked up again.
     */
    private static boolean isFontLoaded = false;

    public AbbeyRoadTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public AbbeyRoadTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public AbbeyRoadTextView(Context context) {
        super(context);
        this.init();
    }

    private void init() {
        // The layout editor preview keeps the default face and never triggers the load.
        if (!isInEditMode()) {
            Typeface font = getFont(getContext());
            if (font != null) {
                setTypeface(font);
            }
        }
    }

    /**
     * The AbbeyRoad face, also used by AbbeyRoadEditText; null when the asset could not be loaded.
     */
    public static Typeface getFont(Context context) {
        if (!isFontLoaded) {
            // Set before loading, so even a throwing attempt counts as the one load.
            isFontLoaded = true;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
            } catch (RuntimeException e) {
                Log.e("AbbeyRoadTextView", "font not loaded: " + FONT_PATH, e);
            }
        }
        return typeface;
    }
}
