package com.renraro.shoplys.components.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A loading overlay: a dimmed layer with a centred spinner that swallows every touch while shown.
 * show() and hide() only change the visibility, so they can be called any number of times.
 */
public class ProgressView extends FrameLayout {

    /**
     * Black at alpha 0x66, a translucent dim.
     */
    private final static int DIM_COLOR = 0x66000000;

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public ProgressView(Context context) {
        super(context);
        this.init();
    }

    /**
     * Runs once per instance, so the overlay holds exactly one spinner.
     */
    private void init() {
        // A background from the layout is kept.
        if (getBackground() == null) {
            setBackgroundColor(DIM_COLOR);
        }
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        // The spinner is centred and keeps its own size, whatever the size of the overlay.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // A GONE view receives no touches, so views below get them again.
        setVisibility(GONE);
    }

    /**
     * Consumes every touch, so views below the overlay get none while it is shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
