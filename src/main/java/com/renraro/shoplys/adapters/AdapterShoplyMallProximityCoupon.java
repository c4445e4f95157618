/*
 * Binds coupons into a plain list where each row shows the retailer name as its title and the
 * coupon description, on alternating background colours. getView inflates view_item_mall_coupon
 * once per recycled row and keeps its child views in a ViewHolder stored as the row's tag. It then
 * rebinds the text and background for each position.
 */
package com.renraro.shoplys.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.data.VOShoplyCoupon;

import java.util.List;

/**
 * Customized adapter for handle list of coupons
 */
public class AdapterShoplyMallProximityCoupon extends BaseAdapter {

    /**
     * Held by reference and must be non-null, since getCount calls size() on it.
     */
    List<VOShoplyCoupon> allCoupons;

    public AdapterShoplyMallProximityCoupon(List<VOShoplyCoupon> allCoupons) {
        this.allCoupons = allCoupons;

    }

    /* (non-Javadoc)
                                           * @see android.widget.Adapter#getCount()
                                           */
    @Override
    public int getCount() {
        return allCoupons.size();
    }

    /* (non-Javadoc)
                                           * @see android.widget.Adapter#getItem(int)
                                           */
    @Override
    public VOShoplyCoupon getItem(int position) {
        return allCoupons.get(position);
    }

    /* (non-Javadoc)
                                           * @see android.widget.Adapter#getItemId(int)
                                           */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    /* (non-Javadoc)
                                           * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
                                           */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row, and its holder is read back from the tag
        // instead of searching its children again.
        View singleCouponView = convertView;
        try {
            ViewHolder viewHolder;

            if (singleCouponView == null) {
                singleCouponView = ActivityMain.getActivityMain().getLayoutInflater()
                        .inflate(R.layout.view_item_mall_coupon, null);

                viewHolder = new ViewHolder();
                viewHolder.tv_coupon_desc = (AbbeyRoadTextView) singleCouponView
                        .findViewById(R.id.tv_coupon_desc);
                viewHolder.tv_coupon_title = (AbbeyRoadTextView) singleCouponView
                        .findViewById(R.id.tv_coupon_title);
                viewHolder.rl_coupon_view = (RelativeLayout) singleCouponView
                        .findViewById(R.id.rl_coupon_view);
                viewHolder.iv_next_view = (ImageView) singleCouponView
                        .findViewById(R.id.iv_next_view);
                singleCouponView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) singleCouponView.getTag();
            }
            VOShoplyCoupon coupon = allCoupons.get(position);
            // For a null entry nothing is rebound, so the row keeps the text and colour from its
            // last use.
            if (coupon != null) {
                // Even positions get the gray colour resource and odd ones the white, so rows 0
                // and 2 are gray and row 1 is white. Both branches set a colour, so a recycled row
                // never keeps the stripe of its earlier position.
                if (position % 2 == 0) {
                    int color = ApplicationShoply.getShoplyContext().getResources().getColor(R.color.bg_proximity_mall_coupon_gray);
                    viewHolder.rl_coupon_view.setBackgroundColor(color);
                } else {
                    int color = ApplicationShoply.getShoplyContext().getResources().getColor(R.color.bg_proximity_mall_coupon_white);
                    viewHolder.rl_coupon_view.setBackgroundColor(color);
                }
                viewHolder.tv_coupon_title.setText(coupon.getRetailerName());
                viewHolder.tv_coupon_desc.setText(coupon.getDescription());
            }
        } catch (Exception ex) {
            // Binding errors are only printed, and the row is returned as far as it was bound.
            ex.printStackTrace();
        }
        return singleCouponView;
    }

    /**
     * Just view handler
     */
    static class ViewHolder {
        AbbeyRoadTextView tv_coupon_desc;
        AbbeyRoadTextView tv_coupon_title;
        ImageView iv_next_view;
        RelativeLayout rl_coupon_view;

    }
}
