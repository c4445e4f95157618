/*
 * Hosts a pager of featured rewards with a page indicator. onFinishInflate creates a private
 * Timer, finds the pager and indicator, and keeps the indicator and current index in step with
 * page changes. setData builds the adapter from the rewards list and sets the page count. The
 * private startPagerRotationTimer moves to the next page every 2000 ms on the main thread while no
 * touch is flagged.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterFeaturedMyRewardsSlider;
import com.renraro.shoplys.components.PageIndicatorView;
import com.renraro.shoplys.components.viewpager.ViewPagerCustomDuration;
import com.renraro.shoplys.data.VOShoplyRewards;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ViewContainerFeaturedMyRewards extends RelativeLayout {
    private static final int ROTATION_REGULAR_DURATION = 2000;
    private static final int ROTATION_INITIAL_DURATION = 0;
    private PagerAdapter adapterPagerFeaturedMyRewards;
    private ViewPagerCustomDuration pagerDurationFeaturedMyRewards;
    private PageIndicatorView pivFeaturedMyRewards;
    private boolean isBeingTouched;
    private int viewPagerCurrentItem;
    private Timer featuredMyRewardsRotationTimer;

    public ViewContainerFeaturedMyRewards(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewContainerFeaturedMyRewards(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewContainerFeaturedMyRewards(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        featuredMyRewardsRotationTimer = new Timer();
        viewPagerCurrentItem = 0;
        pagerDurationFeaturedMyRewards = (ViewPagerCustomDuration) findViewById(R.id.pager_featured_my_rewards);
        pagerDurationFeaturedMyRewards.setScrollDurationFactor(3);
        // The indicator field is assigned below this listener; the listener reads it only when a
        // page is selected.
        pagerDurationFeaturedMyRewards.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pivFeaturedMyRewards.setCurrentPage(position);
                viewPagerCurrentItem = position;
            }
        });
        pivFeaturedMyRewards = (PageIndicatorView) findViewById(R.id.vpi_featured_my_rewards);
    }

    /**
     * A null list makes size() throw NullPointerException after the adapter has already been set.
     */
    public void setData(List<VOShoplyRewards> featuredRewardsList) {
        this.adapterPagerFeaturedMyRewards = new AdapterFeaturedMyRewardsSlider(getContext(), featuredRewardsList, this);
        this.pagerDurationFeaturedMyRewards.setAdapter(adapterPagerFeaturedMyRewards);
        this.pivFeaturedMyRewards.setNumPage(featuredRewardsList.size());
    }

    private void startPagerRotationTimer() {
        // The Timer is created once in onFinishInflate, and each call adds one more fixed-rate
        // task to it, so two calls give two tasks each moving the page.
        featuredMyRewardsRotationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!isBeingTouched) {
                    // TimerTask runs on a background thread, so the page change is posted to the
                    // main thread.
                    ActivityMain.getActivityMain().runOnUiThread(new Runnable() {
                        public void run() {
                            // The post-increment passes the current index and then advances it; it
                            // resets to 0 only once it exceeds the adapter count.
                            pagerDurationFeaturedMyRewards.setCurrentItem(viewPagerCurrentItem++);
                            if (viewPagerCurrentItem > adapterPagerFeaturedMyRewards.getCount()) {
                                viewPagerCurrentItem = 0;
                            }
                        }
                    });
                }
            }
        }, ROTATION_INITIAL_DURATION, ROTATION_REGULAR_DURATION);
    }

    /**
     * While true, rotation ticks skip the page change.
     */
    public void setBeingTouched(boolean isBeingTouched) {
        this.isBeingTouched = isBeingTouched;
    }
}
