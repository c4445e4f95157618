/*
 * Shows the featured rewards card. setData picks a description string from the logged-in user's
 * reward balance, fills in the points, loads the reward's image from assets and sets its retailer
 * name. A touch listener on the whole view consumes every event and marks the owning container as
 * touched from finger down to finger up, so setData must supply the container before the first
 * touch.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyRewards;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.ImageManager;

import java.util.Date;

public class ViewItemFeaturedMyRewards extends RelativeLayout {


	
	private TextView tvMyRewardDesc;
	private TextView tvMyRewardRetailer;
	private ImageView  ivFeatured;
	private ViewContainerFeaturedMyRewards viewContainerFeaturedMyRewards;
	/**
	 * Time of the last ACTION_DOWN in milliseconds, used to measure how long the press lasted.
	 */
	private long touchStart;

	
	public ViewItemFeaturedMyRewards(Context context) {
		super(context);
	
	}

	public ViewItemFeaturedMyRewards(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}
	public ViewItemFeaturedMyRewards(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
	
		
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		tvMyRewardDesc = (TextView)findViewById(R.id.tv_featured_my_rewards_desc);
		ivFeatured = (ImageView)findViewById(R.id.iv_featured_my_rewards);
		this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Returning true for every action keeps the whole gesture here, so a click
				// listener set on this view would never fire.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:  // WHEN FINGER TOUCHES SCREEN
					viewContainerFeaturedMyRewards.setBeingTouched(true);
					touchStart = new Date().getTime();
					break;

				case MotionEvent.ACTION_MOVE: // WHEN FINGER SLIDES AROUND
					break;

				case MotionEvent.ACTION_UP:   // WHEN FINGER LIFTS FROM SCREEN
					viewContainerFeaturedMyRewards.setBeingTouched(false);
					// Press length in milliseconds, where under one second counts as a tap. For
					// example, down at 10000 and up at 10600 gives 600.
					long diff = new Date().getTime() - touchStart;
					if (diff < 1000) {
						// CLICK
					}

				default:
					break;
				}
				return true; // THIS TELLS THE OS THAT YOU HANDLED EVENT
			}
		});
		tvMyRewardRetailer = (TextView)findViewById(R.id.tv_featured_my_rewards_retailer);
	}
	
	
	public void setData(VOShoplyRewards myReward, ViewContainerFeaturedMyRewards viewContainerFeaturedMyRewards) {
		this.viewContainerFeaturedMyRewards = viewContainerFeaturedMyRewards;
		// calculate status of reward, it can be 0 or alredy points so we do string desc based on
		// this
		VOShoplyUser loggednUser = DataManager.getObjInstance().getLoggedInUser();
		// Without a logged-in user the balance is taken as 0, and the zero-points text is shown.
		int myPoints = 0;
		if (loggednUser != null) {
			myPoints = loggednUser.getRewardBalance();
		}
		
		int idLangConstant = myPoints == 0 ? R.string.format_my_rewards_desc_zero : R.string.format_my_rewards_desc_below_500;
		
		// Picks the text by band: 0 uses the zero text, 1 to 499 (and any negative balance) the
		// below-500 text, and 500 or more the above-500 text. The initial choice made above is
		// always replaced here.
		if (myPoints == 0) {
			idLangConstant = R.string.format_my_rewards_desc_zero;
		} else if (myPoints < 500) {
			idLangConstant = R.string.format_my_rewards_desc_below_500;
		} else if((myPoints >= 500)) {
			idLangConstant = R.string.format_my_rewards_desc_above_500;
		}
		
		// set data
		String featuredMyRewards = String.format(getContext().getString(idLangConstant), String.valueOf(myPoints));
		tvMyRewardDesc.setText(featuredMyRewards);
		// The featured image is read from the app's assets under the rewards folder.
		String imageName = "rewards/" + myReward.getFeaturedImage();
		ImageManager.getObjInstance().loadImageFromAssets(imageName, ivFeatured);
		tvMyRewardRetailer.setText(myReward.getRewardRetailer());
		
	}
	
	
	
}
