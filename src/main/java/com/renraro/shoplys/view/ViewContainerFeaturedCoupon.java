/*
 * Hosts an auto-rotating pager of featured coupons with a page indicator, in a band whose height
 * is 0.5625 of the screen width. onFinishInflate finds the pager and indicator, sizes the band and
 * wires page-change and touch handling. setData builds the adapter, restores a page saved in
 * ShoplyConstants and starts rotation. A Timer held in ShoplyConstants moves to the next page
 * every 2000 ms on the main thread unless a touch is flagged. A near-stationary tap on the pager
 * triggers the click of the current coupon's item view.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterFeaturedCouponSlider;
import com.renraro.shoplys.components.PageIndicatorViewHot;
import com.renraro.shoplys.components.viewpager.ViewPagerCustomDuration;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.utils.consts.ShoplyConstants;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ViewContainerFeaturedCoupon extends RelativeLayout {
    private static final int ROTATION_REGULAR_DURATION = 2000;
    private static final int ROTATION_INITIAL_DURATION = 0;
    private PagerAdapter adapterPagerFeaturedCoupons;
    private ViewPagerCustomDuration pagerDurationFeaturedCoupons;
    private ViewContainerFeaturedCoupon pager_featured_coupons_parent;
    private PageIndicatorViewHot pivFeaturedCoupons;
    /**
     * Written by the touch listener and by setBeingTouched, and read on the timer thread; while
     * true, rotation ticks do nothing.
     */
    private boolean isBeingTouched = false;
    /**
     * Index the next rotation tick passes to setCurrentItem; page changes also overwrite it in
     * onPageSelected.
     */
    private int viewPagerCurrentItem;
    private float start, end;
    private List<VOShoplyCoupon> featuredCouponList;

    public ViewContainerFeaturedCoupon(Context context) {
        super(context);
    }

    public ViewContainerFeaturedCoupon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewContainerFeaturedCoupon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        viewPagerCurrentItem = 0;
        pagerDurationFeaturedCoupons = (ViewPagerCustomDuration) findViewById(R.id.pager_featured_coupons);
        pagerDurationFeaturedCoupons.setScrollDurationFactor(3);
        pivFeaturedCoupons = (PageIndicatorViewHot) findViewById(R.id.vpi_featured_coupons);
        pager_featured_coupons_parent = (ViewContainerFeaturedCoupon) findViewById(R.id.pager_featured_coupons_parent);
        DisplayMetrics metrics = ActivityMain.getActivityMain().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // Height follows the width at 0.5625, and the cast truncates: a 1080 px wide screen gives
        // 1080 * 0.5625 = 607.5, so 607 px.
        int height = (int) (width * 0.5625);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        pager_featured_coupons_parent.setLayoutParams(rlp);
        pagerDurationFeaturedCoupons.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pivFeaturedCoupons.setCurrentPage(position);
                viewPagerCurrentItem = position;
                // Saving the selected page in ShoplyConstants lets a later setData reopen the
                // pager on the same page.
                ShoplyConstants.sponsorPagecheck = true;
                ShoplyConstants.sponsorPageindex = position;
            }
        });
        pagerDurationFeaturedCoupons.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isBeingTouched = true;
                        start = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        isBeingTouched = false;
                        end = event.getX();
                        float distance = end - start;
                        // A horizontal move of at most 15 px either way between down and up counts
                        // as a tap: down at 100 and up at 110 gives 10 and clicks, while up at 130
                        // gives 30 and is treated as a swipe.
                        if (distance >= -15 & distance <= 15) {
                            Log.i("ViewContainerFeaturedCoupon", "ViewContainerFeaturedCoupon if distance is:" + distance);
                            ViewPagerCustomDuration vp = (ViewPagerCustomDuration) v;

                            // The page view is looked up by a tag equal to the id of the coupon at
                            // the current index, so each page view needs that tag, and setData
                            // must already have stored the list.
                            ViewItemFeaturedCoupon viFeaturedCoupon = (ViewItemFeaturedCoupon) vp.findViewWithTag(featuredCouponList.get(vp.getCurrentItem()).getId());
                            viFeaturedCoupon.triggerOnClick();
                        } else {
                            Log.i("ViewContainerFeaturedCoupon", "ViewContainerFeaturedCoupon else distance is:" + distance);
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the pager still scrolls on
                // swipes.
                return false;
            }
        });
    }

    public void setData(List<VOShoplyCoupon> featuredCouponList, ViewItemCoupon.ViewItemCouponClickListener viewItemCouponClickListener,
                        ViewItemCouponChangeStateListener listener) {
        // A null list leaves the pager, indicator and timer as they were.
        if(featuredCouponList != null){
            this.featuredCouponList = featuredCouponList;
            this.adapterPagerFeaturedCoupons = new AdapterFeaturedCouponSlider(getContext(), featuredCouponList, viewItemCouponClickListener,
                    this, listener);
            this.pagerDurationFeaturedCoupons.setAdapter(adapterPagerFeaturedCoupons);
            this.pivFeaturedCoupons.setNumPage(featuredCouponList.size());
            // The flag is cleared after restoring, so only the first setData after a page change
            // reopens that page.
            if (ShoplyConstants.sponsorPagecheck) {
                pagerDurationFeaturedCoupons.setCurrentItem(ShoplyConstants.sponsorPageindex);
                pivFeaturedCoupons.setCurrentPage(ShoplyConstants.sponsorPageindex);
                ShoplyConstants.sponsorPagecheck = false;
            }
            startPagerRotationTimer();
        }
    }

    public void startPagerRotationTimer() {

        // The timer is shared through ShoplyConstants, so the previous one is cancelled first and
        // only one rotation runs at a time.
        if(ShoplyConstants.featuredCouponRotationTimer != null){
            ShoplyConstants.featuredCouponRotationTimer.cancel();
            ShoplyConstants.featuredCouponRotationTimer = null;
        }
        ShoplyConstants.featuredCouponRotationTimer = new Timer();
        ShoplyConstants.featuredCouponRotationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!isBeingTouched) {
                    // TimerTask runs on a background thread, so the page change is posted to the
                    // main thread.
                    ActivityMain.getActivityMain().runOnUiThread(new Runnable() {
                        public void run() {
                            // The post-increment passes the current index and then advances it;
                            // the index resets to 0 only once it exceeds the adapter count.
                            pagerDurationFeaturedCoupons.setCurrentItem(viewPagerCurrentItem++);
                            if (viewPagerCurrentItem > adapterPagerFeaturedCoupons.getCount()) {
                                viewPagerCurrentItem = 0;
                            }
                        }
                    });
                }
            }
        }, ROTATION_INITIAL_DURATION, ROTATION_REGULAR_DURATION);
    }

    /**
     * Lets other code holding this container, such as the adapter given it in setData, pause
     * rotation while true.
     */
    public void setBeingTouched(boolean isBeingTouched) {
        this.isBeingTouched = isBeingTouched;
    }
}
