package com.sytevel.mpayment.qr.androidapp.ui.scanning;

import android.app.Activity;
import android.hardware.Camera;

import com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma.i_nigma_QRSCanner_pro;

/**
 * Returns an implementation of {@link QRScanner}.
 */
@Deprecated
public class QRScannerFactory {
	/**
	 * Returns an i-nigma implementation of {@link QRScanner}, whatever the
	 * value of {@code runningInEmulator}.
	 */
	public static QRScanner getScanner(final boolean runningInEmulator,
			Activity context, QRScanner.Observer observer) {
			// The flag is ignored, so an emulator also gets the camera-backed scanner.
			return new i_nigma_QRSCanner_pro(context, observer);
	}
	
	/**
	 * @return if the device has a camera available
	 */
	private static boolean deviceHasCamera() {
		// Opening the camera is the probe: if open throws, no usable camera is assumed; if it
		// succeeds, it is released at once so other code can open it.
		try {
			Camera mCameraDevice = Camera.open();
			mCameraDevice.release();
		} catch (RuntimeException e) {
			return false;
		}
		return true;
	}
}
