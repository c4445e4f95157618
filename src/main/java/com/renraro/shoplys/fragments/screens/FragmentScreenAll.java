/*
 * Shows the non-snap coupons in a grid, loading them from SQLite in pages of couponLoadLimit rows
 * into the shared DataManager.couponList. onResume rebinds the cached list as it is, unless the
 * list is empty, a refresh flag is set or the starred-coupon preference is set. In those cases it
 * clears the list and starts LoadAllCouponFromDb at offset 0. The grid's scroll listener starts
 * further pages as the user nears the end. loadingDataFromDb, currentCouponCount and
 * allDataLoadedInScreen keep it from starting a second page while one is loading, and stop it once
 * a short page arrives. Each task queries on a background thread, appends its rows on the UI
 * thread, then attaches a new adapter or refreshes the current one.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterShoplyCoupons;
import com.renraro.shoplys.components.textview.AvenirTextView;
import com.renraro.shoplys.dao.SQLiteDBHelper;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.utils.consts.ShoplyConstants;
import com.renraro.shoplys.view.ViewItemCoupon;

import java.util.Date;
import java.util.List;

public class FragmentScreenAll extends Fragment {
    private static final int ALL_COUPONS_LOADER_ID = 0;
    private ViewItemCoupon.ViewItemCouponClickListener viewItemCouponClickListener;

    private AdapterShoplyCoupons adapterCouponAll;

    private GridView gvAllCoupons;
    private TextView tvNoCouponView;

    String LoadingMessage;

    /**
     * Set while a page load is in flight. The scroll listener sets it before starting a task and
     * doInBackground sets it again; onPostExecute clears it. While it is true the scroll listener
     * starts nothing.
     */
    boolean loadingDataFromDb = false;
    /**
     * Set when a page comes back with fewer than couponLoadLimit rows; from then on scrolling
     * loads nothing until onResume reloads from the start.
     */
    boolean allDataLoadedInScreen = false;
    /**
     * Grid item count at the moment the last page was requested; a new page is requested only once
     * the grid holds more items than this.
     */
    int currentCouponCount = 0;
    /**
     * Rows per page. It is the query LIMIT, and half of it is the distance from the end of the
     * grid that triggers the next page.
     */
    int couponLoadLimit = 50;
    /**
     * List size up to which onPostExecute attaches a new adapter; above it the existing adapter is
     * only notified.
     */
    int scrollthresholdLimit = 60;
    boolean isCircular = false;
    boolean isCancelTask = false;
    /**
     * Most recently started task, set in its onPreExecute, so onResume can cancel it before a full
     * reload.
     */
    LoadAllCouponFromDb loadAllCouponTask;

    public FragmentScreenAll() {
        // Required empty public constructor
    }

    public static FragmentScreenAll newInstance() {
        FragmentScreenAll fragment = new FragmentScreenAll();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_screen_all,
                container, false);

        gvAllCoupons = (GridView) rootView.findViewById(R.id.gv_all_coupons);
        tvNoCouponView = (TextView) rootView.findViewById(R.id.no_coupon_view);
        // The empty-list message is set once here and stays hidden until onPostExecute finds the
        // shared list empty.
        tvNoCouponView.setVisibility(View.GONE);
        String msg = LanguageExperienceManager.getObjInstance().getMsgByType(100);
        tvNoCouponView.setText(msg);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialize adapter

        if (DataManager.couponList.size() > 0) {
            // Binding here shows any coupons already in the shared list without waiting for a
            // load; onResume then rebinds or reloads.
            adapterCouponAll = new AdapterShoplyCoupons(DataManager.couponList
                    , false, false, false);
            gvAllCoupons.setAdapter(adapterCouponAll);
        }
        Date msgQueueEndDate = new Date();
        Log.i("[Shoply]FragmentScreenAllonActivityCreatedEnd", "" + msgQueueEndDate.getTime());

        gvAllCoupons.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView l, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // load the next page once fewer than half a page of items remain below the visible ones
                if (!allDataLoadedInScreen && !loadingDataFromDb && currentCouponCount < totalItemCount) {
                    // Example: with 50 items, the first visible at 20 and 6 visible, lastScreen is
                    // 26. Then 50 - 26 = 24, which is within 25, so a page is requested at offset
                    // 50.
                    int lastScreen = firstVisibleItem + visibleItemCount;
                    if ((totalItemCount - lastScreen) <= (couponLoadLimit / 2) && lastScreen != 0
                            && totalItemCount != 0) {
                        // Both values are set before execute, so the onScroll calls that arrive
                        // before the task finishes see a load in progress and an unchanged total,
                        // and start nothing.
                        loadingDataFromDb = true;
                        currentCouponCount = totalItemCount;
                        // The current item count becomes the query offset, so the next page starts
                        // right after the rows already shown.
                        new LoadAllCouponFromDb().
                                execute(String.valueOf(totalItemCount));
                    }
                }
            }
        });

        // when user chooses a coupon, navigate to its detail view
        gvAllCoupons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // The grid position indexes straight into the shared list because the adapter is
                // built over that same list.
                VOShoplyCoupon voShoplyCoupon = DataManager.couponList.get(position);
                // Coupons with tag id 8 are opened with the circular flag true; all others get
                // false.
                if (voShoplyCoupon.getTagId() == 8) {
                    isCircular = true;
                } else {
                    isCircular = false;
                }
                NavigationManager.getObjInstance().navigateToCouponDetail(voShoplyCoupon, isCircular);
            }
        });

        gvAllCoupons.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                // Clearing the bitmap when a cell moves to the scrap heap drops its image
                // reference. This assumes every recycled cell contains iv_cd_image.
                ImageView iv = (ImageView) view.findViewById(R.id.iv_cd_image);
                iv.setImageBitmap(null);
            }

        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Date msgQueueStartDate = new Date();
        Log.i("[Shoply]FragmentScreenAllonAttach-start", "" + msgQueueStartDate.getTime());
        // The cast throws ClassCastException if the host activity does not implement
        // ViewItemCoupon.ViewItemCouponClickListener.
        viewItemCouponClickListener = (ViewItemCoupon.ViewItemCouponClickListener) activity;

        Date msgQueueEndDate = new Date();
        Log.i("[Shoply]FragmentScreenAllonAttach-end", "" + msgQueueEndDate.getTime());
    }

    @Override
    public void onDetach() {
        Date msgQueueEndDate = new Date();
        Log.i("[Shoply]FragmentScreenAll-Finish", "" + msgQueueEndDate.getTime());
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Date msgQueueEndDate = new Date();
        Log.i("[Shoply]FragmentScreenAll-onResume", "" + msgQueueEndDate.getTime());

        ActivityMain.getActivityMain().showProgressView(false);
        Context shoplyContext = ApplicationShoply.getShoplyContext();
        boolean starUpdate = PreferenceManager.getDefaultSharedPreferences(shoplyContext)
                .getBoolean(ShoplyConstants.STARRED_COUPON_UPDATE_ALL, false);
        // A cached list with no pending refresh and no starred update is rebound as it is;
        // otherwise the list is rebuilt from offset 0.
        if (DataManager.couponList.size() > 0 && !DataManager.refreshCoupon && !starUpdate) {
            adapterCouponAll = new AdapterShoplyCoupons(DataManager.couponList
                    , false, false, false);
            gvAllCoupons.setAdapter(adapterCouponAll);
            ActivityMain.getActivityMain().showProgressView(false);
        } else if (DataManager.couponList.size() == 0 || DataManager.refreshCoupon || starUpdate) {
            if (loadAllCouponTask != null) {
                // cancel(false) does not interrupt a running query. A cancelled AsyncTask skips
                // onPostExecute, however, so an older page is not appended to the list rebuilt
                // below.
                loadAllCouponTask.cancel(false);
            }
            // Clearing before execute is required. doInBackground returns the cached list
            // unchanged when it is non-empty and the offset is 0, so an uncleared list would never
            // be queried again.
            DataManager.couponList.clear();
            if (adapterCouponAll != null) {
                // The adapter wraps the same list, so it is told about the clear before the grid
                // next draws.
                adapterCouponAll.notifyDataSetChanged();
            }
            new LoadAllCouponFromDb().execute("0");
            DataManager.refreshCoupon = false;
            // Both are reset so the scroll listener can request pages again from the new start.
            currentCouponCount = 0;
            allDataLoadedInScreen = false;
            // The starred-update flag is consumed here, so the next resume rebinds the cache
            // instead of reloading.
            PreferenceManager.getDefaultSharedPreferences(shoplyContext).edit().putBoolean(ShoplyConstants.STARRED_COUPON_UPDATE_ALL, false).commit();
            ActivityMain.getActivityMain().showProgressView(true);
        } else {
            ActivityMain.getActivityMain().showProgressView(true);
        }
        RegisterActivityManager.getObjInstance().addActivity("103");
    }

    @Override
    public void onStop() {
        Date msgQueueEndDate = new Date();
        Log.i("[Shoply]FragmentScreenAll-Stop", "" + msgQueueEndDate.getTime());
        isCancelTask = true;
        super.onStop();
    }

    public interface couponUpdateController {
        void updated();
    }

    class LoadAllCouponFromDb extends AsyncTask<String, Void, List<VOShoplyCoupon>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadAllCouponTask = this;
        }

        @Override
        protected List<VOShoplyCoupon> doInBackground(String... params) {
            // Also set here for tasks started from onResume or the popup, whose callers do not set
            // it.
            loadingDataFromDb = true;
            Date msgQueueStartDate = new Date();
            Log.i("FragmentScreenAllonScrollLoadRemainingCoupons-start", "" + msgQueueStartDate.getTime());
            int startCouponPos = 0;

            try {
                // An empty argument leaves the offset at 0. A non-numeric one throws inside the
                // try, and the shared list is returned.
                if (params[0].length() > 0) {
                    startCouponPos = Integer.parseInt(params[0]);
                }
                Log.i("[Shoply]FragmentScreenAllnextCoupons", "" + startCouponPos);
                // Returning the shared list itself tells onPostExecute, by identity, that nothing
                // needs appending.
                if (DataManager.couponList.size() > 0 && startCouponPos == 0) {
                    Log.i("[Shoply]FragmentScreenAllCouponCount", "" + DataManager.couponList.size());
                    return DataManager.couponList;
                } else {
                    SQLiteDatabase db;
                    db = SQLiteDBHelper.getInstance().openDatabase();
                    // show non-snap coupons
                    String query = "select * from shoply_coupon where shoply_coupon.isSnapCoupon = 'false' order by shoply_coupon.modifiedDatetime desc limit " + couponLoadLimit + " offset " + startCouponPos;
                    // The offset comes from the caller and the limit from couponLoadLimit. For
                    // example, offset 50 with limit 50 reads the 51st to 100th rows in descending
                    // modifiedDatetime order.
                    Cursor cursor = db.rawQuery(query, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            Date msgQueueStartDate1 = new Date();
                            Log.i("[Shoply]FragmentScreenAllParserStart", "" + msgQueueStartDate1.getTime());
                            List<VOShoplyCoupon> couponList = VOShoplyCoupon.parseCursor(cursor);
                            // The page is appended to the shared list on the UI thread in onPostExecute.
                            Log.i("[Shoply]FragmentScreenAllCouponCount", "" + DataManager.couponList.size());
                            // A page shorter than the limit, for example 37 of 50 rows, means the
                            // table is exhausted, so scrolling stops requesting more.
                            if (couponList.size() != couponLoadLimit) {
                                allDataLoadedInScreen = true;
                            }
                            Log.i("[Shoply]FragmentScreenAllParserEnd", "" + msgQueueStartDate1.getTime());
                            return couponList;
                        }
                    }
                    Log.i("[Shoply]FragmentScreenAllCouponCount", "" + DataManager.couponList.size());
                    Date msgQueueEndDate = new Date();
                    Log.i("FragmentScreenAllonScrollLoadRemainingCoupons-end", "" + msgQueueEndDate.getTime());
                    // When no rows come back, the shared list is returned, so onPostExecute
                    // appends nothing.
                    return DataManager.couponList;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure is reported and the shared list is returned, leaving its contents
                // unchanged.
                new ShoplyBaseException().ShoplyBaseException(e);
            }
            return DataManager.couponList;
        }

        @Override
        protected void onPostExecute(List<VOShoplyCoupon> list) {
            // Only a freshly queried page is a distinct list. The shared list, returned on a cache
            // hit, an empty result or a failure, is skipped so rows are not added twice.
            if (list != DataManager.couponList) {
                DataManager.couponList.addAll(list);
            }
            Log.i("[Shoply]FragmentScreenAllPostExecute", "" + DataManager.couponList.size());
            if (DataManager.couponList.size() > 0) {
                // Up to scrollthresholdLimit (60) items, a new adapter is attached. Above that,
                // notifyDataSetChanged is called on the attached adapter over the same shared list.
                if (DataManager.couponList.size() <= scrollthresholdLimit) {
                    adapterCouponAll = new AdapterShoplyCoupons(DataManager.couponList
                            , false, false, false);
                    gvAllCoupons.setAdapter(adapterCouponAll);
                } else {
                    adapterCouponAll.notifyDataSetChanged();
                }

                int noCouponVisibility = View.VISIBLE;
                if (DataManager.couponList.size() > 0) {
                    noCouponVisibility = View.GONE;
                }
                tvNoCouponView.setVisibility(noCouponVisibility);
            } else {
                tvNoCouponView.setVisibility(View.VISIBLE);
            }
            // Cleared last, after the adapter has the new rows, so the scroll listener can request
            // the next page.
            loadingDataFromDb = false;
            ActivityMain.getActivityMain().showProgressView(false);
        }

    }

    /**
     * Shows an untitled dialog pinned to the bottom of the screen, without dimming the content
     * behind it. Touching its message clears the shared list and loads again from offset 0. The
     * touch listener returns false, so the touch is not consumed.
     */
    public void showPopMessage() {
        final Dialog loadingMsgDialog = new Dialog(ActivityMain.getActivityMain());
        AvenirTextView tvLoadingMessage = new AvenirTextView(ActivityMain.getActivityMain());
        loadingMsgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LoadingMessage = "   LOAD IMAGES   ";
        tvLoadingMessage.setText(LoadingMessage);
        tvLoadingMessage.setPadding(5, 5, 5, 5);
        LinearLayout llMessage = new LinearLayout(ActivityMain.getActivityMain());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llMessage.addView(tvLoadingMessage, layoutParams);
        llMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                DataManager.couponList.clear();
                new LoadAllCouponFromDb().execute("0");
                return false;
            }
        });
        loadingMsgDialog.setContentView(llMessage);
        loadingMsgDialog.show();
        Window window = loadingMsgDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
    }
}
