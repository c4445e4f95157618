package com.renraro.shoplys.components.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page-change scroll animation lasts setScrollDurationFactor times the default.
 * The pager's private scroller is replaced by reflection; if that fails the pager keeps the stock
 * duration.
 */
public class ViewPagerCustomDuration extends ViewPager {

    /**
     * Null when the reflective swap failed; setScrollDurationFactor then has no effect.
     */
    private ScrollerCustomDuration customScroller = null;

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public ViewPagerCustomDuration(Context context) {
        super(context);
        this.init();
    }

    /**
     * Swaps in a scroller with the pager's own interpolator (fields of support-v4 19.1.0).
     */
    private void init() {
        try {
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            // Reusing the pager's static interpolator, read with a null target, keeps the
            // animation curve; only the duration changes.
            customScroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, customScroller);
        } catch (Exception e) {
            // Any failure here, such as a renamed field, leaves the stock scroller in place.
            Log.e("ViewPagerCustomDuration", "scroller not replaced", e);
        }
    }

    /**
     * Multiplies the duration of scroll animations, e.g. 3 makes them three times slower.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        if (customScroller != null) {
            customScroller.setScrollDurationFactor(scrollFactor);
        }
    }

    private static class ScrollerCustomDuration extends Scroller {

        /**
         * 1 keeps each requested duration unchanged.
         */
        private double scrollFactor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        void setScrollDurationFactor(double scrollFactor) {
            this.scrollFactor = scrollFactor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Scales and truncates the pager's duration, e.g. 600 ms with factor 2.5 gives 1500
            // ms, and 333 ms with 0.5 gives 166 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
        }
    }
}
