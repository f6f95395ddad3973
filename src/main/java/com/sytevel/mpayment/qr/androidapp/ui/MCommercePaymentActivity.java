/*
 * Handles the app being opened through a URI whose scheme starts with the prefix from PaymentUtil.
 * It rewrites the link to an HTTP QR code and, depending on the stored registration status and on
 * whether an active payment account exists, launches PaymentActivity, shows an alert or sends the
 * user to MainActivity. An OK or cancelled result from PaymentActivity finishes this activity, and
 * so does the alert's button. It also implements the invoice callbacks, turning a brief invoice
 * into PaymentActivity extras or an error dialog, and it flushes the shared HTTP response cache on
 * stop.
 */
package com.sytevel.mpayment.qr.androidapp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.payment.PaymentActivity;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

import java.util.List;

public class MCommercePaymentActivity extends BaseActivity implements IServerConnection.InvoiceCallback {
	private static final Logger logger = Logger.getLogger(MCommercePaymentActivity.class);

	private IServerConnection connectionClient;
	private SQLManager sqlManager;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mcommerce_payment_view);
		context = getApplicationContext();
		// The factory gets this activity; callServerTogetInvoice later uses the client to reach
		// this activity's InvoiceCallback methods.
		connectionClient = ConnectionClientFactory.getClient(this);
		sqlManager = SQLManager.sharedManager(this);
		// The whole decision runs from onCreate; with no intent data or a non-matching scheme
		// nothing happens and only the layout shows.
		checkLaunchedFromURIScehme();
    }

	private void checkLaunchedFromURIScehme() {
      logger.debug("isLaunchedFromURI-e");
      
    	//get URI data
		Uri data = getIntent().getData();
		logger.debug("Uri data: "+data);		
		
		if (data != null) {
			String scheme = data.getScheme();
			String host = data.getHost();
			logger.debug("URI Scheme: " + scheme + ", URI Host: " + host);
			
			List<String> params = data.getPathSegments();
			// Only whether a first path segment exists is checked; with none, code is null and the
			// link is ignored. The full link is what gets passed on, not the segment.
			String code = params.size() > 0 ? params.get(0) : null;
			
			if(scheme != null && scheme.toLowerCase().startsWith(PaymentUtil.getSeqrSchemePrefix())){
				if (code != null) {
					logger.debug("URI Subpath = " + code);
					
					//change scheme to a standard http scheme for server side
					String qrCode = data.toString().replaceFirst(scheme, "HTTP");
					logger.debug("Modified QR code: " + qrCode);
					
					SharedPreferences settings = getSharedPreferences("accessPrefFile", MODE_PRIVATE);
					// A missing status comes back as null and is treated as not registered.
					String registrationStatus = settings.getString(PreferenceUtil.AccessControlPreference.REGISTRATION_STATUS, null);
					boolean isNotRegistered = (registrationStatus == null);
					boolean isRegistered =  (registrationStatus != null && registrationStatus.equals("registered"));
	
					boolean isActivated = (registrationStatus != null && registrationStatus.equals("activated"));
					// Proceeds for any status other than null and "registered", for example
					// "activated". In both excluded cases the user goes to MainActivity and this
					// activity finishes.
					if (!isNotRegistered && !isRegistered) {
						//Launch Payment activity
						if (sqlManager.hasActivePaymentAccount()) {
							logger.debug("Calling server to get invoice");
							
							// The QR code is handed to PaymentActivity unresolved; request code
							// 200 is the one onActivityResult checks.
							Intent intent = new Intent(this, PaymentActivity.class);
						        intent.putExtra(PaymentUtil.PaymentConfig.QR_CODE, qrCode);
							intent.putExtra(PaymentUtil.PaymentConfig.IS_AUTHORIZATION_KEY, false);
						        intent.putExtra(PaymentUtil.PaymentConfig.IS_LAUNCHED_FROM_URI_KEY, true);
						        startActivityForResult(intent, 200);
						}
						else{
							// This alert's OK button finishes the activity.
							showAlertDialog(getString(R.string.no_payment_account_alert_title), getString(R.string.no_payment_account_alert_message));
						}
						
					} else {
						logger.debug("User not activated");
						gotToRegistrationWelcomeActivity();
						finish();
					}
				}
			}
		}        
    }

	private void gotToRegistrationWelcomeActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Passes this activity for both trailing arguments, so the answer arrives at this activity's
	 * invoice callback methods.
	 */
	public void callServerTogetInvoice(String qrCode) {
		connectionClient.getInvoiceBrief(qrCode, this, this);
	}

	@Override
	public void onInvoiceBriefReceive(PaymentBrokerPayerMessages.GetInvoiceBriefResponse invoiceBriefResponse) {
		
		String issuer = invoiceBriefResponse.getIssuerInfo().getName();
		String reference = invoiceBriefResponse.getReference();
		String amount = invoiceBriefResponse.getTotalAmount().getValue().getValue();
		String currency = invoiceBriefResponse.getTotalAmount().getCurrency();
		// The amount gets the Swedish decimal separator from PaymentUtil, then a space and the
		// currency are appended.
		String price = PaymentUtil.formatAmountWithSwedishDecimalSeparator(amount).concat(" ").concat(currency);
		String html = invoiceBriefResponse.getSpecificationHTML();
		String backURL = invoiceBriefResponse.getBackURL();
		
		startPaymentActivity(issuer, price, reference, html, backURL);	
	}

	@Override
	public void onInvoiceError(final int errorCode, final String errorMessage) {
		logger.debug(errorMessage);

		// Posted with runOnUiThread so that the dialog is shown on the UI thread, whatever thread
		// delivers the error.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// A server connection failure gets a generated network message; any other code
				// shows the server's message as it is.
				if (errorCode != IServerConnection.SERVER_CONNECTION_ERROR) {
					showAlertDialog(getString(R.string.android_label_error), errorMessage);

				} else {
					showAlertDialog(getString(R.string.android_label_error), PaymentUtil
				            				.generateNetworkErrorMessage(context));
				}
			}
		};

		runOnUiThread(r);
	}

	/**
	 * Unlike the URI path, this passes an invoice that is already resolved (issuer, formatted
	 * price, reference, HTML specification and back URL) instead of a QR code.
	 */
	public void startPaymentActivity(String issuer, String price, String reference, String html, String backUrl) {
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra(PaymentUtil.PaymentConfig.IS_LAUNCHED_FROM_URI_KEY, true);
		intent.putExtra(PaymentUtil.PaymentConfig.ISSUER_KEY, issuer);
		intent.putExtra(PaymentUtil.PaymentConfig.AMOUNT_KEY, price);
		intent.putExtra(PaymentUtil.PaymentConfig.INVOICE_REFERENCE_KEY, reference);
		intent.putExtra(PaymentUtil.PaymentConfig.TARGET_HTML_KEY, html);
		intent.putExtra(PaymentUtil.PaymentConfig.IS_AUTHORIZATION_KEY, false);
		intent.putExtra(PaymentUtil.PaymentConfig.BACK_URL_KEY, backUrl);
		startActivityForResult(intent, 200);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 200) {
			// OK and cancelled both close this activity; any other result code leaves it open.
			if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
				this.finish();
			}
		}
	}
	
    protected void showAlertDialog(String title, String errorMessage) {
		AlertDialog.Builder errorBox = new AlertDialog.Builder(this);
		errorBox.setTitle(title);
		errorBox.setMessage(errorMessage);
		// The dialog can't be cancelled, so OK is the only way out, and that button finishes the
		// activity.
		errorBox.setCancelable(false);

		errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface arg0, final int arg1) {
				finish();
			}
		});
		// A failure to show the dialog is only logged, which leaves the activity open without a
		// dialog.
		try {
			errorBox.show();
		} catch (Exception ignored) {
			logger.debug("Exception s showing dialog: " + ignored.getMessage());
		}
    }
    
    @Override
	protected void onStop(){
		super.onStop();
		// Writes out the shared HTTP response cache each time this activity stops.
		HttpResponseCache.getInstance().flush();
	}
}
