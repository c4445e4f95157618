package com.renraro.shoplys.menu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.ImageManager;
import com.renraro.shoplys.utils.MenuManager;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.listeners.ListenerUserProfileSetup;
import com.renraro.shoplys.view.ViewPodProfileData;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class FragmentLeftNavigation extends Fragment implements ListenerUserProfileSetup{

    /**
     * Holds the most recently created instance; every call to newInstance replaces it.
     */
    public static FragmentLeftNavigation objInstance;



    public static FragmentLeftNavigation newInstance() {

        objInstance = new FragmentLeftNavigation();
        return objInstance;
    }

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Per the design guidelines, you should show the drawer on launch until the user manually
     * expands it. This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    private static final int PROFILE_LOADER_ID = 0;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    public ListView mDrawerListView;
    private View mFragmentContainerView;
    private View mRootView;

    private ViewPodProfileData vpProfileData;
    private ImageView ivProfilePic;
    private TextView tvProfileSetup;


    private FrameLayout flContainer;

    /**
     * Static, so the selected position survives even when a new fragment instance is created, and
     * not only through saved state.
     */
    private static int mCurrentSelectedPosition = 0;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    private AdapterLeftNavigation adapterLeftNavigation;

    public FragmentLeftNavigation() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        // Select either the default item (0) or the last selected item.
        selectItem(mCurrentSelectedPosition, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered in onCreateView but removed only in onDetach, so recreating the view
        // registers this fragment again.
        DataManager.getObjInstance().addUserProfileSetupProfileListener(this);

        mRootView = inflater.inflate(R.layout.fragment_left_navigation, container, false);
        mDrawerListView = (ListView) mRootView.findViewById(R.id.lv_drawer);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataManager.isMenuclick=true;
                selectItem(position, view);
            }
        });

        adapterLeftNavigation = new AdapterLeftNavigation(getActivity(), MenuManager.getObjInstance().getMainMenuList());
        mDrawerListView.setAdapter(adapterLeftNavigation);
        // Restores the highlight for a position that was selected before the view existed.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

        adapterLeftNavigation.setSelectedIndex(mCurrentSelectedPosition);

        tvProfileSetup = (TextView) mRootView.findViewById(R.id.tv_profile_setup);
        tvProfileSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMyProfile();
            }
        });


        ivProfilePic = (ImageView) mRootView.findViewById(R.id.iv_profile);
        ivProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.getActivityMain().closeMenu();
                selectMyProfile();
            }
        });

        vpProfileData = (ViewPodProfileData) mRootView.findViewById(R.id.vp_profile_data);

        return mRootView;
    }


    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, FrameLayout frlContainer) {
        // Must be called after the activity's layout is set, since it looks up the container view
        // from the activity.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        this.flContainer = frlContainer;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.drawable.bg_actionbar,             /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Navigation happens only after the drawer has finished closing, and only for a
                // close caused by a menu tap.
                if(DataManager.isMenuclick) {
                    DataManager.isMenuclick=false;
                    ActivityMain.getActivityMain().onNavigationDrawerItemSelected(mCurrentSelectedPosition);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Removing and re-adding the drawer view moves it to the top of the DrawerLayout's
                // child order, so it is drawn above the content.
                mDrawerLayout.removeView(drawerView);
                mDrawerLayout.addView(drawerView);

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer,
        // per the navigation drawer design guidelines.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // == Disable swipe gesture
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }


    private void selectItem(int position, View v) {
        // The position must be a valid index into LEFT_MENU_INDEX, or this throws before any state
        // changes.
        String actId = RegisterActivityManager.LEFT_MENU_INDEX[position];
        RegisterActivityManager.getObjInstance().addActivity(actId);

        mCurrentSelectedPosition = position;

        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
            adapterLeftNavigation.setSelectedIndex(mCurrentSelectedPosition);

            if (v != null) {
                ViewItemLeftMenu vLeftMenuItem = (ViewItemLeftMenu) v;
                vLeftMenuItem.setSelected(true);
            }
        }

        if (mDrawerLayout != null) {
            // Closing the drawer triggers onDrawerClosed, which navigates only when isMenuclick is
            // set.
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    public void selectMyProfile() {
        NavigationManager.getObjInstance().navigateToUserProfile();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            // Logs the stack trace before throwing again, so the failure is recorded even though
            // attach still fails.
            RegisterActivityManager.getObjInstance().addActivity("999", sw.toString());

            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
        DataManager.getObjInstance().removeUserProfileSetupProfileListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Let the drawer toggle handle the item first.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void toggleMenu() {
        if(mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                closeMenu();
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
        }
    }

    public void closeMenu() {
        // Unlike toggleMenu, this has no null check and needs setUp to have run first.
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void notifyProfileUserUpdate(VOShoplyUser user) {
        // A null user means there is no profile yet: the default picture and the setup prompt are
        // shown, and the profile pod is hidden.
        if (user != null) {
            if (user.getProfileType() != null
                    && user.getProfileType().equalsIgnoreCase("Facebook")) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String fbId = sp.getString("SP_KEY_FACEBOOK_USER_ID", null);

                if (fbId != null) {
                    // Requests a 150x150 profile picture for the stored Facebook id; with no
                    // stored id, the current image is kept.
                    String urlFbProfilePic = String.format("https://graph.facebook.com/%s/picture?width=150&height=150", fbId);
                    ImageManager.getObjInstance().getBitmapClippedCircle(urlFbProfilePic, ivProfilePic);
                }
            } else {
                ivProfilePic.setImageResource(R.drawable.default_profile_image);
            }

            tvProfileSetup.setText(user.getFullName());
            // Only the set-up branch changes the text colour; the null branch changes only the
            // background.
            tvProfileSetup.setBackgroundColor(getActivity().getResources().getColor(R.color
                    .theme_white));
            tvProfileSetup.setTextColor(getActivity().getResources().getColor(R.color
                    .theme_black));

            vpProfileData.setVisibility(View.VISIBLE);
            vpProfileData.setData(user);
        } else {
            ivProfilePic.setImageResource(R.drawable.default_profile_image);
            tvProfileSetup.setText(getResources().getString(R.string
                    .left_navigation_let_setup_profie));
            tvProfileSetup.setBackgroundColor(getActivity().getResources().getColor(R.color
                    .theme_red));

            vpProfileData.setVisibility(View.GONE);
            vpProfileData.setData(null);
        }
    }

    public void setSelectedMenuIndex(int index) {
        // notifyDataSetChanged is needed so the rows already shown repaint with the new highlight.
        adapterLeftNavigation.setSelectedIndex(index);
        adapterLeftNavigation.notifyDataSetChanged();
    }


    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }


}
