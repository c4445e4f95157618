/*
 * Shows the user's favourite coupons in a two-column grid, or a no-coupon message when the list is
 * empty. The fragment registers itself with DataManager as a favourite-coupon listener in onCreate
 * and unregisters in onDetach, so each update DataManager sends in between rebuilds the grid
 * adapter and switches which container is visible. Views are looked up in onCreateView, and
 * onActivityCreated fills the grid from DataManager's current list, so it relies on those fields
 * already being set. Tapping a grid item opens the detail screen for the coupon at that position.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarChildGeneral;
import com.renraro.shoplys.adapters.AdapterShoplyCoupon;
import com.renraro.shoplys.adapters.AdapterShoplyCoupons;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.listeners.ListenerUserFavouriteCoupon;
import com.renraro.shoplys.view.ViewItemCoupon;

import java.util.List;

public class FragmentScreenFavoriteCoupons extends Fragment implements ListenerUserFavouriteCoupon {

	private static final int FAVORITE_COUPON_LOADER_ID = 20;
	private TextView tvSubtitle;
	private RelativeLayout ivSnapYourOwnCoupon;
	private View noCouponContainerView;
	AdapterShoplyCoupons adapterFavCoupon;
	private GridView gvHotCoupons;
	private ViewActionBarChildGeneral vActionBar;
	private ViewItemCoupon.ViewItemCouponClickListener viewItemCouponClickListener;
	private AdapterShoplyCoupon adapterFavoriteCoupon;

	private long mLastClickTime = 0;

	RelativeLayout serachIcon;

	public static FragmentScreenFavoriteCoupons newInstance() {

		FragmentScreenFavoriteCoupons fragmentScreenFavoriteCoupons = new FragmentScreenFavoriteCoupons();
		return fragmentScreenFavoriteCoupons;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with the removal in onDetach, so updates only reach this fragment while it is
		// attached.
		DataManager.getObjInstance().addUserFavouriteCouponListListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(
				R.layout.fragment_screen_favourite_coupon, container, false);

		vActionBar = (ViewActionBarChildGeneral) rootView
				.findViewById(R.id.v_action_bar);
		vActionBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});
		// The search icon sits inside the action bar view, so it is looked up there rather than in
		// rootView.
		serachIcon=(RelativeLayout)vActionBar.findViewById(R.id.rl_checkout_find_icon_btn);
		serachIcon.setVisibility(View.VISIBLE);

		gvHotCoupons = (GridView) rootView.findViewById(R.id.gv_favorite_coupons);
		gvHotCoupons.setNumColumns(2);
		ivSnapYourOwnCoupon = (RelativeLayout) rootView
				.findViewById(R.id.iv_snap_your_own_coupon);
		ivSnapYourOwnCoupon.setBackgroundColor(getResources().getColor(
				R.color.theme_red));

		ivSnapYourOwnCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The snap screen opens only when DataManager.getDoubleClickButton() returns
				// false, so a repeated tap that it flags is ignored.
				if (!DataManager.getDoubleClickButton()) {
					NavigationManager.getObjInstance().navigateToSnapCoupon();
				}
			}
		});
		
		noCouponContainerView = rootView.findViewById(R.id.container_no_coupon);
		
	
		tvSubtitle = (TextView) rootView.findViewById(R.id.tv_actionbar_subtitle);
		tvSubtitle.setText(LanguageExperienceManager.getObjInstance()
				.getMsgByType(9));
		

		return rootView;
	}
	/**
	 * Written only by the grid item click handler, so it keeps the value from the last tapped
	 * coupon.
	 */
	boolean isCircular=false;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both containers are hidden first and then exactly one is shown, so the grid and the
		// message never appear together.
		invisibleAllContainer();
		// When the list is empty no adapter is set here; a later update through
		// notifyUserFavouriteCouponUpdate attaches one.
		if (DataManager.getObjInstance().getFavCouponList().size()
				> 0) {
			adapterFavCoupon = new AdapterShoplyCoupons(DataManager.getObjInstance().getFavCouponList(), false,false,false);
			gvHotCoupons.setAdapter(adapterFavCoupon);

			gvHotCoupons.setVisibility(View.VISIBLE);
		} else { // show no coupone added message
			noCouponContainerView.setVisibility(View.VISIBLE);
		}
		gvHotCoupons.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {

				// The coupon is read from DataManager's current list by position, so the tap
				// relies on that list having the same order as the one the adapter displays.
				VOShoplyCoupon voShoplyCoupon = DataManager.getObjInstance().getFavCouponList().get(position);

				// tag id 8 marks a circular coupon
				if(voShoplyCoupon.getTagId() == 8)
				{
					isCircular = true;
				}
				else
				{
					isCircular = false;
				}

				// For example, a coupon with tag id 8 opens with isCircular true, and one with tag
				// id 3 opens with false.
				NavigationManager.getObjInstance().navigateToCouponDetail(voShoplyCoupon,isCircular);

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// sets Action Bar title
		vActionBar.setActionBarTitle(getString(R.string.actionbar_your_favourite_coupon));

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
		// System.gc only asks the VM to collect garbage; the VM may ignore it.
		System.gc();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement
		// ViewItemCouponClickListener.
		viewItemCouponClickListener = (ViewItemCoupon.ViewItemCouponClickListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		viewItemCouponClickListener = null;
		DataManager.getObjInstance().removeUserFavouriteCouponListListener(this);
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden container takes no layout space.
	 */
	private void invisibleAllContainer() {

		noCouponContainerView.setVisibility(View.GONE);
		gvHotCoupons.setVisibility(View.GONE);

	}

	@Override
	public void notifyUserFavouriteCouponUpdate(
			List<VOShoplyCoupon> favouriteCouponList) {

		// A new adapter is built from the passed list on every update instead of changing the old
		// one, and the grid and message views are used directly, so this depends on onCreateView
		// having run.
		adapterFavCoupon = new AdapterShoplyCoupons(
				favouriteCouponList, false,false,false);
		gvHotCoupons.setAdapter(adapterFavCoupon);
		invisibleAllContainer();
		if (favouriteCouponList.size() > 0) {

			gvHotCoupons.setVisibility(View.VISIBLE);
		} else { // show no coupone added message
			noCouponContainerView.setVisibility(View.VISIBLE);
		}


	}

}
