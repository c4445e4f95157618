/*
 * Shows the coupons that match a search text in a two-column grid. The text comes in through the
 * argument bundle set by newInstance and is read in onCreate. onActivityCreated then runs a direct
 * SQL query that matches the text against six coupon and retailer columns, parses the rows into
 * couponList and puts them in a new adapter. A grid tap looks up the coupon at the same position
 * in couponList and navigates to its detail screen. The loader callbacks take a different route:
 * they load every coupon through the content URI and filter the rows by retailer name only.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarChildGeneral;
import com.renraro.shoplys.adapters.AdapterShoplyCoupon;
import com.renraro.shoplys.adapters.AdapterShoplyCoupons;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.dao.SQLiteDBHelper;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.view.ViewItemCoupon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentScreenSearchResult extends Fragment  implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int SEARCH_RESULT_COUPONS_LOADER_ID = 15;
	public static final String BUNDLE_SEARCH_TEXT = "BUNDLE_SEARCH_TEXT";
    private ViewActionBarChildGeneral vActionBar;
    private GridView gvSearchResultCoupons;
    private String searchText;
    private ViewItemCoupon.ViewItemCouponClickListener viewItemCouponClickListener;
    private AdapterShoplyCoupon adapterShoplyCoupon;
    private RelativeLayout rlNoSearchResultFound;

    /**
     * Recomputed on every grid tap from the tapped coupon's tag id, then passed to the detail
     * navigation.
     */
    boolean isCircular = false;
    /**
     * Shared by loadSearchResults, which fills it, and the click listener, which indexes it by
     * grid position. Grid positions and list indexes match only because the adapter is built from
     * this same list.
     */
    List<VOShoplyCoupon> couponList;

    /**
     * Starts with an empty list so couponList is never null before a search has run.
     */
    public FragmentScreenSearchResult() {
        couponList = new ArrayList<VOShoplyCoupon>();
    }

    /**
     * Stores the search text in the argument bundle, so it survives when the framework re-creates
     * the fragment.
     */
    public static FragmentScreenSearchResult newInstance(String searchText) {
        FragmentScreenSearchResult fragmentScreenSearchResult = new FragmentScreenSearchResult();
        final Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_SEARCH_TEXT, searchText);
        fragmentScreenSearchResult.setArguments(bundle);
        return fragmentScreenSearchResult;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments, searchText stays null, and loadSearchResults then runs no query and
        // leaves the grid empty.
        if(bundle != null) {
            this.searchText = bundle.getString(BUNDLE_SEARCH_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_screen_search_result, container, false);
        vActionBar = (ViewActionBarChildGeneral) rootView.findViewById(R.id.v_action_bar);
        gvSearchResultCoupons = (GridView) rootView.findViewById(R.id.gv_search_result_coupons);
        gvSearchResultCoupons.setNumColumns(2);

        rlNoSearchResultFound = (RelativeLayout) rootView.findViewById(R.id.rl_no_search_result_found);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The query runs synchronously on the thread that calls onActivityCreated, before the
        // title and the click listener are set.
        loadSearchResults();
        vActionBar.setActionBarTitle(getString(R.string.actionbar_search_coupons));
        gvSearchResultCoupons.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int positon, long id) {
                VOShoplyCoupon voShoplyCoupon = couponList.get(positon);
                // A tag id of exactly 8 sets isCircular to true; any other id sets it to false.
                if(voShoplyCoupon.getTagId() == 8) {
                    isCircular = true;
                } else {
                    isCircular = false;
                }
                NavigationManager.getObjInstance().navigateToCouponDetail(voShoplyCoupon, isCircular);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ViewItemCouponClickListener, or this cast throws
        // ClassCastException.
        viewItemCouponClickListener = (ViewItemCoupon.ViewItemCouponClickListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        viewItemCouponClickListener = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loderId,Bundle arguments) {
        // A null projection, selection, arguments and sort order ask for every column of every row
        // at the coupon URI; the loader id and arguments are ignored.
        return new CursorLoader(getActivity(), DataContract.CouponEntry.COUPON_CONTENT_URI,null,null,null,null);
    }

	@Override
	public void onLoadFinished(Loader<Cursor> couponCursor, Cursor couponCursorData) {
        Date startTime = new Date();
        Log.i("[Shoply] FragmentScreenSearchResults Cursor Loader-Star time", "" + startTime.getTime());
        // This local list shadows the couponList field, so the field that the click listener reads
        // is not changed in this method.
        List<VOShoplyCoupon> couponList;
        // moveToFirst returns false for an empty cursor, which goes to the else branch and shows
        // the no-result view.
        if(couponCursorData != null && couponCursorData.moveToFirst()) {
            Date parseStartTime = new Date();
            Log.i("[Shoply] FragmentScreenSearchResults Cursor Loader Parse Start time", "" + parseStartTime.getTime());
            couponList = VOShoplyCoupon.parseCursor(couponCursorData);
            Date parseEndTime = new Date();
            Log.i("[Shoply] FragmentScreenSearchResults Cursor Loader Parse End time", "" + parseEndTime.getTime());
            if(searchText != null) {
                Date filterStartTime = new Date();
                Log.i("[Shoply] FragmentScreenSearchResults Cursor Loader Filter Start time", "" + filterStartTime.getTime());
                // Narrows the parsed coupons to those whose retailer matches the text, a narrower
                // test than the six-column SQL search.
                couponList = VOShoplyCoupon.filterCouponByRetailerName(searchText, couponList);
                Date filterEndTime = new Date();
                Log.i("[Shoply] FragmentScreenSearchResults Cursor Loader Filter End time", "" + filterEndTime.getTime());

            }

            adapterShoplyCoupon.updateDataSet(null, couponList);

            if(couponList != null && couponList.size() > 0) {
                rlNoSearchResultFound.setVisibility(View.GONE);
            } else {
                rlNoSearchResultFound.setVisibility(View.VISIBLE);
            }
            // Counts an empty or null list as 0 before the count is logged.
            int couponCount = couponList == null ? 0 : couponList.size();
            // Records the search text and the result count (as a string) under the activity code
            // "107".
            RegisterActivityManager.getObjInstance().addActivity(
                    "107",
                    searchText,
                    String.valueOf(couponCount));
        } else {
            rlNoSearchResultFound.setVisibility(View.VISIBLE);
        }
        Date endTime = new Date();
        Log.i("[Shoply] FragmentScreenSearchResults Cursor Loader-End time", "" + endTime.getTime());
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's data when the loader's cursor is about to become invalid.
        adapterShoplyCoupon.updateDataSet(null, null);
    }

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
    public void onPause() {
		super.onPause();
    }

    private void loadSearchResults() {
        try {
            Date startTime = new Date();
            Log.i("[Shoply] FragmentScreenSearchResults Search -Start time", "" + startTime.getTime());

            // Joins every coupon to its retailer row, so the retailer name can be matched as well.
            String selectSrartBuffer = "SELECT * FROM Shoply_Coupon C JOIN Shoply_retailer_master R ON C.RetailerId= R.RetailerID";
            // The search text is bound as arguments instead of being concatenated into the SQL
            String likeStr = " LIKE ?";
            // Builds six OR-ed LIKE tests, each with one placeholder; the six-element array below
            // must keep the same count and order.
            String selection = " WHERE C.Category" + likeStr + " OR C.Title" + likeStr
                    + " OR C.couponDescription" + likeStr + " OR C.searchTag" + likeStr
                    + " OR C.Subcategory" + likeStr + " OR R.RetailerName" + likeStr;

            if (searchText != null) {
                // With searchText "pizza", likeArg is "%pizza%", which matches any column
                // containing "pizza" anywhere. A % or _ typed by the user also acts as a LIKE
                // wildcard.
                String likeArg = "%" + searchText + "%";
                String[] selectionArgs = new String[]{likeArg, likeArg, likeArg, likeArg, likeArg, likeArg};
                Cursor couponCursorData = SQLiteDBHelper.getInstance().openDatabase()
                        .rawQuery(selectSrartBuffer + selection, selectionArgs);
                if(couponCursorData != null && couponCursorData.moveToFirst()) {
                    Date parseStartTime = new Date();
                    Log.i("[Shoply] FragmentScreenSearchResults Cursor Loader Parse Start time", ""+parseStartTime.getTime());
                    couponList = VOShoplyCoupon.parseCursor(couponCursorData);
                    // The cursor is closed only after parseCursor has read it.
                    if(!couponCursorData.isClosed()) {
                        couponCursorData.close();
                    }
                    Date parseEndTime = new Date();
                    Log.i("[Shoply] FragmentScreenSearchResults Cursor Loader Parse End time", ""+parseEndTime.getTime());

                    AdapterShoplyCoupons adapterCouponAll = new AdapterShoplyCoupons(
                            couponList, false, false, false);
                    gvSearchResultCoupons.setAdapter(adapterCouponAll);

                    // Hides the no-result view when at least one coupon was parsed, and shows it
                    // otherwise.
                    if(couponList != null && couponList.size() > 0) {
                        rlNoSearchResultFound.setVisibility(View.GONE);
                    } else {
                        rlNoSearchResultFound.setVisibility(View.VISIBLE);
                    }
                    int couponCount = couponList == null ? 0 : couponList.size();
                    RegisterActivityManager.getObjInstance().addActivity(
                            "107",
                            searchText,
                            String.valueOf(couponCount));
                }  else {
                    rlNoSearchResultFound.setVisibility(View.VISIBLE);
                }
                Date endTime = new Date();
                Log.i("[Shoply] FragmentScreenSearchResults Search - End time", "" + endTime.getTime());
            }
        } catch (Exception e) {
            // Any failure, such as a database error, is printed and passed to ShoplyBaseException,
            // leaving the screen as it was.
            e.printStackTrace();
            new ShoplyBaseException().ShoplyBaseException(e);
        }
    }
}
