/*
 * A RelativeLayout that, once inflated, finds its next and previous child views and sends each
 * click to its own private handler.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.renraro.shoplys.R;

public class ViewPodCardSlider extends RelativeLayout {

    private View vNext;
    private View vPrevious;

    public ViewPodCardSlider(Context context) {
        super(context);
    }

    public ViewPodCardSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPodCardSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both R.id.next_btn and R.id.previous_btn must exist among the inflated children;
        // otherwise setting the listeners fails with a null reference.
        vNext = findViewById(R.id.next_btn);
        vNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                nextHandler();
            }
        });

        vPrevious = findViewById(R.id.previous_btn);
        vPrevious.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                previousHandler();
            }
        });
    }

    private void nextHandler() {

    }

    private void previousHandler() {

    }
}
