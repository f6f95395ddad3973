/*
 * Drives barcode scanning by tying a CEngine decoder to a CCamera, a PreviewView, a CHttp license
 * download and a shared WatchDog. StartScanning builds and returns a FrameLayout with its own
 * preview, while startScanning starts only the camera and QR decoding and takes its preview size
 * from OnSurfaceChanged. Each ready frame goes from OnCameraEvent through HandleFrame to
 * DecodeSymbol, and OnDecodingResults either hands a found symbol to the observer or asks the
 * camera for the next frame. State is guarded by the static sync lock, which CHttp also takes, and
 * errors reach the observer on separate threads.
 */
package com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.threegvision.products.inigma_sdk_pro.sdk_pro.engine.CEngine;

public class SDK implements CCamera.Observer, PreviewView.Observer, CHttp.Observer, CEngine.Observer, WatchDog.Observer {
	
	private static final Logger logger = Logger.getLogger(SDK.class);

	/**
	 * 
	 * SDK Events API
	 * 
	 */

	public interface Observer {
		
		int Type_Unknown = 			0;
		int Type_EAN8 = 			1;
		int Type_EAN13 = 			2;
		int Type_EAN128 = 			3;
		int Type_QR = 				4;
		int Type_DataMatrix = 		5;
		int Type_EAN39 = 			6;
		int Type_PDF417 =			7;
		int Type_NW7 = 				8;
		int Type_I2OF5 = 			9;
		int Type_GS1 = 				10;
		int Type_MICRO_QR =			11;

		int Mode_NOFUNC = 			0;
		int Mode_FUNC1 = 			1;
		int Mode_FUNC2 = 			2;

		int Error_NoError = 		0;
		int Error_CameraCanNotBeOpened = -1;
		int Error_ScaningTimeouted = -2;
		int Error_LicenseNotAcquired = -3;
		int Error_SecurityError = -4;
		int Error_GeneralError = -5;
		int Error_APIError = -6;

		void OnDecode(int type, int mode, byte content[]);
		void OnError(int errcode);
	};

	/**
	 * 
	 * SDK Decode types flags
	 * 
	 */

	public final static int /*unsigned long */		Decode_EAN8 = 			0x00000001;		// for enabling support for EAN8
	public final static int /*unsigned long */		Decode_EAN13 = 			0x00000002;		// for enabling support for EAN13
	public final static int /*unsigned long */		Decode_EAN128 = 		0x00000004;		// for enabling support for EAN128
	public final static int /*unsigned long */		Decode_QR = 			0x00000008;		// for enabling support for QR
	public final static int /*unsigned long */		Decode_DataMatrix = 	0x00000010;		// for enabling support for DataMatrix
	public final static int /*unsigned long */		Decode_EAN39 =			0x00000020;		// for enabling support for EAN39
	public final static int /*unsigned long */		Decode_PDF = 			0x00000040;		// for enabling supprt for PDF417
	public final static int /*unsigned long */		Decode_NW7 =			0x00000080;		// for enabling supprt for NW7
	public final static int /*unsigned long */		Decode_I2OF5 =			0x00000100;		// for enabling supprt for I2OF5
	public final static int /*unsigned long */		Decode_GS1 =			0x00000200;		// for enabling supprt for GS1
	public final static int /*unsigned long */		Decode_MICRO_QR =		0x00000400;		// for enabling support for MicroQR
	public final static int /*unsigned long */		Decode_BlackOnWhite =	0x00001000;		// for enabling support for inverted symbols (white on black) 

	public final static int /*unsigned long */		Flash_Off = 			0x00000000;
	public final static int /*unsigned long */		Flash_On = 				0x00000001;
	public final static int /*unsigned long */		Flash_Auto =			0x00000002;

	public enum DecodeParameters { 
									  	TWO_OF_5_CHECKSUM_DIGIT,
										TWO_OF_5_MIN_CODELENGTH,
										TWO_OF_5_MAX_CODELENGTH
								}
	
	/**
	 * 
	 * SDK Implementation
	 * 
	 */

	private Observer observer;
	
	/**
	 * Static, so one lock covers every SDK instance and CHttp.Notify.
	 */
	public static Object sync = new Object();

	Activity activity = null;
	FrameLayout layout = null;
	PreviewView preview = null;
	
	private boolean customPreviewEnabled = false;
	
	/**
	 * True from Http until HttpResults or Stop; while set, a second license request is dropped and
	 * both start methods fail with Error_APIError.
	 */
	boolean httpinprogress = false;
	final String LICENSE_FILE_NAME = "licensekey.dat";		
	int m_nTimeoutInSeconds = 45;

	CHttp http = null;

	CEngine m_pEngine = null;

	boolean m_bScanning = false;

	/**
	 * One watchdog thread for the whole process; each Start call from any instance overwrites its
	 * count and observer.
	 */
	static WatchDog wd = new WatchDog();

	CCamera m_pCamera = null;

	public SDK(Activity activity, Observer observer) {
		super();
		this.activity = activity;
		this.observer = observer;

		// The stored license is handed to the engine before any CheckLicense, so a key saved by
		// SaveLicense is in place for the first scan.
		m_pEngine = new CEngine(activity, this);
		byte[] licensedata = LoadLicense();
		m_pEngine.SetLicense(licensedata);
	}

	public void Close() {
		// Stop must run while activity is still set, since StopPreview posts its runnable through
		// it; the engine is destroyed only after it has been stopped.
		Stop();

		activity = null;
		observer = null;
		
		if (m_pEngine != null) {
			m_pEngine.Destroy();
			m_pEngine = null;
		}
	}
	
	public boolean IsScanning() {

		synchronized (sync) {
			return m_bScanning;
		}
	}
	
    /**
     * Starts scanning without building a view: customPreviewEnabled makes OnSurfaceChanged use the
     * reported surface size as the preview rectangle, and the camera is started directly on this
     * thread rather than on the UI thread.
     */
    public void startScanning(int flags, int flashMode, int timeoutInSeconds)
    {
		synchronized (sync) {
			customPreviewEnabled = true;
			
			int decodeFlags = 0;
			
			try {

				if (m_bScanning || httpinprogress) {
					Error(Observer.Error_APIError);
					return;
				}

				if (!CheckPermissions()) {
					Error(Observer.Error_SecurityError);
					return;
				}

				// engine license state: 0 not valid, 1 temporarily valid
				switch (m_pEngine.CheckLicense()) {

				// An invalid license starts a renewal and fails now; once the download is accepted
				// HttpResults reports Error_NoError, so the caller can retry. A temporarily valid
				// one also starts a renewal but scanning goes on, as does any other value.
				case 0:
				{
					System.out.println("startScanning - LICENSE_NOT_VALID");
					AcquireLicense();
					Error(Observer.Error_LicenseNotAcquired);
					return;
				}
				case 1:
				{
					System.out.println("startScanning - LICENSE_TEMPORARILY_VALID");
					AcquireLicense();
				}
				}

				// map SDK flags to engine flags
				if ((flags & Decode_QR) != 0)
					decodeFlags |= 0x0001;

				if ((flags & Decode_MICRO_QR) != 0)
					decodeFlags |= 0x0400;
				
				// Only Decode_QR and Decode_MICRO_QR reach the engine from this method; other bits
				// in flags are dropped, e.g. Decode_QR | Decode_EAN13 gives 0x0001.
				if (m_pEngine.Start(decodeFlags)) {

					m_nTimeoutInSeconds = timeoutInSeconds;

					m_pCamera = new CCamera(activity, this);
					if (m_pCamera != null) {
						m_pCamera.SetFlashMode(flashMode);
						m_pCamera.Start();
						logger.debug("Camera Started");
					}

					// The watchdog is armed only after the engine and camera have started, and
					// m_bScanning is set last.
					wd.Start(m_nTimeoutInSeconds, this);
					m_bScanning = true;

				} else
					Error(Observer.Error_LicenseNotAcquired);
				
				logger.debug("StartScanning");
			}
			
			catch (Throwable t) 
			{
				Error(Observer.Error_GeneralError);
			}			
 		}
    }	

	/**
	 * Returns the FrameLayout holding the new PreviewView for the caller to place in its view
	 * hierarchy, or null when a check fails or an exception is thrown.
	 */
	public ViewGroup StartScanning(Rect rect, int DecodingFlags, int FlashMode, int TimeoutInSeconds) {
		synchronized (sync) {
			try {
				if (m_bScanning || httpinprogress) {
					Error(Observer.Error_APIError);
					return null;
				}

				if (!CheckPermissions()) {
					Error(Observer.Error_SecurityError);
					return null;
				}

				switch (m_pEngine.CheckLicense()) {

				case 0:
				{
					AcquireLicense();
					Error(Observer.Error_LicenseNotAcquired);
					return null;
				}
				case 1:
				{
					AcquireLicense();
				}
				}

				Start(rect, DecodingFlags, FlashMode, TimeoutInSeconds);
				logger.debug("StartScanning");
				
			} catch (Throwable t) {
				Error(Observer.Error_GeneralError);
				return null;
			}
		}

		return layout;
	}

	/**
	 * All three permissions must be granted; missing any one makes both start methods report
	 * Error_SecurityError.
	 */
	boolean CheckPermissions() {
		final boolean hw = activity.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
		final boolean internet = activity.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED;
		final boolean camera = activity.checkCallingOrSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
		return hw && internet && camera;
	}

	/**
	 * Translates SDK flags to the engine's own bit positions, e.g. Decode_QR | Decode_EAN13 (0x0A)
	 * becomes 0x0001 | 0x0008 = 0x0009, and only if the engine accepts them builds the layout,
	 * starts the preview on the UI thread and arms the watchdog.
	 */
	void Start(Rect rect, int DecodingFlags, int FlashMode, int TimeoutInSeconds) {

		int decodeFlags = 0;

		// map SDK flags to engine flags

		if ((DecodingFlags & Decode_EAN8) != 0)
			decodeFlags |= 0x0004;

		if ((DecodingFlags & Decode_EAN13) != 0)
			decodeFlags |= 0x0008;

		if ((DecodingFlags & Decode_EAN128) != 0)
			decodeFlags |= 0x0010;

		if ((DecodingFlags & Decode_QR) != 0)
			decodeFlags |= 0x0001;

		if ((DecodingFlags & Decode_DataMatrix) != 0)
			decodeFlags |= 0x0002;

		if ((DecodingFlags & Decode_EAN39) != 0)
			decodeFlags |= 0x0020;

		if ((DecodingFlags & Decode_PDF) != 0)
			decodeFlags |= 0x0040;

		if ((DecodingFlags & Decode_NW7) != 0)
			decodeFlags |= 0x0080;

		if ((DecodingFlags & Decode_I2OF5) != 0)
			decodeFlags |= 0x0100;

		if ((DecodingFlags & Decode_GS1) != 0)
			decodeFlags |= 0x0200;

		if ((DecodingFlags & Decode_MICRO_QR) != 0)
			decodeFlags |= 0x0400;

		if ((DecodingFlags & Decode_BlackOnWhite) != 0)
			decodeFlags |= 0x8000;
		
		if (m_pEngine.Start(decodeFlags)) {

			m_nTimeoutInSeconds = TimeoutInSeconds;

			LayoutStart(rect);
			StartPreview(FlashMode);

			wd.Start(m_nTimeoutInSeconds, this);
			m_bScanning = true;

		} else
			Error(Observer.Error_LicenseNotAcquired);
	}

	/**
	 * The watchdog is disarmed first and the camera stop is posted to the UI thread; dropping http
	 * and clearing httpinprogress makes any late HttpResults return early. Every exception is
	 * swallowed, so Stop never throws, even after Close.
	 */
	public void Stop() {
		try {
			synchronized (sync) {

				m_bScanning = false;
				customPreviewEnabled = false;

				wd.Stop();

				StopPreview();

				if (http != null) {
					http.Stop();
					http = null;
				}

				m_pEngine.Stop();

				httpinprogress = false;

			} 
		} 
		catch (Throwable t) {
		}

		System.gc();
	}  	
	
	public void AutoFocus() {

		synchronized (sync) {
			if (!m_bScanning) {
				Error(Observer.Error_APIError);
			}

			if (m_pCamera != null)
				m_pCamera.PerformAutoFocus();
		}
	}

	/**
	 * Returns 0 when no camera has been created.
	 */
	public int GetMaxZoom() {

		synchronized (sync) {
			if (m_pCamera != null)
				return m_pCamera.GetMaxZoom();
			return 0;
		}
	}

	public void Zoom(int zoom) {

		synchronized (sync) {
			if (!m_bScanning) {
				Error(Observer.Error_APIError);
			}

			if (m_pCamera != null)
				m_pCamera.Zoom(zoom);
		}
	}

	/**
	 * The engine's request data is used directly as the URL; the answer comes back through
	 * HttpResults.
	 */
	public void AcquireLicense() {
		synchronized (sync) {

			String request = m_pEngine.GetLicenseRequestData();
			Http(request);
		}
	}

	public void RevokeLicense() {
		synchronized (sync) {
			m_pEngine.RevokeLicense();
			SaveLicense(null);
		}
	}

	/**
	 * The start methods treat CheckLicense 0 as invalid and 1 as temporarily valid; only 2 counts
	 * as fully valid here.
	 */
	public boolean IsLicenseValid() {
		synchronized (sync) {
			return m_pEngine.CheckLicense() == 2;
		}
	}

	public boolean IsLicenseTemporarilyValid() {
		synchronized (sync) {
			return m_pEngine.CheckLicense() == 1;
		}
	}
	
	/**
	 * Posted to the UI thread, so the camera starts after the caller's sync block has been left;
	 * failures inside are swallowed.
	 */
	void StartPreview(final int FlashMode) {
		Runnable r = new Runnable() {
			public void run() {

				try {
					if (preview != null) {
						preview.setVisibility(View.VISIBLE);

						if (m_pCamera != null) {
							m_pCamera.SetFlashMode(FlashMode);
							m_pCamera.Start();	
							logger.debug("Camera Started");
						}
					}
				} catch (Throwable t) {
					
				}
			}
		};

		activity.runOnUiThread(r);
	}

	void StopPreview() {
		Runnable r = new Runnable() {
			public void run() {

				try {

					if (m_pCamera != null) {
						m_pCamera.Stop();
					}

					if (preview != null)
						preview.setVisibility(View.GONE);

				} catch (Throwable t) {
				}
			}
		};

		activity.runOnUiThread(r);
	}

	/**
	 * Must run before StartPreview, which starts the m_pCamera created here; the caller's rect
	 * stays the preview rectangle because customPreviewEnabled is not set on this path.
	 */
	void LayoutStart(Rect previewrect) {
		
		layout = new FrameLayout(activity);

		preview = new PreviewView(activity, this);
		layout.addView(preview);		
		m_pCamera = new CCamera(activity, this);
		m_pCamera.SetPreviewRect(previewrect);
	}	

	public int Version() {
		synchronized(sync) {
			return 323;
		}
	}

	/**
	 * Maps each parameter to the engine's numeric id 16, 17 or 18 and passes the value unchanged.
	 */
	public void SetParameters(DecodeParameters param, int value) {
		synchronized(sync) {
			int engineparam = 0;
			switch(param) {
			case TWO_OF_5_CHECKSUM_DIGIT:
				engineparam = 16;
				break;
			case TWO_OF_5_MIN_CODELENGTH:
				engineparam = 17;
				break;
			case TWO_OF_5_MAX_CODELENGTH:
				engineparam = 18;
				break;
			}
			m_pEngine.SetParameters(engineparam, value);
		}		
	}

	/**
	 * Engine type codes differ from SDK ones, e.g. engine 1 becomes Type_QR (4) and engine 3
	 * becomes Type_EAN8 (1); unmatched codes give Type_Unknown and unmatched modes Mode_NOFUNC.
	 * The observer is called on a new thread, outside sync.
	 */
	public void OnDecodingResults(final int type, final int mode, final byte[] content) {

		if (type != 0 && content != null) {

			(new Thread() {
				public void run() {
					try {
						int decodedtype = Observer.Type_Unknown;
						int decodedmode = Observer.Mode_NOFUNC;
						
						// engine symbol type to SDK symbol type
						switch(type)
						{
						case 3:
							decodedtype = Observer.Type_EAN8;
							break;
						case 4:
							decodedtype = Observer.Type_EAN13;
							break;
						case 5:
							decodedtype = Observer.Type_EAN128;
							break;
						case 1:
							decodedtype = Observer.Type_QR;
							break;
						case 2:
							decodedtype = Observer.Type_DataMatrix;
							break;
						case 6:
							decodedtype = Observer.Type_EAN39;
							break;
						case 7:							
							decodedtype = Observer.Type_PDF417;
							break;
						case 8:
							decodedtype = Observer.Type_NW7;
							break;
						case 9:
							decodedtype = Observer.Type_I2OF5;
							break;
						case 10:
							decodedtype = Observer.Type_GS1;
							break;
						case 11:
							decodedtype = Observer.Type_MICRO_QR;
							break;
						default:
							decodedtype = Observer.Type_Unknown;
							break;
						}
						switch(mode)
						{
						case 1:
							decodedmode = Observer.Mode_FUNC1;
							break;
						case 2:
							decodedmode = Observer.Mode_FUNC2;
							break;
						default:
							decodedmode = Observer.Mode_NOFUNC;
							break;
						}
						
						observer.OnDecode(decodedtype, decodedmode, content);
						
					} catch (Throwable t) {
					}
				}
			}).start();
		} 
		else {
			// A zero type or null content means nothing was found in this frame, so the camera is
			// asked for the next one.
			if (m_pCamera != null)
				m_pCamera.ObtainFrame();
		}
	}

	public void OnTimeout() {

		synchronized (sync) {		
		}
	}

	/**
	 * httpinprogress is set before Request because a null url makes Request call HttpResults at
	 * once, and HttpResults ignores results while the flag is false.
	 */
	public void Http(String url) {
		if (httpinprogress)
			return;

		http = new CHttp(this);
		httpinprogress = true;

		http.Request(url);
	}

	/**
	 * A null or rejected body gives Error_LicenseNotAcquired and an accepted one is saved and
	 * gives Error_NoError, but only when not scanning, so a renewal started during a scan stays
	 * silent.
	 */
	public void HttpResults(byte data[]) {
		try {
			synchronized (sync) {
				if (!httpinprogress) {
					return;
				}

				if (http != null) {
					http.Stop();
					http = null;
				}

				httpinprogress = false;
				boolean result = false;

				result = m_pEngine.SetLicense(data);
				if (!result) {
					
					System.out.println("HttpResults - Failed to validate license");
					if (!m_bScanning)
						Error(Observer.Error_LicenseNotAcquired);
				} else {
					SaveLicense(data);
					if (!m_bScanning)
						Error(Observer.Error_NoError);
				}
			}

		} catch (Throwable t) {
			if (!IsScanning())
				Error(Observer.Error_GeneralError);
		}
	}

	/**
	 * The observer runs on a fresh thread, never inside the caller's sync block; once Close has
	 * nulled observer the resulting exception is swallowed.
	 */
	void Error(final int code) {
		(new Thread() {
			public void run() {
				try {
					SDK.this.observer.OnError(code);
				} catch (Throwable t) {
				}
			}
		}).start();
	}

	byte[] LoadLicense() {
		return CFile.Load(activity, LICENSE_FILE_NAME);
	}

	void SaveLicense(byte[] data) {
		if (CFile.Save(activity, LICENSE_FILE_NAME, data))
			System.out.println("SaveLicense - success");
		else
			System.out.println("SaveLicense - failed");
	}

	/**
	 * With customPreviewEnabled the whole surface becomes the preview rectangle, e.g. Rect(0, 0,
	 * 720, 1280) for a 720x1280 surface; otherwise the rect from StartScanning is kept.
	 */
	public void OnSurfaceChanged(SurfaceHolder holder, int w, int h)
	{
		if (m_pCamera != null)
		{
			if (customPreviewEnabled)
				m_pCamera.SetPreviewRect(new Rect(0, 0, w, h));
			m_pCamera.SurfaceCreated(holder, w, h);
		}
	}
	
	public void OnSurfaceDestroyed() 
	{
		if (m_pCamera != null)
			m_pCamera.SurfaceDestroyed();
	}

	public void SetPreviewMode(boolean previewmode)
	{
		if (preview != null)
			preview.setVisibility(previewmode ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * View layout has to happen on the UI thread, so the new bounds are posted there.
	 */
	public void SetPreviewRect(final Rect rect) {

		Runnable r = new Runnable() {
			public void run() {
				try {
					if (preview != null)
						preview.layout(rect.left, rect.top, rect.right, rect.bottom);

				} catch (Throwable t) {
				}
			}
		};

		activity.runOnUiThread(r);
	}

	/**
	 * True from startScanning until Stop; otherwise true only while the preview is shown on
	 * screen.
	 */
	public boolean IsActive() {
		if (customPreviewEnabled)
			return true;

		return preview != null && preview.isShown();
	}
	
	/**
	 * Error and busy events are reported alike, as Error_CameraCanNotBeOpened.
	 */
	public void OnCameraEvent(int event) {

		switch (event) {
		case CCamera.EVENT_ERROR:

			// camera failure
			Error(Observer.Error_CameraCanNotBeOpened);
			break;

		case CCamera.EVENT_BUSY:

			// camera failure
			Error(Observer.Error_CameraCanNotBeOpened);
			break;

		case CCamera.EVENT_SCAN_IMAGE_READY:

			// new preview frame
			HandleFrame();
			break;

		}
	}

	/**
	 * Holds sync so decoding does not overlap Stop; if DecodeSymbol fails, the camera is stopped
	 * and Error_GeneralError is reported.
	 */
	void HandleFrame() {
		synchronized(sync)
		{
		if (m_pCamera == null || m_pEngine == null)
			return;

		byte[] framedata = m_pCamera.GetFrameData();
		int pw = m_pCamera.GetPreviewWidth();
		int ph = m_pCamera.GetPreviewHeight();

		if (!m_pEngine.DecodeSymbol(framedata, pw, ph)) {

			if (m_pCamera != null)
				m_pCamera.Stop();

			Error(Observer.Error_GeneralError);
		}
		}
	}

	
}
