package com.renraro.shoplys.components.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.google.android.gms.maps.MapView;

/**
 * A MapView that can be panned inside a vertically scrolling parent: while a touch is on the map
 * the parents are asked not to intercept it.
 */
public class ScrollableMapView extends MapView {

    public ScrollableMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollableMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableMapView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the direct parent is asked. The framework passes the request up through the chain
        // of parents.
        ViewParent parent = getParent();
        if (parent != null) {
            int action = ev.getActionMasked();
            // Released when the touch ends so the parent scrolls normally again.
            parent.requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        }
        // Set before dispatch, so the parents are already held back when the map handles this
        // event.
        return super.dispatchTouchEvent(ev);
    }
}
