/*
 * Wraps the scanner SDK in a FrameLayout that holds a full-size PreviewView. setScannerEnabled
 * records the wanted state and posts cameraStatusRunnable, which restarts or stops the SDK on the
 * view's thread. SDK callbacks (OnDecode, OnError) are passed on to every registered
 * IScannerObserver.
 */
package com.sytevel.mpayment.qr.androidapp.ui.scanning;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma.PreviewView;
import com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma.SDK;
import com.sytevel.mpayment.qr.androidapp.utils.StatisticsUtil;

import java.util.HashSet;
import java.util.Set;

public class ScannerView extends FrameLayout implements SDK.Observer {
	
	private static final Logger logger = Logger.getLogger(ScannerView.class);
	
	PreviewView previewView;
	Activity activity;
	/**
	 * Read only when the posted runnable runs, so the last value set before it runs decides the
	 * camera state.
	 */
	private boolean scanningRequested = false;
	
	private SDK sdk;

	/**
	 * A set, so registering an observer twice has no effect and notification order is undefined.
	 */
	private Set<IScannerObserver> observers = new HashSet<IScannerObserver>();

	/**
	 * Each constructor casts context to Activity, so the view must be inflated or created from an
	 * Activity.
	 */
	public ScannerView(Context context) {
		super(context);
		initializeScanner((Activity) context);
	}
	
	public ScannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeScanner((Activity) context);
	}
	
	public ScannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeScanner((Activity) context);
	}

	private void initializeScanner(final Activity _context) {
		this.activity = _context;
		long time = System.currentTimeMillis();
		sdk = new SDK(_context, this);
		previewView = new PreviewView(_context, sdk);
		addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		logger.debug("initializeScanner ms=" + (System.currentTimeMillis() - time));
		// When the license is invalid, it is acquired and a stat row is logged whose start and end
		// times are equal.
		if (!sdk.IsLicenseValid()) {
			logger.debug("Acquiring License");
			sdk.AcquireLicense();
			time = System.currentTimeMillis();
			StatisticsUtil.addStatRow("SCANNER_LICENSE_ACQUIRED", time,
			        time, null, null, null, activity);
		}
	}
	
	public void setScannerEnabled(boolean enable) {
		scanningRequested = enable;
		logger.debug("request received to set scanner mode to " + scanningRequested);
		// Each call queues another run. Every run reads the current flag, so back-to-back calls
		// end in the latest requested state.
		ScannerView.this.post(cameraStatusRunnable);
    }
	
	public void autoFocus() {
		if (sdk != null) {
			sdk.AutoFocus();
		}
	}
	
	public void fireOnScannerDecode(String qrCode) {
		for (IScannerObserver o : observers) {
			o.onScannerDecode(qrCode);
		}
	}

	public void fireOnScannerError(int errorCode, String errorMessage) {
		for (IScannerObserver o : observers) {
			o.onScannerError(errorCode, errorMessage);
		}
	}

	public void fireOnScannerStarted() {
		// The view is made visible before observers are told that scanning started.
		setVisibility(View.VISIBLE);
		for (IScannerObserver o : observers) {
			o.onScannerStarted();
		}
	}
	
	public boolean registerObserver(IScannerObserver observer) {
		return observers.add(observer);
	}

	public boolean unregisterObserver(IScannerObserver observer) {
		return observers.remove(observer);
	}

	@Override
  public void OnDecode(int type, int mode, byte[] content) {
		// The bytes are decoded with the platform default charset.
		String qrCode = new String(content);
		fireOnScannerDecode(qrCode);
  }
	
	@Override
	public void OnError(int code) {
		// 0 means no error
		if (code == 0) return;
		// The camera is stopped only while the SDK reports scanning. Observers always get the
		// nonzero code with an empty message.
		if (sdk.IsScanning()) {
			stopCamera();
		}
		fireOnScannerError(code, "");
  }
	
	Runnable cameraStatusRunnable = new Runnable() {
    @Override
    public void run() {
      logger.debug("onLayout - width=" + previewWidth + ", height=" + previewHeight);
      if (sdk == null) {
        logger.debug("onLayout - sdk is null");
      } else {
        logger.debug("changing camera state to " + scanningRequested);
        if (scanningRequested) {
    			long time;
          time = System.currentTimeMillis();
          // Any running scan is stopped first, so a repeated enable restarts scanning instead of
          // stacking sessions.
          stopCamera();
          sdk.startScanning(SDK.Decode_QR, SDK.Flash_Off, 60);
          previewView.setScanner(sdk);
          logger.debug("startScanningInViewGroup ms=" + (System.currentTimeMillis() - time));
          // Runs right after startScanning returns, not when the first frame arrives.
          fireOnScannerStarted();
        } else if (!scanningRequested) {
        	long time;
          time = System.currentTimeMillis();
          stopCamera();
          logger.debug("stopScanning ms=" + (System.currentTimeMillis() - time));
        }
      }
    }
  };
	int previewWidth;
	int previewHeight;
	
	public void stopCamera() {
		logger.debug("Stopping camera");
		// There is no null check; sdk is assigned in initializeScanner, which every constructor
		// calls.
		sdk.Stop();
	}
}
