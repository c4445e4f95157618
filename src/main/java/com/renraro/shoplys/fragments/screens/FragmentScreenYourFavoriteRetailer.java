/*
 * Shows the logged-in user's favourite retailers in a list sorted by retailer name, with a
 * placeholder text shown in place of an empty list. The fragment registers as a profile listener
 * with DataManager from onCreate until onDetach, and each profile update re-sorts the new list and
 * pushes it into the adapter. The rows report deletes back to deleteRetailer, which asks
 * DataManager to remove the retailer while a progress view is shown.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarAddFavouriteRetailer;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterShoplyYourFavoriteRetailer;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.network.NetworkResponseHandler;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.utils.listeners.ListenerUserProfileSetup;
import com.renraro.shoplys.view.ViewItemYourFavRetailer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FragmentScreenYourFavoriteRetailer extends Fragment implements ListenerUserProfileSetup {
    private View rootView;
    private ViewActionBarAddFavouriteRetailer vActionBar;
    private ListView lvRetailerListView;
    private TextView tvNoRetailerView;
    private AdapterShoplyYourFavoriteRetailer adapterRetailers;

    private static final int YOUR_FAVORITE_RETAILER_LOADER_ID =50;


    public FragmentScreenYourFavoriteRetailer() {
    }


    public static FragmentScreenYourFavoriteRetailer newInstance() {
        FragmentScreenYourFavoriteRetailer fragment = new FragmentScreenYourFavoriteRetailer();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataManager.getObjInstance().addUserProfileSetupProfileListener(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The placeholder starts hidden; onActivityCreated decides its visibility once the list is
        // known.
        rootView = inflater.inflate(R.layout.fragment_screen_your_favorite_retailer, container, false);
        vActionBar = (ViewActionBarAddFavouriteRetailer) rootView.findViewById(R.id.v_action_bar);
        lvRetailerListView = (ListView) rootView.findViewById(R.id.favorite_retailer_list);
        tvNoRetailerView = (TextView) rootView.findViewById(R.id.no_retailer_view);

        //setup UI result
        String msg = LanguageExperienceManager.getObjInstance().getMsgByType(19);
        tvNoRetailerView.setText(msg);
        tvNoRetailerView.setVisibility(View.GONE);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewItemYourFavRetailer.ViewItemYourFavRetailerListener listener =
                new ViewItemYourFavRetailer.ViewItemYourFavRetailerListener() {
                    @Override
                    public void onDeleteItem(VOShoplyRetailer retailer) {
                        deleteRetailer(retailer);
                    }
                };

        // Starts as an empty list so that, if reading the logged-in user throws, the screen still
        // builds with no rows and shows the placeholder.
        List<VOShoplyRetailer> listVOShoplyRetailer = new ArrayList<VOShoplyRetailer>();
        try {
            listVOShoplyRetailer = DataManager.getObjInstance().getLoggedInUser().getFavouriteRetailerList();
        } catch (Exception e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        }

        // Sorting is skipped for an empty list; a non-empty list is sorted in place before it
        // reaches the adapter.
        if (listVOShoplyRetailer.size() > 0)
            VOShoplyRetailer.sortListByRetailerName(listVOShoplyRetailer);

        adapterRetailers = new AdapterShoplyYourFavoriteRetailer(getActivity(), listVOShoplyRetailer, listener);
        lvRetailerListView.setAdapter(adapterRetailers);
        // For example, 3 favourites gives GONE and 0 favourites gives VISIBLE.
        int visibility = (listVOShoplyRetailer.size() > 0) ? View.GONE : View.VISIBLE;
        tvNoRetailerView.setVisibility(visibility);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }


    @Override
    public void onDetach() {
        super.onDetach();
        DataManager.getObjInstance().removeUserProfileSetupProfileListener(this);
    }


    @Override
    public void notifyProfileUserUpdate(VOShoplyUser user) {
        List<VOShoplyRetailer> listVOShoplyRetailer = user.getFavouriteRetailerList();
        VOShoplyRetailer.sortListByRetailerName(listVOShoplyRetailer);
        adapterRetailers.updateDataSet(listVOShoplyRetailer);

        if(listVOShoplyRetailer.size() == 0) {
            tvNoRetailerView.setVisibility(View.VISIBLE);
        } else {
            tvNoRetailerView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        String activityId = "705";
        // Records this screen's fixed activity id with RegisterActivityManager each time the
        // fragment resumes, not just on first show.
        RegisterActivityManager.getObjInstance().addActivity(activityId);
    }


    /**
     * Removes the row in the list only by way of a later profile update; the callbacks here just
     * hide the progress view, on failure as well as success, so it never stays on screen.
     */
    private void deleteRetailer(VOShoplyRetailer retailer) {
        ActivityMain.getActivityMain().showProgressView(true);
        DataManager.getObjInstance().removeRetailerFromFavourite(retailer, new NetworkResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                ActivityMain.getActivityMain().showProgressView(false);
            }


            @Override
            public void onFail() {
                ActivityMain.getActivityMain().showProgressView(false);
            }
        });
    }

}
