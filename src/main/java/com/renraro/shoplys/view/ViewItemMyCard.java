/*
 * Shows one saved card as an image from the retailer_cards assets folder, with an optional name.
 * onFinishInflate refreshes the app-wide display metrics. setData then loads the card image sized
 * to the current screen width, using a generic create-your-own image when the card has no
 * retailer.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyCard;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.utils.ImageManager;

public class ViewItemMyCard extends FrameLayout {
	public static final String ASSETS_ROOT = "assets://";
	private ImageView ivMyCard;
	private TextView tvMyCardName;
	
	
	
	public ViewItemMyCard(Context context) {
		super(context);
	
	}
    public ViewItemMyCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
   public ViewItemMyCard(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ivMyCard = (ImageView)findViewById(R.id.iv_my_card);
		tvMyCardName = (TextView)findViewById(R.id.tv_my_card_name);
		// refresh display metrics used for the card width
		WindowManager wm = (WindowManager) ApplicationShoply.getShoplyContext().getSystemService(Context.WINDOW_SERVICE);
		// Refills the shared DisplayMetrics object in place from the default display, so the
		// widthPixels used in setData matches the current screen, e.g. after a rotation.
		wm.getDefaultDisplay().getMetrics(ApplicationShoply.getDisplayMetrics());
	}
	
	public void setData(VOShoplyCard myCard) {
		
		// set retailer image
		VOShoplyRetailer retailer = myCard.getRetailerForCard();
		String retailerActualImage;
		// A card with a retailer uses that retailer's 640 image file, and a card without one falls
		// back to "retailer_cards/CreateYourOwn640.png".
		if (retailer != null) {
			retailerActualImage = "retailer_cards/" +  retailer.getRetailerCard640();
		} else {
			retailerActualImage =  "retailer_cards/" + "CreateYourOwn640.png";
		}
		// set card name
		String cardName = myCard.getCardName();
		// A null, empty or all-whitespace name hides the name view, and the VISIBLE branch shows
		// it again for a later card that has a name.
		if (cardName == null || cardName.trim().length() <= 0) {
			  tvMyCardName.setVisibility(View.GONE);
		}else{
		  tvMyCardName.setVisibility(View.VISIBLE);
		  tvMyCardName.setText(myCard.getCardName());
		}
		// Loads from assets with no fallback image passed, at the full screen width in pixels.
		ImageManager.getObjInstance()
		.loadImageFromAssetsWithFallbackAndWith(retailerActualImage, null, ivMyCard,ApplicationShoply.getDisplayMetrics().widthPixels);
	}
	
	

}
