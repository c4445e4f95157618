package com.renraro.shoplys.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.renraro.shoplys.R;

/**
 * The page indicator of the coupon detail screen, on a light background: the current page in the
 * theme red, the others light grey.
 */
public class PageIndicatorDetailCoupon extends PageIndicatorView {

    public PageIndicatorDetailCoupon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public PageIndicatorDetailCoupon(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public PageIndicatorDetailCoupon(Context context) {
        super(context);
        this.init();
    }

    /**
     * Runs after the base constructor, so these colours replace its defaults. setDotColors also
     * triggers a redraw.
     */
    private void init() {
        setDotColors(getResources().getColor(R.color.theme_red), Color.LTGRAY);
    }
}
