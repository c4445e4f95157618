/*
 * A full-view image pager with exit, next and previous arrows, a "n of total" label and an
 * optional listener. setImageList installs the adapter and sets the starting state, and each page
 * change then goes through onItemSelected, which keeps the arrows, the label and the listener in
 * step with the pager. The arrows move the pager by one page within bounds, and the exit button
 * only notifies the listener.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.adapters.AdapterImageSlider;
import com.renraro.shoplys.components.viewpager.ViewPagerCustomDuration;

import java.util.List;

public class ViewPodImageSlider extends RelativeLayout {

    private ViewPagerCustomDuration imageViewer;
    private TextView pageIndicator;

    /**
     * The x positions of the last down and up touches, compared to tell a horizontal drag from a
     * tap.
     */
    private float start, end;

    private AdapterImageSlider apdater;
    private List<String> imageList;

    /**
     * Mirrors the pager's selected page; the arrow handlers step from it.
     */
    private int activeNum;
    private ImageSliderListener listener;
    private View vNext;
    private View vPrevious;

    public ViewPodImageSlider(Context context) {
        super(context);
    }

    public ViewPodImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPodImageSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View view = findViewById(R.id.exit_btn);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                exitHandler();
            }
        });

        vNext = findViewById(R.id.next_btn);
        vNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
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

        pageIndicator = (TextView) findViewById(R.id.view_page_indicator);

        imageViewer = (ViewPagerCustomDuration) findViewById(R.id.pager);
        imageViewer.setScrollDurationFactor(3);

        imageViewer.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                onItemSelected(position);
            }
        });

        // Every event is consumed except an ACTION_UP whose x differs from the down position,
        // which returns false; a tap with no horizontal movement therefore stays consumed.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean bEvent = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        start = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        end = event.getX();
                        if (start < end) {
                            bEvent = false;
                        }
                        if (start > end) {
                            bEvent = false;
                        }
                        break;
                }
                return bEvent;
            }
        });
    }

    /**
     * With 5 images and position 4, the next arrow is hidden, the previous arrow is shown and the
     * label reads "5 of 5".
     */
    private void onItemSelected(int position) {
        activeNum = position;

        if (activeNum >= imageList.size() - 1) {
            vNext.setVisibility(View.INVISIBLE);
        } else {
            vNext.setVisibility(View.VISIBLE);
        }

        if (activeNum <= 0) {
            vPrevious.setVisibility(View.INVISIBLE);

        } else {
            vPrevious.setVisibility(View.VISIBLE);
        }
        pageIndicator.setText((position + 1) + " of " + imageList.size());
        pageIndicator.setTextColor(getResources().getColor(R.color.theme_white));

        // The listener is optional; with none set, only the view itself updates.
        if (listener != null) {
            listener.onItemSelected(position);
        }
    }

    private void exitHandler() {

        if (listener != null) {
            listener.closeHandler();
        }
    }

    /**
     * The imageList null check covers clicks before setImageList runs; the bounds check stops the
     * pager at the last page.
     */
    private void nextHandler() {
        if (imageList != null) {
            if (activeNum < imageList.size() - 1) {
                imageViewer.setCurrentItem(activeNum + 1);
            }
        }
    }

    private void previousHandler() {
        if (imageList != null) {
            if (activeNum > 0) {
                imageViewer.setCurrentItem(activeNum - 1);
            }
        }
    }

    /**
     * Must run after inflation, with a non-null list. It starts at page 0 and sets the arrows, the
     * label and the listener callback directly, rather than waiting for a page change. Call
     * setListener first to receive the initial callback.
     */
    public void setImageList(List<String> imageList, boolean isAllowZoom, boolean isShowPageIndicator) {

        this.imageList = imageList;
        activeNum = 0;

        apdater = new AdapterImageSlider(getContext(), this.imageList, isAllowZoom);

        imageViewer.setAdapter(apdater);
        imageViewer.setCurrentItem(activeNum);
        // Keeps two pages on each side of the current page alive in the pager.
        imageViewer.setOffscreenPageLimit(2);

        vPrevious.setVisibility(View.INVISIBLE);

        // The next arrow is only hidden here, for zero or one image; otherwise it keeps whatever
        // visibility it had before.
        if (imageList.size() <= 1) {
            vNext.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onItemSelected(activeNum);
        }

        pageIndicator.setText((activeNum + 1) + " of " + imageList.size());
        pageIndicator.setTextColor(getResources().getColor(R.color.theme_white));
        if (isShowPageIndicator) {
            pageIndicator.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces any earlier listener; null turns the callbacks off.
     */
    public void setListener(ImageSliderListener listenerObj) {
        this.listener = listenerObj;
    }
}
