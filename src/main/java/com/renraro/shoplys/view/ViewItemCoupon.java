/*
 * Shows one coupon as a square grid card and relays what the user does with it. setData binds a
 * coupon and fills in the image, tag, retailer, type and star state. The card's tap handler, the
 * star area's touch handler and the sharing menu callbacks all read that same bound coupon. A
 * touch on the star area sets a flag, so the card tap that may follow is swallowed instead of
 * opening the coupon. Starring and sharing record activity codes, and starring saves the coupon
 * through DataManager after a short delay.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.components.sharing.ViewComponentSharingMenu;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.network.NetworkManager;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.FacebookManager;
import com.renraro.shoplys.utils.ImageManager;
import com.renraro.shoplys.utils.InAppMessageManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.consts.ShoplyConstants;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ViewItemCoupon extends RelativeLayout implements ViewComponentSharingMenu.SharingMenuDelegate {

	/**
	 * Coupon bound by setData; it stays null until then, which is why the share callbacks check it
	 * first. Every click, share and star action reads this field.
	 */
	private VOShoplyCoupon voShoplyCoupon;
	private ImageView ivCoupon;
	private TextView tvCouponDesc, tvCouponRetailer, tvCouponType;
	private ViewItemCouponClickListener viewItemCouponClickListener;
	private ImageView ivSocialActionBg;
	private ImageView ivFavorite;
    RelativeLayout rlFavourites;

	/**
	 * Receives onItemChangeState from onCLickPlus; while it is unset, onCLickPlus does nothing.
	 */
	private ViewItemCouponChangeStateListener viewItemChangeState;

	private ViewComponentSharingMenu sharingView;

	private AbbeyRoadTextView tvDaysLeft;
	private ImageView ivTag;
	/**
	 * Set by any touch on the star area and cleared by the next card click, so that one click is
	 * not taken as opening the coupon.
	 */
	private boolean onToushStar = false;
	/**
	 * True for snapped coupons; it turns off star toggling and onCLickPlus.
	 */
	private boolean isSnappedCoupon;
	/**
	 * Kept only to be passed back to the click listener together with the coupon.
	 */
	private boolean isCircular;

	public ViewItemCoupon(Context context) {
		super(context);
	}

	public ViewItemCoupon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewItemCoupon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		ivCoupon=(ImageView)this.findViewById(R.id.iv_cd_image);

		tvCouponDesc=(TextView)this.findViewById(R.id.tv_coupon_desc);
		tvCouponRetailer=(TextView)this.findViewById(R.id.tv_coupon_retailer);
		tvCouponType=(TextView)this.findViewById(R.id.tv_coupon_type);
		ivSocialActionBg=(ImageView)this.findViewById(R.id.iv_shoply_social_action);
		ivFavorite=(ImageView)this.findViewById(R.id.coupon_favorite_icon);
        rlFavourites = (RelativeLayout)this.findViewById(R.id.rl_coupon_favorite_icon);
        // Returning false leaves the touch unconsumed, so the card's own click listener may still
        // run; onToushStar turns that click into a no-op that only clears the flag.
        rlFavourites.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onToushStar = true;
				if (!isSnappedCoupon) {
					updateCouponStar();
				}
				return false;
			}
		});

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three checks must pass: a listener is set, the bound coupon has an id, and
				// no star touch came just before.
				if (viewItemCouponClickListener != null && voShoplyCoupon.getCouponId() != null && !onToushStar) {
					viewItemCouponClickListener.onViewItemCouponClicked(voShoplyCoupon, isCircular);
					tooggleOfSharing();
					// Passing null as the view skips the 801 activity record inside onCLickPlus,
					// so only the state change is reported.
					onCLickPlus(3, null);
				}else{
					// Any click that fails the check clears the star flag, including a click made
					// while no listener is set.
					onToushStar = false;
				}
			}
		});

		sharingView=(ViewComponentSharingMenu)this.findViewById(R.id.iv_shoply_social_action_component);
		sharingView.setDelegate(this);

		tvDaysLeft = (AbbeyRoadTextView)this.findViewById(R.id.tv_days_left);
		ivTag = (ImageView)this.findViewById(R.id.iv_tag);


	}
	
	/**
	 * A null item is ignored and leaves the previous binding and visuals untouched. isEndingSoon
	 * only allows the days-left label; the coupon must also report itself as ending soon.
	 */
	public void setData(VOShoplyCoupon item, ViewItemCouponClickListener viewItemCouponClickListener, boolean isEndingSoon, boolean isCircular) {

		if (item != null) {
			
			this.voShoplyCoupon=item;
			this.isCircular = isCircular;

			if (isEndingSoon && voShoplyCoupon.isEndingSoonCoupon()) {
				tvDaysLeft.setVisibility(VISIBLE);
				tvDaysLeft.setText(voShoplyCoupon.getExpiryDateItemView());
			} else {
				tvDaysLeft.setVisibility(INVISIBLE);
			}
			
			this.viewItemCouponClickListener=viewItemCouponClickListener;
			
			String couponImageUrl = null;
			List<String> couponImageList = item.getCouponImageList();
			if (couponImageList != null && couponImageList.size() > 0) {
				couponImageUrl = couponImageList.get(0);
			}
			
			// Cleared first, so a rebinding that has no usable image does not keep showing the
			// previous coupon's picture.
			ivCoupon.setImageDrawable(null);
			if (couponImageUrl != null) {

				DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

				// The screen width less 9 px is split into two square cells; e.g. a 1080 px wide
				// screen gives (1080 - 9) / 2 = 535 px by integer division.
				int couponwidth = (displayMetrics.widthPixels - 9)/2;
				ivCoupon.getLayoutParams().height = couponwidth;
				ivCoupon.getLayoutParams().width = couponwidth;

                // Any string containing an http or https scheme is loaded remotely at that width;
                // anything else is treated as a local file path, and a missing file leaves the
                // image empty.
                if (couponImageUrl.contains("http://") || couponImageUrl.contains("https://")) {
                    ImageManager.getObjInstance().loadImageWithWidth(couponImageUrl, ivCoupon,couponwidth);
                } else {
                    File imgFile = new File(couponImageUrl);
                    if (imgFile.exists()) {
                        // decodeFile returns null for unreadable or non-image files, so the image
                        // is simply left cleared then.
                        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        if (bitmap != null) {
                            ivCoupon.setImageBitmap(bitmap);
                        }
                    }
                }
			}
			tvCouponRetailer.setText(item.getRetailerName());
			tvCouponType.setText(item.getCouponType());
			
			// Tag ids 9 and 14 hide the tag; any other id loads an asset named after it, e.g. id 3
			// gives tags/tags3.png.
			if (item.getTagId() != 9 && item.getTagId() != 14) {
				ivTag.setVisibility(VISIBLE);
				ImageManager.getObjInstance().loadImageFromAssets("tags/tags" + item.getTagId() + ".png", ivTag);
			} else {
				ivTag.setVisibility(INVISIBLE);
			}

			// Snapped coupons get a fixed description, no sharing controls, a half-transparent
			// starred icon and a fitted image. Other coupons use CENTER scaling and show their
			// real star state.
			if(voShoplyCoupon.isSnapCoupon()){
				tvCouponDesc.setText("Snapped Coupon");
				isSnappedCoupon = true;
				sharingView.setVisibility(INVISIBLE);
				ivSocialActionBg.setVisibility(GONE);
				ivFavorite.setImageDrawable(getResources().getDrawable(R.drawable.coupon_starred));
				ivFavorite.setAlpha(0.5f);
				ivCoupon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}else{
				tvCouponDesc.setText(item.getTitle());
				isSnappedCoupon = false;
				sharingView.setVisibility(VISIBLE);
				ivSocialActionBg.setVisibility(VISIBLE);
				if(voShoplyCoupon.isStarCoupon()){
					ivFavorite.setImageDrawable(getResources().getDrawable(R.drawable.coupon_starred));
				}else{
					ivFavorite.setImageDrawable(getResources().getDrawable(R.drawable.coupon_unstarred));
				}
				ivCoupon.setScaleType(ImageView.ScaleType.CENTER);
			}

		}
	}
	
	public  void setViewItemChangeStateListener(ViewItemCouponChangeStateListener viewItemChangeState){
		this.viewItemChangeState=viewItemChangeState;
	}
	
	
	@Override
	public void shareCouponFacebook() {
		// Shares only when a coupon is bound and the network manager reports being online;
		// otherwise nothing happens and the menu stays open.
		if (voShoplyCoupon != null && NetworkManager.getObjInstance().isOnline()) {
			FacebookManager.getObjInstance().shareCouponOnFb(voShoplyCoupon, ActivityMain.getActivityMain());
			sharingView.toggleOff();
			RegisterActivityManager.getObjInstance().addActivity("802", voShoplyCoupon.getRetailerId(), voShoplyCoupon.getCouponId());
		}
		
	}
	
	@Override
	public void onOpened() {
		
	}
	
	
	@Override
	public void onClosed() {
		
	}
	
	@Override
	public void shareCouponWhatsApp() {
		if (voShoplyCoupon != null) {
			String sharingMsg=voShoplyCoupon.getSharingWhatappStr();
			// The shared text is the coupon's sharing string followed by the deep link with
			// param=couponId@retailerId; the message and mail handlers build the same string.
			sharingMsg=sharingMsg+ShoplyConstants.DEEP_LINK_URL+"param="+voShoplyCoupon.getCouponId()+"@"+voShoplyCoupon.getRetailerId();
			boolean isWhatsAppShared = CommonUtils.getObjInstance().shareWhatsApp(sharingMsg);
			// The share counter and activity 803 are recorded only when the WhatsApp share reports
			// success; otherwise a localized error toast is shown. The menu closes in both cases.
			if(isWhatsAppShared){
				DataManager.getObjInstance().shareCoupon("WhatsApp");
				RegisterActivityManager.getObjInstance().addActivity("803", voShoplyCoupon.getRetailerId(), voShoplyCoupon.getCouponId());
			}else{
				String errorMsg = LanguageExperienceManager.getObjInstance().getMsgByType(25);
				InAppMessageManager.getObjInstance().showToastMessage(errorMsg);
			}
			sharingView.toggleOff();
		}	
	}

	@Override
	public void shareCouponMessage() {
		if (voShoplyCoupon != null) {
			String sharingMsg=voShoplyCoupon.getSharingWhatappStr();
			sharingMsg=sharingMsg+ShoplyConstants.DEEP_LINK_URL+"param="+voShoplyCoupon.getCouponId()+"@"+voShoplyCoupon.getRetailerId();
			CommonUtils.getObjInstance().shareMessage(sharingMsg);
			// Recorded with no success check, and unlike WhatsApp the sharing menu is not closed
			// here.
			DataManager.getObjInstance().shareCoupon("Message");
			RegisterActivityManager.getObjInstance().addActivity("815", voShoplyCoupon.getRetailerId(), voShoplyCoupon.getCouponId());
		}
	}

	@Override
	public void shareCouponMail() {
		if (voShoplyCoupon != null) {
			String sharingMsg=voShoplyCoupon.getSharingWhatappStr();
			sharingMsg=sharingMsg+ShoplyConstants.DEEP_LINK_URL+"param="+voShoplyCoupon.getCouponId()+"@"+voShoplyCoupon.getRetailerId();
			CommonUtils.getObjInstance().sendEmailToShare("Checkout this deal on Shoply","",ActivityMain.getActivityMain(),sharingMsg);
			// Also recorded unconditionally, with the menu left open.
			DataManager.getObjInstance().shareCoupon("Mail");
			RegisterActivityManager.getObjInstance().addActivity("814", voShoplyCoupon.getRetailerId(), voShoplyCoupon.getCouponId());
		}
	}
	
	@Override
	public void onCLickPlus(int targetStatus, View viewItem) {
		// Forwards the state change unless the coupon is snapped or no listener is set; activity
		// 801 is recorded only when a view is passed.
		if (!isSnappedCoupon && viewItemChangeState != null) {
			viewItemChangeState.onItemChangeState(targetStatus, this);
			if (viewItem != null) {
				RegisterActivityManager.getObjInstance().addActivity("801", voShoplyCoupon.getRetailerId(), voShoplyCoupon.getCouponId());
			}
		}
	}

	public void tooggleOfSharing() {
		sharingView.toggleOff();
	}
	@Override
	public void updateCouponStar() {
		// Starring requires a logged-in user; without one, only a login dialog is shown and the
		// coupon is left unchanged.
		VOShoplyUser loggedUser = DataManager.getObjInstance().getLoggedInUser();
		if (loggedUser != null) {
			ActivityMain.getActivityMain().showProgressView(true);
			// Toggles the star. An unstarred coupon gets the current time as its starred
			// timestamp, and a starred one gets an empty timestamp; the icon follows the new
			// state.
			boolean isExist = voShoplyCoupon.isStarCoupon();
			if (!isExist) {
				voShoplyCoupon.setStarCoupon(true);
				voShoplyCoupon.setStarredDateTime(VOShoplyCoupon.sdfStarredDateTime.format(new Date()));
				ivFavorite.setImageDrawable(getResources().getDrawable(R.drawable.coupon_starred));
			} else {
				voShoplyCoupon.setStarCoupon(false);
				voShoplyCoupon.setStarredDateTime("");
				ivFavorite.setImageDrawable(getResources().getDrawable(R.drawable.coupon_unstarred));
				ivFavorite.invalidate();
			}
            // This only schedules the save; the progress view is hidden again below, before the
            // delayed save runs.
            updateFavouriteCoupon();
			// Both starred-coupon update flags are set to true in the default shared preferences
			// on every star change.
			PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).edit().putBoolean(ShoplyConstants.STARRED_COUPON_UPDATE_HOT, true).commit();
			PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).edit().putBoolean(ShoplyConstants.STARRED_COUPON_UPDATE_ALL, true).commit();
			RegisterActivityManager.getObjInstance().addActivity("804", voShoplyCoupon.getRetailerId(), voShoplyCoupon.getCouponId());
			ActivityMain.getActivityMain().showProgressView(false);
		}else{
			InAppMessageManager.getObjInstance().showDialogMessage(getContext().getString(R.string.facebook_need_to_login));
		}
    }

    /**
     * Saves the coupon through DataManager 600 ms later on the calling thread's looper, so this
     * must run on a thread that has one, such as the UI thread. The coupon field is read when the
     * runnable runs, not when it is posted.
     */
    public void updateFavouriteCoupon() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run(){
                DataManager.getObjInstance().updateCouponForFavourite(voShoplyCoupon);
				System.out.println("Started....");
            }}, 600);
    }

	/**
	 * Implemented by the card's owner to open a coupon; it receives the bound coupon and the
	 * isCircular value given to setData.
	 */
	public static interface ViewItemCouponClickListener{
		public void onViewItemCouponClicked(VOShoplyCoupon voShoplyCoupon, boolean isCircular);
	}
 
	
}
