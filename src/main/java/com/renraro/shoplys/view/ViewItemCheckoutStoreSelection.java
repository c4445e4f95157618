/*
 * Shows one store row in checkout store selection, with its name, distance, card image and coupon
 * count, and routes a tap to the next checkout step. setData fills the row and keeps the retailer
 * for the click handler. A retailer with coupons leads to coupon selection and records an
 * activity. One without coupons leads straight to the checkout summary with no coupon.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.components.textview.AvenirTextView;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.ImageManager;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;

public class ViewItemCheckoutStoreSelection extends RelativeLayout {

    private TextView tvStoreName;
    private AvenirTextView tvCouponDistance;
    private AbbeyRoadTextView tvRetailerCouponCount;
    private ImageView ivRetailerView;
    private VOShoplyRetailer retailer;

    public ViewItemCheckoutStoreSelection(Context context) {
        super(context);
    }

    public ViewItemCheckoutStoreSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewItemCheckoutStoreSelection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvStoreName = (TextView) findViewById(R.id.tv_store_name);
        tvCouponDistance= (AvenirTextView) findViewById(R.id.tv_store_distance);
        ivRetailerView=(ImageView) findViewById(R.id.iv_store_image);
        tvRetailerCouponCount = (AbbeyRoadTextView) findViewById(R.id.tv_store_coupon_number);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap before any non-null setData does nothing.
                if (retailer != null) {
                    if (retailer.getCouponCount() > 0) {
                        // The back-to-home tag is set before navigating, and it names the screen
                        // this branch opens.
                        ActivityMain.getActivityMain().setTagBackToHome("FragmentScreenCheckoutCouponListSelection");
                        NavigationManager.getObjInstance().navigateToCouponSelectionForCheckout(retailer);
                        // The activity record carries the retailer id, distance and coupon count
                        // as strings.
                        RegisterActivityManager.getObjInstance().addActivity("301", retailer.getRetailerId(), String.valueOf(retailer.getDistance()), String.valueOf(retailer.getCouponCount()));
                    } else {
                        ActivityMain.getActivityMain().setTagBackToHome("FragmentScreenCheckoutSummary");
                        NavigationManager.getObjInstance().navigateToSummaryForCheckout(null, retailer);
                    }
                    // The keyboard is hidden on both branches.
                    CommonUtils.getObjInstance().hideSoftKeyboard();
                }
            }
        });
    }

    public void setData(VOShoplyRetailer retailer) {
        // A null retailer leaves the row and the stored retailer unchanged.
        if(retailer != null){
            this.retailer = retailer;
            tvStoreName.setText(retailer.getRetailerName());
            // A distance of 0 or less hides the label with INVISIBLE, which keeps its space in the
            // layout.
            if (retailer.getDistance() > 0) {
                tvCouponDistance.setVisibility(VISIBLE);
                // Above 0.2 the distance is shown in miles with one decimal, so 1.26 gives "1.3 mi
                // away"; 0.2 or less uses getDistanceInFeet with no decimals.
                if (retailer.getDistance() > 0.2) {
                    tvCouponDistance.setText(String.format("%.1f mi away", retailer.getDistance()));
                } else {
                    tvCouponDistance.setText(String.format("%.0f ft away", retailer.getDistanceInFeet()));
                }
            } else {
                tvCouponDistance.setVisibility(View.INVISIBLE);
            }
            String imageName = "retailer_cards/" + retailer.getRetailerCard470();
            ImageManager.getObjInstance().loadImageFromAssetsWithFallback(imageName, null, ivRetailerView);
            tvRetailerCouponCount.setText(String.valueOf(retailer.getCouponCount()));
        }
    }
}
