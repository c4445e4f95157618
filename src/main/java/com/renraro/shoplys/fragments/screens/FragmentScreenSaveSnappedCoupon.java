/*
 * Lets the user save a snapped coupon: image paths and an optional barcode arrive as fragment
 * arguments, and the screen shows square thumbnails, a barcode image, a retailer autocomplete and
 * an expiry-date picker overlay. newInstance packs the arguments, onCreate unpacks them into
 * fields, onCreateView builds the views and thumbnails from couponPaths, and onActivityCreated
 * fills the retailer adapter and draws the barcode. The save button runs saveSnappedCoupon, which
 * checks the retailer and date, builds one coupon, logs an activity and hands the coupon to
 * DataManager. The retailer list and barcode fields are shared between these steps.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarChildGeneral;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.network.NetworkResponseHandler;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.InAppMessageManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ScreenUtils;
import com.renraro.shoplys.utils.ShoplyBaseException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FragmentScreenSaveSnappedCoupon extends Fragment {

    private ViewActionBarChildGeneral vActionBar;
    private File couponFolder;

    /**
     * Argument keys shared by newInstance and onCreate; each value is written and read under the
     * same key, so renaming one side alone drops that argument.
     */
    private static final String SNAPPED_COUPON_PATH = "SNAPPED_COUPON_PATH";
    private static final String SNAPPED_COUPON_BARCODE_FORMAT = "SNAPPED_COUPON_BARCODE_FORMAT";
    private static final String SNAPPED_COUPON_BARCODE_NUM = "SNAPPED_COUPON_BARCODE_NUM";

    private RelativeLayout rlRootSaveSnapCoupon;
    private AutoCompleteTextView etRetailer;
    private EditText etDescription;
    private ImageView ivSnappedCouponFront;
    private ImageView ivSnappedCouponBack;
    /**
     * Slot 0 holds the front image path and slot 1 the back; either may be null, which hides that
     * thumbnail and leaves the path out of the saved image list.
     */
    private String couponPaths[];

    /**
     * Loaded in onActivityCreated and used twice: for the autocomplete names and for matching the
     * typed name back to a retailer on save.
     */
    private List<VOShoplyRetailer> retailerList;
    private TextView tvExpireDate;
    /**
     * Overlay holding the date picker; tapping tvExpireDate shows it and tapping Done hides it
     * again.
     */
    private RelativeLayout rlContainerExpireDate;
    private DatePicker dpExpireDate;
    private TextView tvExpireDateDone;
    private AbbeyRoadTextView tvSaveCoupon;


    private static final int NEARME_RETAILER_LOADER_ID = 5;

    private ImageView ivBarcode;
    private TextView tvBarcodeNum;
    /**
     * Both stay null when the arguments lack them; the barcode is drawn only if both are set,
     * while barcodeNum is stored as the in-store code on save even when null.
     */
    private String barcodeFormat, barcodeNum;


    /**
     * The arguments Bundle is kept by the framework when it recreates the fragment, so the values
     * are not lost on recreation. The paths array needs at least two slots, since onCreateView and
     * saveSnappedCoupon read index 0 and 1.
     */
    public static FragmentScreenSaveSnappedCoupon newInstance(String[] paths,String barcodeformat,String barcodenum) {
        FragmentScreenSaveSnappedCoupon fragment = new FragmentScreenSaveSnappedCoupon();
        Bundle args = new Bundle();
        args.putStringArray(SNAPPED_COUPON_PATH, paths);
        args.putString(SNAPPED_COUPON_BARCODE_FORMAT, barcodeformat);
        args.putString(SNAPPED_COUPON_BARCODE_NUM,barcodenum);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentScreenSaveSnappedCoupon() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        couponFolder = new File(Environment.getExternalStorageDirectory(), "ShoplyCoupons");
        Bundle bundle = getArguments();
        // Without arguments every field below stays null.
        if (bundle != null) {
            couponPaths = bundle.getStringArray(SNAPPED_COUPON_PATH);
            barcodeFormat = bundle.getString(SNAPPED_COUPON_BARCODE_FORMAT,null);
            barcodeNum  = bundle.getString(SNAPPED_COUPON_BARCODE_NUM,null);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_screen_save_snapped_coupon, container, false);

        rlRootSaveSnapCoupon = (RelativeLayout)v.findViewById(R.id.rl_root_save_snap_coupon);
        // An empty listener still makes the view clickable, so taps on the background are consumed
        // here instead of reaching views beneath this fragment; the action bar below gets the same
        // treatment.
        rlRootSaveSnapCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        vActionBar = (ViewActionBarChildGeneral)v.findViewById(R.id.v_action_bar);
        vActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });




        /* Coupons */
        int couponwidth = (ApplicationShoply.getDisplayMetrics().widthPixels);
        // Each thumbnail takes half the screen width less 9 pixels, used as both height and width,
        // so the images are square: a 1080-pixel display gives (1080 - 9) / 2 = 535, with integer
        // division dropping the half pixel.
        couponwidth = (couponwidth - 9 )/2;

        ivSnappedCouponFront = (ImageView) v.findViewById(R.id.iv_snapped_coupon_front);
        ivSnappedCouponFront.getLayoutParams().height = couponwidth;
        ivSnappedCouponFront.getLayoutParams().width = couponwidth;
        // GONE rather than INVISIBLE, so a missing side takes no space in the layout.
        if(couponPaths[0]!=null){
            ivSnappedCouponFront.setVisibility(View.VISIBLE);
            // The file is decoded with a sample size chosen from the view bounds set above.
            Bitmap myBitmap = decodeSampledBitmap(new File(couponPaths[0]).getAbsolutePath(), couponwidth);
            ivSnappedCouponFront.setImageBitmap(myBitmap);
        }else {
            ivSnappedCouponFront.setVisibility(View.GONE);
        }

        ivSnappedCouponBack = (ImageView) v.findViewById(R.id.iv_snapped_coupon_back);
        ivSnappedCouponBack.getLayoutParams().height = couponwidth;
        ivSnappedCouponBack.getLayoutParams().width = couponwidth;
        if(couponPaths[1]!=null){
            ivSnappedCouponBack.setVisibility(View.VISIBLE);
            Bitmap myBitmap = decodeSampledBitmap(new File(couponPaths[1]).getAbsolutePath(), couponwidth);
            ivSnappedCouponBack.setImageBitmap(myBitmap);
        }else {
            ivSnappedCouponBack.setVisibility(View.GONE);
        }





        tvSaveCoupon = (AbbeyRoadTextView)v.findViewById(R.id.tv_save_coupon);
        tvSaveCoupon.setBackgroundColor(getResources().getColor(R.color.theme_red));
        tvSaveCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSnappedCoupon();
            }
        });

        etRetailer = (AutoCompleteTextView) v.findViewById(R.id.et_retailer_name);
        // Suggestions start after the first typed character.
        etRetailer.setThreshold(1);
        etDescription = (EditText) v.findViewById(R.id.et_description);
        ivBarcode = (ImageView)v.findViewById(R.id.iv_barcode);
        tvBarcodeNum = (TextView)v.findViewById(R.id.tv_coupon_number);


        tvExpireDate = (TextView) v.findViewById(R.id.tv_expire_date);
        tvExpireDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden from both fields before the overlay slides in, so it
                // cannot cover the picker.
                CommonUtils.getObjInstance().hideSoftKeyboard(etRetailer);
                CommonUtils.getObjInstance().hideSoftKeyboard(etDescription);
                rlContainerExpireDate.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enter_vertical));
                rlContainerExpireDate.setVisibility(View.VISIBLE);
            }
        });

        rlContainerExpireDate = (RelativeLayout) v.findViewById(R.id.rl_container_expire_date);

        // Returning true consumes every touch on the overlay, so taps cannot reach the form fields
        // behind it while the picker is open.
        rlContainerExpireDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        dpExpireDate = (DatePicker) v.findViewById(R.id.dp_expire_date);

        // Dates before the minimum cannot be picked; setting it one second before now keeps the
        // current day selectable.
        dpExpireDate.setMinDate((new Date()).getTime() - 1000);

        dpExpireDate.setCalendarViewShown(false);

        tvExpireDateDone = (TextView) v.findViewById(R.id.tv_expire_date_done);
        tvExpireDateDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlContainerExpireDate.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.exit_vertical));
                rlContainerExpireDate.setVisibility(View.GONE);

                // DatePicker months are zero-based, hence the + 1: month index 2 and day 5 give
                // "03-05-" followed by the year, in month-day-year order.
                String expireDate = String.format("%02d", dpExpireDate.getMonth() + 1) + "-" +
                        String.format("%02d", dpExpireDate.getDayOfMonth()) + "-" +
                        String.format("%02d", dpExpireDate.getYear());

                // Replacing the label text is what lets saving go ahead, because saveSnappedCoupon
                // rejects a label that still reads "Expiry Date"; the black colour marks it as
                // chosen.
                tvExpireDate.setText(expireDate);
                tvExpireDate.setTextColor(getResources().getColor(android.R.color.black));
            }
        });

        return v;
    }

    /**
     * Runs after onCreateView, so every view field assigned there is available here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        vActionBar.setActionBarTitle(getString(R.string.actionbar_save_snapped_coupon));
        retailerList = DataManager.getObjInstance().getRetailerMaster();

        // The adapter shows the names taken from the same retailerList that the save step
        // searches.
        List<String> retailerNameList = VOShoplyRetailer.getRetailerNameList(retailerList);
        ArrayAdapter<String> retailerNameAutoCompleteAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, retailerNameList);
        etRetailer.setAdapter(retailerNameAutoCompleteAdapter);

        // Barcode views start hidden and are shown only when encoding yields a bitmap, so any
        // failure leaves them hidden.
        ivBarcode.setVisibility(View.GONE);
        tvBarcodeNum.setVisibility(View.GONE);

        Log.d("FragmentScreenSaveSnappedCoupon"," "+barcodeFormat+"/ "+barcodeNum);



        if(barcodeFormat!=null && barcodeNum!=null){
            // Width of your screen
            int widthScreen =  ScreenUtils.getObjInstance().getWidthOfScreen();

            // converting any dp from screen to corresponding pixel value required by the width
            int height = ScreenUtils.getObjInstance().getPixelFromDPI(60f);

            Bitmap result = null;

            try {
                // The stored format string is turned into a ZXing BarcodeFormat before encoding;
                // any exception from either call goes to ShoplyBaseException and leaves result
                // null.
                BarcodeFormat format = CommonUtils.getObjInstance().convertBarcodeToCorrectString(barcodeFormat);
                result = CommonUtils.getObjInstance().encodeScannedBarcodeAsBitmap(barcodeNum, format,widthScreen,height);
            } catch (Exception e) {
                new ShoplyBaseException().ShoplyBaseException(e);
            }

            if(result!=null){
                ivBarcode.setImageBitmap(result);
                ivBarcode.setVisibility(View.VISIBLE);

                tvBarcodeNum.setText(barcodeNum);
                tvBarcodeNum.setVisibility(View.VISIBLE);
            }

        }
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
    public void onStop() {
        // Hides the keyboard from both fields so it does not stay open once the screen stops.
        CommonUtils.getObjInstance().hideSoftKeyboard(etRetailer);
        CommonUtils.getObjInstance().hideSoftKeyboard(etDescription);
        super.onStop();
    }

    /**
     * Shows the progress view before checking input; both rejection branches turn it off again
     * after showing their message.
     */
    private void saveSnappedCoupon() {
        ActivityMain.getActivityMain().showProgressView(true);
        final String retailerName = etRetailer.getText().toString();

        final String description = etDescription.getText().toString();
        // A name that is empty or only whitespace is rejected; the message text is looked up by a
        // numeric type.
        if(retailerName.trim().equalsIgnoreCase("")){
            String msg = LanguageExperienceManager.getObjInstance().getMsgByType(27);
            InAppMessageManager.getObjInstance().showConfirmDialogMessage(msg, "", "OK",  "",false, new InAppMessageManager.DialogController() {
                @Override
                public void onClickYes() {
                }

                @Override
                public void onClickNo() {

                }
            });
            ActivityMain.getActivityMain().showProgressView(false);
        }else if(tvExpireDate.getText().toString().equalsIgnoreCase("Expiry Date")){
            String msg = LanguageExperienceManager.getObjInstance().getMsgByType(36);
            InAppMessageManager.getObjInstance().showConfirmDialogMessage(msg, "", "OK", "", false, new InAppMessageManager.DialogController() {
                @Override
                public void onClickYes() {

                }
                @Override
                public void onClickNo() {

                }
            });

            ActivityMain.getActivityMain().showProgressView(false);

        } else {

            Calendar calendar = Calendar.getInstance();
            // The Calendar starts at the current moment and only year, month and day are replaced,
            // so the expiry keeps the current time of day, which the formatter below writes as
            // HH:mm:ss.
            calendar.set(dpExpireDate.getYear(), dpExpireDate.getMonth(), dpExpireDate.getDayOfMonth());
            final Date expireDate = calendar.getTime();

            // A typed name that matches no known retailer becomes a user-created retailer with
            // that name.
            VOShoplyRetailer selectedRetailer = VOShoplyRetailer.getRetaierByName(retailerName, retailerList);
            if (selectedRetailer == null) {
                selectedRetailer = VOShoplyRetailer.createYourOwnRetailer(retailerName);
            }

            // Only non-null paths are added, front before back, so the list has zero, one or two
            // entries.
            List<String> couponImageList = new ArrayList<String>();
            if(couponPaths[0]!=null){
                couponImageList.add(couponPaths[0]);
            }
            if(couponPaths[1]!=null){
                couponImageList.add(couponPaths[1]);
            }

            String descriptionForCoupon;

            if(description!=null){
                descriptionForCoupon = description;
            }else{
                descriptionForCoupon = "";
            }
            final VOShoplyCoupon snappedCoupon = VOShoplyCoupon.newSnapCoupon(selectedRetailer.getRetailerId(),
                    selectedRetailer.getRetailerName(), couponImageList, descriptionForCoupon, expireDate);

            // barcodeNum may be null here when no barcode was passed in.
            snappedCoupon.setInStoreCode(barcodeNum);


            // The save call takes a list, so the single coupon is wrapped in one.
            List<VOShoplyCoupon> snappedCouponList = new ArrayList<VOShoplyCoupon>();
            snappedCouponList.add(snappedCoupon);

            // "HH" is the 24-hour clock field. The formatter uses the device's default locale and
            // time zone.
            String DATE_FORMAT_REGISTER = "yyyy-MM-dd'T'HH:mm:ss";
            SimpleDateFormat regActvy = new SimpleDateFormat(DATE_FORMAT_REGISTER);

            // Own retailers ("999999") are registered without a retailer name
            RegisterActivityManager.getObjInstance().addActivity(
                    "805",
                    snappedCoupon.getRetailerId(),
                    snappedCoupon.getDescription(),
                    regActvy.format(expireDate),
                    VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID.equals(snappedCoupon.getRetailerId()) ? "" : snappedCoupon.getRetailerName()
            );

            // On success the screen returns to the favourite coupons and, for a listed retailer,
            // that retailer's coupon count is raised by one in place; coupons under the
            // own-retailer id change no count, and onFail does nothing.
            DataManager.getObjInstance().saveSnappedCoupon(snappedCouponList, new NetworkResponseHandler() {
                @Override
                public void onSuccess(JSONObject successResponse) {
                    NavigationManager.getObjInstance().navigateBackToFavouriteCoupons();

                    if (!snappedCoupon.getRetailerId().equalsIgnoreCase(VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID)) {
                        VOShoplyRetailer retailer = DataManager.getObjInstance().getRetailerById(snappedCoupon.getRetailerId());
                        retailer.setCouponCount(retailer.getCouponCount() + 1);
                    }
                }

                @Override
                public void onFail() {
                }
            });
        }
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
     * A first pass with inJustDecodeBounds reads only the image size. The sample size then doubles
     * while both halved sides stay at least reqSize, and a second pass decodes at that size. A
     * 4000 x 3000 photo with reqSize 535 goes 1 → 2 (1500) → 4 (750) and stops at 8 (375 < 535),
     * decoding about 1000 x 750. A reqSize of zero or less keeps sample size 1, and if the size
     * cannot be read the loop does not run.
     */
    private static Bitmap decodeSampledBitmap(String path, int reqSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (reqSize > 0 && options.outWidth / (inSampleSize * 2) >= reqSize
                && options.outHeight / (inSampleSize * 2) >= reqSize) {
            inSampleSize *= 2;
        }
        // The flag must be cleared, or the second decode would again return no pixels.
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
