/*
 * Implements QRScanner with no camera: startScanning hands one hard-coded string straight to the
 * observer on the caller's thread, and every other method is a no-op or a constant. Both license
 * checks always succeed.
 */
package com.sytevel.mpayment.qr.androidapp.ui.scanning;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.ViewGroup;

/**
 * A {@link QRScanner} implementation that doesn't really scan but returns a
 * fixed code instead, useful for testing
 * 
 */
public class ReadFromFileScanner implements QRScanner {
	/**
	 * The timeout and background arguments are ignored, and decode is reported before this method
	 * returns.
	 */
	public void startScanning(Activity context, Observer observer, int timeout, boolean background) {
		final String code = "00460000300002010";
		observer.onScannerDecode(code);
	}
	
	public void stopScanning() {
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	public boolean isScanning() {
		// Stays false even right after startScanning, since no scanning state is kept.
		return false;
	}
	
	public void autoFocus() {
	}
	
	@Override
  public boolean isLicenseValid() 
  {
	  return true;
  }

  @Override
  public boolean isLicenseTemporarilyValid() 
  {
	  return true;
  }

  @Override
  public void acquireLicense() 
  {
  }

  @Override
  public void closeScanner() 
  {
  }

  /**
   * Neither view-group variant reports anything to the observer.
   */
  @Override
  public void startScanningInViewGroup(Activity context, Observer observer,
  		ViewGroup target, int timeout, boolean background) 
  {
  }

  @Override
  public void startScanningInViewGroup(Activity context, Observer observer,
  		ViewGroup target, Rect rectangleToScan, int timeout, boolean background) 
  {
  }
}
