/*
 * Shows the details of one coupon, looked up by id through a CursorLoader on the coupon content
 * URI, and fills the screen from that row in updateSelectedCouponUI. onCreate picks the coupon id
 * and builds the loader, onCreateView binds the views and sets up the map and location updates,
 * and onActivityCreated starts the loader. Each finished load rebuilds selectedCoupon and
 * refreshes the UI, which also starts the nearby-store lookup, the tracking-pixel requests and the
 * giveaway popup check. selectedCoupon stays null until the first load, so click handlers check it
 * first, and the map view's lifecycle is forwarded from the fragment callbacks.
 */
package com.renraro.shoplys.fragments.screens;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarChildGeneral;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.components.PageIndicatorDetailCoupon;
import com.renraro.shoplys.components.mapview.ScrollableMapView;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.components.textview.AvenirTextView;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.data.VOShoplyGiveaway;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.network.NetworkManager;
import com.renraro.shoplys.network.NetworkResponseHandler;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.FacebookManager;
import com.renraro.shoplys.utils.ImageManager;
import com.renraro.shoplys.utils.InAppMessageManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.LocationFetcher;
import com.renraro.shoplys.utils.LocationUpdateListener;
import com.renraro.shoplys.utils.LocationUtils;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ScreenUtils;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.utils.consts.ShoplyConstants;
import com.renraro.shoplys.utils.listeners.HandlerStoresBasedOnRetailerResponse;
import com.renraro.shoplys.utils.listeners.PinningMapListener;
import com.renraro.shoplys.view.ImageSliderListener;
import com.renraro.shoplys.view.ViewItemStoreLocation;
import com.renraro.shoplys.view.ViewPodImageSlider;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the image, tab and share views, as the loader callback for
 * the coupon row, and as the PinningMapListener handed to each store row so those rows can pin
 * markers on this screen's map.
 */
public class FragmentScreenCouponDetail extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, PinningMapListener {

    public static final String FRAGMENT_TAG = FragmentScreenCouponDetail.class.getSimpleName();

    /**
     * Passed to initLoader; onCreateLoader ignores the id and returns the loader prepared in
     * onCreate, so this id only keys that loader in the LoaderManager.
     */
    private static final int SELECTED_COUPONS_LOADER_ID = 1;
    /**
     * Map height modes for showMapByStatus: full screen gives the map container 400dp and normal
     * gives it 200dp.
     */
    private static final int MAP_FULL_SCREEN = 1;
    private static final int MAP_NORMAL = 2;
    /**
     * Fixed page count for the image page indicator, independent of how many images the coupon
     * has.
     */
    private static final int NUM_PAGES = 4;

    private final String TAG_VIEW = FragmentScreenCouponDetail.class.getSimpleName();

    /**
     * Built in onCreate only when a coupon id was found; onCreateLoader returns this same
     * instance.
     */
    private CursorLoader loaderForCouponDetail;

    private ImageView ivCoupon, ivEnlargeBtn;
    private PageIndicatorDetailCoupon pageIndicatorView;
    private TextView tvCouponCodeName, tvViewStoreCoupon;
    private AbbeyRoadTextView tvCouponRetailer, tvCouponPoints, tvTabDescription, tvTabLocation, tvCheckoutCoupon, tvEndingTitle, tvCouponFinishingIn;
    private AbbeyRoadTextView tvCdThru, tvValidTitle;
    private AvenirTextView tvShortDesc, tvDisclaimer;
    private RelativeLayout rlDescription, rlLocation, imageBottomContainer;

    private TextView lblOverview;

    private TextView lblTAndC;

    private ViewActionBarChildGeneral vActionBar;

    private LinearLayout llCouponDetailTabContainer;

    private ImageView ivStarCoupon;
    private ImageView ivShareFbCoupon, ivShareWhatsAppCoupon, ivShareWebCoupon, ivShareMessageCoupon, ivShareMailCoupon;

    /**
     * Null until onLoadFinished reads the first row and again after onLoaderReset; every share,
     * star and checkout path returns early while it is null.
     */
    private VOShoplyCoupon selectedCoupon;

    private ScrollView svRoot;
    private FrameLayout flContainerStoreLocationMap;

    /**
     * Saved state from onCreate, kept so onCreateView can pass it to the map view's onCreate.
     */
    private Bundle mBundle;

    private GoogleMap googleMap;
    private ScrollableMapView mapView;

    /**
     * Holds MAP_FULL_SCREEN or MAP_NORMAL once showMapByStatus has run; onEnlargeClickHandler
     * flips between the two.
     */
    private int mapMode;

    private AvenirTextView tvInstoreCouponCode, tvOnlineCouponCode;
    private LinearLayout llStoreList;
    private TextView noStoreView;

    /**
     * Set when the special-offer retailer has no stores, so the no store text stays hidden.
     */
    private boolean isToShowToast = false;

    /**
     * Time to show no store availbility text and hiding the same. These 2 flags
     * will help you to decide weher the store availibility text to be visible or
     * not.
     */
    private boolean isGotLocaiton = false;
    /**
     * Set when an empty store result put the store-availability text on screen;
     * showMapDataInOpenLocationTab keeps noStoreView visible only if this and isGotLocaiton are
     * true and isToShowToast is false.
     */
    private boolean isNoStoreViewUpdated = false;
    /**
     * Created in onCreate with the application context; canGetLocation decides between the store
     * lookup and the fallback map view in several places below.
     */
    LocationFetcher locFetcher;

    private ViewPodImageSlider vpCircularImageSlider;
    /**
     * Coupon id from the fragment arguments; when absent, the deep-link id is used instead.
     */
    private String couponId;

    private TextView tvCuratorNote;

    private LinearLayout llCouponSocialContainer;

    /**
     * Boolean to decide whether it is a circular coupon or not.
     */
    private boolean isCircular;

    /**
     * Registered with the LocationManager in onCreateView and unregistered in onDestroyView.
     */
    private LocationUpdateListener locationUpdateListener;

    /**
     * Starts as an empty list in onCreate so the map-loaded callback can test it before any store
     * result arrives; each store response replaces it.
     */
    List<VOShoplyRetailer> storeRetailerList;

    List<VOShoplyRetailer> nearByRetailerList;


    URL urlszClickPixel = null;
    /**
     * Tracking URLs for the coupon, built in updateSelectedCouponUI; they start empty and
     * updateSpotzotCall skips any that are still empty.
     */
    String szClickPixel = "", tpClickPixelURL = "", szUserAcURL = "";

    private long mLastClickTime = 0;

    public static boolean giveWayImageLoad = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for mapView.onCreate, which runs later in onCreateView.
        mBundle = savedInstanceState;

        String selectedCouponId = null;

        Bundle arguments = getArguments();

        // isCircular here comes from the caller, but updateSelectedCouponUI recomputes it from the
        // coupon's tag id once the row is loaded.
        couponId = arguments.getString("BUNDLE_KEY_COUPON_ID");
        isCircular = arguments.getBoolean("BUNDLE_KEY_COUPON_IS_CIRCULAR");

        storeRetailerList = new ArrayList<>();

        // A direct coupon id wins over the deep-link id; for example, arguments with both "A" and
        // a deep-link "B" load coupon "A".
        if (couponId != null) {
            selectedCouponId = couponId;
        } else {
            String deepCouponId = arguments.getString("BUNDLE_KEY_DEEP_LINKING_COUPON_ID");
            if (deepCouponId != null) {
                selectedCouponId = deepCouponId;
            } else {
                // With neither id the screen asks the main activity to go back, and no loader is
                // built.
                ActivityMain.getActivityMain().onBackPressed();
            }
        }

        if (selectedCouponId != null) {
            // Selects only rows whose couponID matches the chosen id; onLoadFinished reads just
            // the first row of the result.
            loaderForCouponDetail = new CursorLoader(getActivity(),
                    DataContract.CouponEntry.COUPON_CONTENT_URI, null,
                    "couponID = ?", new String[]{selectedCouponId},
                    null);
        }


        // Location is fetched once here, before the views exist, so the fetcher's coordinates can
        // be used when the map and store list are set up.
        locFetcher = new LocationFetcher(ApplicationShoply.getShoplyContext());
        if (locFetcher.canGetLocation()) {
            locFetcher.fetchLocation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_screen_coupon_detail, container, false);

        vActionBar = (ViewActionBarChildGeneral) rootView.findViewById(R.id.v_action_bar);
        vActionBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        svRoot = (ScrollView) rootView.findViewById(R.id.sv_cd_root);

        flContainerStoreLocationMap = (FrameLayout) rootView
                .findViewById(R.id.fl_container_store_location_map);

        llCouponDetailTabContainer = (LinearLayout) rootView
                .findViewById(R.id.ll_coupon_detail_tab_container);
        llCouponDetailTabContainer.setBackgroundColor(getResources().getColor(R.color.theme_red));

        tvCheckoutCoupon = (AbbeyRoadTextView) rootView.findViewById(R.id.tv_cd_checkout);
        tvCheckoutCoupon.setBackgroundColor(getResources().getColor(R.color.theme_red));
        tvCheckoutCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedCoupon != null && !DataManager.getDoubleClickButton()) {

                    ArrayList<VOShoplyCoupon> couponList = new ArrayList<VOShoplyCoupon>();
                    // Checkout takes a list, so the single coupon is wrapped in one. The button
                    // does nothing until selectedCoupon has loaded.
                    couponList.add(selectedCoupon);

                    // Records the checkout activity with the retailer and coupon ids before moving
                    // to the checkout summary.
                    RegisterActivityManager.getObjInstance().addActivity("110",
                            selectedCoupon.getRetailerId(), selectedCoupon.getCouponId());

                    NavigationManager.getObjInstance().navigateToSummaryForCheckout(couponList, null);
                }
            }
        });

        ivCoupon = (ImageView) rootView.findViewById(R.id.iv_cd_image);
        ivCoupon.setOnClickListener(this);

        tvCouponRetailer = (AbbeyRoadTextView) rootView.findViewById(R.id.tv_cd_retailer);
        tvOnlineCouponCode = (AvenirTextView) rootView.findViewById(R.id.tv_online_code);
        tvInstoreCouponCode = (AvenirTextView) rootView.findViewById(R.id.tv_instore_code);
        tvCouponCodeName = (TextView) rootView.findViewById(R.id.tv_code_name);
        tvViewStoreCoupon = (TextView) rootView.findViewById(R.id.tv_view_store_coupon);
        LinearLayout ll_view_store_coupon = (LinearLayout) rootView.findViewById(R.id.ll_view_store_coupon);
        // While the store coupon text is shown, the listener takes the touch, so the tap's up
        // event arrives here and the store image slider opens when the tap ends; otherwise the
        // touch goes on to other handlers.
        ll_view_store_coupon.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (selectedCoupon == null || tvViewStoreCoupon.getVisibility() != View.VISIBLE) {
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showCouponImageSlider(false);
                }
                return true;
            }
        });

        // Hidden at first; updateSelectedCouponUI shows it only when a non-circular coupon has a
        // non-blank store offer image.
        tvViewStoreCoupon.setVisibility(View.GONE);
        ivStarCoupon = (ImageView) rootView.findViewById(R.id.iv_cd_star);
        ivStarCoupon.setOnClickListener(this);

        ivShareFbCoupon = (ImageView) rootView.findViewById(R.id.iv_cd_share_fb);
        ivShareFbCoupon.setOnClickListener(this);

        ivShareWhatsAppCoupon = (ImageView) rootView.findViewById(R.id.iv_cd_share_whatsapp);
        ivShareWhatsAppCoupon.setOnClickListener(this);

        ivShareWebCoupon = (ImageView) rootView.findViewById(R.id.iv_cd_share_web);
        ivShareWebCoupon.setOnClickListener(this);

        ivShareMessageCoupon = (ImageView) rootView.findViewById(R.id.iv_cd_share_message);
        ivShareMessageCoupon.setOnClickListener(this);

        ivShareMailCoupon = (ImageView) rootView.findViewById(R.id.iv_cd_share_mail);
        ivShareMailCoupon.setOnClickListener(this);

        tvEndingTitle = (AbbeyRoadTextView) rootView.findViewById(R.id.ending_title);
        tvCouponFinishingIn = (AbbeyRoadTextView) rootView.findViewById(R.id.tv_cd_finishing_in);

        tvCouponPoints = (AbbeyRoadTextView) rootView.findViewById(R.id.tv_cd_points);

        tvTabDescription = (AbbeyRoadTextView) rootView.findViewById(R.id.tv_cd_tab_description);
        // The description tab starts selected; showDescriptionByCircular later switches to the
        // location tab for circular coupons.
        tvTabDescription.setSelected(true);
        tvTabDescription.setOnClickListener(this);

        tvTabLocation = (AbbeyRoadTextView) rootView.findViewById(R.id.tv_cd_tab_location);
        tvTabLocation.setOnClickListener(this);
        tvShortDesc = (AvenirTextView) rootView.findViewById(R.id.tv_short_desc);
        tvDisclaimer = (AvenirTextView) rootView.findViewById(R.id.tv_disclaimer);
        rlDescription = (RelativeLayout) rootView.findViewById(R.id.rl_description);
        rlLocation = (RelativeLayout) rootView.findViewById(R.id.rl_location);
        tvValidTitle = (AbbeyRoadTextView) rootView.findViewById(R.id.valid_title);

        tvCdThru = (AbbeyRoadTextView) rootView.findViewById(R.id.tv_cd_thru);
        mapView = (ScrollableMapView) rootView.findViewById(R.id.mv_location);

        ivEnlargeBtn = (ImageView) rootView.findViewById(R.id.iv_enlarge_icon);
        ivEnlargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEnlargeClickHandler();
            }
        });

        try {
            // Maps must be initialized before CameraUpdateFactory is used below; a failure is
            // reported through ShoplyBaseException and setup continues.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        }

        try {
            // Any exception from the map view's onCreate is only printed, so the map may stay
            // unusable while the rest of the screen works.
            mapView.onCreate(mBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getMap can return null, so the map settings and camera move below run only when a map
        // was obtained.
        googleMap = mapView.getMap();

        if (googleMap != null) {
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.setMyLocationEnabled(true);

            // Showing the current location in Google Map
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(locFetcher.getLatitude(), locFetcher.getLongitude()), 9));
        }
        // This listener may get a null map. The network provider is preferred over GPS, and with 0
        // ms and 0 m every update is delivered. onDestroyView removes these updates.
        locationUpdateListener = new LocationUpdateListener(googleMap);

        LocationManager locationManager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);

        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {

            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,
                    0, locationUpdateListener);
        } else if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                    locationUpdateListener);
        }

        llStoreList = (LinearLayout) rootView.findViewById(R.id.ll_retailer_coupon_detail);
        noStoreView = (TextView) rootView.findViewById(R.id.no_store_view);
        // The text comes from the language manager by message type and starts visible; store
        // results and the location checks hide or replace it later.
        noStoreView.setText(LanguageExperienceManager.getObjInstance().getMsgByType(18));

        noStoreView.setVisibility(View.VISIBLE);

        vpCircularImageSlider = (ViewPodImageSlider) rootView
                .findViewById(R.id.vp_circular_image_slider);
        vpCircularImageSlider.setVisibility(View.GONE);
        // Only closing matters here: the slider's close action fades it out through
        // hideCouponImageSlider.
        vpCircularImageSlider.setListener(new ImageSliderListener() {

            @Override
            public void onItemSelected(int itemSelectedPosition) {

            }

            @Override
            public void closeHandler() {
                hideCouponImageSlider();
            }
        });

        lblOverview = (TextView) rootView.findViewById(R.id.lbl_overview);
        lblTAndC = (TextView) rootView.findViewById(R.id.lbl_tandc);

        // Sets mapMode to normal and gives the map container its 200dp height, so the first
        // enlarge tap switches to full screen.
        showMapByStatus(MAP_NORMAL);

        tvCuratorNote = (TextView) rootView.findViewById(R.id.tv_curator_note);

        // Uses the circular flag from the arguments until the loaded coupon decides the code label
        // again in updateSelectedCouponUI.
        if (!isCircular) {
            tvCouponCodeName.setVisibility(View.VISIBLE);
        } else {
            tvCouponCodeName.setVisibility(View.GONE);
        }

        llCouponSocialContainer = (LinearLayout) rootView
                .findViewById(R.id.view_item_detail_social_container);

        pageIndicatorView = (PageIndicatorDetailCoupon) rootView
                .findViewById(R.id.image_view_page_indicator);
        pageIndicatorView.setNumPage(NUM_PAGES);

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts or reconnects to the coupon loader; results arrive in onLoadFinished, possibly
        // after this method has returned.
        getLoaderManager().initLoader(SELECTED_COUPONS_LOADER_ID, null, this);

        String actionTitle = "";
        // When the fragment already holds a loaded coupon, such as when its view is recreated, the
        // UI is refilled at once instead of waiting for the loader.
        if (selectedCoupon != null) {
            updateSelectedCouponUI();
            actionTitle = selectedCoupon.getTitle();
        }

        // The title is empty until a coupon is loaded; updateSelectedCouponUI then sets the coupon
        // title.
        vActionBar.setActionBarTitle(actionTitle);
        vActionBar.updateShoplyIcon(View.GONE);

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean isKeyProcessed = false;
                    // Action 0 is KeyEvent.ACTION_DOWN, so each back press is handled once: it
                    // first closes an open image slider, and only when none is shown goes back in
                    // the main activity.
                    if (event.getAction() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (vpCircularImageSlider.getVisibility() == View.VISIBLE) {
                            // The slider is made INVISIBLE here without the fade, unlike the close
                            // button, which fades it and then makes it GONE.
                            vpCircularImageSlider.setVisibility(View.INVISIBLE);
                        } else {
                            ActivityMain.getActivityMain().onBackPressed();
                        }
                        isKeyProcessed = true;
                    }
                    return isKeyProcessed;
                }
            });
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        // Routes taps by view id; checkout, the store coupon touch area and the enlarge icon use
        // their own listeners set in onCreateView.
        int id = view.getId();

        switch (id) {
            case R.id.iv_cd_image:
                // The cover image opens the slider with the coupon's own images; the store coupon
                // path opens it with the retailer's offer image.
                if (selectedCoupon != null) {
                    showCouponImageSlider(true);
                }

                break;

            case R.id.tv_view_store_coupon:
                showCouponImageSlider(false);
                RegisterActivityManager.getObjInstance()
                        .addActivity("813");

                break;

            case R.id.tv_cd_tab_description:
                openDescriptionTab();
                break;

            case R.id.tv_cd_tab_location:
                // Circular coupons already show only the location tab, so a tap on it is ignored
                // for them.
                if (!isCircular) {
                    openLocationTab();
                }
                break;

            case R.id.iv_cd_share_fb:
                shareOnFacebook();
                break;
            case R.id.iv_cd_share_message:
                shareCouponMessage();
                break;
            case R.id.iv_cd_star:
                updateCouponStar();
                break;
            case R.id.iv_cd_share_whatsapp:
                shareWithWhatsapp();
                break;

            case R.id.iv_cd_share_mail:
                shareCouponMail();
                break;

            case R.id.iv_cd_share_web:
                openCouponLink();
                break;
        }

    }

    /**
     * Opens the retailer's coupon website inside the app's web view, titled with the coupon title,
     * after recording the activity.
     */
    private void openCouponLink() {
        if (selectedCoupon == null) {
            return;
        }
        RegisterActivityManager.getObjInstance().addActivity("806",
                selectedCoupon.getRetailerId(), selectedCoupon.getCouponId());

        String serverLink = selectedCoupon.getRetailerCouponWebsite();
        NavigationManager.getObjInstance().navigateToWebView(serverLink, selectedCoupon.getTitle());
    }

    private void shareWithWhatsapp() {
        if (selectedCoupon != null) {
            Log.d(FRAGMENT_TAG, "shareWithWhatsapp " + selectedCoupon.getRetailerCouponWebsite());
            // The shared text is the coupon's sharing string followed by the deep link with coupon
            // and retailer ids joined by "@"; for coupon "C1" of retailer "R9" it ends with
            // "param=C1@R9".
            String whatsappMessage = selectedCoupon.getSharingWhatappStr();
            whatsappMessage = whatsappMessage + ShoplyConstants.DEEP_LINK_URL
                    + "param=" + selectedCoupon.getCouponId() + "@" + selectedCoupon.getRetailerId();
            // The share counts and the activity are recorded only when the WhatsApp share started;
            // otherwise a toast with the language manager's message is shown.
            boolean status = CommonUtils.getObjInstance().shareWhatsApp(whatsappMessage);
            if (status) {
                if (DataManager.getObjInstance().getLoggedInUser() != null) {
                }
                DataManager.getObjInstance().shareCoupon("WhatsApp");

                RegisterActivityManager.getObjInstance().addActivity("803",
                        selectedCoupon.getRetailerId(), selectedCoupon.getCouponId());
            } else {
                String message = LanguageExperienceManager.getObjInstance().getMsgByType(25);
                InAppMessageManager.getObjInstance().showToastMessage(message);
            }
        }
    }

    private void shareCouponMessage() {
        if (selectedCoupon != null) {
            // Builds the same deep-link text as the WhatsApp share, records the "Message" share
            // and then hands the text to the messaging share.
            String whatsappMessage = selectedCoupon.getSharingWhatappStr();
            whatsappMessage = whatsappMessage + ShoplyConstants.DEEP_LINK_URL
                    + "param=" + selectedCoupon.getCouponId() + "@" + selectedCoupon.getRetailerId();

            DataManager.getObjInstance().shareCoupon("Message");
            CommonUtils.getObjInstance().shareMessage(whatsappMessage);
        }

    }

    private void shareCouponMail() {
        if (selectedCoupon != null) {
            // Same deep-link text as the other shares, sent as the mail body with a fixed subject;
            // the share is recorded before the mail app is opened.
            String whatsappMessage = selectedCoupon.getSharingWhatappStr();
            whatsappMessage = whatsappMessage + ShoplyConstants.DEEP_LINK_URL
                    + "param=" + selectedCoupon.getCouponId() + "@" + selectedCoupon.getRetailerId();

            DataManager.getObjInstance().shareCoupon("Mail");
            CommonUtils.getObjInstance().sendEmailToShare("Checkout this deal on Shoply", "", ActivityMain.getActivityMain(), whatsappMessage);
        }

    }

    private void showCouponImageSlider(final boolean isCovers) {
        // Fades the slider in over 200 ms; it is made visible right away so the fade is seen.
        ObjectAnimator animation = ObjectAnimator.ofFloat(vpCircularImageSlider, "alpha", 0f, 1f);
        animation.setDuration(200);
        animation.start();

        vpCircularImageSlider.setVisibility(View.VISIBLE);

        // The image list is set immediately after the fade starts, not when it ends.
        onAnimationCompleteForImageSlider(isCovers);

    }

    private void onAnimationCompleteForImageSlider(boolean isCovers) {
        // Cover mode shows the coupon's own images; otherwise the slider shows only the retailer's
        // store offer image.
        if (isCovers) {
            if (selectedCoupon.isSnapCoupon()) {
                vpCircularImageSlider.setImageList(selectedCoupon.getNonSponsorImageList(), true,
                        isCovers);
            } else { // skip the first image
                // Non-snap coupons skip the first non-sponsor image only when there are more than
                // two; with four images the slider gets the last three, and with two or fewer it
                // falls back to the coupon image list.
                if (selectedCoupon.getNonSponsorImageList().size() > 2) {
                    vpCircularImageSlider.setImageList(selectedCoupon.getNonSponsorImageList()
                            .subList(1, selectedCoupon.getNonSponsorImageList().size()), true,
                            isCovers);
                } else {
                    List<String> imageList = selectedCoupon.getCouponImageList();

                    vpCircularImageSlider.setImageList(imageList, true, isCovers);
                }
            }
        } else {
            String imagePath = selectedCoupon.getRetailerCouponImage();
            // With no store offer image nothing is passed to the slider, so it opens with whatever
            // list it already held.
            if (imagePath != null) {
                ArrayList<String> imageList = new ArrayList<>();
                imageList.add(imagePath);
                vpCircularImageSlider.setImageList(imageList, true, isCovers);
            }
        }
    }

    private void hideCouponImageSlider() {
        // Fades the slider out over 200 ms and sets it GONE only when the fade ends, so the fade
        // stays visible.
        ObjectAnimator animation = ObjectAnimator.ofFloat(vpCircularImageSlider, "alpha", 1f, 0f);
        animation.setDuration(200);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                vpCircularImageSlider.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animation.start();
    }

    /**
     * Toggles the star on the loaded coupon for a logged-in user; logged-out users only get a
     * login dialog.
     */
    private void updateCouponStar() {
        if (selectedCoupon == null) {
            return;
        }
        VOShoplyUser user = DataManager.getObjInstance().getLoggedInUser();
        if (user != null) {
            boolean isExist = selectedCoupon.isStarCoupon();
            if (isExist) {
                // Remove this coupon from Fav.
                selectCouponAsFavorite(false);
                selectedCoupon.setStarCoupon(false);
                // Unstarring clears the starred date to an empty string; starring stamps the
                // current time in the coupon's starred-date format.
                selectedCoupon.setStarredDateTime("");
            } else {
                // Add this coupon to Fav.
                selectCouponAsFavorite(true);
                selectedCoupon.setStarCoupon(true);
                selectedCoupon.setStarredDateTime(VOShoplyCoupon.sdfStarredDateTime.format(new Date()));

            }
            // The changed coupon is saved through DataManager before the preference flags are
            // raised.
            DataManager.getObjInstance().updateCouponForFavourite(selectedCoupon);

            // Both flags are set to true so other coupon lists can see that starred coupons
            // changed; commit writes them synchronously.
            PreferenceManager
                    .getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).edit()
                    .putBoolean(ShoplyConstants.STARRED_COUPON_UPDATE_HOT, true).commit();
            PreferenceManager
                    .getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).edit()
                    .putBoolean(ShoplyConstants.STARRED_COUPON_UPDATE_ALL, true).commit();

            RegisterActivityManager.getObjInstance().addActivity("804",
                    selectedCoupon.getRetailerId(), selectedCoupon.getCouponId());

            // Redraws the star with the new state, which is the opposite of isExist.
            selectCouponAsFavorite(isExist ? false : true);
        } else {
            InAppMessageManager.getObjInstance().showDialogMessage(
                    getString(R.string.facebook_need_to_login));
        }

    }

    private void openDescriptionTab() {
        // The checkout button is shown only with the description tab; openLocationTab hides it.
        tvCheckoutCoupon.setVisibility(View.VISIBLE);
        tvTabDescription.setSelected(true);
        tvTabLocation.setSelected(false);
        rlDescription.setVisibility(View.VISIBLE);
        rlLocation.setVisibility(View.GONE);


    }

    /**
     * Prepares the location tab's map and the store-availability text for circular coupons, called
     * from showDescriptionByCircular.
     */
    private void showMapDataInOpenLocationTab() {
        tvTabLocation.setVisibility(View.VISIBLE);
        // Each branch hides the text, so it stays visible only when isToShowToast is false, a
        // location was available and an empty store result already filled the text.
        if (isToShowToast) {
            noStoreView.setVisibility(View.GONE);
        } else if (!isGotLocaiton) {
            noStoreView.setVisibility(View.GONE);
        } else if (!isNoStoreViewUpdated) {
            noStoreView.setVisibility(View.GONE);
        }
        // With location access the camera waits for the map to finish loading; without it the map
        // shows a wide fallback view and the user is asked to enable location.
        if (locFetcher.canGetLocation()) {

            if (googleMap != null) {
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // No stores yet: centre on the user at zoom 9; with stores: fit the user
                        // and stores into view through map_zooming.
                        if (storeRetailerList.isEmpty()) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(locFetcher.getLatitude(), locFetcher.getLongitude()), 9));
                        } else {
                            map_zooming(locFetcher.getLatitude(), locFetcher.getLongitude(), storeRetailerList);
                        }
                    }
                });

            }
        } else {

            if (googleMap != null) {
                // Fallback position from ShoplyConstants at zoom level 3, a much wider view than
                // the zoom 9 used for the user's own location.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(ShoplyConstants.currentLat, ShoplyConstants.currentLon), 3));
            }

            String locationMsg = LanguageExperienceManager.getObjInstance().getMsgByType(4);

            InAppMessageManager.getObjInstance().showConfirmDialogMessage(locationMsg, "",
                    ShoplyConstants.MESSAGE_popup_YES, ShoplyConstants.MESSAGE_popup_NO, true,
                    new InAppMessageManager.DialogController() {

                        @Override
                        public void onClickYes() {
                            // start the location settings activity

                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The settings screen is started from the application context, not an
                            // activity, so Android requires FLAG_ACTIVITY_NEW_TASK here.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ApplicationShoply.getShoplyContext().startActivity(intent);
                        }

                        @Override
                        public void onClickNo() {
                        }

                    });

            // The text is emptied but the view left visible, so it keeps its space in the layout
            // without showing a message.
            noStoreView.setText("");
            noStoreView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Switches the row to the location tab: checkout hidden, tab selection swapped and only the
     * location section shown.
     */
    private void openLocationTab() {
        tvCheckoutCoupon.setVisibility(View.GONE);
        tvTabDescription.setSelected(false);
        tvTabLocation.setSelected(true);
        rlDescription.setVisibility(View.GONE);
        rlLocation.setVisibility(View.VISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            // MapView needs the host's resume forwarded to it; onPause, onDestroy and onLowMemory
            // below forward the rest.
            mapView.onResume();
        }
        final Handler handler = new Handler();
        // One second after resuming, the main activity's coupon-clicked state is reset.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMain.getActivityMain().resetCouponClicked();
            }
        }, 1000);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Location updates registered in onCreateView are removed here; the activity check avoids
        // calling getSystemService once the fragment is detached.
        if (locationUpdateListener != null && getActivity() != null) {
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE))
                    .removeUpdates(locationUpdateListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    private void shareOnFacebook() {
        // Facebook sharing is attempted only with a loaded coupon and while the network reports
        // online; otherwise the tap does nothing.
        if (selectedCoupon != null && NetworkManager.getObjInstance().isOnline()) {
            FacebookManager.getObjInstance().shareCouponOnFb(selectedCoupon, getActivity());
        }
    }

    /*
     * ===============================================
     * LoaderCallbacks<Cursor> Interface Methods Start
     * ===============================================
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns the loader built in onCreate for every id.
        return loaderForCouponDetail;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the first row is used; an empty cursor leaves the current coupon and UI untouched.
        if (data != null) {
            if (data.moveToFirst()) {

                // Each finished load builds a new coupon object and refills the whole screen, so
                // later changes to the row are shown.
                selectedCoupon = new VOShoplyCoupon(data);
                updateSelectedCouponUI();

                RegisterActivityManager.getObjInstance()
                        .addActivity("106",
                                selectedCoupon != null ? selectedCoupon.getRetailerId() : "",
                                selectedCoupon != null ? selectedCoupon.getCouponId() : "");

            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the coupon; updateSelectedCouponUI then returns without touching the views
        // because it only works on a non-null coupon.
        selectedCoupon = null;
        updateSelectedCouponUI();
    }

    /*
     * ===============================================
     * LoaderCallbacks<Cursor> Interface Methods End
     * ===============================================
     */

    private void updateSelectedCouponUI() {
        // Fills every section from selectedCoupon; it also fixes isCircular, which
        // showDescriptionByCircular and the code label read below, so this step order matters.
        if (selectedCoupon != null) {
            List<String> imageList = selectedCoupon.getCouponImageList();

            // Tag id 8 marks a circular coupon; any other tag id clears the flag, even when the
            // arguments had set it.
            if (selectedCoupon.getTagId() == 8) {
                isCircular = true; // cirular coupon
            } else {
                isCircular = false; // not a circular coupon
            }

            String imagePath = null;
            if (imageList != null && imageList.size() > 0) {
                imagePath = imageList.get(0);
            }

            if (imagePath != null) {
                // Remote images load at the image view's width, and are requested only when the
                // view has already been measured; local paths are shown from the file if it
                // exists.
                if (imagePath.contains("http://") || imagePath.contains("https://")) { // show partner ad images

                    if ((ivCoupon.getMeasuredWidth() > 0) && (ivCoupon.getMeasuredHeight() > 0)) {
                        ImageManager.getObjInstance().loadImageWithWidth(imagePath, ivCoupon,
                                ivCoupon.getWidth());
                    }
                } else { // show shoply uploader images
                    File imgFile = new File(imagePath);

                    if (imgFile.exists()) {
                        try {
                            // A failure to set a local image is reported and the view is still
                            // invalidated.
                            ivCoupon.setImageURI(Uri.fromFile(imgFile));
                        } catch (Exception e) {

                            new ShoplyBaseException().ShoplyBaseException(e);
                        }
                        ivCoupon.invalidate();
                    }
                }
            }

            // The page indicator is hidden only when the coupon is neither a snap coupon nor
            // circular.
            if ((!selectedCoupon.isSnapCoupon()) && (!isCircular)) {
                pageIndicatorView.setVisibility(View.GONE);
            } else {
                pageIndicatorView.setVisibility(View.VISIBLE);
            }

            // snap coupon texts
            if (selectedCoupon.isSnapCoupon()) {
                ivCoupon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                vActionBar.setActionBarTitle(getString(R.string.actionbar_save_snapped_coupon));
                tvCuratorNote.setText(Html.fromHtml(getString(R.string.curator_note_snap)));
            } else { // canned coupons
                tvCuratorNote.setText(Html.fromHtml(getString(R.string.curator_note_default)));
                vActionBar.updateShoplyIcon(View.GONE);
            }

            tvCouponRetailer.setText(selectedCoupon.getRetailerName());
            boolean coupon_codes_exist = false;

            // Each code line is shown only for a non-blank code; a code of spaces counts as
            // missing.
            if ((selectedCoupon.getOnlineCode() != null)
                    && (selectedCoupon.getOnlineCode().trim().length() > 0)) {
                tvOnlineCouponCode.setVisibility(View.VISIBLE);
                tvOnlineCouponCode.setText("Online Code: " + selectedCoupon.getOnlineCode());
                coupon_codes_exist = true;
            } else {
                tvOnlineCouponCode.setVisibility(View.GONE);
            }

            if ((selectedCoupon.getInStoreCode() != null)
                    && (selectedCoupon.getInStoreCode().trim().length() > 0)) {
                tvInstoreCouponCode.setVisibility(View.VISIBLE);
                tvInstoreCouponCode.setText("In-store Code: " + selectedCoupon.getInStoreCode());
                coupon_codes_exist = true;
            } else {
                tvInstoreCouponCode.setVisibility(View.GONE);
            }

            // set coupon code name
            if (coupon_codes_exist || isCircular) {
                // The no-code message appears only when neither code exists and the coupon is not
                // circular.
                tvCouponCodeName.setVisibility(View.GONE);
            } else {
                tvCouponCodeName.setText("No coupon code required to redeem this deal.");
                tvCouponCodeName.setVisibility(View.VISIBLE);
            }

            // Tag id 15 replaces the start and expiry dates with fixed "VALID FOR" and "LIMITED
            // TIME" texts and hides the validity labels.
            if (selectedCoupon.getTagId() == 15) {
                tvValidTitle.setVisibility(View.GONE);
                tvCdThru.setVisibility(View.GONE);
                tvEndingTitle.setText("VALID FOR");
                tvCouponFinishingIn.setText("LIMITED TIME");

            } else {
                tvEndingTitle.setText(selectedCoupon.dateconversion(selectedCoupon.getStartDate()));
                tvCouponFinishingIn.setText(selectedCoupon.dateconversion(selectedCoupon
                        .getExpiryDate()));

            }

            // Uses the isCircular value set at the top of this method to choose the visible tab.
            showDescriptionByCircular();

            // Shows the logged-in user's reward balance, or 0 when no user is logged in.
            int rewardPoint = 0;

            VOShoplyUser loggedInUser = DataManager.getObjInstance().getLoggedInUser();

            if (loggedInUser != null) {
                rewardPoint = loggedInUser.getRewardBalance();
            }
            tvCouponPoints.setText(String.valueOf(rewardPoint));


            String shortDesc = selectedCoupon.getDescription();

            // Overview and terms sections each hide with their label when their text is null or
            // blank.
            if (shortDesc != null && shortDesc.trim().length() > 0) {
                lblOverview.setVisibility(View.VISIBLE);
                tvShortDesc.setVisibility(View.VISIBLE);
                tvShortDesc.setText(shortDesc);
            } else {
                lblOverview.setVisibility(View.GONE);
                tvShortDesc.setVisibility(View.GONE);
            }

            String disclaimer = selectedCoupon.getDisclaimer();

            if (disclaimer != null && disclaimer.trim().length() > 0) {
                lblTAndC.setVisibility(View.VISIBLE);
                tvDisclaimer.setVisibility(View.VISIBLE);
                tvDisclaimer.setText(disclaimer);
            } else {
                lblTAndC.setVisibility(View.GONE);
                tvDisclaimer.setVisibility(View.GONE);
            }

            // Snap coupons skip the star refresh, and their social share row is hidden below.
            if (!selectedCoupon.isSnapCoupon()) {
                selectCouponAsFavorite(selectedCoupon.isStarCoupon());
            }

            // Every loaded coupon ends with its title in the action bar, including snap coupons
            // whose title was set earlier in this method.
            vActionBar.setActionBarTitle(selectedCoupon.getTitle());

            if (selectedCoupon.isSnapCoupon()) {
                llCouponSocialContainer.setVisibility(View.GONE);
            } else {
                llCouponSocialContainer.setVisibility(View.VISIBLE);
            }

            if (!selectedCoupon.isCircularCoupon()) {
                // The store offer link appears only for non-circular coupons with a non-blank
                // retailer coupon image.
                String storeOfferImage = selectedCoupon.getRetailerCouponImage();

                if ((storeOfferImage != null) && (storeOfferImage.trim().length() > 0)) {
                    tvViewStoreCoupon.setVisibility(View.VISIBLE);
                } else {
                    tvViewStoreCoupon.setVisibility(View.GONE);
                }
            } else {
                tvViewStoreCoupon.setVisibility(View.GONE);
            }

            // Coupons of the create-your-own retailer drop the location tab and give the
            // description tab weight 2 so it fills the row; other coupons split the row 1 to 1.
            if (selectedCoupon.getRetailerId().equalsIgnoreCase(VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID)) {
                tvTabLocation.setVisibility(View.GONE);
                tvTabDescription.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f));
            } else {
                tvTabLocation.setVisibility(View.VISIBLE);
                tvTabDescription.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                if (locFetcher.canGetLocation()) {

                    // Records that a location was available, which showMapDataInOpenLocationTab
                    // needs before it keeps the no-store text.
                    isGotLocaiton = true;

                    DataManager
                            .getObjInstance()
                            .loadStoreBasedOnLocationAndRetailerFromService(
                                    selectedCoupon.getRetailerId(),
                                    new HandlerStoresBasedOnRetailerResponse() {

                                        @Override
                                        public void onSuccess(
                                                List<VOShoplyRetailer> storeList) {

                                            // Store results, or an empty list on failure, go
                                            // through the same update so the list, map and
                                            // no-store text follow one path.
                                            notifyProfileNearMeRetailerListUpdate(storeList);


                                        }

                                        @Override
                                        public void onFail(String errorMessage) {
                                            notifyProfileNearMeRetailerListUpdate(new ArrayList<VOShoplyRetailer>());
                                        }
                                    });
                } else {
                    // Without location access no store lookup is made; the text view is emptied
                    // but kept visible.
                    noStoreView.setText("");
                    noStoreView.setVisibility(View.VISIBLE);
                }
            }
            if (!selectedCoupon.isSnapCoupon()) {
                // Builds and fires tracking URLs for non-snap coupons; any exception here,
                // including from a missing URL, is printed and the rest of the UI update
                // continues.
                try {
                    boolean isCallSpotzot = false;
                    // Each tracking URL gets the device's ANDROID_ID and the last stored refresh
                    // location appended as query parameters.
                    String szAndroidID = Settings.Secure.getString(ApplicationShoply.getShoplyContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                    SharedPreferences locPrefs = ApplicationShoply.getShoplyContext().getSharedPreferences("LOCATION_PREFERENCE", Context.MODE_PRIVATE);
                    // Stored coordinates default to 0 when never saved, giving "locn=0.0,0.0".
                    float refreshTempLat = locPrefs.getFloat("CURRENT_REFRESH_LAT", 0);
                    float refreshTempLong = locPrefs.getFloat("CURRENT_REFRESH_LON", 0);

                    if (selectedCoupon.getSzClickPixel().length() > 0) {
                        isCallSpotzot = true;
                        szClickPixel = selectedCoupon.getSzClickPixel() + "&uid=" + szAndroidID + "&locn=" + refreshTempLat + "," + refreshTempLong;
                    }

                    if (selectedCoupon.getTpClickPixelURL().length() > 0) {

                        isCallSpotzot = true;
                        tpClickPixelURL = selectedCoupon.getTpClickPixelURL() + "&uid=" + szAndroidID + "&locn=" + refreshTempLat +
                                "," + refreshTempLong;

                    }

                    if (selectedCoupon.getSzUserAcURL().length() > 0) {
                        isCallSpotzot = true;

                        szUserAcURL = selectedCoupon.getSzUserAcURL() + "&uid=" + szAndroidID + "&locn=" + refreshTempLat +
                                "," + refreshTempLong;
                    }
                    // Requests are sent only when at least one URL was built and the device is
                    // online; offline, only an activity carrying the three URLs is recorded.
                    if (isCallSpotzot) {
                        if (NetworkManager.getObjInstance().isOnline()) {
                            // Each URL is sent separately, and updateSpotzotCall skips any that
                            // are empty.
                            updateSpotzotCall(szClickPixel);
                            updateSpotzotCall(tpClickPixelURL);
                            updateSpotzotCall(szUserAcURL);
                            RegisterActivityManager.getObjInstance().addActivity("112",
                                    selectedCoupon != null ? selectedCoupon.getRetailerId() : "",
                                    selectedCoupon != null ? selectedCoupon.getCouponId() : "",
                                    szClickPixel, tpClickPixelURL,
                                    szUserAcURL);
                        } else {
                            RegisterActivityManager.getObjInstance().addActivity("113",
                                    "Spotzot Coupon Click (No internet Connectivity) ", selectedCoupon != null ? selectedCoupon.getRetailerId() : "",
                                    selectedCoupon != null ? selectedCoupon.getCouponId() : "",
                                    szClickPixel, tpClickPixelURL,
                                    szUserAcURL);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                // Walks the shared giveaway list and shows the giveaway popup for each entry of
                // this coupon's retailer whose status is "3" and whose claim count is 0; a bad
                // count or null field is reported and stops the walk.
                for (int i = 0; i < DataManager.shoplyGiveaways.size(); i++) {

                    VOShoplyGiveaway ObjVOShoplyGiveaway = DataManager.shoplyGiveaways.get(i);

                    if (ObjVOShoplyGiveaway.getRetailerId().equalsIgnoreCase(selectedCoupon.getRetailerId())) {

                        if (ObjVOShoplyGiveaway.getGiveAwayStatus().equalsIgnoreCase("3")
                                && Integer.parseInt(ObjVOShoplyGiveaway.getClaimCount()) == 0) {

                            InAppMessageManager.getObjInstance().showGivwaway(ObjVOShoplyGiveaway);
                        }
                    }

                }

            } catch (Exception e) {
                new ShoplyBaseException().ShoplyBaseException(e);
            }


        }

    }

    /**
     * Shows the solid star for a favourite and the outline star otherwise; it changes only the
     * icon, not the coupon.
     */
    private void selectCouponAsFavorite(boolean selected) {
        if (selected) {
            ivStarCoupon.setImageDrawable(getResources().getDrawable(R.drawable.share_star_solid));
        } else {
            ivStarCoupon.setImageDrawable(getResources().getDrawable(R.drawable.share_star));
        }
    }

    @Override
    public void onPinnedMap(VOShoplyRetailer store) {
        // Called by store rows to pin their store on this screen's map with the store address as
        // the marker text.
        LocationUtils.getObjInstance().addMarker(googleMap, store, store.getAddress());
    }

    @Override
    public void onAnimateCameraToPosition(VOShoplyRetailer store) {

    }

    private void onEnlargeClickHandler() {
        // Toggles between the two map heights: from normal to full screen, and from any other mode
        // back to normal.
        int tempMapMode = MAP_NORMAL;
        if (mapMode == MAP_NORMAL) {
            tempMapMode = MAP_FULL_SCREEN;
        }
        showMapByStatus(tempMapMode);
    }

    private void showMapByStatus(int mode) {
        // Any mode other than the two known values is ignored and mapMode keeps its old value.
        if ((mode == MAP_FULL_SCREEN) || (mode == MAP_NORMAL)) {
            mapMode = mode;

            switch (mapMode) {
                case MAP_FULL_SCREEN:
                    showFullScreenModeForMap();

                    break;

                case MAP_NORMAL:

                    showNormalModeForMap();

                    break;
            }
        }
    }

    private void showDescriptionByCircular() {
        // Circular coupons show only the location tab, widened to weight 2, and load its map data
        // at once; other coupons show both tabs with the description selected.
        if (isCircular) {
            tvTabDescription.setSelected(false);
            tvTabDescription.setVisibility(View.GONE);
            rlDescription.setVisibility(View.GONE);
            tvTabLocation.setSelected(true);
            rlLocation.setVisibility(View.VISIBLE);
            tvTabLocation.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f));
            showMapDataInOpenLocationTab();
            tvViewStoreCoupon.setVisibility(View.GONE);

        } else {
            tvTabDescription.setVisibility(View.VISIBLE);
            tvTabDescription.setSelected(true);
            rlDescription.setVisibility(View.VISIBLE);
            tvTabLocation.setSelected(false);
            tvTabLocation.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            rlLocation.setVisibility(View.GONE);
        }

    }

    private void showNormalModeForMap() {
        // Normal mode gives the map container a height of 200dp, converted to pixels; full screen
        // mode uses 400dp.
        int mapHeight = ScreenUtils.getObjInstance().getPixelFromDPI(200);

        RelativeLayout.LayoutParams paramsForMap = (RelativeLayout.LayoutParams) flContainerStoreLocationMap
                .getLayoutParams();
        paramsForMap.height = mapHeight;
        flContainerStoreLocationMap.setLayoutParams(paramsForMap);

    }

    private void showFullScreenModeForMap() {
        int mapHeight = ScreenUtils.getObjInstance().getPixelFromDPI(400);

        RelativeLayout.LayoutParams paramsForMap = (RelativeLayout.LayoutParams) flContainerStoreLocationMap
                .getLayoutParams();
        paramsForMap.height = mapHeight;
        flContainerStoreLocationMap.setLayoutParams(paramsForMap);

    }

    /**
     * Handles each store lookup result: stores the list, sets the no-store flags and text, zooms
     * the map and rebuilds the store rows.
     */
    public void notifyProfileNearMeRetailerListUpdate(List<VOShoplyRetailer> lisnearByRetailerList) {
        storeRetailerList = lisnearByRetailerList;
        if (lisnearByRetailerList.size() == 0) {
            // An empty result for a create-your-own retailer coupon with an image list sets
            // isToShowToast and keeps the text hidden; any other empty result shows the text and
            // sets isNoStoreViewUpdated.
            if (selectedCoupon != null &&
                    selectedCoupon.getCouponImageList() != null &&
                    selectedCoupon.getRetailerId().equalsIgnoreCase(VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID)) {
                isToShowToast = true;
                noStoreView.setVisibility(View.GONE);
            } else {
                isNoStoreViewUpdated = true;
                noStoreView.setText(LanguageExperienceManager.getObjInstance().getMsgByType(18));
                noStoreView.setVisibility(View.VISIBLE);
            }

        } else {
            noStoreView.setVisibility(View.GONE);
        }
        // The response can arrive after the fragment is detached; then the list rows and map are
        // left alone and only the fields and text view above change.
        if (getActivity() != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            // Old rows are removed first so repeated results do not stack duplicate store rows.
            llStoreList.removeAllViews();


            if (lisnearByRetailerList.size() > 0) {
                if (locFetcher.canGetLocation()) {
                    map_zooming(locFetcher.getLatitude(), locFetcher.getLongitude(), lisnearByRetailerList);
                }
            }

            for (VOShoplyRetailer nearbyStores : lisnearByRetailerList) {

                ViewItemStoreLocation viewItemStoreLocation = (ViewItemStoreLocation) layoutInflater.inflate(
                        R.layout.view_item_store_location, llStoreList, false);

                // Each row receives this fragment as its PinningMapListener so it can call
                // onPinnedMap.
                viewItemStoreLocation.setData(nearbyStores, this);
                llStoreList.addView(viewItemStoreLocation);
            }

        }
    }

    /**
     * Moves the camera so the user and nearby stores fit in view, with the user's position always
     * first in the bounds.
     */
    public void map_zooming(double userLatitude, double userLongitude, List<VOShoplyRetailer> nearByStores) {
        if (googleMap == null) {
            return;
        }
        ArrayList<LatLng> markers = new ArrayList<>();

        LatLng userLocation = new LatLng(userLatitude, userLongitude);
        markers.add(userLocation);

        // Fewer than 10 stores are all included; with 10 or more only the first 8 are, so 5 stores
        // give 6 points and 12 stores give 9.
        if (nearByStores.size() < 10) {
            for (int i = 0; i < nearByStores.size(); i++) {
                markers.add(new LatLng(nearByStores.get(i).getLat(), nearByStores.get(i).getLon()));
            }
        } else {
            for (int i = 0; i < 8; i++) {
                markers.add(new LatLng(nearByStores.get(i).getLat(), nearByStores.get(i).getLon()));
            }
        }
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (LatLng m : markers) {
            b.include(m);
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // A map view with width 0 has not been laid out yet, so the bounds use the screen width
        // minus 15 and a height of 200 pixels.
        if (mapView.getWidth() == 0) {
            int width = size.x - 15;
            int hight = 200;

            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), width, hight, 0));
            Log.i("FragmentScreenCouponDetail", "FragmentScreenCouponDetail mapzoom if ");
        } else {
            // A laid-out map uses its size minus 100 pixels in each direction; a 1080 by 600 map
            // fits the bounds into 980 by 500.
            int width = mapView.getWidth() - 100;
            int hight = mapView.getHeight() - 100;
            Log.i("FragmentScreenCouponDetail", "FragmentScreenCouponDetail mapzoom else" + " mapView.getWidth()=" + mapView.getWidth() + " mapView.getHeight()=" + mapView.getHeight());
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), width, hight, 0));
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Sends a GET to one tracking URL and only logs the outcome; empty strings are skipped and URL
     * or send errors are printed and reported.
     */
    private void updateSpotzotCall(String spotUrl) {
        try {
            if (!spotUrl.equals("")) {

                NetworkManager.getObjInstance().sendRequest("GET", new URL(spotUrl),
                        new NetworkResponseHandler() {

                            @Override
                            public void onSuccess(JSONObject response) {
                                Log.i("spotzotCall", "spotzotCall success");

                            }

                            @Override
                            public void onFail() {
                                Log.i("spotzotCall", "spotzotCall fail");
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ShoplyBaseException().ShoplyBaseException(e);
        }
    }

}
