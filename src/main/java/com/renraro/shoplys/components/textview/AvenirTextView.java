package com.renraro.shoplys.components.textview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * A TextView in the Avenir font from assets. The font is loaded once per process; in edit mode or
 * when the asset cannot be loaded the view keeps the default face.
 */
public class AvenirTextView extends TextView {

    private static final String FONT_PATH = "fonts/Avenir.ttf";

    /**
     * Shared by all instances; null until the first load, and stays null if that load failed.
     */
    private static Typeface typeface;

    /**
     * Set after the first load attempt, so a missing asset is not looked up again.
     */
    private static boolean isFontLoaded = false;

    public AvenirTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public AvenirTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public AvenirTextView(Context context) {
        super(context);
        this.init();
    }

    private void init() {
        // Returns before the load, so the layout editor preview never reads the asset and keeps
        // the default face.
        if (isInEditMode()) {
            return;
        }
        if (!isFontLoaded) {
            // Set before loading, so a throwing attempt still counts as the one load.
            isFontLoaded = true;
            try {
                typeface = Typeface.createFromAsset(getContext().getAssets(), FONT_PATH);
            } catch (RuntimeException e) {
                Log.e("AvenirTextView", "font not loaded: " + FONT_PATH, e);
            }
        }
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
