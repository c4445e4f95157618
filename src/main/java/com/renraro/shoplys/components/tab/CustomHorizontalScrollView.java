/*
 * Wraps HorizontalScrollView so that one registered listener hears every scroll position change,
 * after the base class has handled it; with no listener set, scrolling behaves as in the base
 * class.
 */
package com.renraro.shoplys.components.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scrollview that reports scroll changes to a listener.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView{

    /**
     * Holds a single listener: a later set replaces the earlier one, and setting null stops the
     * callbacks.
     */
    private ScrollViewListener scrollViewListener;

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        // The base class runs first, so by the time the listener is called the view is already at
        // l, t.
        super.onScrollChanged(l, t, oldl, oldt);

        // Sent on every change, in pixels.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * l and oldl are the new and previous horizontal offsets; t and oldt are the vertical ones.
     */
    public interface ScrollViewListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
