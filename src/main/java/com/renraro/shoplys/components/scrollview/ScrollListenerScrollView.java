package com.renraro.shoplys.components.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A scrollview that reports scroll changes and reaching the top or bottom to a listener.
 */
public class ScrollListenerScrollView extends ScrollView{
    
    private final static int MAX_SCROLL_SPEED = 2000;

    private boolean isOnBottom = false;

    private boolean isOnTop = false;

    /**
     * Defaults to false, so touch scrolling is off until setScrollEnable(true) is called.
     */
    private boolean isToScroll;

    private ScrollListener scrollListener;

    public ScrollListenerScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public ScrollListenerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public ScrollListenerScrollView(Context context) {
        super(context);
        this.init();
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }
    
    private void init() {

    }
    
    public void setScrollEnable(boolean isToScroll) {
        this.isToScroll = isToScroll;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            // isOnTop and isOnBottom make each callback fire once per arrival at that end rather
            // than on every change there. The bottom is the child's height less the view's own.
            if (this.getScrollY() == 0 && !isOnTop) {
                isOnTop = true;
                scrollListener.onScrollToTop();
            } else if (this.getScrollY() == this.getChildAt(0).getMeasuredHeight() - this.getMeasuredHeight() && !isOnBottom) {
                isOnBottom = true;
                scrollListener.onScrollToBottom();
            } else {
                isOnTop = false;
                isOnBottom = false;
            }

            // Sent on every change, including those that also triggered a top or bottom callback.
            scrollListener.onScrollUpdate(oldt, t);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When scrolling is disabled the event is reported unhandled; programmatic scrollTo still
        // moves the view.
        if (isToScroll) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }
 
}
