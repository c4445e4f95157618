package com.renraro.shoplys.utils.listeners;

/**
 * Callback for starting the barcode scanner from the card detail screen.
 */
public interface ListenerCardDetailController {

	/**
	 * Asks the host to open the barcode scanner.
	 */
	public void startScanditBarcodeScanner();
}
