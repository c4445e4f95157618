// Stand-in for com.mirasense.scanditsdk.interfaces.ScanditSDK, the Scandit barcode scanner
// interface: start and stop scanning, and reach the overlay that holds the result listeners.
package com.mirasense.scanditsdk.interfaces;

public interface ScanditSDK {

    void startScanning();

    void stopScanning();

    ScanditSDKOverlay getOverlayView();
}
