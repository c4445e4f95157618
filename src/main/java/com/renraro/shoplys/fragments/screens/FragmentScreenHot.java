/*
 * Shows "hot" coupons in a two-column staggered grid, with a text message when there are none.
 * onAttach captures the host activity as the coupon click listener, onActivityCreated hands it to
 * the grid adapter and starts a CursorLoader for coupons tagged 10 or 9, and onLoadFinished splits
 * the result into sponsor and hot lists sorted by modified date. For a logged-in user with
 * favourite retailers, a direct SQLite query adds those retailers' other coupons to the hot list.
 * A shared-preference flag plus ActivityMain.isHotpage can make one load skip the adapter update.
 * The progress view is shown in onCreateLoader and hidden in onLoadFinished or onLoaderReset.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterShoplyCouponStaggeredGrid;
import com.renraro.shoplys.components.staggeredgridview.StaggeredGridView;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.dao.SQLiteDBHelper;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.consts.ShoplyConstants;
import com.renraro.shoplys.view.ViewItemCoupon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentScreenHot extends Fragment
        implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id given to initLoader; with a fixed id the LoaderManager hands back an existing loader
     * instead of creating a new one when the fragment is recreated.
     */
    private static final int HOT_COUPONS_LOADER_ID = 1;
    private StaggeredGridView gvHotCoupons;
    private AdapterShoplyCouponStaggeredGrid adapterCouponHot;
    /**
     * Set in onAttach, which runs before onActivityCreated, where it is passed to the adapter; the
     * cast throws ClassCastException if the host activity does not implement the interface.
     */
    private ViewItemCoupon.ViewItemCouponClickListener viewItemCouponClickListener;
    private TextView tvNoHotCouponView;

    public static FragmentScreenHot newInstance() {
        FragmentScreenHot fragment = new FragmentScreenHot();

        return fragment;
    }

    public FragmentScreenHot() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_screen_hot, container, false);

        gvHotCoupons = (StaggeredGridView) rootView.findViewById(R.id.gv_hot_coupons);
        gvHotCoupons.setColumnCount(2);
        gvHotCoupons.setItemMargin(4);
        tvNoHotCouponView = (TextView)rootView.findViewById(R.id.no_hot_coupon_view);
        // The message is fetched each time the view is created and stays hidden until
        // onLoadFinished finds no coupons.
        String msg= LanguageExperienceManager.getObjInstance().
                getMsgByType(20);
        tvNoHotCouponView.setText(msg);
        tvNoHotCouponView.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView because it needs the attached activity and the
        // listener from onAttach; it also relies on gvHotCoupons having been set in onCreateView.
        adapterCouponHot = new AdapterShoplyCouponStaggeredGrid(getActivity(),
                gvHotCoupons, null, viewItemCouponClickListener, true, false, false);

        gvHotCoupons.setAdapter(adapterCouponHot);
        // Leads to onCreateLoader on first start, or straight to onLoadFinished if this loader
        // already holds data.
        getLoaderManager().initLoader(HOT_COUPONS_LOADER_ID,
                null,
                this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so "101" is passed to addActivity each time the fragment returns
        // to the foreground.
        RegisterActivityManager.getObjInstance().addActivity("101");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        viewItemCouponClickListener = (ViewItemCoupon.ViewItemCouponClickListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Show loading and blocking user interface
        ActivityMain.getActivityMain().showProgressView(true);
        // The tag values are bound as the strings "10" and "9"; the null projection and sort order
        // return all columns in the provider's default order, and the query runs off the main
        // thread.
        Loader<Cursor> loader = new CursorLoader(getActivity(),
                DataContract.CouponEntry.COUPON_CONTENT_URI,
                null,
                "tagID = ? OR tagID = ?",
                new String[]{Integer.toString(10),
                        Integer.toString(9)},
                null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Remove loading and blocking user interface
        ActivityMain.getActivityMain().showProgressView(false);

        // Both lists start empty, so a null or empty cursor leaves them empty and ends in the
        // empty-state message.
        List<VOShoplyCoupon> hotCouponList = new ArrayList<>();
        List<VOShoplyCoupon> couponList = new ArrayList<>();
        Date d=new Date();
        Log.i("[Shoply]FragmentScreenHot-onLoadFinish-Start",""+ d.getTime());
        // The cursor belongs to the loader, which closes it, so it is not closed here.
        if (data != null && data.moveToFirst()) {
            couponList = VOShoplyCoupon.parseCursor(data);
        }

        Date d1 =new Date();
        Log.i("[Shoply]FragmentScreenHot-onLoadFinish- get all retailer(fav,gift,loyalty)-Start",""+ d1.getTime());
        List<VOShoplyCoupon> additionalCouponListForHotSection = new ArrayList<>();
       // Without a logged-in user or favourites, the extra list stays empty and the adapter
       // receives a count of 0.
       if (DataManager.getObjInstance().getLoggedInUser() != null) {
            List<VOShoplyRetailer> favoriteRetailer = DataManager.getObjInstance().getLoggedInUser().getFavouriteRetailerList();
            List<String> favoriteRetailerIdList = new ArrayList<>();
            if (favoriteRetailer != null) {
                favoriteRetailerIdList = VOShoplyRetailer.getRetailerListByList(favoriteRetailer);
            }

           // The query is skipped when there are no ids, so it never builds an IN clause without
           // placeholders.
           if (favoriteRetailerIdList.size() > 0) {
                additionalCouponListForHotSection = queryCouponsByRetailerList(favoriteRetailerIdList);
            }

        }
        Date d2 =new Date();
        Log.i("[Shoply]FragmentScreenHot-onLoadFinish- get all retailer(fav,gift,loyalty)-End",""+ d2.getTime());

        // divide coupon list into hot coupon and sponsor coupon list
        Date d3 =new Date();
        Log.i("[Shoply]FragmentScreenHot-onLoadFinish- sponsorCouponList-Start",""+ d3.getTime());

        List<VOShoplyCoupon> sponsorCouponList = new ArrayList<>();
        if (couponList != null && couponList.size() > 0) {

            // sponsorCouponList and hotCouponList are passed in empty and read afterwards, so this
            // call is what fills them from couponList.
            VOShoplyCoupon.divideSponsorCouponsAndHotCoupons(couponList, sponsorCouponList, hotCouponList);
        }
        // sort into sponsor coupon list and hot coupon list by modified date
        VOShoplyCoupon.sortCouponListByModifiedDate(hotCouponList);
        VOShoplyCoupon.sortCouponListByModifiedDate(sponsorCouponList);


        Log.i("[Shoply]FragmentScreenHot-","Hot Coupon List Size:"+ hotCouponList.size()
                    + "Sponsor Coupon List Size:"+sponsorCouponList.size());

        // When the flag is set and the hot page has already loaded once, the adapter is not
        // updated: only focus is requested and the flag is cleared with a synchronous commit, so
        // the next load takes the else branch. In that branch hotCouponList is not merged, and the
        // empty-state check below uses the unmerged list.
        boolean starUpdate = PreferenceManager.getDefaultSharedPreferences
                (ApplicationShoply.getShoplyContext()).getBoolean(ShoplyConstants.STARRED_COUPON_UPDATE_HOT, false);
        if (starUpdate && ActivityMain.isHotpage) {
            Log.i("[Shoply]FragmentScreenHot- couponview", "refreshVIew");
            getView().requestFocus();
            PreferenceManager.getDefaultSharedPreferences
                    (ApplicationShoply.getShoplyContext()).edit().putBoolean(ShoplyConstants.STARRED_COUPON_UPDATE_HOT, false).commit();
        }
        else {
            Log.i("[Shoply]FragmentScreenHot- couponview", "loadVIew");
            // Example: 2 sponsor, 5 hot and 3 favourite-retailer coupons give the adapter 2
            // sponsor coupons, the merged hot list and the count 3. Setting isHotpage afterwards
            // lets later loads take the refresh-only branch.
            hotCouponList = VOShoplyCoupon.mergeNewCouponsWithExistingCoupons
                    (additionalCouponListForHotSection, hotCouponList);
            adapterCouponHot.updateDataSet(sponsorCouponList, hotCouponList, additionalCouponListForHotSection.size());
            ActivityMain.isHotpage = true;
        }

        Date d4 =new Date();
        Log.i("[Shoply]FragmentScreenHot-onLoadFinish- sponsorCouponList-End",""+ d4.getTime());

        // The total counts the merged hot list in the update branch, so favourite coupons alone
        // are enough to hide the message.
        if (sponsorCouponList.size() + hotCouponList.size() == 0) {
            tvNoHotCouponView.setVisibility(View.VISIBLE);
        } else {
            tvNoHotCouponView.setVisibility(View.GONE);
        }

        Date d5 =new Date();
        Log.i("[Shoply]FragmentScreenHot-onLoadFinish-End",""+ d5.getTime());

    }

    /***
     * Remove snapped coupons from the list
     * @param additionalCouponListForHotSection
     * @return
     */
    private List<VOShoplyCoupon> removeSnappedCoupon(List<VOShoplyCoupon> additionalCouponListForHotSection) {
        // Matches are collected first and removed after the loop, because removing from the list
        // inside the for-each would throw ConcurrentModificationException. The argument list is
        // changed in place and returned.
        List<VOShoplyCoupon> snappedCoupon = new ArrayList<>();
        for (VOShoplyCoupon coupon : additionalCouponListForHotSection) {
            //test if coupon is snappable
            if (coupon.isSnapCoupon()) {
                snappedCoupon.add(coupon);
            }
        }
        additionalCouponListForHotSection.removeAll(snappedCoupon);

        return additionalCouponListForHotSection;
    }

    /***
     * Remove coupons that are already in the sponsor coupon list
     * @param additionalCoupons
     * @param sponsorCouponList
     * @return
     */

    private List<VOShoplyCoupon> removeSponsorCoupons(List<VOShoplyCoupon> additionalCoupons,
                                                      List<VOShoplyCoupon> sponsorCouponList) {
        List<VOShoplyCoupon> additionalNonSponsorCoupons = new ArrayList<>();
        // Each extra coupon is checked against every sponsor coupon by id, ignoring case, and kept
        // in its original order only if none matches.
        for (VOShoplyCoupon addtionalCoupon : additionalCoupons) {

            boolean isExist = false;
            for (VOShoplyCoupon sponsorCoupon : sponsorCouponList) {
                if (sponsorCoupon.getCouponId().equalsIgnoreCase(addtionalCoupon.getCouponId())) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                additionalNonSponsorCoupons.add(addtionalCoupon);
            }
        }

        return additionalNonSponsorCoupons;
    }


    /**
     * Only hides the progress view; the adapter keeps its last data set.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Remove loading and blocking user interface
        ActivityMain.getActivityMain().showProgressView(false);
    }

    /**
     * Keeps the first occurrence of each id in order, e.g. ["a","b","a"] becomes ["a","b"];
     * contains is a linear scan, so the cost grows with the square of the list size.
     */
    private List<String> removeDuplicateRetailerId(List<String> retailerList) {
        ArrayList<String> result = new ArrayList<>();
        for (String element : retailerList) {
            if (!result.contains(element)) {
                result.add(element);
            }
        }

        return result;
    }
    private List<VOShoplyCoupon> queryCouponsByRetailerList(List<String> retailerIdList) {
        ArrayList<VOShoplyCoupon> couponList = new ArrayList<>();
        // List.toString with the brackets stripped logs the ids as a comma-separated line.
        Log.i("HotCoupons",retailerIdList.toString().replace("[", "").replace("]", ""));
        // one bound placeholder per retailer id
        StringBuilder selections = new StringBuilder();
        for (int i = 0; i < retailerIdList.size(); i++) {
            // For three ids this builds "?,?,?", and the ids are bound as string arguments in the
            // same order.
            selections.append(i == 0 ? "?" : ",?");
        }
        // Runs synchronously on the calling thread, which is the main thread in onLoadFinished.
        // Rows tagged 10 or 9 are excluded because the loader's own query already returns them, so
        // favourites do not repeat hot or sponsor coupons; snap coupons are excluded through the
        // text value 'false' in isSnapCoupon.
        Cursor couponListCursor = SQLiteDBHelper.getInstance().openDatabase()
                .rawQuery("select  * from shoply_coupon where shoply_coupon.retailerID IN (" +selections+
                        ") AND shoply_coupon.isSnapCoupon='false'"+
                        " AND shoply_coupon.tagID!=10"+
                        " AND shoply_coupon.tagID!=9",
                        retailerIdList.toArray(new String[retailerIdList.size()]));
        // An empty cursor fails moveToFirst, and an empty list is returned. The cursor is
        // closed here.
        if (couponListCursor != null && couponListCursor.moveToFirst()) {
            do {
                VOShoplyCoupon coupon = new VOShoplyCoupon(couponListCursor);
                if (coupon != null) {
                    couponList.add(coupon);
                }
            } while (couponListCursor.moveToNext());

        }
        if (couponListCursor != null) {
            couponListCursor.close();
        }
        return couponList;
    }

}
