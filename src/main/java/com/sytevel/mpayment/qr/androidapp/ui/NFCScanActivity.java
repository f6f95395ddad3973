/*
 * Handles an NFC tag whose NDEF MIME type is application/seqr or text/seqr. The payload of the
 * first record is read as a URL, and its host and path are rebuilt into an HTTP QR code for
 * PaymentActivity. The same registration-status and payment-account checks as in
 * MCommercePaymentActivity choose between PaymentActivity, an alert and MainActivity. Both
 * launches clear the current task and start a new one. An OK or cancelled result, or the alert's
 * OK button, finishes the activity.
 */
package com.sytevel.mpayment.qr.androidapp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.payment.PaymentActivity;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class NFCScanActivity extends BaseActivity {
	private static final Logger logger = Logger.getLogger(NFCScanActivity.class);

	private SQLManager sqlManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_scan_view);
		sqlManager = SQLManager.sharedManager(this);

		Intent intent = getIntent();
		String type = intent.getType();
		// With any other type, or none, the activity only shows its layout and does nothing else.
		if(type != null && (type.equals("application/seqr") || type.equals("text/seqr"))){
			Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			// Only the first message and its first record are read; any other records are ignored.
			NdefMessage msg = (NdefMessage) rawMsgs[0];
			NdefRecord cardRecord = msg.getRecords()[0];
			// The payload bytes are decoded with the platform default charset.
			String qrcode = new String(cardRecord.getPayload());

			//retrieve code from qrcode
			String code = null;
			URL url;
			try {
				url = new URL(qrcode);
				String host = url.getHost();
				code = url.getPath();
				processCode(host, code);

			} catch (MalformedURLException e) {
				// A payload that does not parse as a URL shows an invalid-QR alert whose OK button
				// finishes the activity.
				showAlertDialog(getString(R.string.android_label_error), getString(R.string.android_dialog_invalid_qr));
			}
		}
	}

	private void processCode(String host, String code) {
		if (code != null) {
			logger.debug("URI Subpath = " + code);

			SharedPreferences settings = getSharedPreferences("accessPrefFile", MODE_PRIVATE);
			String registrationStatus = settings.getString(PreferenceUtil.AccessControlPreference.REGISTRATION_STATUS, null);
			boolean isNotRegistered = (registrationStatus == null);
			boolean isRegistered =  (registrationStatus != null && registrationStatus.equals("registered"));

			// Proceeds for any stored status except null and "registered"; those two send the user
			// to MainActivity and finish this activity.
			if (!isNotRegistered && !isRegistered) {
				//Launch Payment activity
				if (sqlManager.hasActivePaymentAccount()) {
					logger.debug("Calling server to get invoice with qr: host: " + host + ", code: " + code);

					Intent intent = new Intent(this, PaymentActivity.class);
					// CLEAR_TASK takes effect only together with NEW_TASK, so the task holding
					// this activity is cleared before PaymentActivity starts.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(PaymentUtil.PaymentConfig.QR_CODE, "HTTP://" + host + code);
				        intent.putExtra(PaymentUtil.PaymentConfig.IS_AUTHORIZATION_KEY, false);
					// Unlike the URI entry point, this marks the launch as not coming from a URI.
					intent.putExtra(PaymentUtil.PaymentConfig.IS_LAUNCHED_FROM_URI_KEY, false);
				        startActivityForResult(intent, 200);
				}
				else{
					showAlertDialog(getString(R.string.no_payment_account_alert_title), getString(R.string.no_payment_account_alert_message));
				}

			} else {
				logger.debug("User not activated");
				gotToRegistrationWelcomeActivity();
				finish();
			}
		}
	}

	private void gotToRegistrationWelcomeActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 200) {
			if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
				// OK and cancelled both close this activity.
				this.finish();
			}
		}
	}

	protected void showAlertDialog(String title, String errorMessage) {
		AlertDialog.Builder errorBox = new AlertDialog.Builder(this);
		errorBox.setTitle(title);
		errorBox.setMessage(errorMessage);
		errorBox.setCancelable(false);

		errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface arg0, final int arg1) {
				finish();
			}
		});
		try {
			errorBox.show();
		} catch (Exception ignored) {
			logger.debug("Exception s showing dialog: " + ignored.getMessage());
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
		// Flushes the shared HTTP response cache whenever this activity stops.
		HttpResponseCache.getInstance().flush();
	}
}
