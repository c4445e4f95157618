/*
 * Renders one reward card with an image loaded from assets, a description, and a two-part progress
 * bar that compares the logged-in user's reward balance with the reward's point cost. A redeem
 * button appears only when the balance covers the cost. onFinishInflate binds the child views and
 * wires the button, so setData works only after inflation. setData keeps the reward in a field.
 * Redeeming reads that field, deducts the cost from the user's balance, saves the profile and
 * records an activity. It then calls setData again so the bar reflects the new balance.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.components.textview.AvenirTextView;
import com.renraro.shoplys.data.VOShoplyRewards;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.ImageManager;
import com.renraro.shoplys.utils.InAppMessageManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.RegisterActivityManager;

public class ViewItemMyRewards extends RelativeLayout {

    private ImageView ivMyRewards;
    private AvenirTextView tvMyRewardsDesc;
    private AbbeyRoadTextView tvCompletedPoints;
    private AbbeyRoadTextView tvPendingPoints;
    private View vCompletedPoints;
    private View vPendingPoints;
    private TextView tvRedeem;
    /**
     * Last non-null reward given to setData; redeemMyReward reads it for the cost, retailer and
     * re-render.
     */
    private VOShoplyRewards myRewards;
    public ViewItemMyRewards(Context context) {
        super(context);
    }

    public ViewItemMyRewards(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewItemMyRewards(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The casts assume the inflated layout holds views of these exact types under these ids; a
        // mismatch throws ClassCastException here.
        ivMyRewards = (ImageView)findViewById(R.id.iv_myrewards);
        tvMyRewardsDesc = (AvenirTextView)findViewById(R.id.tv_myrewards_desc);
        vCompletedPoints = findViewById(R.id.v_completed_points);
        vPendingPoints = findViewById(R.id.v_pending_points);
        tvCompletedPoints = (AbbeyRoadTextView)findViewById(R.id.tv_completed_points);
        tvPendingPoints = (AbbeyRoadTextView)findViewById(R.id.tv_pending_points);
        tvRedeem = (TextView)findViewById(R.id.tv_myrewards_redeem);
        // The button is only made visible by setData's completed branch, so clicks normally come
        // only once the balance covers the cost.
        tvRedeem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                redeemMyReward();
            }
        });
    }

    /**
     * A null reward leaves every child view as it was, including any earlier reward's state.
     */
    public void setData(VOShoplyRewards myRewards) {
        if (myRewards != null) {
            this.myRewards = myRewards;
            String imageName = "rewards/" + this.myRewards.getRewardImage();
            ImageManager.getObjInstance().loadImageFromAssets(imageName, ivMyRewards);
            // Integer.parseInt throws NumberFormatException if the reward's points string is not a
            // plain whole number.
            int totalPoints= Integer.parseInt(this.myRewards.getPoints());
            int currentPoints = 0;
            // With no logged-in user the balance counts as 0, so every reward shows its full cost
            // as pending.
            VOShoplyUser loggedInUser = DataManager.getObjInstance().getLoggedInUser();
            if(loggedInUser != null){
                currentPoints = loggedInUser.getRewardBalance();
            }
            // Example: a cost of 500 with a balance of 200 gives 300 pending (in progress). A
            // balance of 600 gives -100, and any value of 0 or below takes the completed branch.
            int pendingPoints = totalPoints - currentPoints;
            if(pendingPoints <= 0) {//completed
                String message = getContext().getString(R.string.format_my_rewards_completed, totalPoints);
                // Two specific reward ids replace the formatted "completed" text with their own
                // fixed strings; all other ids keep the message built from totalPoints.
                if(myRewards.getRewardId().equalsIgnoreCase("rw002")){//special with starbuck rewards
                    message = getContext().getString(R.string.format_my_rewards_completed_starbuck);
                }
                else if(myRewards.getRewardId().equalsIgnoreCase("rw001")){
                    message = getContext().getString(R.string.format_my_rewards_completed_macy);
                }
                tvMyRewardsDesc.setText(message);
                // Weights 100 and 0 give the whole bar to the completed segment; these weights
                // only take effect when the parent is a LinearLayout.
                vCompletedPoints.setLayoutParams(new LinearLayout.LayoutParams(
                        vCompletedPoints.getLayoutParams().width,
                        vCompletedPoints.getLayoutParams().height,
                        100.0f));
                vPendingPoints.setLayoutParams(new LinearLayout.LayoutParams(
                        vPendingPoints.getLayoutParams().width,
                        vPendingPoints.getLayoutParams().height,
                        0.0f));
                vPendingPoints.setVisibility(View.GONE);
                tvCompletedPoints.setText(String.valueOf(totalPoints));
                tvCompletedPoints.setVisibility(View.GONE);
                tvPendingPoints.setText(String.valueOf(totalPoints));
                // In the label row the completed label is hidden with weight 0 and the pending
                // label takes all the space, showing the total cost.
                tvCompletedPoints.setLayoutParams(new LinearLayout.LayoutParams(
                        vCompletedPoints.getLayoutParams().width,
                        vCompletedPoints.getLayoutParams().height,
                        0.0f));
                tvPendingPoints.setLayoutParams(new LinearLayout.LayoutParams(
                        vPendingPoints.getLayoutParams().width,
                        vPendingPoints.getLayoutParams().height,
                        100.0f));
                tvRedeem.setVisibility(VISIBLE);
            }
            else {
                // The format string receives the remaining points and the reward's own message, in
                // that order.
                String message = String.format(getContext().getString(R.string.format_my_rewards), pendingPoints, this.myRewards.getRewardMessage());
                tvMyRewardsDesc.setText(message);
                // The bar split is a percentage of the cost: a balance of 200 against 500 gives 40
                // completed and 60 pending.
                float pCurrentPoints = 0;
                if(currentPoints != 0){
                    pCurrentPoints = (float)currentPoints/(float)totalPoints * 100;
                }
                float pPendingPoints = 100 - pCurrentPoints;
                vCompletedPoints.setLayoutParams(new LinearLayout.LayoutParams(
                        vCompletedPoints.getLayoutParams().width,
                        vCompletedPoints.getLayoutParams().height,
                        pCurrentPoints));
                vPendingPoints.setVisibility(VISIBLE);
                vPendingPoints.setLayoutParams(new LinearLayout.LayoutParams(
                        vPendingPoints.getLayoutParams().width,
                        vPendingPoints.getLayoutParams().height,
                        pPendingPoints));
                tvCompletedPoints.setText(String.valueOf(currentPoints));
                tvPendingPoints.setText(String.valueOf(totalPoints));
                tvCompletedPoints.setVisibility(VISIBLE);
                // The labels shift by 5 weight units against the bar, so 40/60 becomes 45/55. With
                // a zero balance the labels get 5 and 95.
                tvCompletedPoints.setLayoutParams(new LinearLayout.LayoutParams(
                        vCompletedPoints.getLayoutParams().width,
                        vCompletedPoints.getLayoutParams().height,
                        pCurrentPoints + 5.0f));
                tvPendingPoints.setLayoutParams(new LinearLayout.LayoutParams(
                        vPendingPoints.getLayoutParams().width,
                        vPendingPoints.getLayoutParams().height,
                        pPendingPoints - 5.0f));
                tvRedeem.setVisibility(GONE);
            }

            //update point bar color
            if(currentPoints == 0) {
                // The pending segment's drawable depends only on whether the balance is zero,
                // separately from the branch above.
                vPendingPoints.setBackgroundResource(R.drawable.progress_my_rewards_bg_complete);
            }
            else {
                vPendingPoints.setBackgroundResource(R.drawable.progress_my_rewards_bg);
            }

            //update point bar backgroud
            if(pendingPoints <= 0){
                // The completed segment switches to its "complete" drawable exactly when the cost
                // is met, matching the branch that shows the redeem button.
                vCompletedPoints.setBackgroundResource(R.drawable.progress_my_rewards_complete);
            }
            else {
                vCompletedPoints.setBackgroundResource(R.drawable.progress_my_rewards);
            }
        }
    }

    /**
     * Example: a balance of 600 and a cost of 500 leaves 100. The user object is changed before
     * updateUserProfile runs, so the profile update sees the deducted value.
     */
    private void redeemMyReward(){
        //show a message
        String toastMsg = LanguageExperienceManager.getObjInstance().getMsgByType(28);
        InAppMessageManager.getObjInstance().showToastMessage(toastMsg);
        //update balance
        int myPoints = DataManager.getObjInstance().getLoggedInUser().getRewardBalance();
        int remainingPoint = myPoints - Integer.parseInt(myRewards.getPoints());
        DataManager.getObjInstance().getLoggedInUser().setRewardBalance(remainingPoint);
        DataManager.getObjInstance().updateUserProfile();
        //update my rewards activity
        RegisterActivityManager.getObjInstance().addActivity("404", myRewards.getPoints(), myRewards.getRewardRetailer());
        // Re-renders with the same reward so the bar and button follow the new balance. For
        // example, 100 left against a cost of 500 shows 400 pending and hides the redeem button.
        setData(myRewards);
    }

}
