/*
 * Shows the invoice or authorization document that a scanned QR code refers to, takes the user's
 * PIN, submits a payment or an authorization, and then replaces itself with a confirmation
 * fragment. onCreateView decides between invoice and authorization from the QR prefix and asks
 * PaymentInvoicePresenter to fetch the document, which comes back through onSuccess or onFail and
 * is rendered in a WebView. The Next button opens a PIN dialog whose result goes to the connection
 * client; its callbacks run on other threads and post UI work back through runOnUIThread. The
 * fragment's arguments bundle is shared state: server results are written into it and the same
 * bundle becomes the next fragment's arguments. An EULA prompt, with a deregistration path, runs
 * alongside the fetch when the EULA has not been accepted.
 */
package com.sytevel.mpayment.qr.androidapp.ui.payment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.AdvertisementOffer;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.PaymentDetails;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.AuthorizeResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetAuthorizationResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetInvoiceBriefResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayInvoiceResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection.DeregisterCallback;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection.DoAuthorizeCallback;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection.PaymentCallback;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.OfferObject;
import com.sytevel.mpayment.qr.androidapp.ui.IPresenterViewCallback;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.account.AccountBankIDDoneFragment;
import com.sytevel.mpayment.qr.androidapp.ui.account.AccountManagerActivity;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.BalanceOverlayView;
import com.sytevel.mpayment.qr.androidapp.ui.components.ProgressView;
import com.sytevel.mpayment.qr.androidapp.ui.components.dialog.SeamlessPinDialog;
import com.sytevel.mpayment.qr.androidapp.ui.components.dialog.SeamlessPinDialog.PinResultCallback;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.HttpUtils;
import com.sytevel.mpayment.qr.androidapp.utils.LocaleFormatter;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil.AccessControlPreference;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Acts as the presenter's view callback for invoice briefs, and as the connection client's
 * callback for payment, authorization and deregistration results.
 */
public class PaymentInvoiceFragment extends SherlockFragment implements
		PaymentCallback, DoAuthorizeCallback, IPresenterViewCallback<GetInvoiceBriefResponse>,
		DeregisterCallback {
	private static final Logger logger = Logger.getLogger(PaymentInvoiceFragment.class);
	/**
	 * Read from the arguments and used only to route the PIN result, while what is displayed is
	 * chosen separately by isInvoiceCall on the QR code.
	 */
	public boolean isAthuorizationRequest;
	private Bundle bundle;
	private WebView webview;
	private Button nextButton;
	private Button cancelButton;
	public TextView amountView;
	/**
	 * Set to the sum label for invoices or the authorization-reference label for authorizations;
	 * this class only writes it.
	 */
	public String amountOrReferenceLabel;

	private BalanceOverlayView balanceOverlayView;

	private PaymentInvoicePresenter presenter;

	private String qrCode;
	private ProgressView progressView;
	/**
	 * Compared against the lowercased QR code as a plain prefix, so any case of the same text
	 * selects the authorization path.
	 */
	static final String QR_AUTHORIZE_PREFIX = "http://seqr.se/a";
	/**
	 * Reference, price and html are null until a server response arrives; once set, onCreateView
	 * redisplays them without fetching again. The reference is what gets sent with the PIN.
	 */
	private String reference;
	private String price;
	private String html;
	private boolean islaunchedFromUri;
	private String errorLabel;
	private ProgressBar webviewProgressBar;
	private ViewGroup loadingCover;
	/**
	 * Starts from the arguments and is replaced by the invoice response's back URL; the Cancel
	 * button opens it when the fragment was launched from a URI.
	 */
	private String backUrl;
	/**
	 * Created only when the EULA dialog is shown, so every use checks for null.
	 */
	private ProgressDialog progressBar;

	private IServerConnection connectionClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.debug("OnCreate");
		super.onCreate(savedInstanceState);
		// The arguments are required, since the next lines read from them without a null check;
		// the same object is mutated later and handed on to the next fragment.
		bundle = getArguments();
		isAthuorizationRequest = bundle
				.getBoolean(PaymentUtil.PaymentConfig.IS_AUTHORIZATION_KEY);
		backUrl = bundle.getString(PaymentUtil.PaymentConfig.BACK_URL_KEY);
		islaunchedFromUri = bundle.getBoolean(PaymentUtil.PaymentConfig.IS_LAUNCHED_FROM_URI_KEY);
		qrCode = bundle.getString(PaymentUtil.PaymentConfig.QR_CODE);

		// The presenter reports back through this fragment's onSuccess and onFail.
		presenter = new PaymentInvoicePresenter(this, getSherlockActivity()
				.getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logger.debug("OnCreateView");

		// Cached here so paymentFail can title its dialogs without looking the string up again.
		errorLabel = (String) getText(R.string.android_label_error);

		connectionClient = ConnectionClientFactory.getClient(getSherlockActivity());

		View view = inflater.inflate(R.layout.payment_invoice_fragment,
				container, false);
		ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
		webviewProgressBar = (ProgressBar) view.findViewById(R.id.webviewProgressBar);
		// WebChromeClient reports progress on a 0 to 100 scale, which this maximum matches.
		webviewProgressBar.setMax(100);
		webviewProgressBar.setProgress(0);
		loadingCover = (ViewGroup) view.findViewById(R.id.loadingCover);
		webview = (WebView) view.findViewById(R.id.invoice_webview);
		initializeWebView();

		progressView = (ProgressView) view.findViewById(R.id.progress_view);

		balanceOverlayView = (BalanceOverlayView) view.findViewById(R.id.balance_view);

		balanceOverlayView.setBalance();
		balanceOverlayView.setOnClickListener(balanceClickListener);

		amountView = (TextView) view.findViewById(R.id.amount_text);

		nextButton = (Button) view.findViewById(R.id.button_next);
		nextButton.setOnClickListener(nextObserver);

		cancelButton = (Button) view.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(cancelObserver());

		PaymentUtil.acquireWakeLock(getSherlockActivity());

		/*
		 * Call different service based on if it is Invoice or Autorization
		 */
		logger.debug("QR Code: " + qrCode);
		// A null QR code would throw inside isInvoiceCall, so the QR_CODE argument must be
		// present.
		if (isInvoiceCall(qrCode)) { // If it is invoice call from Payer
			// Invoices need all three cached values to redisplay, while authorizations below have
			// no price and need only reference and html.
			if (reference == null || price == null || html == null) {
				logger.debug("Invoice Call");
				showProgressView();
				// The spinner stays visible until onSuccess or onFail hides it.
				presenter.callServerTogetInvoice(qrCode);
			} else {
				loadWebView(html);
				hideProgressView();
				amountOrReferenceLabel = (String) getText(R.string.android_label_sum);
				amountView.setText(price);
			}
		} else { //we can assume it is authorization call
			// Authorizations have no amount to pay, so balance and amount views are hidden from
			// the start.
			balanceOverlayView.setVisibility(View.GONE);
			amountView.setVisibility(View.GONE);
			if (reference == null || html == null) {
				showProgressView();
				presenter.callServerTogetAuthorizationInfo(qrCode);
			} else {
				loadWebView(html);
				hideProgressView();
			}
		}
		// verify if eula is accepted, if not show a eula option alert.
		boolean isEulaAccepted = PreferenceUtil.isEulaAccepted(getSherlockActivity()
				.getApplicationContext());
		// The EULA prompt is shown on top of the screen and does not stop the fetch started above.
		if (!isEulaAccepted) {
			showEulaOptionDialog(getSherlockActivity());
		}
		return view;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void initializeWebView() {
		WebSettings settings = webview.getSettings();
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        disableHwRendering(webview);

		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				webviewProgressBar.setProgress(progress);
			}
		});

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// Page callbacks can arrive after the fragment is detached, when
				// getSherlockActivity would no longer give a usable activity.
				if (!AndroidUtils.isSherlockFragmentInUse(PaymentInvoiceFragment.this)) {
					return;
				}

				Animation anim = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.fade_out);

				// Clears any earlier fade before setting a new one, since onPageFinished can fire
				// again for later loads.
				loadingCover.clearAnimation();
				anim.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The fade can end after the fragment has left, so the check is repeated
						// before touching the view.
						if (!AndroidUtils.isSherlockFragmentInUse(PaymentInvoiceFragment.this)) {
							return;
						}

						// Removing the cover at the end of the fade keeps the faded view from
						// staying in the layout.
						loadingCover.setVisibility(View.GONE);
					}
				});
				loadingCover.setAnimation(anim);
			}
		});
	}

	@Override
	public void onResume() {
		logger.debug("OnResume");
		super.onResume();
		balanceOverlayView.setBalance();
		balanceOverlayView.setClickable(true);
		nextButton.setSelected(false);
		cancelButton.setSelected(false);
		nextButton.setClickable(true);
	}

	/**
	 * Loads the HTML against a base URL from CommonUtil so relative references in the document
	 * resolve against it; if that call throws, the HTML is loaded again without a base URL, and a
	 * second failure is only logged.
	 */
	public void loadWebView(String tmpHtml) {
		webview.setVisibility(View.VISIBLE);
		final String encoding = HTTP.UTF_8;
		final String mimeType = "text/html";
		String url = CommonUtil.getFullUrl(getSherlockActivity(), "", true);
		logger.debug("url: " + url);

		try {
			webview.loadDataWithBaseURL(url, tmpHtml, mimeType, encoding, null);
		}
		catch (Exception e) {
			logger.error("Failed to load style sheet", e);
			try {
				webview.loadData(tmpHtml, mimeType, encoding);
			}
			catch (Exception e1) {
				logger.error("Failed to load un-style sheet", e1);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void disableHwRendering(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }


	private final OnClickListener balanceClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			logger.debug("OnClick: " + v);
			// Blocks repeated taps from starting the account screen twice; onResume makes the view
			// clickable again.
			balanceOverlayView.setClickable(false);
			Context context = v.getContext();
			Intent intent = new Intent(context, AccountManagerActivity.class);
			context.startActivity(intent);
		}
	};

	/**
	 * When launched from a URI with a non-empty back URL, the back URL is opened and the host
	 * activity keeps running; in every other case the host activity is finished.
	 */
	private OnClickListener cancelObserver() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelButton.setSelected(true);
				if (islaunchedFromUri && backUrl != null && !backUrl.equals("")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(backUrl));
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getSherlockActivity().startActivity(i);
				} else {
					getSherlockActivity().finish();
				}
			}
		};
	}

	/**
	 * Disables Next until the PIN flow ends; pinCall re-enables it on cancel, and the payment and
	 * authorization callbacks do so on success or failure.
	 */
	private final OnClickListener nextObserver = new OnClickListener() {
		@Override
		public void onClick(View v) {

			runOnUIThread(new Runnable() {
				public void run() {
					nextButton.setEnabled(false);
					SeamlessPinDialog pinDialog = new SeamlessPinDialog(getSherlockActivity(), pinCall);
					pinDialog.show();
				}
			});
		}
	};

	/**
	 * Posted to the UI thread because callers include server callbacks; INVISIBLE keeps the view's
	 * layout space.
	 */
	private void hideProgressView() {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void showProgressView() {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.VISIBLE);
			}
		});
	}

	PinResultCallback pinCall = new PinResultCallback() {

		@Override
		public void onPinResult(boolean cancel, String pin) {
			// A cancelled dialog or null PIN makes no server call and only gives Next back to the
			// user.
			if (cancel || pin == null) {
				nextButton.setEnabled(true);
				return;
			}

			// Routed by the argument flag, not by the QR prefix used for display.
			if (isAthuorizationRequest) {
				callServerToAuthorize(pin);

			}else {
				callServerForPayment(pin);
			}
		}
	};

	/**
	 * Sends the cached reference, which is null if the invoice has not loaded yet; the result
	 * arrives in onPaymentDone or onPaymentError.
	 */
	private void callServerForPayment(String pin) {
		connectionClient.payInvoice(reference, pin, getSherlockActivity(), this);
	}

	/**
	 * The result arrives in onAuthorizationDone or onAuthorizationFailed.
	 */
	private void callServerToAuthorize(String pin) {
		connectionClient.doAuthorize(pin, getSherlockActivity(), reference, this);
	}

	/**
	 * Needs an attached activity; most callers check isSherlockFragmentInUse before getting here.
	 */
	private void runOnUIThread(Runnable runnable) {
		getSherlockActivity().runOnUiThread(runnable);
	}

	/**
	 * Configures an HTTP client with a 5000 ms connect timeout and an 8192-byte socket buffer and
	 * builds a GET carrying the system user agent; no request is sent, the connection manager is
	 * shut down in finally, and the return value is always tmpUrl itself.
	 */
	public String loadURL(String tmpUrl) {
		HttpClient httpClient = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();

			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
			HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

			httpClient = HttpUtils.getThreadSafeClient(httpParameters);

			HttpGet httpGet = new HttpGet(tmpUrl);
			String agent = System.getProperty("http.agent");
			httpGet.setHeader("User-Agent", agent);
		}
		catch (Exception e) {
			logger.error("Error in loading content: " + tmpUrl, e);
		}
		finally {
			if (httpClient != null && httpClient.getConnectionManager() != null) {
				try {
					httpClient.getConnectionManager().shutdown();
				}
				catch (Exception e) {
					logger.error("Failed to close the httpClient connection manager", e);
				}
			}
		}

		return tmpUrl;
	}

	@Override
	public void onSuccess(GetInvoiceBriefResponse response) {

		if (!AndroidUtils.isSherlockFragmentInUse(PaymentInvoiceFragment.this)) {
			return; //Fragment is not visible
		}
		showPaymentInvoice(response);
		hideProgressView();
	}

	/**
	 * Formats the price from the amount string and currency, and writes reference and back URL
	 * into the shared bundle so the confirmation fragment receives them; only the view updates are
	 * posted to the UI thread.
	 */
	public void showPaymentInvoice(final GetInvoiceBriefResponse response) {

		logger.debug(response.getSpecificationHTML());

		String amount = response.getTotalAmount().getValue().getValue();
		String currency = response.getTotalAmount().getCurrency();

		price = LocaleFormatter.getInstance().formatDisplayAmount(amount, currency);

		reference = response.getReference();
		bundle.putString(PaymentUtil.PaymentConfig.INVOICE_REFERENCE_KEY, reference);

		backUrl = response.getBackURL();
		bundle.putString(PaymentUtil.PaymentConfig.BACK_URL_KEY, backUrl);

		// Kept so a recreated view can redisplay the document without another fetch.
		html = response.getSpecificationHTML();

		Runnable r = new Runnable() {

			@Override
			public void run() {
				loadWebView(html);
				amountOrReferenceLabel = (String) getText(R.string.android_label_sum);
				amountView.setText(price);
			}

		};
		getSherlockActivity().runOnUiThread(r);
	}

	/**
	 * Authorization responses carry a document and a reference but no amount or back URL, so only
	 * the reference goes into the bundle.
	 */
	public void showAuthInvoice(final GetAuthorizationResponse response) {
		reference = response.getAuthorizationReference();
		html = response.getDocument();
		bundle.putString(PaymentUtil.PaymentConfig.INVOICE_REFERENCE_KEY, reference);
		hideProgressView();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				loadWebView(html);
				amountOrReferenceLabel = (String) getText(R.string.android_title_auth_reference);
				balanceOverlayView.setVisibility(View.GONE);
				amountView.setVisibility(View.GONE);
			}
		};

		runOnUIThread(r);
	}

	@Override
	public void onFail(int errorCode, final String errorMessage) {

		logger.debug("Request Fail: " + errorMessage);
		if (!AndroidUtils.isSherlockFragmentInUse(PaymentInvoiceFragment.this)) {
			return; //Fragment is not visible
		}
		Runnable r = new Runnable() {

			@Override
			public void run() {
				hideProgressView();
				showAlertDialog("", errorMessage, true);
			}
		};
		getSherlockActivity().runOnUiThread(r);
	}

	/**
	 * The dialog cannot be cancelled, so OK is the only way out; when finishActivity is set, OK
	 * finishes the host activity if it is still attached. A failure to show is logged rather than
	 * thrown.
	 */
	protected void showAlertDialog(String title, String errorMessage, final boolean finishActivity) {
		SherlockFragmentActivity activity = getSherlockActivity();
		AlertDialog.Builder errorBox = new AlertDialog.Builder(activity);
		errorBox.setTitle(title);
		errorBox.setCancelable(false);
		errorBox.setMessage(errorMessage);
		errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (finishActivity && getSherlockActivity() != null) {
					getSherlockActivity().finish();
				}
			}
		});
		errorBox.setCancelable(false);
		try {
			errorBox.show();
		} catch(Exception e){
			logger.debug("Exception s showing dialog: " + e.getMessage());
		}
	}

	protected boolean isInvoiceCall(String qrCode) {
		return !qrCode.toLowerCase().startsWith(QR_AUTHORIZE_PREFIX);
	}

	// EULA SECTION,
	public void showEulaOptionDialog(final Context context) {
		createProgressBar(context);
		AlertDialog.Builder dialog = new AlertDialog.Builder(getSherlockActivity());
		View root = View.inflate(context, R.layout.eula_option_layout, null);
		TextView eulaLinkView = (TextView) root.findViewById(R.id.eula_link);
		// Without LinkMovementMethod the anchor built below would render as text but not respond
		// to taps.
		eulaLinkView.setMovementMethod(LinkMovementMethod.getInstance());

		StringBuffer sb = new StringBuffer("<a href=\"");
		sb.append(CommonUtil.getPrivacyUrl(context, true));
		sb.append("\">");
		sb.append(context.getString(R.string.terms_link_label));
		sb.append("</a>");

		eulaLinkView.setText(Html.fromHtml(sb.toString()));

		dialog.setView(root);
		dialog.setCancelable(false);
		dialog.create();
		dialog.setPositiveButton(R.string.agree_button_title, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				PreferenceUtil.saveEulaAccepted(context);
			}
		});

		dialog.setNegativeButton(R.string.disagree_button_title, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				showDeRegistrationOptionPrivacyPolicy(context);
			}
		});

		try {
			dialog.show();
		} catch(Exception e){
			logger.debug("Exception s showing dialog: " + e.getMessage());
		}
	}

	/**
	 * Offers deregistration as the consequence of declining the terms, or a way back to the EULA
	 * dialog.
	 */
	public void showDeRegistrationOptionPrivacyPolicy(final Context context) {
		AlertDialog.Builder deRegisterDialog = new AlertDialog.Builder(context);
		deRegisterDialog.setMessage(context.getString(R.string.deregister_upon_privacy_alert_title));
		deRegisterDialog.setCancelable(false);
		deRegisterDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				showEulaOptionDialog(context);
			}
		});
		deRegisterDialog.setPositiveButton(R.string.deregister_button_title, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				callForDeregistration(context);
			}
		});
		deRegisterDialog.show();
	}

	/**
	 * Marks the EULA as not accepted before the server call, so whatever the result the prompt
	 * appears again on a later launch; this uses a local client for the given context rather than
	 * the field.
	 */
	public void callForDeregistration(final Context context) {
		// show the progressbar
		if (progressBar != null) {
			progressBar.show();
		}

		// Save the main Preference
		PreferenceUtil.saveEulaNotAccepted(context);
		// deregister user from server
		IServerConnection connectionClient = ConnectionClientFactory.getClient(context);
		connectionClient.deRegisterUser(context, this, true);
	}

	@Override
	public void onDeregistrationDone() {
		// cancel the progress
		if (progressBar != null) {
			progressBar.cancel();
		}
		deregisterUser();
	}

	@Override
	public void onDeregistrationError(int errorCode, String errorMessage) {
		// cancel the progress
		if (progressBar != null) {
			progressBar.cancel();
		}
		deregisterUser();
	}

	/**
	 * Clears the local registration, then restarts MainActivity with CLEAR_TOP and finishes the
	 * current activity; nothing happens if the fragment is no longer in use.
	 */
	public void deregisterUser() {
		if (!AndroidUtils.isSherlockFragmentInUse(PaymentInvoiceFragment.this)) {
			return; //Fragment is not visible
		}
		PreferenceUtil.deRegisterUser(getSherlockActivity(), false);
		Intent intent = new Intent(getSherlockActivity(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getSherlockActivity().startActivity(intent);
		getSherlockActivity().finish();
	}

	/**
	 * Cancelable spinner shown during deregistration.
	 */
	private ProgressDialog createProgressBar(Context context) {
		progressBar = new ProgressDialog(context);
		progressBar.setCancelable(true);
		progressBar.setMessage(context.getString(R.string.android_msg_wait_processing));
		progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return progressBar;
	}
	@Override
	public void onPaymentDone(PayInvoiceResponse response) {
		paymentDone(response);
	}

	@Override
	public void onPaymentError(int errorCode, String errorMessage) {
		paymentFail(errorCode, errorMessage);
	}

	@Override
	public void onAuthorizationDone(AuthorizeResponse response) {
		if (!AndroidUtils.isSherlockFragmentInUse(PaymentInvoiceFragment.this)) {
			return; //Fragment is not visible
		}
		saveTermIdAsAuthorized();
		hideProgressView();
		bundle.putString(PaymentUtil.PaymentConfig.RECEIPT_URI_KEY,
				"You are successfully authorized!");
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				startAuthorizationReceiptFragment();
				nextButton.setEnabled(true);
			}
		});
	}
	@Override
	public void onAuthorizationFailed(int errorCode, String errorMessage) {
		paymentFail(errorCode, errorMessage);
	}

	/**
	 * ADD_PAYMENT_ACCOUNT_KEY in the arguments selects AccountBankIDDoneFragment; otherwise
	 * PaymentConfirmationFragment is used. Both replace the payment_activity container and receive
	 * the shared bundle.
	 */
	public void startAuthorizationReceiptFragment() {


		boolean isAddPaymentAccount = bundle.getBoolean(AppSettings.ADD_PAYMENT_ACCOUNT_KEY, false);
		if(isAddPaymentAccount){
			Fragment newFragment = new AccountBankIDDoneFragment();
			newFragment.setArguments(bundle);
			FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.payment_activity, newFragment, AccountBankIDDoneFragment.class.getName());
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		} else {
			Fragment newFragment = new PaymentConfirmationFragment();
			newFragment.setArguments(bundle);
			FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.payment_activity, newFragment, PaymentConfirmationFragment.class.getName());
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}

		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setTitle(R.string.android_confirmation);
		actionBar.setDisplayShowHomeEnabled(true);
	}

	/**
	 * Writes IS_AUTHORIZED into the private accessPrefFile preferences; commit writes
	 * synchronously.
	 */
	private void saveTermIdAsAuthorized() {
		SharedPreferences settings = getSherlockActivity().getSharedPreferences(
				"accessPrefFile",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(AccessControlPreference.IS_AUTHORIZED, true);
		editor.commit();
	}

	/**
	 * Handles both payment and authorization errors; no branch finishes the activity, and Next is
	 * re-enabled afterwards so the user can try again.
	 */
	private void paymentFail(final int errorCode, final String errorMessage) {
		if (!AndroidUtils.isSherlockFragmentInUse(PaymentInvoiceFragment.this)) {
			return; //Fragment is not visible
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				hideProgressView();
				// A connection error shows a generic network message, AccessBlocked opens
				// FailedPinBlockActivity with no dialog, and every other code shows the server's
				// own message.
				if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR) {
					showAlertDialog(errorLabel, PaymentUtil.generateNetworkErrorMessage(getSherlockActivity()
							.getApplicationContext()), false);
				} else if (errorCode == PayerResponse.ResultCode.AccessBlocked_VALUE) { // PIN blocked
					Intent intent = new Intent(getSherlockActivity(), FailedPinBlockActivity.class);
					getSherlockActivity().startActivity(intent);

				} else {
					showAlertDialog(errorLabel, errorMessage, false);
				}

				nextButton.setEnabled(true);
			}
		};
		runOnUIThread(r);
	}

	/**
	 * The receipt is stored in the database before the visibility check, so it is saved even when
	 * the fragment is gone.
	 */
	private void paymentDone(final PayInvoiceResponse response) {
		//save to database
		SQLManager sqlManager = SQLManager.sharedManager(getSherlockActivity());
		sqlManager.addReceipt(response.getPaymentDetails());
		if (!AndroidUtils.isSherlockFragmentInUse(PaymentInvoiceFragment.this)) {
			return; //Fragment is not visible
		}
		hideProgressView();
		final PaymentDetails paymentDetails = response.getPaymentDetails();

		// Receipt reference and URI go into the bundle for the confirmation fragment.
		bundle.putString(PaymentUtil.PaymentConfig.ERS_REFERENCE_KEY, paymentDetails.getReceipt()
				.getErsReference());

		String receiptUri = paymentDetails.getReceipt().getReceiptUri();
		logger.debug(receiptUri);

		bundle.putString(PaymentUtil.PaymentConfig.RECEIPT_URI_KEY, receiptUri);
		// store the offer details in the arguments
		ArrayList<OfferObject> newAdvertisementOffers = new ArrayList<OfferObject>();
		// Each offer is copied into an OfferObject so the list can go into the bundle as a
		// Serializable under advertisementOffers.
		for (AdvertisementOffer advOffer : response.getPaymentDetails().getOfferList()) {
			OfferObject offer = new OfferObject(advOffer.getId(), advOffer.getExpiryTime(),
					advOffer.getTitle(), advOffer.getDescription(), advOffer.getLink(),
					advOffer.getImageURL(), advOffer.getIconURL());
			newAdvertisementOffers.add(offer);
		}
		bundle.putSerializable("advertisementOffers",
				newAdvertisementOffers);

		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				startPaymentConfirmationFragment(paymentDetails);
				nextButton.setEnabled(true);
			}
		});
	}

	/**
	 * Converts the receipt's payment time, read as epoch milliseconds by new Date, into the string
	 * that PaymentUtil.parseDate returns and stores it before handing the bundle to the
	 * confirmation fragment.
	 */
	public void startPaymentConfirmationFragment(PaymentDetails paymentDetails) {
		Fragment newFragment = new PaymentConfirmationFragment();
		bundle.putString(PaymentUtil.PaymentConfig.PAYMENT_DATE_KEY,
				PaymentUtil.parseDate(new Date(paymentDetails.getReceipt()
						.getPaymentDate())));

		newFragment.setArguments(bundle);
		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.payment_activity, newFragment, PaymentConfirmationFragment.class.getName());
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();

		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setTitle(R.string.android_confirmation);
		actionBar.setDisplayShowHomeEnabled(true);
	}
}
