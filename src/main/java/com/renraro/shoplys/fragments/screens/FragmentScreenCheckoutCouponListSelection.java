/*
 * Lists one retailer's coupons in a two-column grid and lets the user check them all out. onCreate
 * reads the retailer id and name from the arguments, and onCreateView builds the grid and the
 * checkout button. onActivityCreated starts a CursorLoader filtered by that retailer id and
 * creates the adapter. onLoadFinished turns each non-empty cursor into couponList and hands it to
 * the adapter. Coupon taps are forwarded to the hosting activity and logged. The checkout button
 * logs the coupon count and navigates to the checkout summary with the loaded list.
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
import android.widget.GridView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarChildGeneral;
import com.renraro.shoplys.adapters.AdapterShoplyCoupon;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.view.ViewItemCoupon;

import java.util.List;

public class FragmentScreenCheckoutCouponListSelection extends Fragment implements
        ViewItemCoupon.ViewItemCouponClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Identifies this query within the fragment's LoaderManager; onCreateLoader ignores the id and
     * always builds the coupon query.
     */
    private static final int COUPONS_LOADER_BASED_ON_RETAILER_ID = 12;
    public static final String FRAGMENT_TAG = "FragmentScreenCheckoutCouponListSelection";
    private ViewActionBarChildGeneral vActionBar;

    //private coupon list view
    private GridView gvCouponListView;

    //private adapter for coupon
    private AdapterShoplyCoupon adapterCoupon;

    /**
     * The hosting activity, set in onAttach and nulled in onDetach. The adapter is given this
     * fragment itself, which relays taps here.
     */
    private ViewItemCoupon.ViewItemCouponClickListener viewItemCouponClickListener;

    private View btnCheckoutView;

    /**
     * Null until the first non-empty cursor arrives. Later non-empty loads replace it, while empty
     * cursors and loader resets leave it unchanged.
     */
    private List<VOShoplyCoupon> couponList;


    private String retailerId;
    private String retailerName;

    public FragmentScreenCheckoutCouponListSelection() {
        // Required empty public constructor
    }


    public static FragmentScreenCheckoutCouponListSelection newInstance() {
        FragmentScreenCheckoutCouponListSelection fragment = new FragmentScreenCheckoutCouponListSelection();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        // Both keys must be supplied by the caller, since newInstance sets no arguments. A missing
        // retailer id becomes a null selection argument in onCreateLoader.
        retailerId = extras.getString("BUNDLE_KEY_RETAILER_ID");
        retailerName = extras.getString("BUNDLE_NAME_RETAILER");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_screen_checkout_coupon_list_selection, container, false);

        vActionBar = (ViewActionBarChildGeneral) rootView.findViewById(R.id.v_action_bar);
        vActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing to prevent floating click.
            }
        });

        //coupon grid view
        gvCouponListView = (GridView) rootView.findViewById(R.id.gv_coupons_list);
        // The column count is fixed in code for the grid.
        gvCouponListView.setNumColumns(2);

        btnCheckoutView = rootView.findViewById(R.id.iv_checkout_btn);
        btnCheckoutView.setBackgroundColor(getResources().getColor(R.color.theme_red));
        btnCheckoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkOutHandler();
            }
        });
        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Results arrive in onLoadFinished, which calls adapterCoupon, created just below.
        getLoaderManager().initLoader(COUPONS_LOADER_BASED_ON_RETAILER_ID, null, this);

        // The adapter starts with no data; this fragment receives its coupon taps.
        adapterCoupon = new AdapterShoplyCoupon(getActivity(), gvCouponListView, null,
                this, false, false, false);

        gvCouponListView.setAdapter(adapterCoupon);
        // Uses the retailer name read in onCreate.
        vActionBar.setActionBarTitle(retailerName);


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the hosting activity does not implement
        // ViewItemCouponClickListener.
        viewItemCouponClickListener = (ViewItemCoupon.ViewItemCouponClickListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        viewItemCouponClickListener = null;
    }

    //listener handler for coupon
    @Override
    public void onViewItemCouponClicked(VOShoplyCoupon voShoplyCoupon, boolean isCircular) {

        // The listener is null after onDetach. In that case a tap is neither forwarded nor logged.
        if (viewItemCouponClickListener != null) {
            viewItemCouponClickListener.onViewItemCouponClicked(voShoplyCoupon, isCircular);
            RegisterActivityManager.getObjInstance().addActivity("302", voShoplyCoupon.getRetailerId(), voShoplyCoupon.getCouponId());
        }
    }


    private void checkOutHandler() {
        // Stays empty when the list has no items, so the log entry then carries an empty retailer
        // id.
        String retailerID = "";
        // couponList stays null until a non-empty cursor arrives, so tapping checkout before then,
        // or for a retailer with no coupons, does nothing.
        if (couponList == null) {
            return;
        }
        if (couponList.size() > 0) {
            VOShoplyCoupon temp = couponList.get(0);
            retailerID = temp.getRetailerId();
        }


        // Logs the list size as a string; for example, three loaded coupons are logged as "3".
        RegisterActivityManager.getObjInstance().addActivity("305", retailerID, String.valueOf(couponList.size()));

        // Passes the whole loaded list, so checkout covers every coupon of this retailer.
        NavigationManager.getObjInstance().navigateToSummaryForCheckout(couponList, null);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Queries all columns of coupon rows whose retailerID equals the id from the arguments,
        // with no sort order.
        return new CursorLoader(
                getActivity(),
                DataContract.CouponEntry.COUPON_CONTENT_URI,
                null,
                "retailerID = ?",
                new String[]{retailerId},
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            // An empty cursor fails moveToFirst, so the previous list and grid contents stay as
            // they were.
            if (data.moveToFirst()) {
                couponList = VOShoplyCoupon.parseCursor(data);
                adapterCoupon.updateDataSet(null, couponList);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Empties the grid when the loader's data is being released; couponList is left unchanged.
        adapterCoupon.updateDataSet(null, null);
    }
}
