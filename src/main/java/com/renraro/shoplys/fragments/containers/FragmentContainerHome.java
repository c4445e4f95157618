/*
 * Builds the home screen as a FragmentTabHost with five deal tabs, each backed by its own screen
 * fragment, and moves the stock tab strip into a custom, horizontally scrolling tab bar under a
 * home action bar. The tab ids from onCreate, the titles from getListTabTitle and the order in
 * which tabs are added all follow the same five-position order, which the custom tab bar relies on
 * to map positions to tabs. The selected index is shared through the static
 * ShoplyConstants.tabHostIndex, which custom tab clicks write and every tab change reapplies.
 * While the fragment is resumed, a local broadcast receiver shows or hides the geofence checkout
 * button in the action bar.
 */
package com.renraro.shoplys.fragments.containers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarHome;
import com.renraro.shoplys.components.tab.ViewCustomTab;
import com.renraro.shoplys.components.tab.ViewCustomTabListener;
import com.renraro.shoplys.fragments.screens.FragmentScreenAll;
import com.renraro.shoplys.fragments.screens.FragmentScreenEndingSoon;
import com.renraro.shoplys.fragments.screens.FragmentScreenHot;
import com.renraro.shoplys.fragments.screens.FragmentScreenNearMe;
import com.renraro.shoplys.fragments.screens.FragmentScreenWeeklyDeals;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.ScreenUtils;
import com.renraro.shoplys.utils.consts.ShoplyConstants;

import java.util.ArrayList;
import java.util.Date;

public class FragmentContainerHome extends Fragment 
{	
	// Fragment Tag
	public static final String FRAGMENT_TAG = "mm_001";
	
	private ViewActionBarHome vActionBar; 
	private FragmentTabHost fragmentTabHost;
	private ViewCustomTab customTabWidget;
	private HorizontalScrollView hsvHome;
	private TabWidget tabWidget;
	
	/**
	 * Tab spec ids in display order: hot, near me, all, ending soon, weekly deals; index i is the
	 * i-th tab added in onCreateView.
	 */
	private ArrayList<String> listTabId;
	
	/**
	 * Constructor
	 */
	public FragmentContainerHome() 
	{
		
	}
	
	/**
	 * New instance of fragment
	 */
	public static FragmentContainerHome newInstance() 
	{
		FragmentContainerHome fragment = new FragmentContainerHome();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//init list of tab ids
		listTabId = new ArrayList<String>();
		listTabId.add(getResources().getString(R.string.screen_hot_tab_spec));
		listTabId.add(getResources().getString(R.string.screen_nearme_tab_spec));
		listTabId.add(getResources().getString(R.string.screen_all_tab_spec));
		listTabId.add(getResources().getString(R.string.screen_endingsoon_tab_spec));
		listTabId.add(getResources().getString(R.string.screen_weeklydeals_tab_spec));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The tab host itself becomes the fragment's root view and uses the child fragment
		// manager, so the five screen fragments are nested inside this one.
		fragmentTabHost = new FragmentTabHost(getActivity());
		fragmentTabHost.setup(getActivity(), getChildFragmentManager(), R.layout.fragment_container_home);
		
		//add tab hot
		Bundle screenHot = new Bundle();
		// Each screen gets a Bundle keyed by its own string resource; hot gets 1 and the other
		// four get 2.
		screenHot.putInt(getResources().getString(R.string.screen_hot_arg), 1);
		String labelId = listTabId.get(0);
		String label = getResources().getString(R.string.screen_hot_tab_name);
		fragmentTabHost.addTab(this.createTabView(fragmentTabHost, inflater, labelId, label), 
				FragmentScreenHot.class, screenHot);
		
		//add tab near me
		Bundle screenNearMe = new Bundle();
		screenNearMe.putInt(getResources().getString(R.string.screen_nearme_arg), 2);
		labelId = listTabId.get(1);
		label = getResources().getString(R.string.screen_nearme_tab_name);
		fragmentTabHost.addTab(this.createTabView(fragmentTabHost, inflater, labelId, label), 
				FragmentScreenNearMe.class, screenNearMe);
				
		//add tab all
		Bundle screenAll = new Bundle();
		screenAll.putInt(getResources().getString(R.string.screen_all_arg), 2);
		labelId = listTabId.get(2);
		label = getResources().getString(R.string.screen_all_tab_name);
		
		fragmentTabHost.addTab(this.createTabView(fragmentTabHost, inflater, labelId, label), 
				FragmentScreenAll.class, screenAll);
				
		//add tab ending soon
		Bundle screenEndingSoon = new Bundle();
		screenEndingSoon.putInt(getResources().getString(R.string.screen_endingsoon_arg), 2);
		labelId = listTabId.get(3);
		label = getResources().getString(R.string.screen_endingsoon_tab_name);
		fragmentTabHost.addTab(this.createTabView(fragmentTabHost, inflater, labelId, label), 
				FragmentScreenEndingSoon.class, screenEndingSoon);
				
		//add tab weekly deals
		Bundle screenWeeklyDeals = new Bundle();
		screenWeeklyDeals.putInt(getResources().getString(R.string.screen_weeklydeals_arg), 2);
		labelId = listTabId.get(4);
		label = getResources().getString(R.string.screen_weeklydeals_tab_name);
		fragmentTabHost.addTab(this.createTabView(fragmentTabHost, inflater, labelId, label), 
				FragmentScreenWeeklyDeals.class, screenWeeklyDeals);
		
		//get the child tab count
		int numChildTab = fragmentTabHost.getTabWidget().getTabCount();
		// With five tabs the left margins come out as 43, 83, 83, 83 and 83dp, and only the fifth
		// tab gets the 43dp right margin.
		for (int i = 0; i < numChildTab; i++) 
		{
			//each tab wraps its width and is 40dp high
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					ScreenUtils.getObjInstance().getPixelFromDPI(40f));
			
			//the first tab gets a smaller left margin than the others
			if (i == 0) 
				params.leftMargin = ScreenUtils.getObjInstance().getPixelFromDPI(43f);
			else 
				params.leftMargin = ScreenUtils.getObjInstance().getPixelFromDPI(83f);
			
			//the last tab also gets a right margin
			if (i == (numChildTab-1)) 
				params.rightMargin = ScreenUtils.getObjInstance().getPixelFromDPI(43f);
			
			//add layout param for the child tab
			fragmentTabHost.getTabWidget().getChildAt(i).setLayoutParams(params);
			fragmentTabHost.getTabWidget().getChildAt(i).setFocusableInTouchMode(true);
		}
	
		tabWidget = (TabWidget) fragmentTabHost.findViewById(android.R.id.tabs);
		vActionBar = (ViewActionBarHome) LayoutInflater.from(getActivity()).inflate(R.layout.view_actionbar_home, fragmentTabHost, false);
        
        // The stock TabWidget's parent LinearLayout receives the action bar at position 0 and the
        // custom tab bar at position 1.
        LinearLayout llTabWidget = (LinearLayout) tabWidget.getParent();
        
        customTabWidget = (ViewCustomTab) inflater.inflate(R.layout.view_custom_home_tab, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, 
        		(int)getResources().getDimension(R.dimen.paddingL2));
        
        customTabWidget.setLayoutParams(params);
        
        hsvHome = (HorizontalScrollView) customTabWidget.findViewById(R.id.tab_content);
        
        llTabWidget.addView(vActionBar, 0);
        llTabWidget.addView(customTabWidget, 1);
        // The TabWidget must leave its old parent before hsvHome.addView, because Android rejects
        // adding a view that still has a parent.
        llTabWidget.removeView(tabWidget);
        hsvHome.addView(tabWidget);
        
        // Gives the custom bar the same 43dp edge and 83dp gap used for the tab margins above, so
        // the two must change together.
        customTabWidget.setMeasure(ScreenUtils.getObjInstance().getPixelFromDPI(43f), ScreenUtils.getObjInstance().getPixelFromDPI(83f));
        // Titles and ids are passed as parallel lists, so both must keep the listTabId order.
        customTabWidget.setListItem(getListTabTitle(), listTabId);
        customTabWidget.setListener(new ViewCustomTabListener() 
        {
			@Override
			public void onClickItem(int position) 
			{
				onCustomTabClickHandler(position);			
			}
		});
        tabWidget.setBackgroundColor(getResources().getColor(R.color.theme_red));
        tabWidget.setDividerDrawable(android.R.drawable.screen_background_light_transparent);
        hsvHome.setHorizontalScrollBarEnabled(false);
        hsvHome.setFillViewport(true);
        
        // On any tab change the custom bar highlights the new tab id, and then the host is set
        // back to the stored tabHostIndex; the index must therefore be written before
        // setCurrentTab, as onCustomTabClickHandler does.
        fragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
        {
			@Override
			public void onTabChanged(String tabId) 
			{
								
				Date date = new Date();
				Log.i("FragmentScreenSelectstart",""+date.getTime());
				
				customTabWidget.setActiveByTabId(tabId);
				fragmentTabHost.setCurrentTab(ShoplyConstants.tabHostIndex);
			}
		});
        
        // Starts on index 2, the all tab; this fires onTabChanged, which then applies
        // ShoplyConstants.tabHostIndex.
        fragmentTabHost.setCurrentTab(2);
        // The action bar badge shows how many favourite coupons DataManager holds when the view is
        // created.
        vActionBar.updateFavouriteCouponCount(DataManager.getObjInstance().getFavCouponList().size());
		return fragmentTabHost;
	}
	
	private ArrayList<String> getListTabTitle() 
	{
		ArrayList<String> result = new ArrayList<String>();
		result.add(getResources().getString(R.string.screen_hot_tab_name));
		result.add(getResources().getString(R.string.screen_nearme_tab_name));
		result.add(getResources().getString(R.string.screen_all_tab_name));
		result.add(getResources().getString(R.string.screen_endingsoon_tab_name));
		result.add(getResources().getString(R.string.screen_weeklydeals_tab_name));
		return result;
	}

	/**
	 * Stores the index in the shared static first, so the onTabChanged callback fired by
	 * setCurrentTab reapplies the same tab.
	 */
	private void onCustomTabClickHandler(int index) 
	{
		ShoplyConstants.tabHostIndex = index;
		fragmentTabHost.setCurrentTab(index);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// Sets the welcomeMessage flag and commits synchronously before the reads below. A stored
		// message goes to DataManager only when welcomeMessageLoad is true and the content is
		// non-empty; missing content defaults to an empty string, so nothing is passed on.
		PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).edit().putBoolean("welcomeMessage", true).commit();
		boolean isCheck = PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).getBoolean("welcomeMessageLoad",false);
		if(isCheck)
		{
			String msg = PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).getString("welcomeMessageContent","");
			if(!msg.equals(""))
				DataManager.getObjInstance().welcomeMessage(msg);
		}
	
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// The cart starts from the flag saved in the geofence preferences and defaults to hidden
		// when the flag is absent.
		SharedPreferences sharedpreferences = ApplicationShoply.getShoplyContext().getSharedPreferences("GEOFENCE_PREFERENCES", Context.MODE_PRIVATE);
		boolean isNotificationReceived = sharedpreferences.getBoolean("GEOFENCE_NOTIFICATION_RECEIVED", false);
	    updateCart(isNotificationReceived);
		// While shown, the cart also follows the geofence transitions that ActivityMain.updateCartIcon broadcasts.
		IntentFilter cartFilter = new IntentFilter("INTENT_SHOW_GEOFENCE_CART");
		cartFilter.addAction("INTENT_HIDE_GEOFENCE_CART");
		// The receiver is registered on every resume and unregistered on every pause, so it is
		// active only while the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brGeofenceCart, cartFilter);
	}
	
	
	@Override
	public void onPause() 
	{
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brGeofenceCart);
	}

	/**
	 * The show action displays the checkout button; any other action, here the hide action,
	 * removes it.
	 */
	private final BroadcastReceiver brGeofenceCart = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCart("INTENT_SHOW_GEOFENCE_CART".equals(intent.getAction()));
		}
	};
	
	/**
	 * Creates a tab spec whose id is labelId and whose indicator is an inflated item view showing
	 * label on the theme red background; that id is what onTabChanged later passes to
	 * setActiveByTabId.
	 */
	private TabHost.TabSpec createTabView(FragmentTabHost fragmentTabHost, LayoutInflater inflater, String labelId, String label) 
	{
		TabHost.TabSpec newTab = fragmentTabHost.newTabSpec(labelId);
        View view = inflater.inflate(R.layout.view_item_custom_tab, null);
        TextView text = (TextView) view.findViewById(R.id.tv_title);
        view.setBackgroundColor(getResources().getColor(R.color.theme_red));
        text.setBackgroundColor(getResources().getColor(R.color.theme_red));
		text.setText(label);
        newTab.setIndicator(view);
        return newTab;
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
	
	
	/**
	 * Shows the geofence checkout layout in the action bar when true and sets it to GONE when
	 * false; vActionBar must already exist, and onCreateView creates it before onResume or the
	 * receiver can call this.
	 */
	public void updateCart(boolean isNotificationReceived)
	{
		if(isNotificationReceived)
		{
			RelativeLayout vGeofence = (RelativeLayout) vActionBar.findViewById(R.id.rl_geofence_checkout);
			vGeofence.setVisibility(View.VISIBLE);
		}
		else
		{
			RelativeLayout vGeofence = (RelativeLayout) vActionBar.findViewById(R.id.rl_geofence_checkout);
			vGeofence.setVisibility(View.GONE);
		}
	}
}
