// Stand-in for com.mirasense.scanditsdk.ScanditSDKAutoAdjustingBarcodePicker, the Scandit camera
// barcode picker view. There is no camera here: the view starts and stops scanning, keeps its
// symbology and torch settings, and its overlay keeps the listeners. It never makes up a scan.
package com.mirasense.scanditsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.mirasense.scanditsdk.interfaces.ScanditSDK;
import com.mirasense.scanditsdk.interfaces.ScanditSDKOverlay;

import java.util.HashSet;
import java.util.Set;

public class ScanditSDKAutoAdjustingBarcodePicker extends FrameLayout implements ScanditSDK {

    private final ScanditSDKOverlay mOverlay = new ScanditSDKOverlay();
    private final Set<String> mEnabledSymbologies = new HashSet<String>();
    private boolean mScanning;
    private boolean mTorchOn;

    /**
     * The app key is a vendor licence key and is not needed here; cameraFacing picks the camera.
     */
    public ScanditSDKAutoAdjustingBarcodePicker(Activity activity, String appKey, int cameraFacing) {
        // Both arguments are dropped: no camera is chosen by cameraFacing, unlike the SDK, where
        // it selects the front or back camera and the key is checked as a licence.
        super(activity);
    }

    @Override
    public void startScanning() {
        mScanning = true;
    }

    @Override
    public void stopScanning() {
        mScanning = false;
    }

    /**
     * True between startScanning and stopScanning.
     */
    public boolean isScanning() {
        return mScanning;
    }

    @Override
    public ScanditSDKOverlay getOverlayView() {
        return mOverlay;
    }

    public void switchTorchOn(boolean on) {
        mTorchOn = on;
    }

    public void setEan13AndUpc12Enabled(boolean enabled) {
        setSymbologyEnabled("EAN13_UPC12", enabled);
    }

    public void setEan8Enabled(boolean enabled) {
        setSymbologyEnabled("EAN8", enabled);
    }

    public void setUpceEnabled(boolean enabled) {
        setSymbologyEnabled("UPCE", enabled);
    }

    public void setCode39Enabled(boolean enabled) {
        setSymbologyEnabled("CODE39", enabled);
    }

    public void setCode93Enabled(boolean enabled) {
        setSymbologyEnabled("CODE93", enabled);
    }

    public void setCode128Enabled(boolean enabled) {
        setSymbologyEnabled("CODE128", enabled);
    }

    public void setItfEnabled(boolean enabled) {
        setSymbologyEnabled("ITF", enabled);
    }

    public void setMsiPlesseyEnabled(boolean enabled) {
        setSymbologyEnabled("MSI_PLESSEY", enabled);
    }

    public void setGS1DataBarEnabled(boolean enabled) {
        setSymbologyEnabled("GS1_DATABAR", enabled);
    }

    public void setGS1DataBarExpandedEnabled(boolean enabled) {
        setSymbologyEnabled("GS1_DATABAR_EXPANDED", enabled);
    }

    public void setCodabarEnabled(boolean enabled) {
        setSymbologyEnabled("CODABAR", enabled);
    }

    public void setQrEnabled(boolean enabled) {
        setSymbologyEnabled("QR", enabled);
    }

    public void setDataMatrixEnabled(boolean enabled) {
        setSymbologyEnabled("DATA_MATRIX", enabled);
    }

    public void setPdf417Enabled(boolean enabled) {
        setSymbologyEnabled("PDF417", enabled);
    }

    private void setSymbologyEnabled(String symbology, boolean enabled) {
        if (enabled) {
            mEnabledSymbologies.add(symbology);
        } else {
            mEnabledSymbologies.remove(symbology);
        }
    }
}
