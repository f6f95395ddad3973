/*
 * Wraps a scanning SDK object behind the QRScanner interface, so callers start, stop and query QR
 * scanning without touching the SDK directly. Each start method makes the SDK if needed, asks it
 * for QR codes with the flash off and the given timeout, and places the returned view group on
 * screen. SDK results come back through the inner ObserverAdapter, which forwards decoded text or
 * an error description to the caller's Observer. The adapter stops an active scan before reporting
 * an error, so callers see the scan already stopped.
 */
package com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.scanning.AimView;
import com.sytevel.mpayment.qr.androidapp.ui.scanning.QRScanner;

/**
 * Holds one SDK instance for its lifetime, created in the constructor; every start method reuses
 * it and sends its results to the adapter built from the constructor's callback.
 */
public class i_nigma_QRSCanner_pro implements QRScanner {
	
	private static final Logger logger = Logger.getLogger(i_nigma_QRSCanner_pro.class);
	private SDK sdk = null;	
	private AimView aimview = null;
	
	public i_nigma_QRSCanner_pro(Activity parent, Observer callBack)
	{

		sdk = new SDK(parent, new ObserverAdapter(callBack));
        
		
	}
	@Override
	public void startScanning(Activity parent, Observer callBack, int timeoutInSeconds, boolean error) {

		logger.debug("Start Scanning");
		if (sdk == null)
			sdk = new SDK(parent, new ObserverAdapter(callBack));
		
		// The preview covers the full display width and all but 50 pixels of its height.
		Rect rect = getPreviewRectangle(parent);
		
		// The same barcode type and flash mode are passed by all three start methods, so a change
		// here has to be repeated in the other two.
		ViewGroup mainView = sdk.StartScanning (rect,
												SDK.Decode_QR, 							//BarcodeType
												SDK.Flash_Off,							//FlashMode
												timeoutInSeconds);		
		
		 // The aim overlay is added on top of the SDK's view, and the combined group then replaces
		 // the whole activity content; if the SDK returns null the screen is left as it was.
		 if (mainView != null)
		 {
			 aimview = new AimView(parent, error);
			 aimview.SetPreviewRect(rect);
			 
			 mainView.addView(aimview);
			 aimview.setVisibility(View.VISIBLE);			
			 parent.setContentView (mainView); 
		 }

	}

	@Override
	public void startScanningInViewGroup(Activity parent, Observer callBack, ViewGroup viewGroup, int timeoutInSeconds, boolean error) {
									
		logger.debug("Start Scanning");
		if (sdk == null)
			sdk = new SDK(parent, new ObserverAdapter(callBack));
		
		// Uses the group's measured size, so calling this before the group has been laid out gives
		// a 0×0 preview rectangle.
		Rect rect = new Rect (0, 0, viewGroup.getMeasuredWidth(), viewGroup.getMeasuredHeight());
		
		ViewGroup mainView = sdk.StartScanning (rect,
												SDK.Decode_QR, 							//BarcodeType
												SDK.Flash_Off,							//FlashMode
												timeoutInSeconds);		
		
		 if (mainView != null) {
			 // Unlike startScanning, no AimView is added and the activity content is not replaced;
			 // the SDK view becomes a child of the caller's group.
			 viewGroup.addView(mainView);
		 }
	}
	
	@Override
	public void startScanningInViewGroup(Activity parent, Observer callBack, ViewGroup viewGroup, Rect rect, int timeoutInSeconds, boolean error) {
									
		logger.debug("Start Scanning");
		if (sdk == null)
			sdk = new SDK(parent, new ObserverAdapter(callBack));
			
		// The caller's rectangle is passed to the SDK unchanged.
		ViewGroup mainView = sdk.StartScanning (rect,
												SDK.Decode_QR, 							//BarcodeType
												SDK.Flash_Off,							//FlashMode
												timeoutInSeconds);		
		
		 if (mainView != null) {
			 viewGroup.addView(mainView);
		 }
	}
	
	/**
	 * Reads the default display size in pixels and trims 50 from the height; for example, 720×1280
	 * gives Rect(0, 0, 720, 1230).
	 */
	public Rect getPreviewRectangle(Activity parent) {
		WindowManager wm = (WindowManager) parent.getApplication().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		logger.debug("W: "+w+", H: "+h);
		return new Rect (0, 0, w, h - 50);
	}

	@Override
	public boolean isScanning() {
		
		return sdk.IsScanning();
		
	}
	
	  /**
	   * Turns SDK callbacks into calls on the QRScanner Observer, mapping integer error codes to
	   * text and decoded bytes to a String.
	   */
	  private final class ObserverAdapter implements SDK.Observer { 
	        private final Observer observer; 
	        private ObserverAdapter(Observer observer) { 
	            this.observer = observer;	          
	        }
	        
	        @Override
	        public void  OnError (int error) { 
	        	
	        	// A no-error code is dropped here, so the observer never hears about it.
	        	if (error == Error_NoError) {	
	        		return;
	        	}
	        	
	        	String  pErrorDescription;
	            // Unknown codes get an empty description but are still passed on with their
	            // original number.
	            switch (error) {
		            case Error_CameraCanNotBeOpened :	pErrorDescription = "Error_CameraCanNotBeOpened"; break;           
		            case Error_ScaningTimeouted :	pErrorDescription = "Error_ScaningTimeouted"; break;               
		            case Error_LicenseNotAcquired :	pErrorDescription = "Error_LicenseNotAcquired"; break;  
		            case Error_GeneralError :	pErrorDescription = "Error_GeneralError"; break;
		            case Error_APIError :	pErrorDescription = "Internal Error: SDK can not be activated"; break; 
		            default :																pErrorDescription = ""; break;
	            }
	           
	            // Stops the scan through the outer class before notifying, so the observer is
	            // called with scanning already ended.
	            if (isScanning()) {
	            	stopScanning();
	            }

	            logger.debug(" DecodeError :" + pErrorDescription); 
	            observer.onScannerError(error, pErrorDescription);
	          }   
	           
	          @Override
	          public void  OnDecode(int aBarcodeType, int aBarcodeMode, byte[] pBarcodeValue) {
	        	// Bytes are decoded with the platform default charset, and the whole array is used.
	 	        observer.onScannerDecode(new String (pBarcodeValue));
	   }    
	}
	
	@Override
	public boolean isLicenseValid () {		
		return (boolean) sdk.IsLicenseValid();		
	}
	
	@Override
	public boolean isLicenseTemporarilyValid () {
		return sdk.IsLicenseTemporarilyValid();
	}
	
	
	@Override
	public void acquireLicense() {
		if (sdk != null) {
			sdk.AcquireLicense();
		}
	}
	
	@Override
	public void closeScanner() {
		if (sdk != null) {
			sdk.Close();
		}
	}
	
	@Override
	public void stopScanning() {

		if (sdk != null)
			sdk.Stop();
		
	}
	
	
	@Override
	public void autoFocus() {
		sdk.AutoFocus();
	}
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		
	}

}
