/*
 * The home screen's main action bar: search, a menu toggle, a favourites star with a count badge,
 * a mall-proximity shortcut and a local-deals web link built from the current location.
 * onFinishInflate looks up every child and sets its listeners. At the end it registers the bar
 * with DataManager for favourite-coupon updates, and onDetachedFromWindow removes it, so the badge
 * follows the shared favourites list only while attached. Search opens and closes by swapping two
 * containers, as in the child bar. dispatchKeyEventPreIme lets Back close an open search.
 */
package com.renraro.shoplys.actionbars;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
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
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.LocationFetcher;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.listeners.ListenerUserFavouriteCoupon;

import java.util.List;

/**
 * Manages the default Action bar UI
 */
public class ViewActionBarHome extends RelativeLayout implements ListenerUserFavouriteCoupon {
    private View vNav;

    private AbbeyRoadTextView tvActionBarTitle;
    private ImageView ivShoplyIcon;

    private EditText etSearch;
    private TextView tvSearchCancel;
    private RelativeLayout rlToFavouriteCoupons;
    private RelativeLayout rlContainerActionBar;
    private RelativeLayout rlContainerActionBarSearch;
    RelativeLayout rlSearch;
    private ImageView ivFavourites;
    private TextView tvFavNumTitle;
    /**
     * The count last shown on the badge, kept in step by setFavCouponNumber.
     */
    private int numFavCoupon;
    private Animation animationInUp;
    private Animation animationOutUp;
    private Animation animationInDown;
    private Animation animationOutDown;
    private RelativeLayout rlGeofenceCheckout;
    private ImageView ivGeofenceCheckout;
    private ImageView ivSpotzotLocalDeal;
    private RelativeLayout rlSpotzotLocalDeal;

    public ViewActionBarHome(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewActionBarHome(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewActionBarHome(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Container
        rlContainerActionBar = (RelativeLayout) findViewById(R.id.rl_container_actionbar);
        rlContainerActionBarSearch = (RelativeLayout) findViewById(R.id.rl_container_actionbar_search);

        // Search feature
        etSearch = (EditText) findViewById(R.id.et_search);
        etSearch.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Same rules as the child bar: only Enter key-down with non-empty text submits.
                // The text is copied before cancelSearch clears it, and search tags are updated
                // before navigating.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String text = etSearch.getText().toString();
                    if (text != null && text.length() > 0) {
                        DataManager.getObjInstance().updatesearchtag();

                        cancelSearch();
                        NavigationManager.getObjInstance().navigateToSearchResult(text);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        ivGeofenceCheckout = (ImageView) findViewById(R.id.iv_geofence_checkout);
        rlGeofenceCheckout = (RelativeLayout) findViewById(R.id.rl_geofence_checkout);

        // Cancel search
        tvSearchCancel = (TextView) findViewById(R.id.tv_search_cancel);
        tvSearchCancel.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                cancelSearch();
                // Records activity code "109" after cancelling, the same code the Back path in
                // dispatchKeyEventPreIme records.
                RegisterActivityManager.getObjInstance().addActivity("109");
            }
        });

        //Menu Button
        vNav = findViewById(R.id.main_action_bar_icon_btn);
        // Each tap records activity code "000", then opens or closes the main menu.
        vNav.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivityManager.getObjInstance().addActivity("000");
                ActivityMain.getActivityMain().toggleMainMenu();
            }
        });
        vNav.setVisibility(View.VISIBLE);

        //Favourites
        ivFavourites = (ImageView) findViewById(R.id.home_star_icon_btn);
        rlToFavouriteCoupons = (RelativeLayout) findViewById(R.id.rl_to_fav_coupons);
        // Favourites open only while the star icon is visible, once per tap (when the finger lifts).
        rlToFavouriteCoupons.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("ViewActionBar","favorite click"+ivFavourites.getVisibility());
                if(ivFavourites.getVisibility() == View.VISIBLE && event.getAction() == MotionEvent.ACTION_UP) {
                    NavigationManager.getObjInstance().navigateToFavoriteCouponScreen();
                    RegisterActivityManager.getObjInstance().addActivity("108");
                }
                return false;
            }
        });

        // This listener does not check the event action, unlike the favourites one.
        // navigateToMallProximity runs for each touch event it receives.
        rlGeofenceCheckout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NavigationManager.getObjInstance().navigateToMallProximity();
                return false;
            }
        });

        ivSpotzotLocalDeal = (ImageView) findViewById(R.id.iv_spotzot__local_deal);
        rlSpotzotLocalDeal = (RelativeLayout) findViewById(R.id.rl_spotzot__local_deal);
        rlSpotzotLocalDeal.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When DataManager.getDoubleClickButton returns true, the touch is ignored. The
                // location fetch and the "115" record in loadLocalDealSpotzotUrl happen only when
                // it returns false.
                if (!DataManager.getDoubleClickButton()) {
                    final String spotzotLocalDeal = loadLocalDealSpotzotUrl();
                    NavigationManager.getObjInstance().navigateToWebView(spotzotLocalDeal, "Local Dining Deals");
                }
                return false;
            }
        });

        rlSearch = (RelativeLayout) findViewById(R.id.rl_home_find_icon_btn);
        // As in the child bar, showSearch runs for every touch event delivered here.
        rlSearch.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showSearch();
                return false;
            }
        });
        ivShoplyIcon = (ImageView) findViewById(R.id.iv_shoply);
        // Tints the icon to a dark grey, rgb(50, 50, 50).
        ivShoplyIcon.setColorFilter(Color.rgb(50, 50, 50));
        tvActionBarTitle = (AbbeyRoadTextView) findViewById(R.id.tv_actionbar_title);
        tvFavNumTitle = (TextView) findViewById(R.id.fav_coupon_number);

        animationInUp = AnimationUtils.loadAnimation(getContext(), R.anim.enter_vertical_up);
        animationInUp.setDuration(100);

        animationOutUp = AnimationUtils.loadAnimation(getContext(), R.anim.exit_vertical_up);
        animationOutUp.setDuration(100);

        animationInDown = AnimationUtils.loadAnimation(getContext(), R.anim.enter_vertical);
        animationInDown.setDuration(100);

        animationOutDown = AnimationUtils.loadAnimation(getContext(), R.anim.exit_vertical);
        animationOutDown.setDuration(100);

        // Registration comes last, after tvFavNumTitle is found, so any callback can already
        // update the badge.
        DataManager.getObjInstance().addUserFavouriteCouponListListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Each Home view inflates its own bar, so a detached bar stops listening.
        DataManager.getObjInstance().removeUserFavouriteCouponListListener(this);
    }

    /**
     * The text is always set, but a count of 0 hides the badge with INVISIBLE, which keeps its
     * space in the layout. For example, 3 shows "3", and 0 sets "0" but hides it.
     */
    private void setFavCouponNumber(int num) {
        tvFavNumTitle.setText(String.valueOf(num));
        numFavCoupon = num;
        if (numFavCoupon ==0) {
            tvFavNumTitle.setVisibility(INVISIBLE);
        } else {
            tvFavNumTitle.setVisibility(VISIBLE);
        }
    }

    public void cancelSearch() {
        CommonUtils.getObjInstance().hideSoftKeyboard(etSearch);
        etSearch.setText("");
        rlContainerActionBarSearch.startAnimation(animationOutUp);
        animationOutUp.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rlContainerActionBar.setVisibility(VISIBLE);
            }
        });
        rlContainerActionBarSearch.setVisibility(INVISIBLE);
    }

    public void showSearch() {
        etSearch.requestFocus();
        CommonUtils.getObjInstance().showSoftKeyboard();
        rlContainerActionBar.setVisibility(INVISIBLE);
        rlContainerActionBarSearch.startAnimation(animationInUp);
        rlContainerActionBarSearch.setVisibility(VISIBLE);
    }

    @Override
    public void notifyUserFavouriteCouponUpdate(List<VOShoplyCoupon> userFavouriteCouponList) {
        // A null list and an empty list both give a count of 0 and hide the badge.
        if (userFavouriteCouponList != null && userFavouriteCouponList.size() > 0) {
            setFavCouponNumber(userFavouriteCouponList.size());
        }else {
            setFavCouponNumber(0);
        }
    }

    /**
     * Lets callers set the badge from a plain count instead of a coupon list.
     */
    public void updateFavouriteCouponCount(int favCouponCount) {
        numFavCoupon = favCouponCount;
        setFavCouponNumber(numFavCoupon);
    }

    /**
     * Back is caught before the IME sees it, so one Back press closes the search bar instead of
     * only the keyboard. Back presses while search is not open are passed on unhandled.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent eventPreIme) {
        boolean isHandled = false;
        if (eventPreIme.getAction() == KeyEvent.ACTION_DOWN
                && eventPreIme.getKeyCode() == KeyEvent.KEYCODE_BACK
                && rlContainerActionBarSearch.getVisibility() == VISIBLE) {
            cancelSearch();
            RegisterActivityManager.getObjInstance().addActivity("109");
            isHandled = true;
        } else {
            // Outside the case above, the default pre-IME dispatch decides the result.
            isHandled = super.dispatchKeyEventPreIme(eventPreIme);
        }
        return isHandled;
    }

    // Builds the Spotzot local deals URL for the current location
    private String loadLocalDealSpotzotUrl() {
        double currentLat, currentLon;
        LocationFetcher locFetcher = new LocationFetcher(ApplicationShoply.getShoplyContext());
        locFetcher.fetchLocation();
        currentLat = locFetcher.getLatitude();
        currentLon = locFetcher.getLongitude();
        final String url = Uri.parse(VOShoplyUser.SPOTZOT_TOP_OFFER_URL).buildUpon()
                .appendQueryParameter("api_key", VOShoplyUser.SPOTZOT_API_KEY)
                .appendQueryParameter("aff_id", VOShoplyUser.SPOTZOT_AFF_ID)
                .appendQueryParameter("uid", DataManager.getObjInstance().getLoggedInUser().getDeviceId())
                .appendQueryParameter("locn", currentLat + "," + currentLon)
                .appendQueryParameter("count", VOShoplyUser.SPOTZOT_COUPON_COUNT)
                .appendQueryParameter("coupons", "")
                .appendQueryParameter("categ", VOShoplyUser.SPOTZOT_COUPON_CATEG)
                .build().toString();
        // Each time the URL is built, it also records activity code "115" with the device id,
        // coordinates and category, before the URL is returned.
        RegisterActivityManager.getObjInstance().addActivity("115", DataManager.getObjInstance().getLoggedInUser().getDeviceId(),
                String.valueOf(currentLat), String.valueOf(currentLon), VOShoplyUser.SPOTZOT_COUPON_CATEG);
        return url;
    }
}
