/*
 * Checkout action bar that switches between two overlapping containers, the normal bar and a
 * search bar. Touching the search icon calls showSearch, which hides the normal bar and animates
 * the search bar in. The cancel button and the back key call cancelSearch, which clears the text,
 * hides the keyboard and animates the search bar out; the normal bar shows again only when that
 * animation ends. The nav icon and the cancel button also record an activity code through
 * RegisterActivityManager.
 */
package com.renraro.shoplys.actionbars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.RegisterActivityManager;

public class ViewActionBarCheckout extends RelativeLayout {
    public ViewActionBarCheckout(Context context) {
        super(context);
    }

    public ViewActionBarCheckout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewActionBarCheckout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        // The four animations loaded at the end of this method must exist before the first touch
        // or cancel, since showSearch and cancelSearch start them directly.
        rlContainerActionBar = (RelativeLayout) findViewById(R.id.rl_container_actionbar);
        rlContainerActionBarSearch = (RelativeLayout) findViewById(R.id.rl_container_actionbar_search);

        etSearch = (EditText) findViewById(R.id.et_search);

        tvSearchCancel = (TextView) findViewById(R.id.tv_search_cancel);
        tvSearchCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSearch();
                RegisterActivityManager.getObjInstance().addActivity("109");
            }
        });

        vNav = findViewById(R.id.main_action_bar_icon_btn);
        vNav.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivityManager.getObjInstance().addActivity("000");
                ActivityMain.getActivityMain().toggleMainMenu();
            }
        });
        vNav.setVisibility(VISIBLE);

        rlSearch = (RelativeLayout) findViewById(R.id.rl_checkout_find_icon_btn);
        // Returning false leaves the event to the view's own handling, and showSearch runs for
        // each touch event this listener receives, not once per tap, so it has to cope with being
        // called while the search bar is already showing.
        rlSearch.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showSearch();
                return false;
            }
        });
        // Each duration is forced to 100 ms, overriding whatever the animation resources declare.
        animationInUp = AnimationUtils.loadAnimation(getContext(), R.anim.enter_vertical_up);
        animationInUp.setDuration(100);

        animationOutUp = AnimationUtils.loadAnimation(getContext(), R.anim.exit_vertical_up);
        animationOutUp.setDuration(100);

        animationInDown = AnimationUtils.loadAnimation(getContext(), R.anim.enter_vertical);
        animationInDown.setDuration(100);

        animationOutDown = AnimationUtils.loadAnimation(getContext(), R.anim.exit_vertical);
        animationOutDown.setDuration(100);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private RelativeLayout rlContainerActionBar;
    private RelativeLayout rlContainerActionBarSearch;
    private TextView tvSearchCancel;
    private EditText etSearch;
    private View vNav;
    RelativeLayout rlSearch;
    private ImageView ivSearch;
    private ImageView ivGeofenceCheckout;


    private Animation animationInDown;
    private Animation animationOutDown;
    private Animation animationInUp;
    private Animation animationOutUp;

    public void cancelSearch() {
        CommonUtils.getObjInstance().hideSoftKeyboard(etSearch);
        etSearch.setText("");
        rlContainerActionBarSearch.startAnimation(animationOutUp);
        // The listener is attached after startAnimation but still takes effect, because a view
        // animation begins on the next drawn frame; it is replaced on every call, so only one is
        // active at a time.
        animationOutUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rlContainerActionBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Visibility changes at once while the exit animation runs; Android keeps drawing a child
        // that has an animation, so the exit still shows, and the normal bar returns about 100 ms
        // later in onAnimationEnd.
        rlContainerActionBarSearch.setVisibility(View.INVISIBLE);
    }

    public void showSearch() {
        // Focus moves to the search field first so the soft keyboard opened next attaches to it.
        etSearch.requestFocus();
        CommonUtils.getObjInstance().showSoftKeyboard();
        rlContainerActionBar.setVisibility(View.INVISIBLE);
        rlContainerActionBarSearch.startAnimation(animationInUp);
        rlContainerActionBarSearch.setVisibility(View.VISIBLE);
    }

    private void updateGeofeceCard(boolean show) {
        ivGeofenceCheckout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The back key is caught before the input method consumes it, so one press both closes the
     * search and hides the keyboard. It is consumed only while the search bar is showing.
     */
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Only ACTION_DOWN is consumed: cancelSearch makes the search bar invisible at once, so
        // the matching ACTION_UP fails the visibility test and goes to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && rlContainerActionBarSearch.getVisibility() == View.VISIBLE) {
            cancelSearch();
            return true;
        } else
            return super.dispatchKeyEventPreIme(event);
    }
}
