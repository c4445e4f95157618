/*
 * Lets the user pick favourite retailers from a two-column grid, with an A–Z index and a filter
 * text box. onActivityCreated starts a CursorLoader. onLoadFinished parses the retailers into
 * retailerMasterList, copies those flagged favourite into originalFavRetailerList, sorts the
 * master list and binds the adapter. Item toggles from the adapter arrive in onItemStatusChange,
 * which edits originalFavRetailerList and switches the button text between SKIP and DONE. The
 * filter box and the index view both work on the master list and the adapter. onStop hides the
 * keyboard and sends originalFavRetailerList to DataManager, so the selection is saved each time
 * the screen stops.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarChildGeneral;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterShoplyFavoriteRetailer;
import com.renraro.shoplys.components.ViewComponentAZIndexer;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.components.textview.AvenirTextView;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.network.NetworkResponseHandler;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.view.ViewItemFavoriteRetailer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FragmentScreenSelectFavoriteRetailer extends Fragment implements ViewComponentAZIndexer.EventAZIndexer, ViewItemFavoriteRetailer.ControllerSelectFavouriteRetailer, LoaderManager.LoaderCallbacks<Cursor>  {

    public static final String SELECT_FAV_RETAILER_KEY = "SELECT_FAV_RETAILER_KEY";
    private static final int FAVORITE_RETAILER_LOADER_ID = 50;
    /**
     * Static, so it is shared by all instances; it is set to true at the end of onCreateView and
     * never reset here.
     */
    public static boolean isloaded= false ;
    private View rootView;
    private ViewActionBarChildGeneral vActionBar;
    private ViewComponentAZIndexer vcAZIndexer;
    private EditText etSearchRetailer;
    private GridView gvRetailerListView;
    private View btnDone;
    private AvenirTextView tvSelectedIndex;
    private AdapterShoplyFavoriteRetailer adapterRetailers;
    /**
     * The full, sorted retailer list from the loader; text filtering always starts from this list.
     */
    private List<VOShoplyRetailer> retailerMasterList;
    /**
     * The retailers currently chosen as favourites; it is edited by onItemStatusChange and sent to
     * DataManager in onStop.
     */
    private List<VOShoplyRetailer> originalFavRetailerList;
    /**
     * Set by onTouchUpdate from the adapter and applied to the grid when the index touch ends.
     */
    private int indexPosition;
    private AbbeyRoadTextView favRetailerBtnText;
    /**
     * The grid's first visible position at the last scroll callback, used to detect that the grid
     * has scrolled.
     */
    int myLastVisiblePos;

    /**
     * Creates a new instance of this fragment.
     */
    public static FragmentScreenSelectFavoriteRetailer newInstance() {
        FragmentScreenSelectFavoriteRetailer fragment = new FragmentScreenSelectFavoriteRetailer();
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FragmentScreenSelectFavoriteRetailer() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_screen_select_favorite_retailer, container, false);
        vActionBar = (ViewActionBarChildGeneral) rootView.findViewById(R.id.v_action_bar);
        btnDone = rootView.findViewById(R.id.favorite_retailer_done_btn);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On first launch, Done clears the first-time flag and opens drawer item 0;
                // otherwise it acts as Back.
                if(ApplicationShoply.isFirstTime()){
                    ApplicationShoply.setFirstTime(false);
                    ActivityMain.getActivityMain().onNavigationDrawerItemSelected(0);

                }else {
                    ActivityMain.getActivityMain().onBackPressed();
                }

            }
        });
        favRetailerBtnText=(AbbeyRoadTextView)rootView.findViewById(R.id.favorite_retailer_btn_text);

        // Shows SKIP on first launch, since nothing is selected yet, and DONE otherwise;
        // onItemStatusChange later rewrites the label.
        if(ApplicationShoply.isFirstTime()){
            favRetailerBtnText.setText("SKIP");
        }else{
            favRetailerBtnText.setText("DONE");
        }
        btnDone.setBackgroundColor(getResources().getColor(R.color.theme_red));

        gvRetailerListView = (GridView) rootView.findViewById(R.id.favorite_retailer_list);
        gvRetailerListView.setNumColumns(2);
        tvSelectedIndex = (AvenirTextView) rootView.findViewById(R.id.tv_selected_index);
        vcAZIndexer = (ViewComponentAZIndexer) rootView.findViewById(R.id.vc_azindexer);
        vcAZIndexer.setListener(this);
        etSearchRetailer = (EditText) rootView.findViewById(R.id.et_search_retailer);
        etSearchRetailer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                List<VOShoplyRetailer> filteredList;
                // Non-empty text is lowercased and matched against the full master list; clearing
                // the box brings back the whole master list.
                if ((s != null) & (s.length() != 0)) {
                    filteredList = VOShoplyRetailer.searchRetailerListByText(s.toString().toLowerCase(), retailerMasterList);
                    if (adapterRetailers != null) {
                        adapterRetailers.updateDataSet(filteredList);
                    } else {
                        // Runs only when text is typed before onLoadFinished has built the
                        // adapter.
                        adapterRetailers = new AdapterShoplyFavoriteRetailer(ActivityMain.getActivityMain(), filteredList,FragmentScreenSelectFavoriteRetailer.this);
                        adapterRetailers.updateDataSet(filteredList);

                    }
                } else {
                    adapterRetailers.updateDataSet(retailerMasterList);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Seeds the comparison value before the first scroll callback.
        myLastVisiblePos = gvRetailerListView.getFirstVisiblePosition();
        gvRetailerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                // Refreshes the adapter whenever the first visible position changes in either
                // direction. A callback with the same first position does nothing.
                int currentFirstVisPos = view.getFirstVisiblePosition();
                if(currentFirstVisPos > myLastVisiblePos) {
                    adapterRetailers.notifyDataSetChanged();
                }
                if(currentFirstVisPos < myLastVisiblePos) {
                    adapterRetailers.notifyDataSetChanged();
                }
                myLastVisiblePos = currentFirstVisPos;
            }
        });
        // Hides the progress view when the layout is created. onCreateLoader shows it again, and
        // onLoadFinished hides it.
        ActivityMain.getActivityMain().showProgressView(false);
        isloaded =true ;

        return rootView;
    }


    /**
     * Sends the current favourite list. Success needs no action here, while failure navigates
     * back.
     */
    private void updateFavouriteRetailers() {


        DataManager.getObjInstance().updateRetailerListForFavourite(originalFavRetailerList, new NetworkResponseHandler() {
            @Override
            public void onSuccess(JSONObject successResponse) {
            }

            @Override
            public void onFail() {
                ActivityMain.getActivityMain().onBackPressed();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts, or reconnects to, the retailer loader under a fixed id, which leads to
        // onCreateLoader and onLoadFinished.
        getLoaderManager().initLoader(FAVORITE_RETAILER_LOADER_ID,null, this);
        vActionBar.setActionBarTitle(getString(R.string.actionbar_your_select_favourite_retailers));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onStartTouch() {
        tvSelectedIndex.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTouch() {
        tvSelectedIndex.setVisibility(View.GONE);
        // Jumps to the position found by the last onTouchUpdate; if the adapter was still null
        // then, it keeps the previous value (0 at first).
        gvRetailerListView.setSelection(indexPosition);

    }

    @Override
    public void onTouchUpdate(CharSequence touchAlphabet) {
        tvSelectedIndex.setText(touchAlphabet);
        if (adapterRetailers != null) {
            // Asks the adapter where the touched letter starts in its current list, which depends
            // on the name sort done in onLoadFinished.
            indexPosition = adapterRetailers.getIndexPosition(touchAlphabet);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard from whichever view holds focus before the screen stops.
        InputMethodManager inputManager = (InputMethodManager) ActivityMain.getActivityMain().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = ActivityMain.getActivityMain().getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Saves on every stop, including when the app goes to the background, not only when Done
        // is pressed.
        updateFavouriteRetailers();

    }

    @Override
    public void onItemStatusChange(VOShoplyRetailer retailer) {
        // A retailer now marked favourite is appended; an unmarked one is removed by matching its
        // retailer id, ignoring case.
        if(retailer.isFavourite()){
            originalFavRetailerList.add(retailer);
        }else{
            for(int i=0;i<originalFavRetailerList.size();i++){
                VOShoplyRetailer obj=originalFavRetailerList.get(i);
                if(obj.getRetailerId().equalsIgnoreCase(retailer.getRetailerId()))
                {
                    originalFavRetailerList.remove(i);
                }

            }
        }
        // DONE when at least one favourite is selected, SKIP when none is.
        if (originalFavRetailerList.size()>0) {
            favRetailerBtnText.setText("DONE");
        }else{
            favRetailerBtnText.setText("SKIP");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Shows the progress view until onLoadFinished hides it.
        ActivityMain.getActivityMain().showProgressView(true);
        // Asks for every column of the retailer rows whose isFavourite value is not the string
        // "true".
        return new CursorLoader(getActivity(), DataContract.RetailerMasterEntry.RETAILER_MASTER_CONTENT_URI,null,"isFavourite != ? ",new String[]{"true"},null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ActivityMain.getActivityMain().showProgressView(false);
        // With an empty cursor, both lists stay unset and no adapter is attached.
        if(cursor != null && cursor.moveToFirst()) {
            retailerMasterList = VOShoplyRetailer.parseCursor(cursor);
            originalFavRetailerList = new ArrayList<>();
            // Collects the favourites before sorting, so this list keeps the cursor's row order.
            for (VOShoplyRetailer retailer : retailerMasterList) {
                if (retailer.isFavourite()) {
                    originalFavRetailerList.add(retailer);
                }
            }

            VOShoplyRetailer.sortListByRetailerName(retailerMasterList);
            // The adapter gets this fragment as its controller, so item toggles call
            // onItemStatusChange.
            adapterRetailers = new AdapterShoplyFavoriteRetailer(getActivity(), retailerMasterList,this);
            gvRetailerListView.setAdapter(adapterRetailers);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
