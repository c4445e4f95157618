// Stand-in for com.mirasense.scanditsdk.interfaces.ScanditSDKListener, the Scandit result
// callbacks. A scan reaches the app only through this listener, on the UI thread.
package com.mirasense.scanditsdk.interfaces;

public interface ScanditSDKListener {

    void didScanBarcode(String barcode, String symbology);

    void didCancel();

    void didManualSearch(String entry);
}
