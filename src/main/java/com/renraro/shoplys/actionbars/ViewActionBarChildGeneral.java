/*
 * An action bar for child screens that wires its inflated children in onFinishInflate: a nav
 * button, a search field that submits on Enter, a search icon and a cancel control. Two
 * containers, the normal bar and the search bar, take turns on screen: showSearch slides the
 * search bar in, and cancelSearch slides it out and brings the normal bar back. Submitting a
 * search calls cancelSearch before navigating, so the bar is back in its normal state when the
 * results appear. Every public method uses fields set in onFinishInflate, so none may run before
 * inflation finishes.
 */
package com.renraro.shoplys.actionbars;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;

/**
 * Manages the Action bar UI for a child activity
 */
public class ViewActionBarChildGeneral extends RelativeLayout {
    private View vNav;

    private AbbeyRoadTextView tvActionBarTitle;
    private ImageView ivShoply;
    private EditText etSearch;
    private TextView tvSearchCancel;

    /**
     * Package-private, unlike the other views. It is looked up with the same id as the
     * search-coupons layout, so both refer to one view.
     */
    RelativeLayout rlSearch;
    private RelativeLayout rlContainerActionBar;
    private RelativeLayout rlContainerActionBarSearch;

    /**
     * showSearch plays animationInUp and cancelSearch plays animationOutUp. All four animations
     * load in onFinishInflate with their duration forced to 100 ms, whatever the resource
     * declares.
     */
    private Animation animationInUp;
    private Animation animationOutUp;
    private Animation animationInDown;
    private Animation animationOutDown;

    public ViewActionBarChildGeneral(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewActionBarChildGeneral(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewActionBarChildGeneral(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Container
        rlContainerActionBar = (RelativeLayout) findViewById(R.id.rl_container_actionbar);
        rlContainerActionBarSearch = (RelativeLayout) findViewById(R.id.rl_container_actionbar_search);

        //Menu Button
        vNav = findViewById(R.id.main_action_bar_icon_btn);

        vNav.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                    // Down and move events are consumed so the up event still arrives here.
                    return true;
                }
                // On first run, the tap leaves onboarding only when the user has pressed "tap to
                // begin" and profile creation did not fail. In that case the first-time flag is
                // cleared and drawer item 0 opens. Otherwise, and on every later run, the tap acts
                // as Back.
                if(ApplicationShoply.isFirstTime()){
                    boolean defaultValue = true;
                    SharedPreferences sharedPref = ApplicationShoply
                            .getShoplyContext().getSharedPreferences(
                                    "shoply_preference",
                                    Context.MODE_PRIVATE);
                    // The default of true counts a missing key as a failed profile creation. With
                    // neither key saved, TaptoBegin is false and profileCreateFail is true, so the
                    // tap goes back.
                    boolean profileCreateFail = sharedPref.getBoolean("ProfileCreateFail", defaultValue);
                    boolean TaptoBegin = PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).getBoolean("TaptoBeginPressed", false);
                    Log.i("Activity Main[1]", TaptoBegin+":"+profileCreateFail);

                    if(TaptoBegin && !profileCreateFail){
                        ApplicationShoply.setFirstTime(false);
                        ActivityMain.getActivityMain().onNavigationDrawerItemSelected(0);
                    }
                    else{
                        ActivityMain.getActivityMain().onBackPressed();
                    }
                }
                else{
                    ActivityMain.getActivityMain().onBackPressed();
                }
                // Navigation only runs on the up event, so it runs once per tap.
                return false;
            }
        });

        //Search feature of the action bar
        RelativeLayout searchCoupons = (RelativeLayout) findViewById(R.id.rl_checkout_find_icon_btn);
        searchCoupons.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            }
        });

        // Search feature
        etSearch = (EditText) findViewById(R.id.et_search);
        etSearch.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-down of Enter is acted on, so a single press submits once and not
                // twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String text = etSearch.getText().toString();
                    // With an empty field nothing happens and false is returned, so the Enter key
                    // passes on to normal handling.
                    if (text != null && text.length() > 0) {
                        DataManager.getObjInstance().updatesearchtag();

                        // The text was already copied into a local, so cancelSearch can clear the
                        // field before navigateToSearchResult receives the query.
                        cancelSearch();
                        NavigationManager.getObjInstance().navigateToSearchResult(text);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        rlSearch = (RelativeLayout) findViewById(R.id.rl_checkout_find_icon_btn);
        // showSearch runs for each touch event this listener receives, not only when the finger
        // lifts. Returning false lets the view's own touch handling still see the event.
        rlSearch.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showSearch();
                return false;
            }
        });


        // Cancel search
        tvSearchCancel = (TextView) findViewById(R.id.tv_search_cancel);
        tvSearchCancel.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                cancelSearch();
                // Records activity code "109" after the search bar is closed by the cancel
                // control.
                RegisterActivityManager.getObjInstance().addActivity("109");
            }
        });
        vNav.setVisibility(View.VISIBLE);

        tvActionBarTitle = (AbbeyRoadTextView) findViewById(R.id.tv_actionbar_title);
        ivShoply = (ImageView) findViewById(R.id.iv_shoply);

        animationInUp = AnimationUtils.loadAnimation(getContext(), R.anim.enter_vertical_up);
        animationInUp.setDuration(100);

        animationOutUp = AnimationUtils.loadAnimation(getContext(), R.anim.exit_vertical_up);
        animationOutUp.setDuration(100);

        animationInDown = AnimationUtils.loadAnimation(getContext(), R.anim.enter_vertical);
        animationInDown.setDuration(100);

        animationOutDown = AnimationUtils.loadAnimation(getContext(), R.anim.exit_vertical);
        animationOutDown.setDuration(100);
    }

    /**
     * A null or blank title, such as "  ", leaves both the title and the icon as they were. A real
     * title replaces the text and removes the ivShoply image from the layout with GONE.
     */
    public void setActionBarTitle(String title) {
        if (title != null && title.trim().length() > 0) {
            tvActionBarTitle.setText(title);
            ivShoply.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a View visibility constant. It can bring back the icon that setActionBarTitle set to
     * GONE.
     */
    public void updateShoplyIcon(int visiblity) {
        ivShoply.setVisibility(visiblity);
    }

    /**
     * Hides the keyboard and clears the field before the slide-out starts. The search container
     * becomes INVISIBLE at once, but the normal bar returns only in onAnimationEnd, about 100 ms
     * later.
     */
    public void cancelSearch() {
        CommonUtils.getObjInstance().hideSoftKeyboard(etSearch);
        etSearch.setText("");
        rlContainerActionBarSearch.startAnimation(animationOutUp);
        // The listener is set on the shared animation object on every call, replacing the previous
        // one, so one end callback is in place per cancel.
        animationOutUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rlContainerActionBar.setVisibility(View.VISIBLE);
            }
        });
        rlContainerActionBarSearch.setVisibility(View.INVISIBLE);
    }

    /**
     * The field takes focus before the keyboard is requested, so typing goes to the search field.
     * The normal bar hides at once while the search container slides in.
     */
    public void showSearch() {
        etSearch.requestFocus();
        CommonUtils.getObjInstance().showSoftKeyboard();
        rlContainerActionBar.setVisibility(View.INVISIBLE);
        rlContainerActionBarSearch.startAnimation(animationInUp);
        rlContainerActionBarSearch.setVisibility(View.VISIBLE);
    }
}
