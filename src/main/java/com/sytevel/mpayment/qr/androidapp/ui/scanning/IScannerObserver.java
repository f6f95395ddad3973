/*
 * Callbacks a scanner host uses to report scanner start, decoded QR text and errors.
 */
package com.sytevel.mpayment.qr.androidapp.ui.scanning;

public interface IScannerObserver {
	public abstract void onScannerStarted();
	public abstract void onScannerDecode(String qrCode);
	public abstract void onScannerError(int errorCode, String errorMessage);
}
