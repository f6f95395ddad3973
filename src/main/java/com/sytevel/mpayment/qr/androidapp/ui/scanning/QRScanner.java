package com.sytevel.mpayment.qr.androidapp.ui.scanning;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.ViewGroup;

/**
 * Contract for a QR scanner; one scan session runs from a start call until stopScanning or
 * closeScanner, and results reach the Observer passed to the start call.
 */
public interface QRScanner {
	
	/**
	 * A class that observes stuff happening in the scanner
	 * 
	 * @see QRScanner
	 */
	public interface Observer {
		/**
		 * Called on an error
		 */
		public void onScannerError(int code, String message);
		/**
		 * When a barcode is successfully decoded
		 */
		public void onScannerDecode(String code);
	}
	
	/**
	 * Scan for QR codes without a target view group
	 */
	public void startScanning(Activity context, Observer observer, int timeout,
			boolean background);
	
	/**
	 * Show a preview of the camera and scan for QR codes
	 * 
	 * @param context
	 *            the context where the scanning is occurring
	 * @param observer
	 *            who will be notified of successful scans
	 * @param target
	 *            where the preview of the camera will show
	 * @param timeout
	 *            the scanning timeout
	 * @param background
	 *            scanner specific flag
	 */
	public void startScanningInViewGroup(Activity context, Observer observer,
			ViewGroup target, int timeout, boolean background);
	
	/**
	 * Show a preview of the camera and scan for QR codes in the given
	 * rectangle
	 * 
	 * @param context
	 *            the context where the scanning is occurring
	 * @param observer
	 *            who will be notified of successful scans
	 * @param target
	 *            where the preview of the camera will show
	 * @param rectangleToScan
	 *            the rectangle in the camera preview that will be scanned
	 * @param timeout
	 *            the scanning timeout
	 * @param background
	 *            scanner specific flag
	 */
	public void startScanningInViewGroup(Activity context, Observer observer,
			ViewGroup target, Rect rectangleToScan, int timeout,
			boolean background);
	
	/**
	 * To be called from the hosting {@link Activity}
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	
	/**
	 * @return if the scanning has been started and not stopped
	 */
	public boolean isScanning();
	
	/**
	 * Tell the scanner to focus
	 */
	public void autoFocus();
	
	/**
	 * Stops scanning
	 */
	public void stopScanning();
	
	/**
	 * Closes the scanner
	 */
	public void closeScanner();
	
	/**
	 * @return if the license is valid
	 */
	public boolean isLicenseValid();
	
	/**
	 * This will check if license is valid or if it is still in the grace period
	 */
	public boolean isLicenseTemporarilyValid();
	
	/**
	 * Acquires the license
	 */
	public void acquireLicense();
}
