/*
 * ViewPager adapter that builds one featured coupon page for each coupon in the list.
 * instantiateItem inflates view_item_coupon_featured as a ViewItemFeaturedCoupon and tags it with
 * the coupon id. It then binds the coupon together with the click listener and the
 * ViewContainerFeaturedCoupon passed to the constructor, sets the change-state listener and adds
 * the page to the pager. The page view itself is returned as the page key, which is why
 * isViewFromObject compares by identity and destroyItem removes that same object from the pager.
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
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.view.ViewContainerFeaturedCoupon;
import com.renraro.shoplys.view.ViewItemCoupon;
import com.renraro.shoplys.view.ViewItemCouponChangeStateListener;
import com.renraro.shoplys.view.ViewItemFeaturedCoupon;

import java.util.List;

public class AdapterFeaturedCouponSlider extends PagerAdapter {

	private Context context;
	private List<VOShoplyCoupon> featuredCouponList;
	private ViewItemCoupon.ViewItemCouponClickListener viewItemCouponClickListener;
	private LayoutInflater inflater;
	private ViewContainerFeaturedCoupon viewContainerFeaturedCoupon;
	private ViewItemCouponChangeStateListener viewItemChangeState;

	/**
	 * Adapter Constructor.
	 * 
	 * @param context
	 * @param featuredCouponList
	 * @param viewItemcouponClickListener
	 * @param viewContainerFeaturedCoupon
	 * @param viewItemChangeState
	 */
	public AdapterFeaturedCouponSlider(Context context, List<VOShoplyCoupon> featuredCouponList, ViewItemCoupon.ViewItemCouponClickListener viewItemcouponClickListener, ViewContainerFeaturedCoupon viewContainerFeaturedCoupon, ViewItemCouponChangeStateListener viewItemChangeState) {
		this.context = context;
		this.featuredCouponList = featuredCouponList;
		inflater = LayoutInflater.from(this.context);
		this.viewItemCouponClickListener = viewItemcouponClickListener;
		this.viewContainerFeaturedCoupon = viewContainerFeaturedCoupon;
		this.viewItemChangeState = viewItemChangeState;
	}

	@Override
	public int getCount() {
		// The list is read directly, so it must be non-null, and changes to it reach the pager
		// only after notifyDataSetChanged.
		return featuredCouponList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (RelativeLayout) object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		ViewItemFeaturedCoupon viewItemCoupon = (ViewItemFeaturedCoupon) inflater.inflate(R.layout.view_item_coupon_featured, container, false);
		VOShoplyCoupon selectedCoupon = featuredCouponList.get(position);
		// The id is boxed as a Long, so a lookup by this tag must use a Long of equal value; an
		// Integer would not match.
		viewItemCoupon.setTag(Long.valueOf(selectedCoupon.getId()));
		
		viewItemCoupon.setData(selectedCoupon, viewItemCouponClickListener, viewContainerFeaturedCoupon);
		viewItemCoupon.setViewItemChangeStateListener(viewItemChangeState);
		((ViewPager) container).addView(viewItemCoupon);

		return viewItemCoupon;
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
