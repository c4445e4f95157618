/*
 * Shows the logged-in user's reward balance and a list of rewards, and refreshes both when
 * DataManager reports a profile change. The fragment registers itself as a profile listener in
 * onCreate and unregisters in onDetach. It fills the balance in onCreateView and builds the list
 * adapter in onActivityCreated, so notifyProfileUserUpdate must cope with calls arriving before
 * those exist.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterShoplyMyRewards;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.listeners.ListenerUserProfileSetup;

public class FragmentScreenMyRewards extends Fragment implements ListenerUserProfileSetup {

    private ListView lvMyRewards;
    private AdapterShoplyMyRewards adapterShoplyMyRewards;
    private AbbeyRoadTextView tvBalance;


    public FragmentScreenMyRewards() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because registration happens this early, updates can arrive before onCreateView or
        // onActivityCreated has run.
        DataManager.getObjInstance().addUserProfileSetupProfileListener(this);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_screen_my_rewards, container, false);

        lvMyRewards = (ListView) rootView.findViewById(R.id.lv_my_rewards);
        tvBalance = (AbbeyRoadTextView) rootView.findViewById(R.id.tv_myrewards_balance);

        // With no logged-in user the balance keeps whatever text the layout defines.
        VOShoplyUser loggedInUser = DataManager.getObjInstance().getLoggedInUser();
        if (loggedInUser != null) {
            tvBalance.setText(String.valueOf(loggedInUser.getRewardBalance()));
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getActivity() is available here because onActivityCreated runs after the fragment is
        // attached.
        adapterShoplyMyRewards = new AdapterShoplyMyRewards(getActivity(), DataManager.getObjInstance().getRewardsList());

        lvMyRewards.setAdapter(adapterShoplyMyRewards);
    }

    @Override
    public void onResume() {
        super.onResume();

        ActivityMain.getActivityMain().showProgressView(false);

        // Records "401" with RegisterActivityManager on every resume, not only the first.
        RegisterActivityManager.getObjInstance().addActivity("401");
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onCreate, so DataManager stops notifying the fragment
        // once it is detached.
        DataManager.getObjInstance().removeUserProfileSetupProfileListener(this);
    }


    @Override
    public void notifyProfileUserUpdate(VOShoplyUser loggedInuser) {
        // Returns early until the view, the balance field and the adapter all exist, for example
        // when a profile update fires between onCreate and onActivityCreated.
        if (getView() == null || tvBalance == null || adapterShoplyMyRewards == null) {
            return;
        }
        if (loggedInuser != null) {
            tvBalance.setText(String.valueOf(loggedInuser.getRewardBalance()));
        } else {
            tvBalance.setText(String.valueOf(0));
        }
        // Redraws the list rows from the adapter's data after the balance text is updated.
        adapterShoplyMyRewards.notifyDataSetChanged();


    }


}
