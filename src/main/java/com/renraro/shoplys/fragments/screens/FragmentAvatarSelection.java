/*
 * Lets the user pick one of two experiences by tapping either of two containers, then stores the
 * choice and opens the user profile. A tap calls chooseLanguage with 1 or 2. That method writes
 * the value through ApplicationShoply, then either sets the logged-in user's avatar version or
 * flags a first-time run when nobody is logged in. A question-mark icon toggles an animated help
 * panel that holds a two-page slider. The pager's page-selected callback keeps the page indicator
 * in step through onPageChangeHandler. All views are looked up in onCreateView, so the click
 * handlers depend on those fields being assigned before any tap can arrive.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterSliderChooseExperience;
import com.renraro.shoplys.components.PageIndicatorView;
import com.renraro.shoplys.components.viewpager.ViewPagerCustomDuration;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;

import java.util.Date;

public class FragmentAvatarSelection extends Fragment {
    /**
     * Page count shared by the slider adapter and the page indicator; both read it in
     * onCreateView, so changing it here changes both together.
     */
    private static final int NUM_PAGES = 2;
    /**
     * Tap targets for the two choices: niceContainer passes 1 to chooseLanguage and
     * naughtyContainer passes 2.
     */
    private View naughtyContainer;
    private View niceContainer;

    private FrameLayout flContainerChooseExperience;
    private ViewPagerCustomDuration vpChooseExperience;
    private PageIndicatorView piChooseExperience;
    private AdapterSliderChooseExperience adapterSliderChooseExperience;

    private ImageView ivDismissChooseExperience;
    private ImageView ivChoooseExperienceQuestionMark;

    /**
     * Last position reported by the pager's page-selected callback; it starts at 0 and is only
     * written, in onPageChangeHandler.
     */
    private int currentPage;

    public static FragmentAvatarSelection newInstance() {
        FragmentAvatarSelection fragment = new FragmentAvatarSelection();

        return fragment;
    }

    public FragmentAvatarSelection() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Timestamps are logged at the start and end of view creation, so the time spent inflating
        // and wiring the views can be read from the log.
        Date msgQueueStartDate = new Date();
        Log.i("FragmentAvaterScreen", "" + msgQueueStartDate.getTime());

        View rootView = inflater.inflate(R.layout.fragment_avater_selection,
                container, false);

        niceContainer = rootView.findViewById(R.id.nice_container);
        naughtyContainer = rootView.findViewById(R.id.naughty_container);

        niceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second argument to addActivity is "0" here and "1" for the other container,
                // which tells the two taps apart in the record.
                chooseLanguage(1);
                RegisterActivityManager.getObjInstance().addActivity("009", "0");
            }
        });

        naughtyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseLanguage(2);
                RegisterActivityManager.getObjInstance().addActivity("009", "1");
            }
        });

        ivChoooseExperienceQuestionMark = (ImageView) rootView.findViewById(R.id.iv_choose_experience_question_mark);
        ivChoooseExperienceQuestionMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // flContainerChooseExperience is assigned further down in onCreateView; this works
                // because a click can only arrive after that method returns. Only the opening
                // branch records an activity, so closing the panel is not recorded.
                if (flContainerChooseExperience.getVisibility() == View.VISIBLE) {
                    flContainerChooseExperience.startAnimation(AnimationUtils.loadAnimation(ActivityMain.
                            getActivityMain(), R.anim.exit_vertical));
                    flContainerChooseExperience.setVisibility(View.GONE);
                } else {
                    flContainerChooseExperience.startAnimation(AnimationUtils.loadAnimation(ActivityMain.
                            getActivityMain(), R.anim.enter_vertical));
                    flContainerChooseExperience.setVisibility(View.VISIBLE);
                    RegisterActivityManager.getObjInstance().addActivity("010");
                }
            }
        });

        // setup slider
        vpChooseExperience = (ViewPagerCustomDuration) rootView.findViewById(R.id.vp_choose_experience);
        // The adapter uses this fragment's child fragment manager, and
        // is sized by NUM_PAGES. The page indicator below must be given the same count.
        adapterSliderChooseExperience = new AdapterSliderChooseExperience(
                getChildFragmentManager(), NUM_PAGES);
        // With state saving off, the framework does not restore the pager's position when the view
        // is recreated, so it starts again at the adapter's first page.
        vpChooseExperience.setSaveEnabled(false);
        vpChooseExperience.setAdapter(adapterSliderChooseExperience);
        // Returning false leaves every touch unconsumed, so the pager still handles swipes itself.
        vpChooseExperience.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        vpChooseExperience.setScrollDurationFactor(3.0);
        // Only onPageSelected does any work; it forwards the new position so the indicator
        // highlights the same page.
        vpChooseExperience.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onPageChangeHandler(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // setup page indicator
        piChooseExperience = (PageIndicatorView) rootView.findViewById(R.id.pi_choose_experience);
        // set number of pages
        piChooseExperience.setNumPage(NUM_PAGES);

        // frame layout container
        flContainerChooseExperience = (FrameLayout) rootView.findViewById(R.id.fl_container_choose_experience);

        ivDismissChooseExperience = (ImageView) rootView.findViewById(R.id.iv_choose_experience_dismiss);
        // Dismiss always hides the panel with the exit animation, whatever its current visibility,
        // and records no activity.
        ivDismissChooseExperience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flContainerChooseExperience.startAnimation(AnimationUtils.loadAnimation(ActivityMain.
                        getActivityMain(), R.anim.exit_vertical));
                flContainerChooseExperience.setVisibility(View.GONE);
            }
        });

        Date msgQueueEndDate = new Date();
        Log.i("FragmentAvaterScreen -stop", "" + msgQueueEndDate.getTime());
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stores the choice application-wide. It then flags a first-time run when nobody is logged in,
     * or sets the logged-in user's avatar version, and navigates to the user profile in both
     * cases. For example, 2 gives angelLanguage false and the version "Devil", while 1 or -1 gives
     * "Angel".
     */
    private void chooseLanguage(int avaterValue) {
        ApplicationShoply.setUserLanguage(avaterValue);
        VOShoplyUser loggedUser = DataManager.getObjInstance().getLoggedInUser();

        if (loggedUser == null) {
            ApplicationShoply.setFirstTime(true);
        } else {

            boolean angelLanguage = (avaterValue == 1 || avaterValue == -1);
            String avaterVersion = (angelLanguage ? "Angel" : "Devil");
            DataManager.getObjInstance().getLoggedInUser().setAvaterVersion(avaterVersion);
        }

        NavigationManager.getObjInstance().navigateToUserProfile();
    }

    /**
     * Keeps currentPage and the page indicator in step with the pager; called from onPageSelected.
     */
    private void onPageChangeHandler(int position) {
        currentPage = position;
        piChooseExperience.setCurrentPage(position);
    }
}
