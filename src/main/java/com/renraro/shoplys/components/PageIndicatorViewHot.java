package com.renraro.shoplys.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.renraro.shoplys.R;

/**
 * The page indicator of the Hot tab's featured slider: the current page in the theme red, the
 * others white.
 */
public class PageIndicatorViewHot extends PageIndicatorView {

    public PageIndicatorViewHot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public PageIndicatorViewHot(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public PageIndicatorViewHot(Context context) {
        super(context);
        this.init();
    }

    /**
     * Runs after the base constructor, so theme red and white replace its defaults. setDotColors
     * also triggers a redraw.
     */
    private void init() {
        setDotColors(getResources().getColor(R.color.theme_red), Color.WHITE);
    }
}
