/*
 * Supplies coupon views to a StaggeredGridView in the same way as the plain grid adapter: when the
 * featured flag is set, position 0 is a featured container bound to the featured list, and later
 * positions are single coupon items bound to the regular list, shifted back by one. Each view is
 * also given StaggeredGridView layout params carrying a column span, which is two columns only for
 * a shown featured container. A shared change-state listener calls handleOneOpenedCouponView,
 * which toggles the sharing of the previously opened coupon when another one reaches state 3.
 * updateDataSet replaces both lists and an extra int, then triggers a rebuild.
 */
package com.renraro.shoplys.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renraro.shoplys.R;
import com.renraro.shoplys.components.staggeredgridview.StaggeredGridView;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.view.ViewContainerFeaturedCoupon;
import com.renraro.shoplys.view.ViewItemCoupon;
import com.renraro.shoplys.view.ViewItemCouponChangeStateListener;
import com.renraro.shoplys.view.ViewItemFeaturedCoupon;

import java.util.ArrayList;
import java.util.List;

public class AdapterShoplyCouponStaggeredGrid extends BaseAdapter
{
    private LayoutInflater inflater;
    private StaggeredGridView gvAllCoupons;
    private List<VOShoplyCoupon> allCouponList;
    /**
     * Starts as a copy of the constructor's list and is replaced by the sponsor list in
     * updateDataSet.
     */
    private List<VOShoplyCoupon> featuredCouponList;
    private ViewItemCoupon.ViewItemCouponClickListener viewItemCouponClickListener;
    private boolean isFeaturedCouponShow;
    private ViewItemCouponChangeStateListener couponChangeStateListener;
    /**
     * The coupon view that last reported state 3, toggled when another view reports state 3.
     */
    private View openedViewItemCoupon;
    private boolean isEndingSoon,isCircular;
    private int topPicksCouponList;

    public AdapterShoplyCouponStaggeredGrid(Context context, StaggeredGridView gvAllCoupons, List<VOShoplyCoupon> allCouponList,
                               ViewItemCoupon.ViewItemCouponClickListener viewItemCouponClickListener,
                               boolean isFeaturedCouponShow, boolean isEndingSoon, boolean isCircular)
    {
        this.inflater = LayoutInflater.from(context);
        this.gvAllCoupons = gvAllCoupons;
        this.allCouponList = allCouponList;
        this.viewItemCouponClickListener = viewItemCouponClickListener;
        this.isFeaturedCouponShow = isFeaturedCouponShow;
        this.isEndingSoon = isEndingSoon;
        this.isCircular = isCircular;

        // New list filled element by element, so changes to the caller's list do not reach it;
        // with a null argument it stays empty.
        this.featuredCouponList = new ArrayList<>();
        if (allCouponList!=null)
        {
            for (int i=0; i<this.allCouponList.size(); i++)
                featuredCouponList.add(this.allCouponList.get(i));
        }

        couponChangeStateListener = new ViewItemCouponChangeStateListener()
        {
            @Override
            public void onItemChangeState(int targetState,View viewItem)
            {
                handleOneOpenedCouponView(targetState, viewItem);
            }
        };
    }

    /**
     * State 1 drops the tracked view only if it still has a parent; state 3 toggles the tracked
     * view's sharing, for either coupon view type, and then tracks the reporting view; other
     * states are ignored.
     */
    private void handleOneOpenedCouponView(int targetState, View viewItem){
        if(targetState == 1 && (openedViewItemCoupon!=null && openedViewItemCoupon.getParent()!=null))
            openedViewItemCoupon = null;

        if (targetState == 3){
            if (openedViewItemCoupon!=null)
            {
                if (openedViewItemCoupon instanceof ViewItemCoupon)
                {
                    ViewItemCoupon itemCouponView = (ViewItemCoupon) openedViewItemCoupon;
                    itemCouponView.tooggleOfSharing();
                }

                if (openedViewItemCoupon instanceof ViewItemFeaturedCoupon)
                {
                    ViewItemFeaturedCoupon itemFeatureCouponView = (ViewItemFeaturedCoupon) openedViewItemCoupon;
                    itemFeatureCouponView.tooggleOfSharing();
                }
            }

            // Stored after the toggle, so the next state-3 report toggles this view.
            openedViewItemCoupon = viewItem;
        }
    }

    @Override
    public int getCount()
    {
        // One extra slot for the featured container when shown: 8 coupons give 9 with the flag on,
        // 8 with it off, and a null list gives 0.
        return allCouponList!=null?(isFeaturedCouponShow?1:0)+allCouponList.size():0;
    }

    @Override
    public VOShoplyCoupon getItem(int position)
    {
        // Takes an index into the regular list; getView removes the featured offset before calling
        // it.
        return allCouponList!=null?allCouponList.get(position):null;
    }

    @Override
    public long getItemId(int position) { return 0; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        // convertView is never reused, so each call inflates and configures a new view.
        if(position == 0 && isFeaturedCouponShow)
            view = inflater.inflate(R.layout.view_container_coupon_featured, parent, false);
        else
            view = inflater.inflate(R.layout.view_item_coupon, parent, false);

        // Wraps the inflated view's params in the grid's own params type so a span can be set; any
        // span not set below is whatever this constructor leaves.
        StaggeredGridView.LayoutParams layoutParams =
                new StaggeredGridView.LayoutParams(view.getLayoutParams());

        // With the featured flag on, position 0 gets 2 columns; with it off, 1. Every other listed
        // or default position gets 1, and position 1 is left unchanged.
        switch (position) {
            case 0:
                // The featured container spans 2 columns.
                layoutParams.span = isFeaturedCouponShow?2:1;
                break;

            // These positions get span 1, the same value as the default branch.
            case 8: case 10: case 20:
                layoutParams.span = 1;
                break;

            // Also span 1, like the default branch.
            case 9: case 18: case 19:
                layoutParams.span = 1;
                break;

            // Position 1 keeps the span produced by the LayoutParams constructor.
            case 1:
                break;

            default:
                layoutParams.span = 1;
                break;
        }
        // The span only reaches the grid once these params are set on the view before it is
        // returned.
        view.setLayoutParams(layoutParams);

        // With the featured flag on, position 5 binds coupon index 4.
        if (view instanceof ViewItemCoupon){
            ((ViewItemCoupon)view).setData(getItem(position-(isFeaturedCouponShow?1:0)), viewItemCouponClickListener,isEndingSoon,isCircular);
            ((ViewItemCoupon)view).setViewItemChangeStateListener(couponChangeStateListener);
        }

        // The container receives the whole featured list and the shared listener, so state reports
        // from its items also go through handleOneOpenedCouponView.
        if (view instanceof ViewContainerFeaturedCoupon){
            ((ViewContainerFeaturedCoupon)view).setData(featuredCouponList, viewItemCouponClickListener, couponChangeStateListener);
        }

        return view;
    }

    /**
     * Stores both lists as passed, without copying, along with the int, and notifyDataSetChanged
     * makes the grid re-query the count, views and spans.
     */
    public void updateDataSet(List<VOShoplyCoupon> sponsorCouponList, List<VOShoplyCoupon> regularCouponList, int topPicksCouponList)
    {
        this.featuredCouponList = sponsorCouponList;
        this.allCouponList = regularCouponList;
        this.topPicksCouponList = topPicksCouponList;
        notifyDataSetChanged();
    }
}
