/*
 * Shows a checkout summary for one retailer's coupons: a pager of coupon images, a barcode for the
 * selected coupon's in-store code, the user's saved loyalty and gift cards for that retailer, and
 * two buttons that lead to a confirmation screen. The caller supplies the coupon list and retailer
 * through setters before the views exist. onCreateView finds views and wires listeners, and
 * onActivityCreated fills them from the first coupon. Paging or the arrow buttons reach
 * onItemSelectedHandler, which swaps currentCoupon and redraws the title and barcode.
 * currentCoupon and pos are shared by every click handler, and a local card-added broadcast, heard
 * between onStart and onStop, reloads the cards.
 */
package com.renraro.shoplys.fragments.screens;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarChildGeneral;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterImageSlider;
import com.renraro.shoplys.dao.DataContract;
import com.renraro.shoplys.data.VOShoplyCard;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ScreenUtils;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.view.ImageSliderListener;
import com.renraro.shoplys.view.ViewPodCardInCheckout;
import com.renraro.shoplys.view.ViewPodImageSlider;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment Screen to show summary of all the coupons
 */
public class FragmentScreenCheckoutSummary extends Fragment implements ViewPodCardInCheckout.ControllerCardInCheckout {

    public static final String FRAGMENT_TAG = "FragmentScreenCheckoutSummary";

    /**
     * Coupons to show, one pager page each in list order. setCouponList replaces the whole list.
     * With the empty default, the screen hides its coupon slider, barcode area and bottom buttons.
     */
    private List<VOShoplyCoupon> couponList = new ArrayList<>();
	private AdapterImageSlider apdater;
    /**
     * Coupon whose barcode, title and store-coupon link are on screen. onActivityCreated and
     * refreshCardInCheckOut set it to the first coupon, and onItemSelectedHandler sets it to the
     * paged coupon. The confirm buttons and the barcode click handlers read it.
     */
    private VOShoplyCoupon currentCoupon;

    /**
     * Fallback source of the retailer id and name, used only when couponList is null or empty.
     */
    private VOShoplyRetailer retailer;

    private ViewActionBarChildGeneral vActionBar;

    private ViewPager vpCheckoutCouponSlider;
    private ImageView ivInstoreBarcode;

    private RelativeLayout rlContainerInstoreCode, rlContainerCheckoutSummaryCouponSlider;

    /**
     * Overlay slider for the retailer's store coupon image. It starts GONE, and the show and hide
     * methods below fade it in and out.
     */
    private ViewPodImageSlider vpCouponSlider;

    private TextView tvViewStoreCoupon, tvInstoreBarcode, tvCouponName,
        tvCouponNumber;

    /**
     * Gift card pod, filled by refreshCardInCheckOut with this fragment as its controller, so its
     * add action calls back into onAddGiftCard.
     */
    private ViewPodCardInCheckout vpGiftCardInCheckout;

    /**
     * Loyalty card pod, filled the same way as the gift pod; its add action calls back into
     * onAddLoyaltyCard.
     */
    private ViewPodCardInCheckout vpLoyaltyCardInCheckout;

    private View vYeahItWork,vNanItNotWork;

    private RelativeLayout bottomContainer;

    /**
     * showBarCode makes exactly one of these two visible, depending on whether the coupon has a
     * usable in-store code.
     */
    private View viewForBarcode, viewForNoBarcode;

    private TextView dummyImageView;

    /**
     * Arrow buttons whose visibility follows the current page. They step the pager through
     * nextHandler and previousHandler.
     */
    FrameLayout prev_btn,next_btn;
    /**
     * Index of the page last handled by onPageSelected; the arrow handlers step from it.
     */
    int pos = 0;
    /**
     * Builds the fragment with no arguments. Coupons and the retailer are supplied afterwards
     * through setCouponList and setRetailer, not through a Bundle.
     */
    public static FragmentScreenCheckoutSummary newInstance() {

        FragmentScreenCheckoutSummary fragment = new FragmentScreenCheckoutSummary();

        return fragment;

    }

    public FragmentScreenCheckoutSummary() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_screen_checkout_summary, container, false);

        vActionBar = (ViewActionBarChildGeneral) rootView.findViewById(R.id.v_action_bar);

        vActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        //findViewById
        rlContainerInstoreCode = (RelativeLayout)rootView.findViewById(R.id.barcode_container);

        // Confirm button: opens the confirmation screen in its success state, then records
        // activity code 303 with the current coupon's retailer id and the coupon count.
        vYeahItWork = rootView.findViewById(R.id.tv_confirm);
        vYeahItWork.setBackgroundColor(getResources().getColor(R.color.theme_red));
        vYeahItWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap takes effect only when DataManager.getDoubleClickButton() returns false.
                if(!DataManager.getDoubleClickButton()) {
                    gotoConfirmationScreen(true);
                    // The variable named couponId receives currentCoupon.getRetailerId(). It stays
                    // empty when no coupon is current, as with an empty list.
                    String couponId ="";
                    if(currentCoupon!=null){
                        couponId = currentCoupon.getRetailerId();
                    }
                    RegisterActivityManager.getObjInstance().addActivity("303", couponId, String.valueOf(couponList.size()));
                }
            }
        });

        // Follows the same flow as the confirm button, but calls gotoConfirmationScreen(false) and
        // records activity code 304.
        vNanItNotWork = rootView.findViewById(R.id.tv_didnt_work);
        vNanItNotWork.setBackgroundColor(getResources().getColor(R.color.theme_red));
        vNanItNotWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!DataManager.getDoubleClickButton()) {
                    gotoConfirmationScreen(false);
                    String couponId = "";
                    if (currentCoupon != null) {
                        couponId = currentCoupon.getRetailerId();
                    }
                    RegisterActivityManager.getObjInstance().addActivity("304", couponId, String.valueOf(couponList.size()));
                }
            }
        });

        rlContainerCheckoutSummaryCouponSlider = (RelativeLayout)rootView.findViewById(R.id.rl_container_checkout_summary_coupon_slider);
              bottomContainer = (RelativeLayout)rootView.findViewById(R.id.bottom_container);
        tvCouponName = (TextView)rootView.findViewById(R.id.tv_name_coupon);
        viewForBarcode = rootView.findViewById(R.id.has_barcode_container_view);
        viewForNoBarcode = rootView.findViewById(R.id.tv_no_barcode);
        ivInstoreBarcode = (ImageView) rootView.findViewById(R.id.iv_redeem_barcode);
        // Each tap toggles the barcode image based on isCode128: when the flag is true it draws
        // UPC_E and clears the flag, otherwise it draws CODE_128 and sets the flag. The flag flips
        // only if encoding throws nothing. When showBarCode runs for a coupon with a code, it sets
        // its own listener on this view, which takes the place of this one.
        ivInstoreBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isCode128) {
                    try {
                        // The bitmap spans the full screen width and is 60 dp tall, converted to
                        // pixels. A null result leaves the previous image in place.
                        Bitmap bitmap = CommonUtils.getObjInstance().encodeScannedBarcodeAsBitmap(currentCoupon.getInStoreCode(), BarcodeFormat.UPC_E, ScreenUtils.getObjInstance().getWidthOfScreen(), ScreenUtils.getObjInstance().getPixelFromDPI(60));
                        if (bitmap != null) {
                            ivInstoreBarcode.setImageBitmap(bitmap);
                        }
                        isCode128 = false;
                    }catch(Exception e){
                        new ShoplyBaseException().ShoplyBaseException(e);
                    }

                }else{
                    try {
                        Bitmap bitmap = CommonUtils.getObjInstance().encodeScannedBarcodeAsBitmap(currentCoupon.getInStoreCode(), BarcodeFormat.CODE_128, ScreenUtils.getObjInstance().getWidthOfScreen(), ScreenUtils.getObjInstance().getPixelFromDPI(60));
                        if (bitmap != null) {
                            ivInstoreBarcode.setImageBitmap(bitmap);
                        }
                        isCode128 = true;
                    } catch (Exception e) {
                        new ShoplyBaseException().ShoplyBaseException(e);
                    }
                }
            }
        });
        tvViewStoreCoupon = (TextView)rootView.findViewById(R.id.tv_view_store_coupon );

        // Records activity code 813 and fades in the store coupon image. The tap is guarded by the
        // same getDoubleClickButton check as the confirm buttons.
        tvViewStoreCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!DataManager.getDoubleClickButton()) {
                    RegisterActivityManager.getObjInstance().addActivity("813");
                    showViewStoreImageSlider();
                }

            }
        });

        vpCouponSlider = (ViewPodImageSlider)rootView.findViewById(R.id.view_coupon_image_slider);

        vpCouponSlider.setVisibility(View.GONE);

        // Closing the slider fades it out; page selection inside the slider is ignored.
        vpCouponSlider.setListener(new ImageSliderListener() {
            @Override
            public void closeHandler() {
                hideViewStoreImageSlider();
            }

            @Override
            public void onItemSelected(int position) {

            }
        });

        tvCouponNumber = (TextView) rootView.findViewById(R.id.tv_coupon_number);
        tvInstoreBarcode = (TextView) rootView.findViewById(R.id.tv_redeem_barcode);
        vpGiftCardInCheckout = (ViewPodCardInCheckout)rootView.findViewById(R.id.vp_gift_card_in_checkout);
        vpLoyaltyCardInCheckout = (ViewPodCardInCheckout)rootView.findViewById(R.id.vp_loyalty_card_in_checkout);

        vpCheckoutCouponSlider = (ViewPager)rootView.findViewById(R.id.pager);

        vpCheckoutCouponSlider.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                    // The loop walks i up to the selected position. For a position inside the
                    // list, it reaches i == position, stores it in pos and redraws that coupon
                    // once; with 3 coupons and position 2, i = 0 and 1 fall through and i = 2
                    // handles it. A position at or past the list size never matches and sends the
                    // pager back to page 0.
                    for (int i = 0; i < couponList.size(); i++){
                        if(i>=position){
                            pos = position;
                            onItemSelectedHandler(position);
                            break;
                        }else{
                            if(position+1>couponList.size()){

                                vpCheckoutCouponSlider.setCurrentItem(0);
                            }

                        }
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        prev_btn = (FrameLayout)rootView.findViewById(R.id.previous_btn);
        next_btn = (FrameLayout)rootView.findViewById(R.id.next_btn);
        // The previous arrow starts hidden because the pager opens on the first coupon.
        prev_btn.setVisibility(View.GONE);
        // The list size is read here, so setCouponList must be called before the view is created
        // for a single coupon to hide the next arrow. After that, onItemSelectedHandler keeps both
        // arrows in step.
        if(couponList.size() == 1){
            next_btn.setVisibility(View.GONE);
        }
        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousHandler();
            }
        });
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextHandler();
            }
        });


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Holds one image per coupon, its first non-sponsor image, in list order, so adapter page
        // i matches couponList index i.
        ArrayList<String> stringArray = new ArrayList<>();

        if(couponList != null){
            for(int i =0; i < couponList.size(); i++){
                VOShoplyCoupon couponItem = couponList.get(i);
                stringArray.add(couponItem.getFirstNonSponsorImage());

            }
        }

        // The coupon slider, bottom buttons and barcode area are shown only when at least one
        // coupon exists.
        if(stringArray.size() > 0){
            rlContainerCheckoutSummaryCouponSlider.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
            rlContainerInstoreCode.setVisibility(View.VISIBLE);
        }else{
            rlContainerCheckoutSummaryCouponSlider.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.GONE);
            rlContainerInstoreCode.setVisibility(View.GONE);
        }

        // Shows the label followed by a space and the coupon count; three coupons give the label
        // then 3.
        tvCouponNumber.setText(getResources().getString(R.string.screen_checkout_summary_coupon_number)+" "+ stringArray.size());

        String retaileName = new String();
        // The title comes from the first coupon's retailer name, else from the retailer's name,
        // and stays empty if neither is available. currentCoupon is set to the first coupon here.
        if(couponList !=null && couponList.size() >0 ){
            retaileName = couponList.get(0).getRetailerName();
            currentCoupon = couponList.get(0);
        }else if(retailer != null){
            retaileName = retailer.getRetailerName();
        }

        // Loads the loyalty and gift cards; this call also sets currentCoupon to the first coupon
        // again.
        refreshCardInCheckOut();

        if(currentCoupon != null){

            showBarCode(currentCoupon.getInStoreCode());

            // Snapped coupons get a fixed title; other coupons use their title, and a null title
            // becomes empty text.
            if(currentCoupon.isSnapCoupon()) {

                tvCouponName.setText("Snapped Coupon");

            }else{

                String couponTitle = currentCoupon.getTitle();
                if (couponTitle != null) {
                    tvCouponName.setText(couponTitle);
                } else {
                    tvCouponName.setText("");
                }

            }

            // The store coupon link shows only for coupons that are neither snapped nor circular
            // and have a non-blank retailer coupon image URL. onItemSelectedHandler applies the
            // same rule.
            if(currentCoupon.isSnapCoupon() || currentCoupon.isCircularCoupon()) {
                tvViewStoreCoupon.setVisibility(View.GONE);
            }else if(currentCoupon.getRetailerCouponImage() != null && currentCoupon.getRetailerCouponImage().trim().length() > 0) {
                tvViewStoreCoupon.setVisibility(View.VISIBLE);
            }else{
                tvViewStoreCoupon.setVisibility(View.GONE);
            }


            // The adapter is built only when a coupon exists, so an empty list leaves the pager
            // without an adapter.
            apdater = new AdapterImageSlider(ActivityMain.getActivityMain(), stringArray, true);
            vpCheckoutCouponSlider.setAdapter(apdater);

        }



        vActionBar.setActionBarTitle(retaileName);
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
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
    public void onStart() {
        super.onStart();

        // The receiver is registered in onStart and unregistered in onStop. This keeps one
        // registration per start and stops card refreshes while the fragment is stopped.
        IntentFilter intentCardAdded = new IntentFilter();
        intentCardAdded.addAction("INTENT_ADDED_CARD");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiverAddedCard, intentCardAdded);


    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiverAddedCard);

    }

    /**
     * To refresh after addition of card
     */
    BroadcastReceiver broadcastReceiverAddedCard = new BroadcastReceiver() {
        // Reloads the card pods whenever the card-added broadcast arrives; the intent's contents
        // are not read.
        @Override
        public void onReceive(Context context, Intent intent) {
                refreshCardInCheckOut();
        }
    };

    /**
     * Shows either the barcode view or the no-barcode view, then draws the barcode and installs
     * the tap-to-switch-format listener.
     */
    private void showBarCode(String inStoreCode) {
        //bar code

        boolean isShowBarCode = false;

        // No barcode is shown when the code is null, blank after trimming, or equal to "No code
        // required" ignoring case; for example, "  " shows the no-barcode view.
        if(inStoreCode == null || inStoreCode.trim().length() <=0 || inStoreCode.equalsIgnoreCase("No code required") ){
            isShowBarCode = false;
        }else{
            isShowBarCode = true;
        }

        int barCodeVisibleStatus = isShowBarCode ? View.VISIBLE : View.GONE;
        int noBarCodeVisibleStatus = isShowBarCode ? View.GONE : View.VISIBLE;

        viewForBarcode.setVisibility(barCodeVisibleStatus);
        viewForNoBarcode.setVisibility(noBarCodeVisibleStatus);


        if(isShowBarCode) {
            Bitmap bitmap = null;


            try {
                // Encodes currentCoupon.getInStoreCode(), which both callers also pass in as
                // inStoreCode. The first image drawn is always CODE_128, screen wide and 60 dp
                // tall.
                bitmap = CommonUtils.getObjInstance().encodeScannedBarcodeAsBitmap(currentCoupon.getInStoreCode(), BarcodeFormat.CODE_128, ScreenUtils.getObjInstance().getWidthOfScreen(), ScreenUtils.getObjInstance().getPixelFromDPI(60));
            }catch(Exception e){
                // Encoding errors are printed and recorded as activity 999 along with the full
                // stack trace text.
                e.printStackTrace();
                String ex = Log.getStackTraceString(e);
                RegisterActivityManager.getObjInstance().addActivity("999", ex);
            }
            // The code text under the barcode is updated only when a new bitmap was produced;
            // otherwise both the old image and the old text remain.
            if(bitmap!=null) {
                ivInstoreBarcode.setImageBitmap(bitmap);

                tvInstoreBarcode.setText(currentCoupon.getInStoreCode());
            }


            // Each tap flips between PDF_417 and CODE_128 using the inStoreSymbology field:
            // starting from CODE_128, the first tap draws PDF_417 and the next draws CODE_128. The
            // field is not reset per coupon, so the format of the first tap on a new coupon
            // follows the last tap on the previous one.
            ivInstoreBarcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Bitmap bitmap;
                        if (!inStoreSymbology.equals(BarcodeFormat.PDF_417)) {

                            bitmap = CommonUtils.getObjInstance().encodeScannedBarcodeAsBitmap(currentCoupon.getInStoreCode(), BarcodeFormat.PDF_417, ScreenUtils.getObjInstance().getWidthOfScreen(), ScreenUtils.getObjInstance().getPixelFromDPI(60));

                            inStoreSymbology = BarcodeFormat.PDF_417;


                        } else {

                            bitmap = CommonUtils.getObjInstance().encodeScannedBarcodeAsBitmap(currentCoupon.getInStoreCode(), BarcodeFormat.CODE_128, ScreenUtils.getObjInstance().getWidthOfScreen(), ScreenUtils.getObjInstance().getPixelFromDPI(60));

                            inStoreSymbology = BarcodeFormat.CODE_128;



                        }
                        // An exception during encoding skips both the stored format change and the
                        // image update.
                        ivInstoreBarcode.setImageBitmap(bitmap);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }




    }

    /**
     * To go next screen
     */
    private void gotoConfirmationScreen(boolean isCongrats){
        // isCongrats is true from the confirm button and false from the didn't-work button.
        NavigationManager.getObjInstance().navigateToConfirmationForCheckout(isCongrats);
    }

    /**
     * Toggle state read and flipped only by the barcode click listener set in onCreateView.
     */
    public boolean isCode128 = true;
    /**
     * Format last drawn by the click listener installed in showBarCode.
     */
    BarcodeFormat inStoreSymbology = BarcodeFormat.CODE_128;
    /**
     * Redraws the title, barcode, store link and arrows for the coupon at position, which must be
     * a valid index into couponList. It does nothing for a null or empty list.
     */
    private void onItemSelectedHandler(int position){
        if(couponList !=null && couponList.size() > 0){

            VOShoplyCoupon coupon =  couponList.get(position);


            currentCoupon = coupon;

            String couponTitle = currentCoupon.getTitle();

            if(currentCoupon.isSnapCoupon()) {

                tvCouponName.setText("Snapped Coupon");

            }else if (couponTitle != null) {

                tvCouponName.setText(couponTitle);

            } else {
                tvCouponName.setText("");

            }

            showBarCode(currentCoupon.getInStoreCode());

            if(currentCoupon.isSnapCoupon() || currentCoupon.isCircularCoupon()) {
                tvViewStoreCoupon.setVisibility(View.GONE);
            }else if(currentCoupon.getRetailerCouponImage() != null && currentCoupon.getRetailerCouponImage().trim().length() > 0) {
                tvViewStoreCoupon.setVisibility(View.VISIBLE);
            }else{
                tvViewStoreCoupon.setVisibility(View.GONE);
            }



            // The arrows follow the page: previous hides at index 0 and next hides at the last
            // index. With one coupon both hide; with three coupons at position 1 both show.
            if(position ==0){
                prev_btn.setVisibility(View.GONE);
            }else{
                prev_btn.setVisibility(View.VISIBLE);

            }
            if(position ==couponList.size()-1){
                next_btn.setVisibility(View.GONE);
            }else{
                next_btn.setVisibility(View.VISIBLE);

            }



        }
    }

    /**
     * Controller callback from the gift card pod; it navigates to the card screens, passing the
     * gift cards fragment name.
     */
    @Override
    public void onAddGiftCard() {
        NavigationManager.getObjInstance().navigateToMyCards("FragmentScreenGiftCards");
    }

    /**
     * Controller callback from the loyalty card pod; it navigates the same way, passing the
     * loyalty cards fragment name.
     */
    @Override
    public void onAddLoyaltyCard() {
        NavigationManager.getObjInstance().navigateToMyCards("FragmentScreenLoyaltyCards");
    }


    /**
     * To set the list of coupon details
     * @param couponList
     */
    public void setCouponList(List<VOShoplyCoupon> couponList){
        // Keeps a reference to the caller's list. Call this before the views are built, since
        // onCreateView and onActivityCreated both read the list.
        this.couponList = couponList;
    }

    /**
     * The retailer is used only when the coupon list is empty, for the title and the card queries.
     */
    public void setRetailer(VOShoplyRetailer retailer){
        this.retailer = retailer;
    }

    private void hideViewStoreImageSlider(){
        // Fades the slider from alpha 1 to 0 over 400 ms and sets it GONE only when the animation
        // ends, so it stays visible while fading.
        ObjectAnimator imageAnimatorFrom = ObjectAnimator.ofFloat(vpCouponSlider, "alpha", 1, 0);
        imageAnimatorFrom.setDuration(400);
        imageAnimatorFrom.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                vpCouponSlider.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        imageAnimatorFrom.start();
    }
    private void showViewStoreImageSlider(){
        // Shows the store coupon image alone in the slider. Visibility is set at once while alpha
        // animates from 0 to 1 over 400 ms. A null URL does nothing; the link that calls this is
        // already hidden for blank URLs.
        String couponImageUrl = currentCoupon.getRetailerCouponImage();
        if(couponImageUrl != null ){
            ObjectAnimator imageAnimatorFrom = ObjectAnimator.ofFloat(vpCouponSlider, "alpha", 0, 1);
            imageAnimatorFrom.setDuration(400);
            imageAnimatorFrom.start();

            vpCouponSlider.setVisibility(View.VISIBLE);
           ArrayList<String> stringArray = new ArrayList<>();
            stringArray.add(couponImageUrl);
            vpCouponSlider.setImageList(stringArray, true, false);
        }

    }



    private void showViewStoreImageCouponSlider(){

        // Fades the slider in the same way as the store image, then loads the coupon's own images
        // with isCover true.
        ObjectAnimator imageAnimatorFrom = ObjectAnimator.ofFloat(vpCouponSlider, "alpha", 0, 1);
        imageAnimatorFrom.setDuration(400);
        imageAnimatorFrom.start();

        vpCouponSlider.setVisibility(View.VISIBLE);
        onAnimationCompleteForImageSlider(true);



    }

    private void onAnimationCompleteForImageSlider(boolean isCover){

            // Snapped coupons show every non-sponsor image. Other coupons with more than one skip
            // the first; four images show indices 1 to 3. Otherwise the coupon image list is used.
            if(currentCoupon.isSnapCoupon()) {
                vpCouponSlider.setImageList(currentCoupon.getNonSponsorImageList(), true, isCover);
            }else if(currentCoupon.getNonSponsorImageList().size() > 1){
                vpCouponSlider.setImageList(currentCoupon.getNonSponsorImageList().subList(1,currentCoupon.getNonSponsorImageList().size() ), true, isCover);
            }else {

                List<String> couponImageList = currentCoupon.getCouponImageList();
                vpCouponSlider.setImageList(couponImageList, true, isCover);

            }



    }

    /**
     * To refresh and set the cards in checkout
     */
    private void refreshCardInCheckOut(){
        // Loads the user's saved loyalty and gift cards for the retailer into the two pods. The
        // retailer id and name come from the first coupon, else from the retailer. This also sets
        // currentCoupon back to the first coupon.
        Cursor cursor, cursorGift;

        String retailerId = new String();
        String retailerName = new String();
        if(couponList !=null && couponList.size() >0 ){
            retailerId = couponList.get(0).getRetailerId();
            retailerName = couponList.get(0).getRetailerName();

            currentCoupon = couponList.get(0);
        }else if(retailer != null){
            retailerId = retailer.getRetailerId();
            retailerName = retailer.getRetailerName();
        }

        // For the create-your-own retailer id, the queries also require cardName to equal the
        // retailer name; other retailers match on retailer id and card type only.
        if(retailerId.equalsIgnoreCase(VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID)){

            // Query loyalty cards from UserProfileCard using the retailerId, cardType and cardName as selection, if no card is associated for the respective retailer, an empty view is shown
            cursor = ActivityMain.getActivityMain().getContentResolver().query(DataContract.UserProfileCardEntry.USER_PROFILE_CARD_CONTENT_URI,
                    null,
                    "cardRetailerId =? AND cardType = ? AND cardName = ? ",
                    new String[]{retailerId, "Loyalty", retailerName},
                    null);
            // Every matching row becomes a card. The pod receives the first card as the shown
            // card, the full list and index 0. With no rows, it receives a null card and an empty
            // list.
            ArrayList<VOShoplyCard> loyaltyCardsList = new ArrayList<>();
            VOShoplyCard voShoplyLoyaltyCard;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    voShoplyLoyaltyCard = new VOShoplyCard(cursor);
                    loyaltyCardsList.add(voShoplyLoyaltyCard);

                } while (cursor.moveToNext());
                vpLoyaltyCardInCheckout.setData(this, loyaltyCardsList.get(0), "Loyalty", loyaltyCardsList, 0);


            } else {
                vpLoyaltyCardInCheckout.setData(FragmentScreenCheckoutSummary.this, null, "Loyalty", loyaltyCardsList, 0);
            }
            // The cursor is closed after its rows are copied into cards, whether or not any
            // matched.
            if (cursor != null) {
                cursor.close();
            }
            // Query gift cards from UserProfileCard using the retailerId, cardType and cardName as selection, if no card is associated for the respective retailer, an empty view is shown
            cursorGift = getActivity().getContentResolver().query(DataContract.UserProfileCardEntry.USER_PROFILE_CARD_CONTENT_URI,
                    null,
                    "cardRetailerId =? AND cardType = ? AND cardName = ? ",
                    new String[]{retailerId, "Gift", retailerName},
                    null);
            ArrayList<VOShoplyCard> giftCardList = new ArrayList<>();
            VOShoplyCard voShoplyGiftCard;
            if (cursorGift != null && cursorGift.moveToFirst()) {
                do {
                    voShoplyGiftCard = new VOShoplyCard(cursorGift);
                    giftCardList.add(voShoplyGiftCard);
                } while (cursorGift.moveToNext());
                vpGiftCardInCheckout.setData(this, giftCardList.get(0), "Gift", giftCardList, 0);

            } else {
                vpGiftCardInCheckout.setData(FragmentScreenCheckoutSummary.this, null, "Gift", giftCardList, 0);
            }
            if (cursorGift != null) {
                cursorGift.close();
            }

        }else{

            // Query loyalty cards from UserProfileCard using the retailerId and cardType as selection, if no card is associated for the respective retailer, an empty view is shown
            cursor = ActivityMain.getActivityMain().getContentResolver().query(DataContract.UserProfileCardEntry.USER_PROFILE_CARD_CONTENT_URI,
                    null,
                    "cardRetailerId =? AND cardType = ?",
                    new String[]{retailerId, "Loyalty"},
                    null);
            // Same row-to-card handling and cursor closing as in the create-your-own branch above.
            ArrayList<VOShoplyCard> loyaltyCardsList = new ArrayList<>();
            VOShoplyCard voShoplyLoyaltyCard;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    voShoplyLoyaltyCard = new VOShoplyCard(cursor);
                    loyaltyCardsList.add(voShoplyLoyaltyCard);

                } while (cursor.moveToNext());
                vpLoyaltyCardInCheckout.setData(this, loyaltyCardsList.get(0), "Loyalty", loyaltyCardsList, 0);


            } else {
                vpLoyaltyCardInCheckout.setData(FragmentScreenCheckoutSummary.this, null, "Loyalty", loyaltyCardsList, 0);
            }
            if (cursor != null) {
                cursor.close();
            }
            // Query gift cards from UserProfileCard using the retailerId and cardType as selection, if no card is associated for the respective retailer, an empty view is shown
            cursorGift = getActivity().getContentResolver().query(DataContract.UserProfileCardEntry.USER_PROFILE_CARD_CONTENT_URI,
                    null,
                    "cardRetailerId =? AND cardType = ?",
                    new String[]{retailerId, "Gift"},
                    null);
            ArrayList<VOShoplyCard> giftCardList = new ArrayList<>();
            VOShoplyCard voShoplyGiftCard;
            if (cursorGift != null && cursorGift.moveToFirst()) {
                do {
                    voShoplyGiftCard = new VOShoplyCard(cursorGift);
                    giftCardList.add(voShoplyGiftCard);
                } while (cursorGift.moveToNext());
                vpGiftCardInCheckout.setData(this, giftCardList.get(0), "Gift", giftCardList, 0);

            } else {
                vpGiftCardInCheckout.setData(FragmentScreenCheckoutSummary.this, null, "Gift", giftCardList, 0);
            }
            if (cursorGift != null) {
                cursorGift.close();
            }

        }
    }
    /**
     * Moves one page forward from pos and stops at the last coupon; with three coupons, pos 2 does
     * nothing. onPageSelected then updates pos and redraws the screen.
     */
    private void nextHandler() {
        if(couponList !=null) {
            if (pos < couponList.size() - 1) {
                vpCheckoutCouponSlider.setCurrentItem(pos + 1);
            }
        }
    }
    /**
     * Moves one page back from pos and stops at page 0, leaving the pager's page listener to
     * update pos and the screen.
     */
    private void previousHandler() {
        if(couponList !=null) {
            if (pos > 0) {
                vpCheckoutCouponSlider.setCurrentItem(pos - 1);
            }
        }
    }




}
