/*
 * Lets the user photograph a coupon's front and back with the shared CameraManager preview, and
 * scan its barcode with a Scandit picker placed into a frame container. Three tabs choose an index
 * (0 front, 1 back, 2 barcode) that addresses pathCoupon, the tab views and the tick views alike.
 * Switching tabs swaps the camera and the scanner, with a 1500 ms delay. onCreate builds the
 * arrays and the picker, onCreateView binds views and starts the camera, and onActivityCreated
 * restores ticks and registers the scan listener. onResume and onPause restart or release
 * whichever device isSnapping selects, and Next hands the paths and barcode to NavigationManager.
 */
package com.renraro.shoplys.fragments.screens;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.mirasense.scanditsdk.ScanditSDKAutoAdjustingBarcodePicker;
import com.mirasense.scanditsdk.interfaces.ScanditSDK;
import com.mirasense.scanditsdk.interfaces.ScanditSDKListener;
import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.utils.CameraManager;
import com.renraro.shoplys.utils.CameraManagerCallback;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ScreenUtils;
import com.renraro.shoplys.utils.ShoplyBaseException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * This fragment contains frame to snap a coupon.
 */
public class FragmentScreenSnapCoupon extends Fragment {

    public static final String TAG = "FragmentScreenSnapCoupon";

    private static final String SNAP_COUPON_STATE_PREFIX = "SNAP_COUPON_STATE_PREFIX";

    /**
     * Holds the picker view while the barcode tab is active; it is hidden again whenever the
     * camera preview returns or the screen pauses.
     */
    private FrameLayout flBarcodeScannerContainer;
    private View rootView;
    private RelativeLayout rlRootSnapCoupon;
    private ImageView ivCloseSnapCoupon;
    private ImageView ivSnappedCoupon;
    private ImageView ivCouponPreview;
    private ImageView ivScannedBarcode;
    private TextView tvScannedBarcode;
    private RelativeLayout rlContainerScannedBarcode;
    /**
     * Camera preview surface given to CameraManager in initCameraResource; it is hidden whenever
     * the barcode scanner owns the screen.
     */
    private SurfaceView svSnapCoupon = null;

    // this text view is the next button.
    // it should be hidden when front coupon image is not snapped.
    private AbbeyRoadTextView tvSnapCouponNext;
    // it's for which tab is selected.
    // 0 -> coupon's front
    // 1 -> coupon's back
    // 2 -> coupon's barcode
    private int selectedCouponIndex = 0;
    // coupon list of coupon's path(front/back/barcode).
    private String[] pathCoupon = null;

    /**
     * Tab views indexed like selectedCouponIndex; clearSnapCouponCameraControlSelection is always
     * called before one is selected, so at most one shows as selected.
     */
    private AbbeyRoadTextView[] tvSnapCouponCameraControl;
    /**
     * A tick becomes visible once its slot has content: indexes 0 and 1 after a photo is saved,
     * index 2 after a barcode is scanned.
     */
    private ImageView[] ivSnapCouponCameraControlTick;
    /**
     * Created once per fragment instance in onCreate, so it outlives view recreation and is moved
     * between containers rather than rebuilt.
     */
    private ScanditSDKAutoAdjustingBarcodePicker picker;
    /**
     * Same object as picker, assigned only in onActivityCreated; every call through this field
     * relies on that having run first.
     */
    private ScanditSDK barcodePicker;
    /**
     * Read from application resources when the class is initialised, so ApplicationShoply's
     * context must already be available at that point.
     */
    private static final String scanditSdkAppKey =
            ApplicationShoply.getShoplyContext().getString(R.string.scandit_key);
    private static final String SNAPPED_COUPON_PATH = "/Shoply";
    private MediaScannerConnection msConn;
    /**
     * barcodeNum and barcodeFormat are cleared in onCreateView, set by didScanBarcode and passed
     * on by Next; while either is null, showBarcode does nothing.
     */
    private String barcodeNum;
    private String barcodeFormat;
    /**
     * Registered on the picker's overlay in onActivityCreated; it receives scan results and cancel
     * events.
     */
    private ScanditSDKListener scanditSDKListener = new ScanditSDKListener() {
        @Override
        public void didManualSearch(String s) {

        }

        @Override
        public void didCancel() {
            // Stop the scanner
            barcodePicker.stopScanning();
        }

        @Override
        public void didScanBarcode(String value, String format) {
            // extract the scanned barcode, dropping control characters
            String result = "";
            // Keeps only characters whose code is above 30. For example, a value holding the GS1
            // group separator (29) between "0123" and "45" comes out as "012345"; space (32) and
            // 31 are kept.
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) > 30) {
                    result += (value.charAt(i));
                }
            }
            barcodeFormat = format;
            barcodeNum = result;
            // Slot 2 has no file path; its tick is driven by the scan result instead.
            ivSnapCouponCameraControlTick[2].setVisibility(View.VISIBLE);
            // stop the scanner
            barcodePicker.stopScanning();
            // after barcode was scanned, show rl_container_scanned_barcode.
            showBarcode(barcodeFormat, barcodeNum);
        }
    };

    /**
     * Turns the scanner's format string into a ZXing BarcodeFormat and re-renders the number as an
     * image, as wide as the screen and 60 dp tall converted to pixels. Only when that bitmap
     * exists does it show the result panel, turn the torch off and hide the scanner. A null input
     * or a failed encode leaves the screen unchanged, and the exception is only printed.
     */
    private void showBarcode(String barCodeFormat, String barCodeNumber) {
        if (barCodeFormat == null || barCodeNumber == null) {
            return;
        }

        int mLogoWidth = ScreenUtils.getObjInstance().getWidthOfScreen();
        int mLogoHeight = ScreenUtils.getObjInstance().getPixelFromDPI(60);

        Bitmap encodedBitmap = null;
        try {
            BarcodeFormat encodedFormat = CommonUtils.getObjInstance().convertBarcodeToCorrectString(barCodeFormat);
            encodedBitmap = CommonUtils.getObjInstance().encodeScannedBarcodeAsBitmap(barCodeNumber, encodedFormat, mLogoWidth, mLogoHeight);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (encodedBitmap != null) {
            rlContainerScannedBarcode.setVisibility(View.VISIBLE);
            ivScannedBarcode.setImageBitmap(encodedBitmap);
            tvScannedBarcode.setText(barCodeNumber);
            picker.switchTorchOn(false);
            flBarcodeScannerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the front and back tabs. It leaves scanner mode, detaches and stops the picker,
     * covers the switch with the progress view, and schedules the camera restart. It then selects
     * the tab and previews any photo already stored for that slot.
     */
    private View.OnClickListener snapCouponCameraControlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isSnapping = false;
            rlContainerScannedBarcode.setVisibility(View.GONE);
            // An Android view with a parent cannot be added to another ViewGroup, so the picker is
            // detached here to allow a later addView.
            if (picker.getParent() != null) {
                ViewGroup parent = (ViewGroup) picker.getParent();
                parent.removeView(picker);
            }
            flBarcodeScannerContainer.setVisibility(View.GONE);
            barcodePicker.stopScanning();
            ActivityMain.getActivityMain().showProgressView(true);
            Handler handler = new Handler();
            // The camera restarts after 1500 ms, once the scanner has stopped; the progress view
            // covers that gap and is hidden in the same runnable. A screen left meanwhile gets
            // its camera from onResume instead.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (isResumed())
                        CameraManager.getObjInstance().startCamera();
                    svSnapCoupon.setVisibility(View.VISIBLE);
                    ActivityMain.getActivityMain().showProgressView(false);
                }
            }, 1500);
            // An id matching no case leaves selectedCouponIndex unchanged, so the previous tab is
            // re-selected.
            switch (v.getId()) {
                case R.id.tv_snap_coupon_front:
                    selectedCouponIndex = 0;
                    break;
                case R.id.tv_snap_coupon_back:
                    selectedCouponIndex = 1;
                    break;
                case R.id.tv_snap_coupon_barcode:
                    selectedCouponIndex = 2;
                    break;
            }
            clearSnapCouponCameraControlSelection();
            tvSnapCouponCameraControl[selectedCouponIndex].setSelected(true);

            // With no stored path the preview is not touched and keeps whatever image it last
            // showed.
            if (pathCoupon[selectedCouponIndex] != null) {
                try {
                    // BitmapFactory returns null for a file it cannot decode, which clears the
                    // preview instead of throwing.
                    Bitmap myBitmap = BitmapFactory.decodeFile(new File(pathCoupon[selectedCouponIndex]).getAbsolutePath());
                    ivCouponPreview.setImageBitmap(myBitmap);
                } catch (Exception ex) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    ex.printStackTrace(pw);
                    // The stack trace text is recorded through RegisterActivityManager rather than
                    // rethrown, so the tab switch still completes.
                    RegisterActivityManager.getObjInstance().addActivity("999", sw.toString());
                }
            }
        }
    };

    /**
     * True while the barcode tab is active. onResume uses it to choose between scanner and camera,
     * and it is reset by the front/back tabs and by onDestroyView.
     */
    private boolean isSnapping = false;

    /**
     * Allocates the three-slot arrays and configures the picker once. pathCoupon therefore
     * survives a view being destroyed and recreated while the fragment instance lives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvSnapCouponCameraControl = new AbbeyRoadTextView[3];
        ivSnapCouponCameraControlTick = new ImageView[3];
        pathCoupon = new String[3];
        picker = new ScanditSDKAutoAdjustingBarcodePicker(ActivityMain.getActivityMain(),
                scanditSdkAppKey, 0);
        picker.setEan13AndUpc12Enabled(true);
        picker.setEan8Enabled(true);
        picker.setUpceEnabled(true);
        picker.setCode39Enabled(true);
        picker.setCode93Enabled(true);
        picker.setCode128Enabled(true);
        picker.setItfEnabled(true);
        picker.setMsiPlesseyEnabled(true);
        picker.setGS1DataBarEnabled(true);
        picker.setGS1DataBarExpandedEnabled(true);
        picker.setCodabarEnabled(true);
        picker.setQrEnabled(true);
        picker.setDataMatrixEnabled(true);
        picker.setPdf417Enabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts with no barcode, although photo paths kept in pathCoupon remain and
        // are restored in onActivityCreated.
        barcodeNum = null;
        barcodeFormat = null;
        rootView = inflater.inflate(R.layout.fragment_screen_snap_coupon, container, false);
        ivCouponPreview = (ImageView) rootView.findViewById(R.id.iv_snap_coupon_preview);
        ivScannedBarcode = (ImageView) rootView.findViewById(R.id.iv_scanned_barcode);
        tvScannedBarcode = (TextView) rootView.findViewById(R.id.tv_scanned_barcode);
        rlContainerScannedBarcode = (RelativeLayout) rootView.findViewById(R.id.rl_container_scanned_barcode);
        // Must come after inflation because it looks up the surface in rootView; it starts the
        // camera preview at once.
        initCameraResource();
        ivSnappedCoupon = (ImageView) rootView.findViewById(R.id.iv_snap_coupon);
        ivSnappedCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the barcode tab this button does nothing; only the front and back slots take
                // photos.
                if (selectedCouponIndex == 0
                        || selectedCouponIndex == 1) {
                    // The UI work is posted with runOnUiThread because view changes must run on
                    // the main thread. The file save and path assignment happen before that post,
                    // in the callback itself.
                    CameraManager.getObjInstance().takePicture(new CameraManagerCallback() {
                        @Override
                        public void onPictureTaken(final Bitmap pictureTaken) {
                            File rootDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + SNAPPED_COUPON_PATH);
                            rootDirectory.mkdirs();
                            String fileName = rootDirectory.getAbsolutePath()
                                    + "/ShoplySnappedCoupon_" + selectedCouponIndex + "_" + new Date().getTime() + ".jpg";
                            CameraManager.getObjInstance().saveBitmap(pictureTaken, fileName);
                            pathCoupon[selectedCouponIndex] = fileName;
                            ActivityMain.getActivityMain().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivSnapCouponCameraControlTick[selectedCouponIndex].setVisibility(View.VISIBLE);
                                    try {
                                        // The preview always decodes the front slot. If the back
                                        // is snapped before the front, new File(null) throws a
                                        // NullPointerException, which goes to ShoplyBaseException,
                                        // and the preview keeps its old image.
                                        Bitmap myBitmap = BitmapFactory.decodeFile(new File(pathCoupon[0]).getAbsolutePath());
                                        ivCouponPreview.setImageBitmap(myBitmap);
                                    } catch (Exception ex) {
                                        new ShoplyBaseException().ShoplyBaseException(ex);
                                    }
                                    // After the front is captured the tab advances to the back
                                    // automatically; snapping the back leaves the tab where it is.
                                    if (selectedCouponIndex == 0) {
                                        selectedCouponIndex = 1;
                                        clearSnapCouponCameraControlSelection();
                                        tvSnapCouponCameraControl[selectedCouponIndex].setSelected(true);
                                    }
                                    // Next is offered only once a front photo exists, whatever the
                                    // state of the back and barcode slots.
                                    if (pathCoupon[0] == null) {
                                        tvSnapCouponNext.setVisibility(View.INVISIBLE);
                                    } else {
                                        tvSnapCouponNext.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
        tvSnapCouponCameraControl[0] = (AbbeyRoadTextView) rootView.findViewById(R.id.tv_snap_coupon_front);
        tvSnapCouponCameraControl[0].setOnClickListener(snapCouponCameraControlListener);

        tvSnapCouponCameraControl[1] = (AbbeyRoadTextView) rootView.findViewById(R.id.tv_snap_coupon_back);
        tvSnapCouponCameraControl[1].setOnClickListener(snapCouponCameraControlListener);

        tvSnapCouponCameraControl[2] = (AbbeyRoadTextView) rootView.findViewById(R.id.tv_snap_coupon_barcode);
        // Enters scanner mode: it marks isSnapping, selects tab 2, and stops the camera and its
        // surface straight away. After 1500 ms it moves the picker into the container and starts
        // scanning, but only if the fragment is still resumed.
        tvSnapCouponCameraControl[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlContainerScannedBarcode.setVisibility(View.GONE);
                isSnapping = true;
                selectedCouponIndex = 2;
                clearSnapCouponCameraControlSelection();
                tvSnapCouponCameraControl[selectedCouponIndex].setSelected(true);
                CameraManager.getObjInstance().stopCamera();
                svSnapCoupon.setVisibility(View.GONE);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (picker.getParent() != null) {
                            ViewGroup parent = (ViewGroup) picker.getParent();
                            parent.removeView(picker);
                        }
                        flBarcodeScannerContainer.setVisibility(View.VISIBLE);
                        flBarcodeScannerContainer.addView(picker);
                        // A screen left meanwhile starts scanning from onResume instead.
                        if (isResumed())
                            barcodePicker.startScanning();
                    }
                }, 1500);
            }
        });

        ivSnapCouponCameraControlTick[0] = (ImageView) rootView.findViewById(R.id.iv_snap_coupon_front_tick);
        ivSnapCouponCameraControlTick[1] = (ImageView) rootView.findViewById(R.id.iv_snap_coupon_back_tick);
        ivSnapCouponCameraControlTick[2] = (ImageView) rootView.findViewById(R.id.iv_snap_coupon_barcode_tick);

        ivCloseSnapCoupon = (ImageView) rootView.findViewById(R.id.iv_snap_coupon_close);
        ivCloseSnapCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.getActivityMain().onBackPressed();
            }
        });

        tvSnapCouponNext = (AbbeyRoadTextView) rootView.findViewById(R.id.tv_snap_coupon_next);
        // Starts hidden. The capture callback and onActivityCreated show it again when
        // pathCoupon[0] is set.
        tvSnapCouponNext.setVisibility(View.INVISIBLE);
        tvSnapCouponNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns the torch off before leaving, since the picker object outlives this
                // screen's view.
                picker.switchTorchOn(false);
                NavigationManager.getObjInstance()
                        .navigateToSaveSnappedCoupon(pathCoupon, barcodeFormat, barcodeNum);
            }
        });

        rlRootSnapCoupon = (RelativeLayout) rootView.findViewById(R.id.rl_root_snap_coupon);
        // Without this listener, taps on empty parts of the root layout would fall through to
        // views underneath the fragment.
        rlRootSnapCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume clicks so they don't reach the views underneath.
            }
        });
        // The container is only needed by click handlers, showBarcode and the lifecycle methods,
        // all of which run after onCreateView returns.
        initBarcodeScannerResource();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The slots are checked from 2 down to 0, so the lowest filled index wins. For example,
        // back and barcode present with no front gives 1. With no slot filled, -1 falls back to
        // the front tab.
        int selectedType = -1;
        String tempPath;
        if (pathCoupon[2] != null) {
            selectedType = 2;
            tempPath = pathCoupon[2];
            ivSnapCouponCameraControlTick[2].setVisibility(View.VISIBLE);
        }
        if (pathCoupon[1] != null) {
            selectedType = 1;
            tempPath = pathCoupon[1];
            ivSnapCouponCameraControlTick[1].setVisibility(View.VISIBLE);
        }
        if (pathCoupon[0] != null) {
            selectedType = 0;
            tempPath = pathCoupon[0];
            ivSnapCouponCameraControlTick[0].setVisibility(View.VISIBLE);
            tvSnapCouponNext.setVisibility(View.VISIBLE);
        }
        clearSnapCouponCameraControlSelection();
        if (selectedType != -1) {
            try {
                // Decodes the front slot whichever tab was chosen. With only back or barcode
                // present this throws on the null path, and the error is handed to
                // ShoplyBaseException.
                Bitmap myBitmap = BitmapFactory.decodeFile(new File(pathCoupon[0]).getAbsolutePath());
                ivCouponPreview.setImageBitmap(myBitmap);
            } catch (Exception ex) {
                new ShoplyBaseException().ShoplyBaseException(ex);
            }
            selectedCouponIndex = selectedType;
            tvSnapCouponCameraControl[selectedCouponIndex].setSelected(true);
        } else {
            selectedCouponIndex = 0;
            tvSnapCouponCameraControl[selectedCouponIndex].setSelected(true);
        }
        // Wires the overlay here so the scan listener is in place before onResume may start
        // scanning. The search bar is hidden, and a beep plays on each scan.
        barcodePicker = picker;
        barcodePicker.getOverlayView().addListener(scanditSDKListener);
        barcodePicker.getOverlayView().showSearchBar(false);
        barcodePicker.getOverlayView().setBeepEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Resumes whichever device the active tab needs, undoing releaseResources from the last
        // onPause.
        if (isSnapping) {
            barcodePicker.startScanning();
            flBarcodeScannerContainer.setVisibility(View.VISIBLE);
        } else {
            CameraManager.getObjInstance().startCamera();
            svSnapCoupon.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    /**
     * Releases camera and scanner together so neither keeps the camera while the screen is not in
     * front.
     */
    @Override
    public void onPause() {
        releaseResources();
        super.onPause();
    }

    /**
     * Stops both devices unconditionally; stopping the one that is not running is part of the
     * normal path.
     */
    private void releaseResources() {
        CameraManager.getObjInstance().stopCamera();
        svSnapCoupon.setVisibility(View.GONE);
        barcodePicker.stopScanning();
        flBarcodeScannerContainer.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view therefore starts in camera mode, matching the front or back tab that
        // onActivityCreated selects.
        isSnapping = false;
    }

    /**
     * Called before every setSelected(true) so exactly one tab is highlighted.
     */
    private void clearSnapCouponCameraControlSelection() {
        tvSnapCouponCameraControl[0].setSelected(false);
        tvSnapCouponCameraControl[1].setSelected(false);
        tvSnapCouponCameraControl[2].setSelected(false);
    }

    private void initCameraResource() {
        // Binds the surface to the shared CameraManager before starting it; the preview needs that
        // surface to draw into.
        svSnapCoupon = (SurfaceView) rootView.findViewById(R.id.sv_snap_coupon_camera);
        CameraManager.getObjInstance().setSurfaceView(svSnapCoupon);
        CameraManager.getObjInstance().startCamera();
    }

    private void initBarcodeScannerResource() {
        flBarcodeScannerContainer = (FrameLayout) rootView.findViewById(R.id.fl_barcode_scanner_container);
    }

    /**
     * Takes no arguments; all state is built in the lifecycle methods and kept in fields.
     */
    public static FragmentScreenSnapCoupon newInstance() {
        return new FragmentScreenSnapCoupon();
    }
}
