/*
 * Shows featured rewards as pages of a ViewPager. Each page inflates a ViewItemFeaturedMyRewards
 * and binds it to the reward at its position and the shared container view. The page view itself
 * serves as the key object, so isViewFromObject compares by identity and destroyItem removes that
 * same view.
 */
package com.renraro.shoplys.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyRewards;
import com.renraro.shoplys.view.ViewContainerFeaturedMyRewards;
import com.renraro.shoplys.view.ViewItemFeaturedMyRewards;

import java.util.List;

/**
 * Pager adapter for featured rewards; every page is a ViewItemFeaturedMyRewards.
 */
public class AdapterFeaturedMyRewardsSlider extends PagerAdapter {

	private Context context;
	private List<VOShoplyRewards> featuredRewardsList;
	private LayoutInflater inflater;
	/**
	 * Passed to every page's setData along with its reward.
	 */
	private ViewContainerFeaturedMyRewards viewContainerFeaturedMyRewards;

	/**
	 * Adapter Constructor.
	 *
	 * @param context
	 * @param featuredRewardsList
	 * @param viewContainerFeaturedMyRewards
	 */
	public AdapterFeaturedMyRewardsSlider(Context context, List<VOShoplyRewards> featuredRewardsList, ViewContainerFeaturedMyRewards viewContainerFeaturedMyRewards) {
		this.context = context;
		this.featuredRewardsList = featuredRewardsList;
		// Built once from the given context and reused for every page.
		inflater = LayoutInflater.from(this.context);
		this.viewContainerFeaturedMyRewards = viewContainerFeaturedMyRewards;
	}

	@Override
	public int getCount() {
		// The list must not be null; its size is the page count, and an empty list gives no pages.
		return featuredRewardsList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Holds because instantiateItem returns the page view itself as its key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// The layout root must be a ViewItemFeaturedMyRewards or this cast throws.
		ViewItemFeaturedMyRewards viewItemReward = (ViewItemFeaturedMyRewards) inflater.inflate(R.layout.view_item_featured_my_rewards, container, false);
		viewItemReward.setData(featuredRewardsList.get(position), viewContainerFeaturedMyRewards);
		((ViewPager) container).addView(viewItemReward);

		// Returned as the page key; destroyItem later receives it as object and removes it.
		return viewItemReward;
	}

	/**
	 * Removes the view from ViewPager.
	 *
	 * @param container
	 * @param position
	 * @param object
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}

}
