/*
 * Shows a two-tab screen of loyalty cards and gift cards, built with a FragmentTabHost on the
 * child fragment manager, with a custom action bar inserted above the tab strip. An optional sub
 * tag given to newInstance(String) is read in onCreate and copied into each tab's argument bundle.
 * It also picks the first tab shown and decides in onResume whether the bar displays as child or
 * root. Action bar taps come back through the controller callbacks, which find the current tab's
 * fragment by its title tag, forward the action to it and then set the add-card button. Profile
 * updates from DataManager also set that button, but only after onCreateView has created the bar.
 */
package com.renraro.shoplys.fragments.containers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarMyCard;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.data.VOShoplyCard;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.fragments.screens.FragmentScreenGiftCards;
import com.renraro.shoplys.fragments.screens.FragmentScreenLoyaltyCards;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.ScreenUtils;
import com.renraro.shoplys.utils.listeners.ListenerUserProfileSetup;

import java.util.Date;
import java.util.List;

/**
 * Tab 0 is always loyalty cards and tab 1 always gift cards, because onCreateView adds them in
 * that order; every callback below maps the current tab index back to a screen on that basis.
 */
public class FragmentContainerMyCards extends Fragment implements ViewActionBarMyCard.ControllerActionBarMyCard, ListenerUserProfileSetup {


    public static final String FRAGMENT_TAG = "mm_003";
    

    private FragmentTabHost fragmentTabHost;
    private ViewActionBarMyCard vActionBar;
    /**
     * Null when the fragment was created by the no-argument newInstance; then the loyalty tab is
     * selected and the action bar displays as root.
     */
    private String subTag;

    public static final String BUNDLE_KEY_IS_HOME = "BUNDLE_KEY_IS_HOME";
    public static final String BUNDLE_IS_SUB = "BUNDLE_IS_SUB" ;
    /**
     * Argument key read back in onCreate and reused as the key in each tab's bundle, so both tab
     * fragments receive the same sub tag.
     */
    public static final String BUNDLE_KEY_SUB_TAG = "BUNDLE_KEY_SUB_TAG" ;
    public static final String BUNDLE_MENU_SUB = "BUNDLE_MENU_SUB";

    
    public static FragmentContainerMyCards newInstance() {
        FragmentContainerMyCards fragment = new FragmentContainerMyCards();
        return fragment;
    }

    /**
     * The sub tag travels as a fragment argument rather than a field, so it is still there when
     * Android re-creates the fragment; onCreate reads it back.
     */
    public static FragmentContainerMyCards newInstance(String subTag) {
        FragmentContainerMyCards fragment = new FragmentContainerMyCards();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_SUB_TAG, subTag);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentContainerMyCards() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            subTag = args.getString(BUNDLE_KEY_SUB_TAG);
        }

        // Registered here and removed in onDestroy, so profile updates can arrive while no view
        // exists; notifyProfileUserUpdate then ignores them while vActionBar is null, which it is
        // until onCreateView runs.
        DataManager.getObjInstance().addUserProfileSetupProfileListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Date d = new Date();
        Log.i("[Shoply]MyCards onCreateView -start:", "" + d.getTime());

        // The tab host is built in code, and setup must run before any addTab. FragmentTabHost
        // adds each tab's fragment to the child fragment manager under the tab spec's tag, which
        // is why the callbacks below can find a tab fragment by its title.
        fragmentTabHost = new FragmentTabHost(this.getActivity());
        fragmentTabHost.setup(this.getActivity(), getChildFragmentManager(), R.layout.fragment_container_my_cards);


        Date d01 = new Date();
        Log.i("[Shoply]MyCards ViewActionBarMyCard -start:", "" + d01.getTime());

        // Inflated with the tab host as parent only to get layout params (attachToRoot false); it
        // is attached further down at index 0 of the tab widget's parent.
        vActionBar = (ViewActionBarMyCard) LayoutInflater.from(getActivity()).inflate(R.layout.view_actionbar_mycard, fragmentTabHost, false);
        vActionBar.setControllerActionBarMyCard(this);

        Date d02 = new Date();
        Log.i("[Shoply]MyCards ViewActionBarMyCard -end:", "" + d02.getTime());


        Date d03 = new Date();
        Log.i("[Shoply]MyCards createTabView-Bundle loyalty card -start:", "" + d03.getTime());
        
        String tab_loyalty_card_title = getResources().getString(R.string.screen_loyalty_card_title);
        Bundle bundle_loyalty = new Bundle();
        bundle_loyalty.putString(BUNDLE_KEY_SUB_TAG, subTag);
        // The localized title is the tab spec tag, so the loyalty fragment's tag is this same
        // string; onAddCardTap, onNavTap and onBackCardTap look it up again with getString.
        fragmentTabHost.addTab(createTabView(this.fragmentTabHost, inflater, tab_loyalty_card_title), FragmentScreenLoyaltyCards.class, bundle_loyalty);

        Date d04 = new Date();
        Log.i("[Shoply]MyCards createTabView-Bundle loyalty card -End:", "" + d04.getTime());

        Date d05 = new Date();
        Log.i("[Shoply]MyCards createTabView-Bundle gift -start:", "" + d05.getTime());

        
        String tab_gift_card_title = getResources().getString(R.string.screen_gift_card_title);
        Bundle bundle_gift = new Bundle();
        bundle_gift.putString(BUNDLE_KEY_SUB_TAG, subTag);
        fragmentTabHost.addTab(createTabView(this.fragmentTabHost, inflater, tab_gift_card_title), FragmentScreenGiftCards.class, bundle_gift);

        Date d06 = new Date();
        Log.i("[Shoply]MyCards createTabView-Bundle gift card -End:", "" + d06.getTime());

        
        // Width is in pixels and each tab gets half of it, so a 1080-pixel-wide display gives two
        // 540-pixel tabs, each 45 dp high after ScreenUtils converts that to pixels.
        int widthOfScreen = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
        Date d07 = new Date();
        Log.i("[Shoply]MyCards Inflate Tab View based Screen Size-Start:", "" + d07.getTime());
        int numChildTab = fragmentTabHost.getTabWidget().getTabCount();
        for (int i = 0; i < numChildTab; i++) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(widthOfScreen / 2, ScreenUtils.getObjInstance().getPixelFromDPI(45));
            fragmentTabHost.getTabWidget().getChildAt(i).setLayoutParams(param);
        }

        // Adding the bar at index 0 of the linear layout that holds the tab widget places it above
        // the tabs, inside the same view that this method returns.
        TabWidget tabWidget = (TabWidget) fragmentTabHost.findViewById(android.R.id.tabs);
        tabWidget.setDividerDrawable(android.R.drawable.screen_background_light_transparent);
        LinearLayout llWidgetHost = (LinearLayout) tabWidget.getParent();
        llWidgetHost.addView(vActionBar, 0);

        // A sub tag matching neither screen name (compared ignoring case) leaves the tab host's
        // selection as it is, and a null sub tag selects the loyalty tab.
        if (subTag != null) {
            if (subTag.equalsIgnoreCase("FragmentScreenLoyaltyCards")) {
                fragmentTabHost.setCurrentTab(0);
            } else if (subTag.equalsIgnoreCase("FragmentScreenGiftCards")) {
                fragmentTabHost.setCurrentTab(1);
            }
        }else {
            fragmentTabHost.setCurrentTab(0);
        }

        Date d08 = new Date();
        Log.i("[Shoply]MyCards Inflate Tab View based Screen Size-End:", "" + d08.getTime());

        Date d09 = new Date();
        Log.i("MyCards End onCreateView -end:", "" + d09.getTime());

        return fragmentTabHost;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



    /**
     * The title serves as both the tab spec tag and the indicator text. The indicator view is
     * inflated without a parent and given the theme red background.
     */
    private TabHost.TabSpec createTabView(final FragmentTabHost tabHost, LayoutInflater inflater, final String tabTag) {
        TabHost.TabSpec newTab = tabHost.newTabSpec(tabTag);

        View view = inflater.inflate(R.layout.view_item_custom_tab,  null);
        view.setBackgroundColor(this.getResources().getColor(R.color.theme_red));

        TextView text = (TextView) view.findViewById(R.id.tv_title);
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
        // vActionBar is assigned in onCreateView, which runs before onResume, so it is set here.
        ActivityMain.getActivityMain().showProgressView(false);
        if (subTag != null){
            vActionBar.displayAsChild();
        }else{
            vActionBar.displayAsRoot();
        }

    }

    /**
     * Adds the current tab index to the caller's flag and tab type before passing all three to the
     * action bar.
     */
    public void updateAddCardButton(boolean isToShow,String tabType){
        int currTabIndex = fragmentTabHost.getCurrentTab();
        vActionBar.updateAddCardButton(isToShow,tabType,currTabIndex);
    }

    /**
     * Casts the fragment found under the current tab's title tag, asks it to show all its cards,
     * then calls updateAddCardButton(false). An index other than 0 or 1 does nothing.
     */
    @Override
    public void onAddCardTap() {
        int currTabIndex = fragmentTabHost.getCurrentTab();
        String tab_loyalty_card_title = "";
        String tab_gift_card_title = "";

        if(currTabIndex == 0){
            tab_loyalty_card_title = getResources().getString(R.string.screen_loyalty_card_title);
        }else{
            tab_gift_card_title = getResources().getString(R.string.screen_gift_card_title);
        }

        if(currTabIndex==0){

            tab_loyalty_card_title = getResources().getString(R.string.screen_loyalty_card_title);
            FragmentScreenLoyaltyCards fragmentScreenLoyaltyCards = ((FragmentScreenLoyaltyCards)getChildFragmentManager().findFragmentByTag(tab_loyalty_card_title));
            fragmentScreenLoyaltyCards.showAllLoyaltyCards();
            vActionBar.updateAddCardButton(false);
        }else if(currTabIndex==1){
            tab_gift_card_title = getResources().getString(R.string.screen_gift_card_title);
            FragmentScreenGiftCards fragmentScreenGiftCards = ((FragmentScreenGiftCards)getChildFragmentManager().findFragmentByTag(tab_gift_card_title));
            fragmentScreenGiftCards.showAllGiftCards();
            vActionBar.updateAddCardButton(false);
        }
    }




    @Override
    public void onNavTap() {
        int currTabIndex = fragmentTabHost.getCurrentTab();
        String tab_loyalty_card_title = "";
        String tab_gift_card_title = "";
        if(currTabIndex == 0){
            tab_loyalty_card_title = getResources().getString(R.string.screen_loyalty_card_title);
        }else{
            tab_gift_card_title = getResources().getString(R.string.screen_gift_card_title);
        }



        if(currTabIndex==0){
            FragmentScreenLoyaltyCards fragmentScreenLoyaltyCards = ((FragmentScreenLoyaltyCards)getChildFragmentManager().findFragmentByTag(tab_loyalty_card_title));

            fragmentScreenLoyaltyCards.hideAllSoftKeyboard();
        }else if(currTabIndex==1){
           FragmentScreenGiftCards fragmentScreenGiftCards = ((FragmentScreenGiftCards)getChildFragmentManager().findFragmentByTag(tab_gift_card_title));

           if(fragmentScreenGiftCards!=null)
            fragmentScreenGiftCards.hideAllSoftKeyboard();
        }
    }


    @Override
    public void onBackCardTap() {
        int currTabIndex = fragmentTabHost.getCurrentTab();
        String tab_loyalty_card_title = "";
        String tab_gift_card_title = "";

        if(currTabIndex == 0){
            tab_loyalty_card_title = getResources().getString(R.string.screen_loyalty_card_title);
        }else{
            tab_gift_card_title = getResources().getString(R.string.screen_gift_card_title);
        }


        if(currTabIndex==0){

            tab_loyalty_card_title = getResources().getString(R.string.screen_loyalty_card_title);

            FragmentScreenLoyaltyCards fragmentScreenLoyaltyCards = ((FragmentScreenLoyaltyCards)getChildFragmentManager().findFragmentByTag(tab_loyalty_card_title));
            fragmentScreenLoyaltyCards.showLoyaltyBackCards();
            vActionBar.updateAddCardButton(true);
        }else if(currTabIndex==1){
            tab_gift_card_title = getResources().getString(R.string.screen_gift_card_title);
            FragmentScreenGiftCards loyaltyCardsfragmentScreenGiftCards = ((FragmentScreenGiftCards)getChildFragmentManager().findFragmentByTag(tab_gift_card_title));

            loyaltyCardsfragmentScreenGiftCards.showGiftBackCards();
            vActionBar.updateAddCardButton(true);
        }
    }

    @Override
    public void notifyProfileUserUpdate(VOShoplyUser _shoplyUser) {
        if(vActionBar==null)
            return;
        if(_shoplyUser!=null){
            List<VOShoplyCard> loyaltyCards = _shoplyUser.getLoyaltyCardsList();

            if(loyaltyCards!=null && loyaltyCards.size()>0)
                vActionBar.updateAddCardButton(true);
            else
                vActionBar.updateAddCardButton(false);

        }else
            vActionBar.updateAddCardButton(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DataManager.getObjInstance().removeUserProfileSetupProfileListener(this);
    }
}
