package com.sytevel.mpayment.qr.androidapp.ui.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.AccountChoiceManager;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.account.AccountManagerActivity;
import com.sytevel.mpayment.qr.androidapp.ui.scanning.IScannerObserver;
import com.sytevel.mpayment.qr.androidapp.ui.scanning.ScannerView;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

/**
 * This is the view when app starts, it is responsible for showing cameraView, Loading dialog and scannerView If There
 * is error on scanning - Error dialog is shown.
 * 
 */
public class PaymentScanFragmentTab extends SherlockFragment implements IScannerObserver
{
	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(PaymentScanFragmentTab.class);

	/**
	 * Whether the camera is loaded on onCreate (true) or on onResume (false).
	 */
	public static final boolean LOAD_CAMERA_ONRESUME = false;

	/**
	 * The camera timeout, i,e camera is auto closed if decoding result is not found within time
	 */
	private static int CAMERA_TIMEOUT = 15000;

	/**
	 * The Enum CoverMode.
	 */
	public static enum CoverMode
	{
		
		/** The scan. */
		SCAN,

		/** The bakid. */
		BAKID
	}

	/**
	 * The cover mode.
	 */
	private CoverMode coverMode = CoverMode.SCAN;

	/**
	 * The view.
	 */
	private ViewGroup view;

	/**
	 * The preview view.
	 */
	private ScannerView previewView;

	/**
	 * The cover view.
	 */
	private ViewGroup coverView;

	/**
	 * The bank id cover view.
	 */
	private ViewGroup bankIdCoverView;

	/**
	 * The scan cover view.
	 */
	private ViewGroup scanCoverView;

	/**
	 * The start camera progress view.
	 */
	private ViewGroup startCameraProgressView;

	/**
	 * The sql manager.
	 */
	private SQLManager sqlManager;

	/**
	 * To know if camera is in scanning mode or not
	 */
	private boolean isAtScanningMode = false;

	/**
	 * The qr auth prefix.
	 */
	static final String QR_AUTHORIZE_PREFIX = "http://seqr.se/a";

	/**
	 * QR code error label
	 */
	private String errorLabel;

	/**
	 * Is loading scanner view animation or fade out animation start and not finished
	 */
	private boolean isAnimating = false;

	/**
	 * The wait task.
	 */
	private WaitTask waitTask;

	/**
	 * The properties.
	 */
	private Bundle properties = new Bundle();

	/**
	 * The camera open text.
	 */
	private TextView cameraOpenText;

	/**
	 * The qr code final.
	 */
	private String qrCodeFinal;

	/**
	 * The touch enabled.
	 */
	private boolean touchEnabled = true;

	/**
	 * The is processing.
	 */
	private boolean isProcessing = false;

	/**
	 * This variable is used to record the time the camera was opened.
	 */
	private long cameraOpenTime = 0;

	/**
	 * This variable is used to start timer for the duration of all scan process.
	 */
	private long startCameraRequestTime = 0;

	/**
	 * Account manager object.
	 */
	private AccountChoiceManager acm;

	/**
	 * position for Account bank object on list.
	 */
	private int position = -1;

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		sqlManager = SQLManager.sharedManager(getSherlockActivity().getApplicationContext());
		putProperties(getArguments());
		errorLabel = (String) getText(R.string.android_label_error);
		acm = AccountChoiceManager.getInstance();

	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
	 * android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		logger.debug("onCreateView");
		/** position will be set if this is bank account registration scanner. */
		Bundle bundle = this.getProperties();
		// getInt returns 0 when "position" is missing, so the field's starting value of -1 is
		// replaced by 0 for a normal scan.
		position = bundle.getInt("position");
		logger.debug("Position: " + position);

		// This merges the bundle into itself, so it changes nothing.
		putProperties(bundle);
		view = (ViewGroup) inflater.inflate(R.layout.payment_scanner_view, container, false);
		ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

		previewView = (ScannerView) view.findViewById(R.id.previewLayout);
		scanCoverView = (ViewGroup) view.findViewById(R.id.coverLayout);
		scanCoverView.setOnTouchListener(coverTouchObserver());

		startCameraProgressView = (ViewGroup) view.findViewById(R.id.camera_loading_progress);

		cameraOpenText = (TextView) view.findViewById(R.id.text_loading_camera);
		cameraOpenText.setText(getString(R.string.android_loading_camera));
		this.cameraOpenProgressBar = (ProgressBar) view.findViewById(R.id.scanner_overlay_progress);
		this.cameraOpenProgressBar.getIndeterminateDrawable().setColorFilter(0xFF00A391, PorterDuff.Mode.MULTIPLY);
		
		bankIdCoverView = (ViewGroup) view.findViewById(R.id.registration_bankid_cover_view);
		TextView bodyTextView = (TextView) bankIdCoverView.findViewById(R.id.body_text);
		ThemeManager.getInstance().apply(bodyTextView, ThemeManager.THEME_STYLE_THIN_FONT);

		setCoverMode(coverMode);

		return view;
	}

	public void setCoverMode(CoverMode mode)
	{
		// Both covers are hidden first, so exactly one of them, the one picked by mode, ends up
		// visible.
		bankIdCoverView.setVisibility(View.INVISIBLE);
		scanCoverView.setVisibility(View.INVISIBLE);
		switch (mode)
		{

			case BAKID:
				coverMode = mode;
				coverView = bankIdCoverView;
				TextView bodyTextView = (TextView) bankIdCoverView.findViewById(R.id.body_text);
				TextView headerTextView = (TextView) bankIdCoverView.findViewById(R.id.header_text);
				// The BAKID texts are looked up with the position of the properties put in after
				// this scanner's view was inflated by its host.
				position = properties.getInt("position");
				headerTextView.setText(acm.getLanguageValue(position, "register_bankid_header_text"));
				bodyTextView.setText(acm.getLanguageValue(position, "register_bank_id_description_text"));
				break;
			default:
				coverMode = mode;
				coverView = scanCoverView;
				break;
		}
		coverView.setVisibility(View.VISIBLE);
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onStart()
	 */
	@Override
	public void onStart()
	{
		logger.debug("onStart");
		super.onStart();
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		logger.debug("onResume");
		previewView.registerObserver(this);
		// reset animations if any and ensure cover is visible...
		showCoverView(false);
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

		// Scenario where coming back from Invoice Popup Activity to Scanning Acrivity and wanted to start scanning again
		// from the position where it was left before going to Invoice Activity.
		if (AppSettings.getInstance().getUriOperation() == AppSettings.UriOperation.SCAN)
		{
			setScannerEnabled(true);
			isAtScanningMode = true;
		}

	}

	/*
	 * (non-Javadoc) This method is called when activity stops or returns from background
	 * @see com.actionbarsherlock.app.SherlockFragment#onPause()
	 */
	@Override
	public void onPause()
	{
		logger.debug("onPause");

		// Cancelling the timeout on pause stops it from showing the cover on a fragment that is
		// not visible.
		if (waitTask != null)
		{
			waitTask.cancel(true);
		}

		setScannerEnabled(false);

		isAtScanningMode = false;
		isProcessing = false;

		// The observer is removed after the scanner is disabled, so callbacks from the stopping
		// camera can still arrive first.
		previewView.unregisterObserver(this);
		super.onPause();

	}

	/*
	 * (non-Javadoc)
	 * @see com.sytevel.mpayment.qr.androidapp.ui.scanning.IScannerObserver#onScannerDecode(java.lang.String)
	 */
	public void onScannerDecode(String qrCode)
	{
		// The pending timeout is cancelled on every decode, even one that is then ignored.
		if (waitTask != null)
		{
			waitTask.cancel(true);
		}
		// isAtScanningMode acts as a one-shot latch: only the first decode after scanning starts
		// is handled, and later decodes are ignored until scanning is turned on again.
		if (isAtScanningMode)
		{
			isAtScanningMode = false;
			handleScannedCode(qrCode);
		}
	}

	/**
	 * Handles the result from scanner asserting if code is possitive.
	 * 
	 * @param qrCode
	 *            The code from scanner
	 */
	private void handleScannedCode(final String qrCode)
	{
		isProcessing = true;

		if (waitTask != null)
		{
			waitTask.cancel(true);
		}

		Runnable r = new Runnable()
		{
			public void run()
			{
				if (isValidQr(qrCode))
				{
					long scanDuration = System.currentTimeMillis() - cameraOpenTime;
					long totalDuration = System.currentTimeMillis() - startCameraRequestTime;

					// if scan is success then vibrate for 200 ms.
					vibrate();

					qrCodeFinal = qrCode;
					// Any valid code that does not start with the authorize prefix counts as an
					// invoice, but only in SCAN mode; in BAKID mode every valid code goes to
					// authorization.
					if (isInvoiceCall(qrCode))
					{
						// if no accounts then show message.
						if (!sqlManager.hasActivePaymentAccount())
						{
							// With no active payment account the scan stops here. isProcessing
							// stays true until a button on the account dialog resets it.
							showAccountUpdateOption();
							return;
						}

						// Profiling shows the timings only when the project is in debug mode and
						// the scanner profile preference is on. For example, a request at 0 ms,
						// camera open at 1200 ms and a decode at 1700 ms give "1700 ms with camera
						// start" and "500 ms after camera start".
						if (CommonUtil.isProjectInDebugMode(getSherlockActivity().getApplicationContext())
								&& PreferenceUtil.isScannerProfileEnable(getSherlockActivity().getApplicationContext()))
						{
							showCoverView(true);
							String timerText = totalDuration + " ms with camera start" + "\n" + scanDuration
									+ " ms after camera start";
							showTimeAlertDialog(getString(R.string.android_menu_scanner_profiling), timerText);
						}
						else
						{
							startPaymentActivity();
						}

					}
					else
					{
						// is authorization
						startAuthorizationActivity();
					}
				}
				else
				{
					showAlertDialog(errorLabel, (String) getText(R.string.android_dialog_invalid_qr));
				}
			}

		};
		// The decode callback may arrive off the UI thread, so validation, dialogs and fragment
		// switches run through runOnUiThread.
		getSherlockActivity().runOnUiThread(r);
	}

	/**
	 * verifies if the scanned code is invoice or not.
	 * @param qrCode
	 *            the scanned code
	 * @return true, if is invoice call
	 */
	protected boolean isInvoiceCall(String qrCode)
	{
		// Only the scanned code is lowercased, so the prefix constant must stay all lowercase for
		// this match to work.
		return (!qrCode.toLowerCase().startsWith(QR_AUTHORIZE_PREFIX) && coverMode == CoverMode.SCAN);
	}

	/**
	 * Is activity will vibrate on scan is finished.
	 * vibrate.
	 */
	private void vibrate()
	{
		// This first call does nothing with its result.
		getSherlockActivity();
		final Vibrator vibrator = (Vibrator) getSherlockActivity().getSystemService(Context.VIBRATOR_SERVICE);
		Runnable r = new Runnable()
		{
			public void run()
			{
				// The vibration lasts 200 ms.
				vibrator.vibrate(200);
			}
		};
		getSherlockActivity().runOnUiThread(r);

	}

	/**
	 * is valid QR with start with seqr and starts with 0046.
	 * @param qrCode
	 *            The scanned code from scanner
	 * @return true, if is valid qr
	 */
	private boolean isValidQr(String qrCode)
	{
		String lowerCaseQr = qrCode.toLowerCase();
		// Validation is by prefix only, and it is case-insensitive because the code is lowercased
		// first.
		return (lowerCaseQr.startsWith("0046") || lowerCaseQr.startsWith("http://seqr.se/"));
	}

	/**
	 * on scanner error known errors that can happen on scanning.
	 * @param errorCode
	 *            the error code
	 * @param errorMessage
	 *            the error message
	 */
	public void onScannerError(final int errorCode, String errorMessage)
	{
		if (waitTask != null)
		{
			waitTask.cancel(true);
		}

		if (isAtScanningMode)
		{
			isAtScanningMode = false;
		}

		isProcessing = false;

		Runnable r = new Runnable()
		{
			final int Error_CameraCanNotBeOpened = -1;
			final int Error_ScaningTimeouted = -2;
			final int Error_LicenseNotAcquired = -3;

			public void run()
			{
				if (waitTask != null)
				{
					waitTask.cancel(true);
				}
				String formattedErrorMessage = "";
				switch (errorCode)
				{
					case Error_LicenseNotAcquired:
						formattedErrorMessage = (String) getText(R.string.android_error_inigma_licence_not_acquired);
						break;
					case Error_ScaningTimeouted:
						formattedErrorMessage = (String) getText(R.string.android_error_inigma_scaning_timeouted);
						break;
					case Error_CameraCanNotBeOpened:
						formattedErrorMessage = (String) getText(R.string.android_error_inigma_camera_can_not_be_opened);
						// The preview view is replaced before the error dialog opens, so the next
						// scan uses a new ScannerView.
						recoverFromCameraError();
						break;
					default:
						formattedErrorMessage = (String) getText(R.string.android_error_inigma_general_error);

						// Unknown error codes add the number in brackets, for example -7 gives
						// "<general error text> (-7)".
						formattedErrorMessage += " (" + errorCode + ")";
				}
				logger.debug("Scanner Error with message: " + formattedErrorMessage + ", errorcode: " + errorCode);
				showAlertDialog(errorLabel, formattedErrorMessage);
				showCoverView(true);
			}
		};
		getSherlockActivity().runOnUiThread(r);
	}

	/**
	 * Recover from camera error by replacing the preview view with a new scanner view.
	 */
	private void recoverFromCameraError()
	{
		// The new view goes back in at the old child index, so its stacking order under the cover
		// and progress views is kept.
		int index = this.view.indexOfChild(previewView);
		this.view.removeView(previewView);
		previewView = null;
		previewView = new ScannerView(getSherlockActivity());
		this.view.addView(previewView, index, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// The replacement view must register this observer again; otherwise decode and error
		// callbacks from the new view would be lost.
		previewView.registerObserver(this);
	}

	/**
	 * This will Called by IScanner interface to notify that camera is Open.
	 * scanner started
	 */
	public void onScannerStarted()
	{
		setCameraAutoFocus();
		cameraOpenTime = System.currentTimeMillis();
		
		// The loading overlay is hidden only if the camera opened during an active scan; a late
		// start after a timeout or pause keeps it on screen.
		if (isAtScanningMode)
		{
			// Hides "Steg 1"
			hideStartCameraView();
		}
	}

	/**
	 * asks camera to autofocus.
	 * FOCUS ON CAMERA START up
	 */
	public void setCameraAutoFocus()
	{
		previewView.autoFocus();
	}

	/**
	 * show a alert dialog.
	 * 
	 * @param title
	 *            the title
	 * @param errorMessage
	 *            the error message
	 */
	protected void showAlertDialog(String title, String errorMessage)
	{
		AlertDialog.Builder errorBox = new AlertDialog.Builder(getSherlockActivity());
		errorBox.setTitle(title);
		errorBox.setMessage(errorMessage);
		errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface arg0, int arg1)
			{
				dialogClosed();
			}

		});
		// The dialog is not cancelable, so it can only be closed with OK, and OK always goes
		// through dialogClosed.
		errorBox.setCancelable(false);
		errorBox.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					dialogClosed();
				}
			});

		// show() can throw if the activity is finishing; the error is logged and then dropped, so
		// dialogClosed is never reached and scanning does not resume.
		try
		{
			errorBox.show();
		}
		catch (Exception e)
		{
			logger.debug("Exception s showing dialog: " + e.getMessage());
		}
	}
	
	/**
	 * show time alert dialog.
	 * 
	 * @param title
	 *            the title
	 * @param errorMessage
	 *            the error message
	 */
	protected void showTimeAlertDialog(String title, String errorMessage)
	{
		AlertDialog.Builder errorBox = new AlertDialog.Builder(getSherlockActivity());
		errorBox.setTitle(title);
		errorBox.setMessage(errorMessage);
		errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface arg0, int arg1)
			{
				dialogClosed();
			}

		});
		errorBox.setCancelable(false);
		

		try
		{
			errorBox.show();
		}
		catch (Exception e)
		{
			logger.debug("Exception s showing dialog: " + e.getMessage());
		}
	}

	/**
	 * Action takes when done press ok or cancel on dialog, initiate the scan process.
	 * 
	 * @see #startCamera()
	 */
	private void dialogClosed()
	{
		/**
		 * Release the screen lock
		 */
		PaymentUtil.releaseWakeLockIfAcquired(getSherlockActivity());
		
		// If the cover is showing, the scan was already ended (for example by showCoverView), so
		// closing the dialog must not restart scanning or start a timeout task.
		if(coverView.getVisibility() == View.VISIBLE){
			return;
		}
		
		
		// Closing a dialog while the camera is uncovered resumes scanning straight away and starts
		// a fresh 15 second timeout.
		isAtScanningMode = true;
		isProcessing = false;
		if (waitTask != null)
		{
			waitTask.cancel(true);
		}
		waitTask = new WaitTask();
		waitTask.execute();
	}

	/**
	 * start the payment activity with properties.
	 */
	public void startPaymentActivity()
	{
		// This returns early if the fragment is no longer in use. In that case isProcessing stays
		// true until onPause resets it.
		if (!AndroidUtils.isSherlockFragmentInUse(this))
		{
			return;
		}
		final Bundle params = new Bundle();
		// params is a copy made from the stored properties, so adding the QR code and flag does
		// not change the fragment's own bundle.
		params.putAll(this.properties);
		params.putBoolean(PaymentUtil.PaymentConfig.IS_AUTHORIZATION_KEY, false);
		params.putString(PaymentUtil.PaymentConfig.QR_CODE, qrCodeFinal);
		// Kickoff invoice fragment
		((IScanFragmentListener) getSherlockActivity()).onScanFragmentPay(params);
		isProcessing = false;
	}

	/**
	 * start the authorization activity with properties.
	 */
	public void startAuthorizationActivity()
	{
		if (!AndroidUtils.isSherlockFragmentInUse(this))
		{
			return;
		}

		final Bundle params = new Bundle();
		params.putAll(this.properties);
		params.putBoolean(PaymentUtil.PaymentConfig.IS_AUTHORIZATION_KEY, true);
		params.putString(PaymentUtil.PaymentConfig.QR_CODE, qrCodeFinal);
		// Kickoff payment splash fragment
		((IScanFragmentListener) getSherlockActivity()).onScanFragmentAuthorize(params);
		isProcessing = false;
	}

	/**
	 * The cameraOpenProgressBar progress.
	 */
	private ProgressBar cameraOpenProgressBar;

	/**
	 * Show Cover view will add the camera covering view.
	 * 
	 * @param animate
	 *            the animate
	 */
	public void showCoverView(boolean animate)
	{
		// set has started animation flag to true,...
		isAnimating = true;

		if (!AndroidUtils.isSherlockFragmentInUse(this))
		{
			return;
		}

		// stop and hide scanning animation, new start or restore to initial
		// state...
		this.coverView.clearAnimation();
		this.cameraOpenText.setVisibility(View.VISIBLE);
		this.cameraOpenText.setText(getString(R.string.android_loading_camera));
		this.cameraOpenProgressBar.setVisibility(View.VISIBLE);

		if (animate)
		{
			// Animates the cover layout.
			Animation anim = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.push_down_in);
			anim.reset();
			anim.setDuration(500);
			anim.setAnimationListener(new Animation.AnimationListener()
				{
					public void onAnimationEnd(Animation animation)
					{
						if (!AndroidUtils.isSherlockFragmentInUse(PaymentScanFragmentTab.this))
						{
							return;
						}
						// bring back the progress view and...
						startCameraProgressView.setVisibility(View.VISIBLE);

						// set scanning mode to false...
						isAtScanningMode = false;
						isAnimating = false;
						isProcessing = false;

						logger.debug("cover animation finished, requesting camera view to reset to initial state");

						// stop scanner to release the camera for next scan
						setScannerEnabled(false);
					}

					public void onAnimationRepeat(Animation animation)
					{
					}

					public void onAnimationStart(Animation animation)
					{
						coverView.setVisibility(View.VISIBLE);
					}
				});
			coverView.startAnimation(anim);
		}
		else
		{
			logger.debug("requesting camera view to reset to initial state, cover on top");
			startCameraProgressView.clearAnimation();
			coverView.clearAnimation();
			startCameraProgressView.setVisibility(View.VISIBLE);
			coverView.setVisibility(View.VISIBLE);
			isAtScanningMode = false;
			isAnimating = false;
			// Without animation the cover is reset at once, for example when resuming, where a
			// camera left running from before must be stopped.
			setScannerEnabled(false);
		}

	}

	/**
	 * Method that is responsible to take care if user touches the screen during camera scan.
	 * 
	 * @return the on touch listener
	 */
	private View.OnTouchListener coverTouchObserver()
	{
		return new View.OnTouchListener()
			{

				public boolean onTouch(View v, MotionEvent event)
				{
					if (!isTouchEnabled())
					{
						return true;
					}
					// if camera has already started, do nothing and return.
					if (isAnimating || isAtScanningMode || isProcessing)
					{
						return true;
					}

					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							break;
						// The camera starts on finger lift, not on touch down.
						case MotionEvent.ACTION_UP:
							startCamera();
							break;
					}

					return true;
				}
			};
	}

	/**
	 * If required Starts scanning process will be triggers when scan button is pressed to start the scanning camera.
	 */
	public void scan()
	{
		if (!AndroidUtils.isSherlockFragmentInUse(this))
		{
			return;
		}

		if (isAtScanningMode || isAnimating || isProcessing)
		{
			return;
		}
		startCamera();

	}

	/**
	 * start the camera.
	 */
	public void startCamera()
	{
		// isAnimating is set before the fade starts, so the touch listener and scan() ignore
		// further requests until the animation end handler clears it.
		this.isAnimating = true;

		this.startCameraRequestTime = System.currentTimeMillis();

		this.startCameraProgressView.clearAnimation();
		this.startCameraProgressView.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.scanner_fade_out);
		anim.reset();
		coverView.clearAnimation();
		anim.setDuration(50);
		// The listener is attached after startAnimation; this still works because the listener is
		// called from the next animation frame, not from within startAnimation.
		coverView.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationEnd(Animation animation)
				{
					if (!AndroidUtils.isSherlockFragmentInUse(PaymentScanFragmentTab.this))
					{
						return;
					}
					// The scanner is enabled only after the 50 ms fade has finished, and the
					// timeout task is started at the same moment, so the 15 second limit is
					// counted from the end of the fade.
					setScannerEnabled(true);
					isAnimating = false;
					isAtScanningMode = true;

					// Any earlier timeout task is cancelled before a new one is started, so at
					// most one timeout is pending and an old one cannot close a scan that has just
					// begun.
					if (waitTask != null)
					{
						waitTask.cancel(true);
					}
					waitTask = new WaitTask();
					waitTask.execute();
				}

				public void onAnimationRepeat(Animation animation)
				{
				}

				public void onAnimationStart(Animation animation)
				{
				}

			});
	}

	/**
	 * Hide start camera view after camera is opened.
	 */
	public void hideStartCameraView()
	{
		// If the progress view is already not shown, the camera view was already revealed, and
		// fading it again would only flicker.
		if (!startCameraProgressView.isShown())
		{
			return;
		}

		Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scanner_fade_out);
		anim.reset();
		anim.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationEnd(Animation animation)
				{
					if (!AndroidUtils.isSherlockFragmentInUse(PaymentScanFragmentTab.this))
					{
						return;
					}
					// The cover is hidden when the fade starts and the progress view when it ends,
					// which shows the camera preview underneath.
					startCameraProgressView.setVisibility(View.INVISIBLE);
					cameraOpenText.setText(getString(R.string.loading_loader));
				}

				public void onAnimationRepeat(Animation animation)
				{
				}

				public void onAnimationStart(Animation animation)
				{
					coverView.setVisibility(View.INVISIBLE);
				}
			});
		startCameraProgressView.clearAnimation();
		startCameraProgressView.startAnimation(anim);
	}

	/**
	 * show dialog message when there is no accounts and user will go to account manager.
	 */
	private void showAccountUpdateOption()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		final AlertDialog accountUpdateBox = builder.create();
		accountUpdateBox.setCancelable(false);
		String title = (String) getText(R.string.no_payment_account_alert_title);
		String message = (String) getText(R.string.no_payment_account_alert_message);
		String ok = (String) getText(R.string.ok_button_label);
		accountUpdateBox.setTitle(title);
		accountUpdateBox.setMessage(message);
		accountUpdateBox.setButton(AlertDialog.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogInterface, int arg1)
				{
					/**
					 * Release the screen lock
					 */
					PaymentUtil.releaseWakeLockIfAcquired(getSherlockActivity());
					Context context = getSherlockActivity();
					Intent intent = new Intent(context, AccountManagerActivity.class);
					context.startActivity(intent);
					isProcessing = false;
				}
			});

		String cancelButtonText = (String) getText(R.string.button_not_now);

		accountUpdateBox.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonText,
				new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface arg0, int arg1)
						{
							accountUpdateBox.dismiss();
							dialogClosed();
						}
					});

		accountUpdateBox.show();
	}

	/**
	 * The Class WaitTask.
	 * Time out process implemented here after timeout it shows the dialog cover layout.
	 */
	class WaitTask extends AsyncTask<Void, Integer, Void>
	{
		
		/** The running. */
		private boolean running = true;

		@Override
		protected Void doInBackground(Void... params)
		{
			// Sleeps off the camera timeout of 15000 ms on a background thread; if the task is not
			// cancelled first, onPostExecute brings the cover back down and stops the scanner.
			SystemClock.sleep(PaymentScanFragmentTab.CAMERA_TIMEOUT);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The running flag is only cleared by onCancelled, so a task cancelled after its sleep
			// has ended still leaves its post-execute step doing nothing.
			if (running)
			{
				isAtScanningMode = false;
				showCoverView(true);
			}
		}

		@Override
		protected void onCancelled()
		{
			running = false;

		}
	}

	/**
	 * Put properties.
	 * 
	 * @param properties
	 *            the properties
	 */
	public void putProperties(Bundle properties)
	{
		if (properties != null)
		{
			this.properties.putAll(properties);
		}

	}

	/**
	 * Gets the properties.
	 * 
	 * @return the properties
	 */
	public Bundle getProperties()
	{
		return properties;
	}

	/**
	 * Checks if is touch enabled.
	 * 
	 * @return true, if is touch enabled
	 */
	public boolean isTouchEnabled()
	{
		return touchEnabled;
	}

	/**
	 * Sets the touch enabled.
	 * 
	 * @param touchEnabled
	 *            the new touch enabled
	 */
	public void setTouchEnabled(boolean touchEnabled)
	{
		this.touchEnabled = touchEnabled;
	}

	/**
	 * enable/disable scanner and showing loading progress
	 * 
	 * @param enable
	 *            the enable
	 */
	private void setScannerEnabled(boolean enable)
	{
		// Every scanner state change also shows the progress view; hideStartCameraView removes it
		// again once the camera reports it has started.
		this.startCameraProgressView.clearAnimation();
		this.startCameraProgressView.setVisibility(View.VISIBLE);
		this.previewView.setScannerEnabled(enable);

	}
}
