/*
 * Shows a grid of coupons that are ending soon. A CursorLoader queries the coupon provider,
 * leaving out rows with tagID 9 and rows whose isSnapCoupon is "true". onLoadFinished parses the
 * rows, keeps the ending-soon ones, removes duplicates, sorts them by expiry and builds a new
 * adapter from the result. couponList keeps that same list, so a grid click position maps straight
 * to a coupon. The progress view is shown when the loader is created and hidden when loading
 * finishes or the loader resets.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterShoplyCoupons;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.view.ViewItemCoupon;

import java.util.ArrayList;
import java.util.List;

public class FragmentScreenEndingSoon extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Identifies this loader within this fragment's LoaderManager.
     */
    private static final int ENDINGSOON_COUPONS_LOADER_ID = 3;

    private AdapterShoplyCoupons adapterEndingSoonCoupon;
    private GridView gvEndingSoonCoupons;
    private TextView noCouponTitle;

    private ViewItemCoupon.ViewItemCouponClickListener viewItemCouponClickListener;

    /**
     * Set again on every grid click, just before navigating.
     */
    boolean isCircular=false;
    //coupon list
    List<VOShoplyCoupon> couponList = new ArrayList<VOShoplyCoupon>();

    public static FragmentScreenEndingSoon newInstance() {
        FragmentScreenEndingSoon fragment = new FragmentScreenEndingSoon();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_screen_ending_soon, container, false);
        gvEndingSoonCoupons = (GridView) rootView.findViewById(R.id.gv_endingsoon_coupons);
        noCouponTitle = (TextView) rootView.findViewById(R.id.no_coupon_view);
        // The empty-coupon message is fetched by type 15 and stays hidden until a load finishes.
        String msg = LanguageExperienceManager.getObjInstance().getMsgByType(15);
        noCouponTitle.setText(msg);
        noCouponTitle.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this ID if there is one, and then delivers its
        // last cursor to onLoadFinished again instead of running a new query.
        getLoaderManager().initLoader(ENDINGSOON_COUPONS_LOADER_ID, null, FragmentScreenEndingSoon.this);

        gvEndingSoonCoupons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes couponList, the list the adapter was built from; the size check
                // skips clicks while no coupons are loaded.
                if (couponList.size() > 0) {
                    VOShoplyCoupon voShoplyCoupon = couponList.get(position);
                    // A coupon with tag 8 opens its detail with isCircular true; every other tag
                    // opens it with false.
                    if (voShoplyCoupon.getTagId() == 8){
                        isCircular=true;
                    }else {
                        isCircular=false;
                    }
                    NavigationManager.getObjInstance().navigateToCouponDetail(voShoplyCoupon, isCircular);
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        RegisterActivityManager.getObjInstance().addActivity("104");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // ViewItemCouponClickListener.
        viewItemCouponClickListener = (ViewItemCoupon.ViewItemCouponClickListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        ActivityMain.getActivityMain().showProgressView(true);
        return new CursorLoader(
                getActivity(),
                DataContract.CouponEntry.COUPON_CONTENT_URI,
                null,
                "tagID != ? AND isSnapCoupon != ?",
                new String[]{String.valueOf(9), "true"},
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ActivityMain.getActivityMain().showProgressView(false);
        // The empty message shows by default and hides only when filtering leaves coupons. A null
        // or empty cursor keeps the message and clears the list and adapter.
        noCouponTitle.setVisibility(View.VISIBLE);
        if (data != null && data.moveToFirst()) {
            // Order of steps: parse every row, keep only the ending-soon coupons, drop duplicates,
            // then sort the list in place by expiry date.
            couponList = VOShoplyCoupon.parseCursor(data);

            //get the coupons ending soon
            couponList = VOShoplyCoupon.getEndingSoonCouponList(couponList);

            //remove duplicate coupons
            couponList = VOShoplyCoupon.removeDuplicateCoupons(couponList);

            //sort coupons
            VOShoplyCoupon.sortCouponListByExpiredDate(couponList);

            adapterEndingSoonCoupon = new AdapterShoplyCoupons(couponList, true,false,false);
            gvEndingSoonCoupons.setAdapter(adapterEndingSoonCoupon);

            if (couponList.size() > 0) {
                noCouponTitle.setVisibility(View.GONE);
            }
        } else {
            // A null or empty cursor clears the list and detaches the adapter, so clicks see an
            // empty list and the grid shows nothing.
            couponList = new ArrayList<VOShoplyCoupon>();
            adapterEndingSoonCoupon = null;
            gvEndingSoonCoupons.setAdapter(null);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ActivityMain.getActivityMain().showProgressView(false);
    }

}
