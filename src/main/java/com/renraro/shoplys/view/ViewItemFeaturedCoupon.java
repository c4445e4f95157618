/*
 * Shows one featured coupon inside a featured-coupon container. setData fills in the image,
 * retailer, title, tag badge and star icon from a coupon, and it stores the click listener and the
 * container. A tap on the star area flips the coupon's starred state in memory and schedules a
 * delayed save through DataManager. Sharing-menu callbacks build a deep-link message and pass it
 * to the share helpers and the activity log. The coupon, the container and the click listener come
 * only from setData, so setData must run before any touch, menu or click callback reaches this
 * view.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

import java.util.Date;
import java.util.List;

public class ViewItemFeaturedCoupon extends RelativeLayout implements ViewComponentSharingMenu.SharingMenuDelegate{
	
	private ImageView ivFeaturedCoupon;	
	private AbbeyRoadTextView tvFeaturedCouponDesc, tvFeaturedCouponRetailer;
	private ImageView ivTag;

	/**
	 * Coupon now shown. Each non-null setData replaces it, and updateCouponStar changes it in
	 * place, so any other holder of the same object sees the new star state.
	 */
	private VOShoplyCoupon featuredCoupon;
	
	private RelativeLayout rlCouponFavoriteIcon;
	private ImageView ivFavourite;
	
	

	private ViewItemCoupon.ViewItemCouponClickListener viewItemCouponClickListener;
	/**
	 * Set through setViewItemChangeStateListener. It may stay null, and then onCLickPlus does
	 * nothing.
	 */
	private ViewItemCouponChangeStateListener viewItemChangeState;
	private ViewComponentSharingMenu sharingView;
	/**
	 * Container told when the sharing menu opens or closes. It is null until setData runs.
	 */
	private ViewContainerFeaturedCoupon viewContainerFeaturedCoupon;
	
	
	
	
	public ViewItemFeaturedCoupon(Context context) {
		super(context);
		
	}
	public ViewItemFeaturedCoupon(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public ViewItemFeaturedCoupon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		ivFeaturedCoupon = (ImageView)findViewById(R.id.iv_featured_coupon);
		tvFeaturedCouponDesc = (AbbeyRoadTextView)findViewById(R.id.tv_featured_coupon_desc);
		tvFeaturedCouponRetailer = (AbbeyRoadTextView)findViewById(R.id.tv_featured_coupon_retailer);
		rlCouponFavoriteIcon = (RelativeLayout) findViewById(R.id.rl_coupon_favorite_icon);
		sharingView = (ViewComponentSharingMenu) findViewById(R.id.iv_shoply_socail_action_component);
		// The sharing menu calls back into this view for share actions, the star toggle, open and
		// close, and plus clicks.
		sharingView.setDelegate(this);
		ivFavourite = (ImageView) findViewById(R.id.coupon_favorite_icon);
		
		// The touch listener consumes the press, so the pager never takes it for a tap on the
		// coupon; the star toggles once when the press is released, and a cancelled press (for
		// example when the list starts scrolling) does nothing.
		rlCouponFavoriteIcon.setOnTouchListener(new   OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			      
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					updateCouponStar();
				}
				return true;
			}
	    });
		
		ivTag = (ImageView) findViewById(R.id.iv_tag);

	}
	
	public void setData(VOShoplyCoupon featuredCoupon, ViewItemCoupon.ViewItemCouponClickListener viewItemCouponClickListener, ViewContainerFeaturedCoupon viewContainerFeaturedCoupon) {
		// A null coupon is ignored entirely, so the view keeps its previous coupon, texts and
		// listeners.
		if (featuredCoupon != null) {
			this.viewItemCouponClickListener = viewItemCouponClickListener;
			this.viewContainerFeaturedCoupon = viewContainerFeaturedCoupon;
			this.featuredCoupon = featuredCoupon;
			List<String> couponImageList = featuredCoupon.getCouponImageList();
			// load first sponsor image when the coupon has images
			if(couponImageList != null && couponImageList.size() > 0)
			{
				// If the image list is null or empty, or there is no sponsor URL, no load starts
				// and the image view keeps whatever it last showed.
				String sponsorUrl = featuredCoupon.getFirstSponsorImage();
				if (sponsorUrl != null) {
				   ImageManager.getObjInstance().loadImage(sponsorUrl, ivFeaturedCoupon);
				}
			}
			tvFeaturedCouponRetailer.setText(featuredCoupon.getRetailerName());
		
			tvFeaturedCouponDesc.setText(featuredCoupon.getTitle());
			
			// Tags 9 and 14 show no badge. Any other id loads an asset named from the id, e.g. tag
			// 3 gives "tags/tags3.png". INVISIBLE, unlike GONE, keeps the badge's space in the
			// layout.
			if(featuredCoupon.getTagId() != 9 && featuredCoupon.getTagId() != 14) {
			    ivTag.setVisibility(View.VISIBLE);
			    String imageName = "tags/" + "tags" + featuredCoupon.getTagId() + ".png";
			    ImageManager.getObjInstance().loadImageFromAssets(imageName, ivTag);
			} else {
				ivTag.setVisibility(View.INVISIBLE);
			}
			
			// The icon follows the stored flag, so a reused view doesn't keep the previous
			// coupon's star.
			if (featuredCoupon.isStarCoupon()) {
				ivFavourite.setImageDrawable(getResources().getDrawable(R.drawable.coupon_starred)); 
			} else {
				ivFavourite.setImageDrawable(getResources().getDrawable(R.drawable.coupon_unstarred));
			}
			
			
		}
	}
	public void setViewItemChangeStateListener(ViewItemCouponChangeStateListener viewItemChangeState) {
		this.viewItemChangeState = viewItemChangeState;
	}

	
	
	@Override
	public void updateCouponStar() {

		VOShoplyUser loggedUser =  DataManager.getObjInstance().getLoggedInUser();
		
		// Starring needs a logged-in user. Without one, only a login dialog is shown and the
		// coupon is left unchanged.
		if (loggedUser != null) {
			ActivityMain.getActivityMain().showProgressView(true);
			// Flips the flag. Starring stamps the current time using the coupon's shared date
			// format, and unstarring clears the stamp to an empty string.
			boolean isExist = featuredCoupon.isStarCoupon();
			if (!isExist) {
				featuredCoupon.setStarCoupon(true);
				featuredCoupon.setStarredDateTime(VOShoplyCoupon.sdfStarredDateTime.format(new Date()));
				ivFavourite.setImageDrawable(getResources().getDrawable(R.drawable.coupon_starred));
			} else {
				featuredCoupon.setStarCoupon(false);
				featuredCoupon.setStarredDateTime("");
				ivFavourite.setImageDrawable(getResources().getDrawable(R.drawable.coupon_unstarred));
			}
			// Closes the sharing menu, then schedules the save. The preference flags below are
			// written synchronously with commit, and the activity is recorded before the progress
			// view is hidden; the save itself runs later.
			this.sharingView.toggleOff();
			updateFavouriteCoupon();
			// Both keys are set to true on every toggle in either direction, so readers of either
			// key learn that starred data changed.
			PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext())
			.edit().putBoolean(ShoplyConstants.STARRED_COUPON_UPDATE_HOT, true).commit();
			PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext())
			.edit().putBoolean(ShoplyConstants.STARRED_COUPON_UPDATE_ALL, true).commit();
			RegisterActivityManager.getObjInstance().addActivity("804",
					featuredCoupon.getRetailerId(),featuredCoupon.getCouponId());
			ActivityMain.getActivityMain().showProgressView(false);
		} else {
			InAppMessageManager.getObjInstance().showDialogMessage(	getContext().getString(R.string.facebook_need_to_login));
		}
	}
	public void updateFavouriteCoupon() {
		
		// The Handler uses the calling thread's looper. The Runnable reads featuredCoupon when it
		// fires 600 ms later, so it saves whatever coupon the field holds at that moment.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				
				DataManager.getObjInstance().updateCouponForFavourite(featuredCoupon);
				System.out.println("Started....");
				
			}
		}, 600);
	
	}

    @Override
	public void shareCouponFacebook() {

		// Facebook sharing is skipped silently when there is no coupon or the network manager
		// reports offline.
		if (featuredCoupon != null
				&& NetworkManager.getObjInstance().isOnline()) {
			FacebookManager.getObjInstance().shareCouponOnFb(featuredCoupon,
					ActivityMain.getActivityMain());
		}

	}
	
	@Override
	public void shareCouponWhatsApp() {
		if (featuredCoupon != null) {
			// The message is the coupon's sharing text followed by the deep link with the coupon
			// and retailer ids, e.g. coupon 12 at retailer 7 appends DEEP_LINK_URL + "param=12@7".
			// Message and mail sharing build the same text.
			String sharingMsg = featuredCoupon.getSharingWhatappStr();
			sharingMsg += ShoplyConstants.DEEP_LINK_URL + "param="
					+ featuredCoupon.getCouponId() + "@"
					+ featuredCoupon.getRetailerId();
			boolean isWhatsAppShared = CommonUtils.getObjInstance()
					.shareWhatsApp(sharingMsg);
			// Only a successful WhatsApp hand-off is reported to DataManager, and a failure shows
			// a localized toast instead. This path doesn't close the sharing menu in either case.
			if (isWhatsAppShared) {
				if (DataManager.getObjInstance().getLoggedInUser() != null) {
				}
				DataManager.getObjInstance().shareCoupon("WhatsApp");
			} else {
				String errorMsg = LanguageExperienceManager.getObjInstance()
						.getMsgByType(25);
				InAppMessageManager.getObjInstance().showToastMessage(errorMsg);
			}
		}

	}
	
	@Override
	public void shareCouponMessage() {
		if (featuredCoupon != null) {
			String sharingMsg = featuredCoupon.getSharingWhatappStr();
			sharingMsg += ShoplyConstants.DEEP_LINK_URL + "param="
					+ featuredCoupon.getCouponId() + "@"
					+ featuredCoupon.getRetailerId();
			CommonUtils.getObjInstance().shareMessage(sharingMsg);
			RegisterActivityManager.getObjInstance().addActivity(
					"815",
					featuredCoupon.getRetailerId(),
					featuredCoupon.getCouponId());
			sharingView.toggleOff();
		}
	}
	
	@Override
	public void shareCouponMail() {
		if (featuredCoupon != null) {
			String sharingMsg = featuredCoupon.getSharingWhatappStr();
			sharingMsg += ShoplyConstants.DEEP_LINK_URL + "param="
					+ featuredCoupon.getCouponId() + "@"
					+ featuredCoupon.getRetailerId();
			// The subject is a fixed English string, the second argument is empty, and the built
			// message is passed last.
			CommonUtils.getObjInstance().sendEmailToShare(
					"Checkout this deal on Shoply", "",
					ActivityMain.getActivityMain(), sharingMsg);
			RegisterActivityManager.getObjInstance().addActivity(
					"814",
					featuredCoupon.getRetailerId(),
					featuredCoupon.getCouponId());
			sharingView.toggleOff();
		}
	}

	
	@Override
	public void onOpened() {
		// Marks the container as being touched while the sharing menu is open, and onClosed clears
		// the mark. Both rely on setData having supplied the container.
		viewContainerFeaturedCoupon.setBeingTouched(true);
	}

	@Override
	public void onClosed() {
		viewContainerFeaturedCoupon.setBeingTouched(false);
	}

	@Override
	public void onCLickPlus(int targetStatus, View viewItem) {
		// Forwards the target status with this item view rather than the viewItem argument, so the
		// listener always receives this featured coupon view.
		if (viewItemChangeState != null) {
			viewItemChangeState.onItemChangeState(targetStatus, this);
		}
	}

	

	public void tooggleOfSharing() {
		// Lets the owner close this item's sharing menu.
		this.sharingView.toggleOff();
	}
	/**
	 * Called by the container on a tap; touches on the star never reach it.
	 */
	public void triggerOnClick(){
		// Does nothing until setData supplies a click listener. It passes the current coupon.
		if (this.viewItemCouponClickListener != null){
			this.viewItemCouponClickListener.onViewItemCouponClicked(this.featuredCoupon,false);
		}
	}
	
}
