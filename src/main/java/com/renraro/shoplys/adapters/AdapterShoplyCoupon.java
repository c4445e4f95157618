/*
 * Feeds a GridView of coupons. When the featured flag is set, position 0 is a container inflated
 * from the featured layout and bound to the featured list, and every later position is a single
 * coupon item bound to the regular list, shifted back by one. Every bound view gets one shared
 * change-state listener that calls handleOneOpenedCouponView, so a coupon reaching state 3 toggles
 * the sharing of the one that reached it before. updateDataSet swaps both lists and asks the grid
 * to rebuild its views.
 */
package com.renraro.shoplys.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.view.ViewContainerFeaturedCoupon;
import com.renraro.shoplys.view.ViewItemCoupon;
import com.renraro.shoplys.view.ViewItemCouponChangeStateListener;
import com.renraro.shoplys.view.ViewItemFeaturedCoupon;

import java.util.ArrayList;
import java.util.List;

public class AdapterShoplyCoupon extends BaseAdapter{
    private LayoutInflater inflater;
    private GridView gvAllCoupons;
    private List<VOShoplyCoupon> allCouponList;
    /**
     * Starts as a copy of the constructor's list, so the featured container shows the same coupons
     * as the grid until updateDataSet replaces it with the sponsor list.
     */
    private List<VOShoplyCoupon> featuredCouponList;
    private ViewItemCoupon.ViewItemCouponClickListener viewItemCouponClickListener;
    private boolean isFeaturedCouponShow;
    private ViewItemCouponChangeStateListener couponChangeStateListener;
    /**
     * The coupon view that last reported state 3, which is toggled when another view reports state
     * 3.
     */
    private View openedViewItemCoupon;
    private boolean isEndingSoon,isCircular;

    public AdapterShoplyCoupon(Context context, GridView gvAllCoupons, List<VOShoplyCoupon> allCouponList,
                               ViewItemCoupon.ViewItemCouponClickListener viewItemCouponClickListener,
                               boolean isFeaturedCouponShow, boolean isEndingSoon, boolean isCircular) {
        this.inflater = LayoutInflater.from(context);
        this.gvAllCoupons = gvAllCoupons;
        this.allCouponList = allCouponList;
        this.viewItemCouponClickListener = viewItemCouponClickListener;
        this.isFeaturedCouponShow = isFeaturedCouponShow;
        this.isEndingSoon = isEndingSoon;
        this.isCircular = isCircular;

        // Copies element by element into a new list, so later adds or removes on the caller's list
        // do not reach this list, though the coupon objects are shared; a null argument leaves it
        // empty.
        this.featuredCouponList = new ArrayList<>();
        if (allCouponList!=null){
            for (int i=0; i<this.allCouponList.size(); i++)
                featuredCouponList.add(this.allCouponList.get(i));
        }

        couponChangeStateListener = new ViewItemCouponChangeStateListener() {
            @Override
            public void onItemChangeState(int targetState,View viewItem) {
                handleOneOpenedCouponView(targetState,viewItem);
            }
        };
    }

    /**
     * State 1 clears the tracked view only while that view is still attached to a parent; state 3
     * first calls tooggleOfSharing on the tracked view, checking both coupon view types, and then
     * tracks the new view; other states change nothing.
     */
    private void handleOneOpenedCouponView(int targetState,View viewItem){

        if (targetState == 1 && (openedViewItemCoupon!=null && openedViewItemCoupon.getParent()!=null)){
            openedViewItemCoupon = null;
        }

        if (targetState == 3){
            if (openedViewItemCoupon!=null){

                if (openedViewItemCoupon instanceof ViewItemCoupon){
                    ViewItemCoupon itemCouponView = (ViewItemCoupon) openedViewItemCoupon;
                    itemCouponView.tooggleOfSharing();
                }

                if (openedViewItemCoupon instanceof ViewItemFeaturedCoupon){
                    ViewItemFeaturedCoupon itemFeatureCouponView = (ViewItemFeaturedCoupon) openedViewItemCoupon;
                    itemFeatureCouponView.tooggleOfSharing();
                }
            }

            // Stored after the toggle, so the next state-3 report toggles this view.
            openedViewItemCoupon = viewItem;
        }
    }

    @Override
    public int getCount() {
        // Adds one slot for the featured container when it is shown: 5 coupons give 6 with the
        // flag on and 5 with it off; a null list gives 0 either way.
        return allCouponList!=null?(isFeaturedCouponShow?1:0)+allCouponList.size():0;
    }

    @Override
    public VOShoplyCoupon getItem(int position) {
        // Indexes the regular list directly, so getView passes the position already reduced by the
        // featured offset.
        return allCouponList!=null?allCouponList.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // convertView is ignored, so each call inflates a new view.
        if (position == 0 && isFeaturedCouponShow)
            view = inflater.inflate(R.layout.view_container_coupon_featured,parent,false);
        else
            view = inflater.inflate(R.layout.view_item_coupon,parent,false);

        // With the featured flag on, position 3 binds coupon index 2; with it off, position 3
        // binds index 3.
        if (view instanceof ViewItemCoupon){
            ((ViewItemCoupon)view).setData(getItem(position-(isFeaturedCouponShow?1:0)), viewItemCouponClickListener,isEndingSoon,isCircular);
            ((ViewItemCoupon)view).setViewItemChangeStateListener(couponChangeStateListener);
        }

        if (view instanceof ViewContainerFeaturedCoupon){
            ((ViewContainerFeaturedCoupon)view).setData(featuredCouponList, viewItemCouponClickListener,couponChangeStateListener);
        }

        return view;
    }

    /**
     * Both lists are stored as passed, without copying, and notifyDataSetChanged makes the grid
     * re-query the count and views, so the featured container gets the sponsor list on its next
     * bind.
     */
    public void updateDataSet(List<VOShoplyCoupon> sponsorCouponList, List<VOShoplyCoupon> regularCouponList){
        this.featuredCouponList = sponsorCouponList;
        this.allCouponList = regularCouponList;
        notifyDataSetChanged();
    }
}
