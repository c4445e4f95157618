/*
 * Shows the signed-in user's favourite-retailer count, reward points and total card count as three
 * tappable tiles. The cards tile opens the card list and the points tile opens rewards. The
 * favourites tile opens the user's favourites when there is at least one, otherwise the screen for
 * choosing them. setData refreshes the counts and the favourites flag that this click handler
 * reads.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.renraro.shoplys.R;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.utils.NavigationManager;

public class ViewPodProfileData extends LinearLayout {

    private LinearLayout llProfileDataPoints, llProfileDataCards, llProfileDataFavourites;
    private AbbeyRoadTextView tvPointCount, tvCardCount, tvFavouriteCount;
    /**
     * Set by setData; decides which screen the favourites tile opens.
     */
    private boolean hasFavoriteRetailer = false;

    public ViewPodProfileData(Context context) {
        super(context);
    }

    public ViewPodProfileData(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPodProfileData(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        llProfileDataCards=(LinearLayout) findViewById(R.id.ll_profile_data_card);
        llProfileDataCards.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationManager.getObjInstance().navigateToMyCards();
            }
        });
        // Each count view is looked up inside its own tile rather than across the whole layout.
        tvCardCount = (AbbeyRoadTextView) llProfileDataCards.findViewById(R.id.tv_card_count);
        llProfileDataPoints = (LinearLayout) findViewById(R.id.ll_profile_data_points);
        llProfileDataPoints.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationManager.getObjInstance().navigateToRewards(0);
            }
        });
        tvPointCount = (AbbeyRoadTextView) llProfileDataPoints.findViewById(R.id.tv_point_count);
        llProfileDataFavourites = (LinearLayout) findViewById(R.id.ll_profile_data_favourites);
        llProfileDataFavourites.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasFavoriteRetailer)
                    NavigationManager.getObjInstance().navigateToYourFavRetailer();
                else
                    NavigationManager.getObjInstance().navigateToFavoriteRetailerScreen();
            }
        });
        tvFavouriteCount = (AbbeyRoadTextView) llProfileDataFavourites.findViewById(R.id.tv_fav_retailer_count);
    }

    public void setData(VOShoplyUser loggedInUser) {
        if (loggedInUser != null) {
            // Reset first, so a user whose list is null or empty is sent to the choose-favourites
            // screen.
            hasFavoriteRetailer = false;
            // A null favourites list leaves the count text as it was from the previous call.
            if (loggedInUser.getFavouriteRetailerList() != null) {
                tvFavouriteCount.setText(String.valueOf(loggedInUser.getFavouriteRetailerList().size()));
                hasFavoriteRetailer = (loggedInUser.getFavouriteRetailerList().size() > 0);
            }
            tvPointCount.setText(String.valueOf(loggedInUser.getRewardBalance()));
            // The total is gift plus loyalty cards, with a null list counted as zero; for example,
            // 2 gift and 3 loyalty cards show 5.
            int numCard = 0;
            if (loggedInUser.getGiftCardsList() != null)
                numCard += loggedInUser.getGiftCardsList().size();
            if (loggedInUser.getLoyaltyCardsList() != null)
                numCard += loggedInUser.getLoyaltyCardsList().size();
            tvCardCount.setText(String.valueOf(numCard));
        } else {
            // With no user, all three counts show 0.
            tvFavouriteCount.setText(String.valueOf(0));
            tvPointCount.setText(String.valueOf(0));
            tvCardCount.setText(String.valueOf(0));
        }
    }
}
