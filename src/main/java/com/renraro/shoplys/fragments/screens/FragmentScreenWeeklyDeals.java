/*
 * Shows the circular coupons as a grid, read from the coupon table through a CursorLoader.
 * onActivityCreated starts the loader and hooks up item taps. onCreateLoader shows the progress
 * view, and onLoadFinished hides it again. onLoadFinished turns the cursor into couponList,
 * removes duplicates, sorts the list and gives it to a fresh adapter. Taps look up couponList by
 * grid position, so the adapter and the click handler must keep sharing that same list.
 */
package com.renraro.shoplys.fragments.screens;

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

import java.util.ArrayList;
import java.util.List;

/**
 * Home tab "Weekly Deals": grid of the circular coupons (tag 8), loaded through a CursorLoader.
 */
public class FragmentScreenWeeklyDeals extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * initLoader reuses a loader that already has this id in this fragment's LoaderManager, for
     * example after a configuration change, instead of starting a new query.
     */
    private static final int WEEKLYDEALS_COUPONS_LOADER_ID = 4;

    private AdapterShoplyCoupons adapterWeeklyDealsCoupon;
    private GridView gvWeeklyDealsCoupons;
    /**
     * Set to GONE when the view is created and shown in onLoadFinished unless the query leaves at
     * least one coupon.
     */
    private TextView noCouponTitle;

    //coupon list
    List<VOShoplyCoupon> couponList = new ArrayList<VOShoplyCoupon>();

    /**
     * Only inflates and finds views; the data arrives later through the loader callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_screen_weekly_deals, container, false);
        gvWeeklyDealsCoupons = (GridView) rootView.findViewById(R.id.gv_weeklydeals_coupons);
        noCouponTitle = (TextView) rootView.findViewById(R.id.no_coupon_view);
        // The empty-state text comes from the language manager, so it follows the user's chosen
        // message style.
        String msg = LanguageExperienceManager.getObjInstance().getMsgByType(LanguageExperienceManager.MSG_TYPE_EMPTY_WEEKLY_DEAL);
        noCouponTitle.setText(msg);
        noCouponTitle.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This fragment is the loader's callback, so onCreateLoader runs on the first call and
        // onLoadFinished runs each time the coupon data changes.
        getLoaderManager().initLoader(WEEKLYDEALS_COUPONS_LOADER_ID, null, FragmentScreenWeeklyDeals.this);

        gvWeeklyDealsCoupons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // couponList starts empty, so taps made before the first load are ignored. Once
                // loaded, the position indexes the same list the adapter was built from.
                if (couponList.size() > 0) {
                    // Every coupon of this tab is a circular one.
                    NavigationManager.getObjInstance().navigateToCouponDetail(couponList.get(position), true);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a circular view each time the tab comes back to the foreground, not only on the
        // first show.
        RegisterActivityManager.getObjInstance().addActivity(RegisterActivityManager.CIRCULAR_VIEW);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Shown here and hidden in onLoadFinished or onLoaderReset, so each query has one spinner.
        ActivityMain.getActivityMain().showProgressView(true);
        // Selects circular-tag rows whose isSnapCoupon is anything but the string "true", which
        // leaves out the user's own snapped coupons.
        return new CursorLoader(
                getActivity(),
                DataContract.CouponEntry.COUPON_CONTENT_URI,
                null,
                "tagID = ? AND isSnapCoupon != ?",
                new String[]{String.valueOf(VOShoplyCoupon.TAG_FOR_CIRCULAR), "true"},
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The empty message is shown before the result is checked, so an empty or null cursor
        // leaves it visible.
        ActivityMain.getActivityMain().showProgressView(false);
        // The empty message shows unless the query leaves coupons.
        noCouponTitle.setVisibility(View.VISIBLE);
        // moveToFirst is false for an empty cursor. In that case couponList and the grid's adapter
        // stay as they were.
        if (data != null && data.moveToFirst()) {
            couponList = VOShoplyCoupon.parseCursor(data);

            //remove duplicate coupons
            couponList = VOShoplyCoupon.removeDuplicateCoupons(couponList);

            //sort coupons
            VOShoplyCoupon.sortCouponListByExpiredDate(couponList);

            // A new adapter is built on every load, so the grid always shows the newly sorted
            // list.
            adapterWeeklyDealsCoupon = new AdapterShoplyCoupons(couponList, false, true, false);
            gvWeeklyDealsCoupons.setAdapter(adapterWeeklyDealsCoupon);

            // Removing duplicates can in principle shorten the list, so the count is checked again
            // before the empty message is hidden.
            if (couponList.size() > 0) {
                noCouponTitle.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // couponList holds parsed objects rather than the cursor, so only the progress view needs
        // resetting here.
        ActivityMain.getActivityMain().showProgressView(false);
    }

}
