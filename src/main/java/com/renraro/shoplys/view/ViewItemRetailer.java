/*
 * Renders a retailer card with an image from assets (loaded with a fallback), the retailer's name,
 * its coupon count and a distance line. onFinishInflate binds the child views; setData fills them
 * and leaves them unchanged for a null retailer. Distance appears in miles above 0.2, in feet from
 * 0.2 down to just above 0, and is hidden when it is not positive.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.components.textview.AvenirTextView;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.utils.ImageManager;
import com.renraro.shoplys.utils.ScreenUtils;

public class ViewItemRetailer extends RelativeLayout {

    private ImageView ivRetailer;
    private TextView tvRetailerName;
    private AvenirTextView tvRetailerDistance;
    private AbbeyRoadTextView tvRetailerCouponCount;
    private RelativeLayout rlContainerRetailerInfo;
    private VOShoplyRetailer retailer;
    public ViewItemRetailer(Context context) {
        super(context);
    }

    public ViewItemRetailer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewItemRetailer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        rlContainerRetailerInfo = (RelativeLayout)findViewById(R.id.rl_container_retailer_info);
        ivRetailer = (ImageView)findViewById(R.id.iv_retailer);
        tvRetailerName = (TextView)findViewById(R.id.tv_retailer_name);
        tvRetailerCouponCount = (AbbeyRoadTextView)findViewById(R.id.tv_retailer_coupon_count);
        tvRetailerDistance = (AvenirTextView)findViewById(R.id.tv_retailer_distance);
    }

    public void setData(VOShoplyRetailer retailer) {
        if (retailer != null) {
            this.retailer = retailer;
            // The image path is the retailer's card file name under "retailer_cards/", and null is
            // passed as the fallback argument.
            String imageName = "retailer_cards/" + retailer.getRetailerCard470();
            ImageManager.getObjInstance().loadImageFromAssetsWithFallback(imageName, null, ivRetailer);
            tvRetailerName.setText(retailer.getRetailerName());
            tvRetailerCouponCount.setText(String.valueOf(retailer.getCouponCount()));
            // A distance of 0 or less counts as unknown. INVISIBLE, unlike GONE, keeps the label's
            // space so the card layout does not shift.
            if (retailer.getDistance() > 0) {
                tvRetailerDistance.setVisibility(VISIBLE);
                // Example: 0.5 gives "0.5 mi away". 0.1 takes the feet branch and prints
                // getDistanceInFeet with no decimals. String.format uses the default locale, so
                // the decimal separator may vary.
                if (retailer.getDistance() > 0.2) {
                    tvRetailerDistance.setText(String.format("%.1f mi away", retailer.getDistance()));
                }
                else {
                    tvRetailerDistance.setText(String.format("%.0f ft away", retailer.getDistanceInFeet()));
                }
            }
            else {
                tvRetailerDistance.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Places the distance label below the coupon count, left-aligned with the name and 5 dp lower.
     * It replaces the label's existing layout params entirely.
     */
    private void updateRetailerDistance() {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        lp.addRule(BELOW, tvRetailerCouponCount.getId());
        lp.addRule(ALIGN_LEFT, tvRetailerName.getId());
        lp.topMargin = ScreenUtils.getObjInstance().getPixelFromDPI(5);
        tvRetailerDistance.setLayoutParams(lp);
    }
}
