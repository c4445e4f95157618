package com.renraro.shoplys.fragments.containers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarRootGeneral;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.fragments.screens.FragmentScreenPrivacyPolicy;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.listeners.ListenerSwitchButtonState;
import com.renraro.shoplys.view.ViewItemSettingExpiring;
import com.renraro.shoplys.view.ViewItemSettingIconTitle;
import com.renraro.shoplys.view.ViewItemSettingSwitching;

/**
 * Settings screen: switches for the daily hot deals, nearby deals and beacon alerts, a slider for
 * the expiring coupon reminder, and links to the privacy policy and the terms of use. Every change
 * is stored on the logged-in user, saved and logged.
 */
public class FragmentContainerSettings extends Fragment
{
	public static final String FRAGMENT_TAG = "mm_006";

	/**
	 * Icon size of the privacy and terms rows, in dp.
	 */
	private static final int ICON_SIZE = 24;

	private ViewActionBarRootGeneral vActionBar;
	private LinearLayout vgSettingContainer;

	/**
	 * Constructor
	 */
	public FragmentContainerSettings()
	{

	}

	/**
	 * New instance of fragment; built once by the application, so it must not touch any view here.
	 */
	public static FragmentContainerSettings newInstance()
	{
		FragmentContainerSettings fragment = new FragmentContainerSettings();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated with attachToRoot false; the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_container_settings, container, false);

		vActionBar = (ViewActionBarRootGeneral) rootView.findViewById(R.id.v_action_bar);
		vActionBar.setActionBarTitle(getString(R.string.actionbar_settings));

		vgSettingContainer = (LinearLayout) rootView.findViewById(R.id.container_settings);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, which set vgSettingContainer.
		initSettingList(getActivity().getLayoutInflater());
	}

	/**
	 * Builds the rows from the logged-in user's current values. Rows are rebuilt on every visit,
	 * because this fragment instance is reused each time the menu item is chosen.
	 */
	private void initSettingList(LayoutInflater inflater)
	{
		// Clears any rows already in the container, so each row appears exactly once after a
		// rebuild.
		vgSettingContainer.removeAllViews();

		// May be null; then every switch shows off and the reminder shows 0.
		VOShoplyUser user = DataManager.getObjInstance().getLoggedInUser();

		// daily hot deals
		ViewItemSettingSwitching hotDealView = (ViewItemSettingSwitching) inflater.inflate(R.layout.view_item_setting_switching, vgSettingContainer, false);
		// Each switch listener carries its activity code, which onSwitchChanged uses both to pick
		// the user field and as the logged code.
		hotDealView.setData(getString(R.string.setting_daily_hot_deals_title), getString(R.string.setting_daily_hot_deals_desc),
				android.R.drawable.star_big_on, createSwitchListener(RegisterActivityManager.HOT_DEAL_ALERT));
		// Only "Y", in any letter case, turns the switch on; null, "N" or any other value shows it
		// off.
		hotDealView.setValue(user != null && "Y".equalsIgnoreCase(user.getDailyHotDeal()));
		vgSettingContainer.addView(hotDealView);

		// nearby deals
		ViewItemSettingSwitching nearByView = (ViewItemSettingSwitching) inflater.inflate(R.layout.view_item_setting_switching, vgSettingContainer, false);
		nearByView.setData(getString(R.string.setting_nearby_deals_title), getString(R.string.setting_nearby_deals_desc),
				android.R.drawable.ic_menu_mylocation, createSwitchListener(RegisterActivityManager.NEAR_BY_ALERT));
		nearByView.setValue(user != null && "Y".equalsIgnoreCase(user.getNearByAlert()));
		vgSettingContainer.addView(nearByView);

		// beacon alerts
		ViewItemSettingSwitching beaconView = (ViewItemSettingSwitching) inflater.inflate(R.layout.view_item_setting_switching, vgSettingContainer, false);
		beaconView.setData(getString(R.string.setting_beacon_alert_title), getString(R.string.setting_beacon_alert_desc),
				android.R.drawable.ic_menu_myplaces, createSwitchListener(RegisterActivityManager.BEACON_ALERT));
		beaconView.setValue(user != null && "Y".equalsIgnoreCase(user.getConnectBeacon()));
		vgSettingContainer.addView(beaconView);

		// expiring coupon reminder: index i means i days before, 0 means never
		ViewItemSettingExpiring expiringView = (ViewItemSettingExpiring) inflater.inflate(R.layout.view_item_setting_expiring, vgSettingContainer, false);
		int expiryReminder = user != null ? user.getExpiryReminder() : 0;
		// Stored values outside 0 to 7 are shown as 0 (never), e.g. a stored 10 appears as never;
		// the stored value is left as is until the slider moves.
		if (expiryReminder < 0 || expiryReminder > 7)
		{
			expiryReminder = 0;
		}
		// The current value is shown before the listener is set, so showing it is not taken as a
		// change.
		expiringView.setCurrent(expiryReminder);
		// The listener goes through onExpiringChanged, which reads the logged-in user at that
		// moment instead of the one read above.
		expiringView.setListener(new ViewItemSettingExpiring.ViewItemSettingExpiringListener()
		{
			@Override
			public void onChoose(int currentIndex)
			{
				onExpiringChanged(currentIndex);
			}
		});
		vgSettingContainer.addView(expiringView);

		// privacy policy
		ViewItemSettingIconTitle privacyView = (ViewItemSettingIconTitle) inflater.inflate(R.layout.view_item_setting_icon_title, vgSettingContainer, false);
		privacyView.setData(getString(R.string.actionbar_privacy_policy), android.R.drawable.ic_menu_info_details, ICON_SIZE, ICON_SIZE);
		privacyView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The privacy screen logs its own activity code (504).
				NavigationManager.getObjInstance().navigateToPrivacyPolicy(FragmentScreenPrivacyPolicy.TYPE_PRIVACY_POLICY, false);
			}
		});
		vgSettingContainer.addView(privacyView);

		// terms of use
		ViewItemSettingIconTitle termsView = (ViewItemSettingIconTitle) inflater.inflate(R.layout.view_item_setting_icon_title, vgSettingContainer, false);
		termsView.setData(getString(R.string.actionbar_term_of_use), android.R.drawable.ic_menu_agenda, ICON_SIZE, ICON_SIZE);
		termsView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The terms screen logs its own activity code (505).
				NavigationManager.getObjInstance().navigateToPrivacyPolicy(FragmentScreenPrivacyPolicy.TYPE_TERM_OF_USE, false);
			}
		});
		vgSettingContainer.addView(termsView);
	}

	/**
	 * Both states go to onSwitchChanged with the captured code, so the three switches share one
	 * save and log path.
	 */
	private ListenerSwitchButtonState createSwitchListener(final String activityCode)
	{
		return new ListenerSwitchButtonState()
		{
			@Override
			public void onSwitchedOn()
			{
				onSwitchChanged(activityCode, true);
			}

			@Override
			public void onSwitchedOff()
			{
				onSwitchChanged(activityCode, false);
			}
		};
	}

	/**
	 * Stores a switch as "Y" or "N" in the user field matching the activity code, saves the profile
	 * and logs the code with the new value.
	 */
	private void onSwitchChanged(String activityCode, boolean isOn)
	{
		// Read at the moment of the change rather than captured when the rows were built.
		VOShoplyUser user = DataManager.getObjInstance().getLoggedInUser();
		// Without a logged-in user the change is neither stored nor logged.
		if (user == null)
		{
			Log.w("FragmentContainerSettings", "onSwitchChanged >> no logged in user");
			return;
		}

		String value = isOn ? "Y" : "N";
		// A code matching none of the three sets no field, but the profile is still saved and the
		// code logged below.
		if (RegisterActivityManager.HOT_DEAL_ALERT.equals(activityCode))
		{
			user.setDailyHotDeal(value);
		}
		else if (RegisterActivityManager.NEAR_BY_ALERT.equals(activityCode))
		{
			user.setNearByAlert(value);
		}
		else if (RegisterActivityManager.BEACON_ALERT.equals(activityCode))
		{
			user.setConnectBeacon(value);
		}

		// Switch changes are not compared with the stored value, so every callback saves and logs,
		// unlike the reminder.
		DataManager.getObjInstance().updateUserProfile();
		RegisterActivityManager.getObjInstance().addActivity(activityCode, value);
	}

	/**
	 * The slider reports every move, so the reminder is saved and logged only when the chosen day
	 * count differs from the stored one.
	 */
	private void onExpiringChanged(int currentIndex)
	{
		VOShoplyUser user = DataManager.getObjInstance().getLoggedInUser();
		// Callbacks that land on the stored value are dropped, e.g. with 3 stored, a slider
		// reporting 3, 3, 4 saves once, for 4.
		if (user == null || user.getExpiryReminder() == currentIndex)
		{
			return;
		}

		user.setExpiryReminder(currentIndex);
		DataManager.getObjInstance().updateUserProfile();
		// Logged as the decimal day count, e.g. "5".
		RegisterActivityManager.getObjInstance().addActivity(RegisterActivityManager.EXPIRING_ALERT, String.valueOf(currentIndex));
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
	public void onResume()
	{
		super.onResume();
		ActivityMain.getActivityMain().showProgressView(false);
	}
}
