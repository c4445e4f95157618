/*
 * Shows a two-tab rewards screen, my rewards on tab 0 and earn rewards on tab 1, using a
 * FragmentTabHost with a general root action bar placed above the tab strip. onCreateView builds
 * the tabs and the bar and attaches a touch listener to the bar's social-share area. onResume
 * picks the tab from a one-shot EarnRewards preference flag and makes that area visible, and
 * onStop hides it again. Because the flag is cleared as soon as it is read, only the first resume
 * after it is set opens the earn tab.
 */
package com.renraro.shoplys.fragments.containers;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarRootGeneral;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.fragments.screens.FragmentScreenEarnRewards;
import com.renraro.shoplys.fragments.screens.FragmentScreenMyRewards;
import com.renraro.shoplys.utils.InAppMessageManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ScreenUtils;

import java.util.Date;

public class FragmentContainerRewards extends Fragment {


    public static final String FRAGMENT_TAG = "mm_005";

    private FragmentTabHost fragmentTabHost;
    private ViewActionBarRootGeneral vActionBar;
    /**
     * Assigned in onCreateView; onResume and onStop both depend on it being set by then.
     */
    RelativeLayout rl_iv_social_share;

    public static FragmentContainerRewards newInstance() {
        FragmentContainerRewards fragment = new FragmentContainerRewards();
        return fragment;
    }

    public FragmentContainerRewards() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Date d = new Date();
        Log.i("[Shoply]FragmentContainerRewards onCreateView -Start", d.getTime() + "");

        Date dTab = new Date();
        Log.i("[Shoply]FragmentContainerRewards onCreateView -TAB-Start", dTab.getTime() + "");

        fragmentTabHost = new FragmentTabHost(this.getActivity());
        // setup must run before addTab; the tab fragments live in the child fragment manager under
        // their title tags.
        fragmentTabHost.setup(this.getActivity(), getChildFragmentManager(), R.layout.fragment_container_rewards);

        String tab_my_rewards_title = getResources().getString(R.string.screen_my_rewards_title);
        // Each tab fragment receives an empty argument bundle, and its title string is its tab
        // tag.
        fragmentTabHost.addTab(createTabView(this.fragmentTabHost, inflater, tab_my_rewards_title), FragmentScreenMyRewards.class, new Bundle());

        String tab_earn_rewards_title = getResources().getString(R.string.screen_earn_rewards_title);
        fragmentTabHost.addTab(createTabView(this.fragmentTabHost, inflater, tab_earn_rewards_title), FragmentScreenEarnRewards.class, new Bundle());

        // Each of the two tabs gets half the display width in pixels, so a 720-pixel-wide display
        // gives 360-pixel tabs, each 45 dp high after conversion to pixels.
        int widthOfScreen = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();

        int numChildTab = fragmentTabHost.getTabWidget().getTabCount();
        for (int i = 0; i < numChildTab; i++) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(widthOfScreen / 2, ScreenUtils.getObjInstance().getPixelFromDPI(45));
            fragmentTabHost.getTabWidget().getChildAt(i).setLayoutParams(param);
        }

        TabWidget tabWidget = (TabWidget) fragmentTabHost.findViewById(android.R.id.tabs);
        tabWidget.setDividerDrawable(android.R.drawable.screen_background_light_transparent);

        Date dTabEnd = new Date();
        Log.i("[Shoply]FragmentContainerRewards onCreateView -TAB-End", dTabEnd.getTime() + "");

        Date dActionBar = new Date();
        Log.i("[Shoply]FragmentContainerRewards onCreateView -ActionBar-Start", dActionBar.getTime() + "");

        vActionBar = (ViewActionBarRootGeneral) LayoutInflater.from(getActivity()).inflate(R.layout.view_actionbar_root_general, fragmentTabHost, false);
        vActionBar.setActionBarTitle(getString(R.string.actionbar_rewards));

        // Inserting the bar at index 0 of the tab widget's parent layout puts it above the tabs
        // inside the returned view.
        LinearLayout llWidgetHost = (LinearLayout) tabWidget.getParent();
        llWidgetHost.addView(vActionBar, 0);

        rl_iv_social_share =(RelativeLayout)vActionBar.findViewById(R.id.rl_iv_social_share);

        // onTouch runs for each motion event of a gesture, such as down and up, and each run opens
        // the in-app popup and registers the string 415 with RegisterActivityManager. Returning
        // false leaves the event unconsumed.
        rl_iv_social_share.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent mevent) {
                InAppMessageManager.getObjInstance().initiatePopupWindow();
                RegisterActivityManager.getObjInstance().addActivity("415");
                return false;
            }
        });

        Date dActionBarEnd = new Date();
        Log.i("[Shoply]FragmentContainerRewards onCreateView -ActionBar-End", dActionBarEnd.getTime() + "");

        Date dEnd = new Date();
        Log.i("[Shoply]FragmentContainerRewards onCreateViewEnd", dEnd.getTime() + "");

        return fragmentTabHost;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



    /**
     * The title is both the tab spec tag and the indicator text, shown on a theme red background.
     */
    private TabHost.TabSpec createTabView(final FragmentTabHost tabHost, LayoutInflater inflater, final String tabTag) {
        TabHost.TabSpec newTab = tabHost.newTabSpec(tabTag);
        View view = inflater.inflate(R.layout.view_item_custom_tab,  null);
        TextView text = (TextView) view.findViewById(R.id.tv_title);
        view.setBackgroundColor(this.getResources().getColor(R.color.theme_red));
        text.setText(tabTag);
        newTab.setIndicator(view);
        return newTab;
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
    public void onResume() {
        super.onResume();
        // When the flag is true, tab 1 is selected and the flag is written back as false with a
        // synchronous commit, so later resumes fall back to tab 0.
        boolean earnReward = PreferenceManager.getDefaultSharedPreferences(ActivityMain.getActivityMain()).getBoolean("EarnRewards", false);
        if (earnReward) {
            fragmentTabHost.setCurrentTab(1);
            PreferenceManager.getDefaultSharedPreferences(ActivityMain.getActivityMain()).edit().putBoolean("EarnRewards", false).commit();
        } else {
            fragmentTabHost.setCurrentTab(0);
        }
        // Shown only while this screen is resumed; onStop hides it again.
        rl_iv_social_share.setVisibility(View.VISIBLE);
        ActivityMain.getActivityMain().showProgressView(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        rl_iv_social_share.setVisibility(View.GONE);
    }
}
