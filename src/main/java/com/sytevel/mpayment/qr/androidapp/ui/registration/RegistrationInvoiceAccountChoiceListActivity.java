/*
 * Lists ways to apply for an invoice account, and sends the application to the server through
 * IServerConnection when a row is tapped, with this activity as the reply callback. A grant or a
 * denial records a status string in the "accessPrefFile" preferences and replaces the content with
 * AccountCreditorDoneFragment. That fragment receives header, body and error texts through the
 * shared bundle. Other failures go to handleError, which shows an alert or starts the
 * blocked-access flow. isActive is set in onResume and cleared in onDestroy; it gates the fragment
 * transactions, and onDestroy also cancels pending requests. The isDirect and personNo intent
 * extras shape the request and are passed on.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.BaseActivity;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.account.AccountCreditorDoneFragment;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockFragment;
import com.sytevel.mpayment.qr.androidapp.ui.components.ProgressView;
import com.sytevel.mpayment.qr.androidapp.ui.payment.IScanFragmentListener;
import com.sytevel.mpayment.qr.androidapp.ui.payment.PaymentActivity;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class RegistrationInvoiceAccountChoiceListActivity extends BaseActivity implements IServerConnection.ApplyForAccountsCallback, IScanFragmentListener {

	private static final Logger logger = Logger.getLogger(RegistrationInvoiceAccountChoiceListActivity.class);

	/**
	 * One row of the choice list: an id, the texts shown in the row and the drawable resource id
	 * used as its logo.
	 */
	public class AccountType {

		private String choiceId;
		private String label;
		private String description;
		private int logoResourceId;

		public AccountType(String choiceId, String label, String description,
				int logoResourceId) {
			super();
			this.choiceId = choiceId;
			this.label = label;
			this.description = description;
			this.logoResourceId = logoResourceId;
		}

		public String getChoiceId() {
			return choiceId;
		}

		public void setChoiceId(String choiceId) {
			this.choiceId = choiceId;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public int getLogoResourceId() {
			return logoResourceId;
		}

		public void setLogoResourceId(int logoResourceId) {
			this.logoResourceId = logoResourceId;
		}
	}

	/**
	 * Obtained from the factory in onCreate; it sends the application and has its pending requests
	 * cancelled in onDestroy.
	 */
	private IServerConnection connectionClient;
	/**
	 * Sent as AUTHORIZATION_REFERENCE only when it is set and the letter option has not been
	 * chosen.
	 */
	private String authKey;
	private ListView listView;
	/**
	 * True from onResume until onDestroy; when it is false the result fragment is not shown,
	 * although the bundle is still filled.
	 */
	private boolean isActive;
	String[] bankNameArray;
	private String personNo = null;
	private boolean isDirect;
	/**
	 * Once requestForLetter sets it to true it stays true, so every later request in this instance
	 * leaves out the authorization reference.
	 */
	private boolean sendLetterClicked;

	private ProgressView progressView;
	private String errorLabel;
	
	/**
	 * A shared, mutable bundle that starts as the intent extras and is later filled with result
	 * texts. It is handed to the result fragment and to the blocked flow.
	 */
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		logger.debug("onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_invoice_account_list);
		ThemeManager.getInstance().applyDefaults(findViewById(android.R.id.content), ThemeManager.THEME_STYLE_DEFAULT);

		Intent intent = getIntent();
		// An empty bundle replaces missing extras, so the later get and put calls have a bundle to
		// work on.
		bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
		
		isDirect =  bundle.getBoolean("isDirect", false);
		personNo = bundle.getString("personNo");
		
		progressView = (ProgressView) findViewById(R.id.progress_view);
		
		errorLabel = (String)getText(R.string.android_label_error);

		listView = (ListView) findViewById(R.id.invoice_account_list);

		connectionClient = ConnectionClientFactory.getClient(this);

		// Only one choice is added, the letter option with id "0".
		List<AccountType> accountChoices = new ArrayList<AccountType>();

		accountChoices.add (new AccountType("0", getString(R.string.id_type_registered_residence), 
				getString(R.string.text_send_letters_description), R.drawable.logo_envelope));

		InvoiceAccountListAdapter accountListAdapter = 
				new InvoiceAccountListAdapter(this, accountChoices);

		listView.setAdapter(accountListAdapter); 

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view,
					int position, final long id) {
				// The handler ignores position and id, so a tap on any row requests the letter.
				logger.debug("Item clicked: " + id);
				//"0" corrsponds to Register at residence
				requestForLetter();
			}
		});
	}

	/**
	 * Back is swallowed only while the result fragment is visible and reports success. After a
	 * denial, or with no result fragment, the default back handling runs.
	 */
	public void onBackPressed() {
		logger.debug("onbackPressed");
		
		//Restricting the user from going back to the "DoneFragment" 
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(AccountCreditorDoneFragment.class.getName());
		
		if (f != null) {
			AccountCreditorDoneFragment fr = (AccountCreditorDoneFragment)f;
			if (fr.isVisible() && fr.isSuccess()) {
				return;
			}
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		
		logger.debug("onResume");
		super.onResume();
		isActive = true;
		// Runs on every resume and reads the data of the intent that started the activity.
		checkLaunchedFromURIScehme();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isActive = false;

		if (connectionClient != null) {
			connectionClient.cancelOngoingRequests();
		}
	}
	
	/**
	 * Reads the intent data URI and logs its scheme, host and first path segment; it takes no
	 * other action.
	 */
	private void checkLaunchedFromURIScehme() {

		logger.debug("isLaunchedFromURI-e");
		Uri data = this.getIntent().getData();
		logger.debug("Uri data: " + data);

		if (data != null) {

			String scheme = data.getScheme();
			String host = data.getHost();
			logger.debug("URI Scheme: " + scheme + ", URI Host: " + host);

			List<String> params = data.getPathSegments();
			String uriSubpath1 = params.size() > 0 ? params.get(0) : null;
			if (uriSubpath1 != null)
				logger.debug("subpath1: " + uriSubpath1);
		}	 
	}

	private void requestForLetter() {

		// Set before the request is built, so the authorization reference is left out of this
		// request.
		sendLetterClicked = true;
		showProgressView();

		callServerToApplyAccountsWithLetters();
	}

	/**
	 * Builds the parameter list in this order: description, logo, the optional authorization
	 * reference, then SUBSCRIBERID when personNo is present. Example: with personNo set after a
	 * letter tap, the list holds three parameters.
	 */
	private void callServerToApplyAccountsWithLetters() {

		// Send request to apply for accounts
		PaymentBrokerBasics.Parameter.Builder accountDescription = PaymentBrokerBasics.Parameter
				.newBuilder();
		accountDescription.setId("ACCOUNT_DESCRIPTION");
		accountDescription.setValue("SEQR Fakturakonto fr\u00e5n Collector");

		PaymentBrokerBasics.Parameter.Builder accountLogo = PaymentBrokerBasics.Parameter
				.newBuilder();
		accountLogo.setId("ACCOUNT_LOGO");
		accountLogo.setValue("SEQR");

		PaymentBrokerBasics.ParameterList.Builder parameterList = PaymentBrokerBasics.ParameterList
				.newBuilder();
		parameterList.addParameter(accountDescription);
		parameterList.addParameter(accountLogo);

		// Set Authorisation reference (if provided)
		if (!sendLetterClicked && (authKey != null)) {
			PaymentBrokerBasics.Parameter.Builder authReference = PaymentBrokerBasics.Parameter
					.newBuilder();
			authReference.setId("AUTHORIZATION_REFERENCE");
			authReference.setValue(authKey);
			parameterList.addParameter(authReference);
		}
		
		if (personNo != null) {
			parameterList.addParameter(PaymentBrokerBasics.Parameter.newBuilder().setId("SUBSCRIBERID").setValue(personNo));
		}
		
		// The reply arrives through onAccountGranted or onAccountFailed. UI work in those
		// callbacks is posted with runOnUiThread.
		connectionClient.applyForAccounts("COLLECTOR", parameterList.build(), null, getApplicationContext(), this);
	}
	
	@Override
	public void onAccountGranted(final PaymentBrokerPayerMessages.ApplyForAccountResponse aResponse) {
		hideProgressView();
		// Stores "paymentAccountDone" before switching screens, so the status is saved even if the
		// activity is no longer active.
		saveTermIsAsPaymentAccountGranted();
		
		this.runOnUiThread(new Runnable() {
			public void run() {
				startInvoiceAccountDoneFragment(aResponse);
			}
		});
	}

	@Override
	public void onAccountFailed(int errorCode, final String errorMessage) {
		logger.debug("onAccountFailed: " + errorMessage);

		hideProgressView();			

		// Only an application denial leads to the denial screen and the "paymentAccountCancelled"
		// status; every other code goes to handleError.
		if (errorCode != PayerResponse.ResultCode.AccountApplicationDenied_VALUE){
			handleError(errorCode, errorMessage);
		} else {
			saveTermIsAsPaymentAccountFailed();

			this.runOnUiThread(new Runnable() {
				public void run() {
					startInvoiceAccountErrorFragment(errorMessage);
				}
			});
		}
	}

	/**
	 * Covers three cases. A connection error shows the network error text. AccessBlocked stores
	 * the blocked status, passes the bundle to the blocked fragment helper and starts
	 * FailedPinBlockActivity. Any other code shows the server message.
	 */
	public void handleError(int errorCode, final String errorMessage) {
		
		if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR) {

			displayError(PaymentUtil.generateNetworkErrorMessage(getApplicationContext()));
		} else if (errorCode == PayerResponse.ResultCode.AccessBlocked_VALUE) {

			PreferenceUtil.setAccessBlockedStatus(this, true);
			
			FailedPinBlockFragment.startBlockedFragment(bundle, RegistrationInvoiceAccountChoiceListActivity.this);
			
			this.runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(getApplicationContext(), FailedPinBlockActivity.class);
					startActivity(intent);
				}
			});
		}  else {

			displayError(errorMessage);
		}
	}

	private void saveTermIsAsPaymentAccountGranted() {
		SharedPreferences settings = this.getSharedPreferences("accessPrefFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PreferenceUtil.AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS, 
				"paymentAccountDone");
		// commit writes synchronously, so the status is on disk before the next screen is opened.
		editor.commit();
	}

	private void saveTermIsAsPaymentAccountFailed() {
		SharedPreferences settings = this.getSharedPreferences("accessPrefFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PreferenceUtil.AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS, 
				"paymentAccountCancelled");
		editor.commit();
	}
	
	protected void startInvoiceAccountDoneFragment(PaymentBrokerPayerMessages.ApplyForAccountResponse aResponse) {
		
		// Example: a header "A" and an instruction text "B" become the body "A\n\nB".
		String bodyText = aResponse.getAccountInstructionHeader() + "\n\n" + 
							aResponse.getAccountInstructionText();		
		
		bundle.putString(AppSettings.HEADER_TEXT_KEY, getString(R.string.payment_account_done_accepted_title));
		bundle.putString(AppSettings.BODY_TEXT_KEY, bodyText);
		// No error text on success.
		bundle.putString(AppSettings.ERROR_TEXT_KEY, null);
		// The success flag is what onBackPressed later checks through the fragment to block going
		// back.
		bundle.putBoolean("success", true);
		bundle.putBoolean("isDirect", isDirect);

		// The bundle is filled even when inactive, but the fragment transaction is skipped to
		// avoid committing after the activity is gone. The reply can come after the state is
		// saved (the app in the background), so the commit allows state loss.
		if (!isActive) {
			return;
		} else {

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment newFragment = new AccountCreditorDoneFragment();
			newFragment.setArguments(bundle);
			ft.replace(android.R.id.content, newFragment, AccountCreditorDoneFragment.class.getName());
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Uses the same fragment class and tag as the success path, so onBackPressed finds it; because
	 * success is false there, back is not blocked.
	 */
	protected void startInvoiceAccountErrorFragment(String errorMessage) {

		bundle.putString(AppSettings.HEADER_TEXT_KEY, getString(R.string.payment_account_done_denied_title));
		bundle.putString(AppSettings.BODY_TEXT_KEY, getString(R.string.android_account_application_denied_text));
		bundle.putString(AppSettings.ERROR_TEXT_KEY, errorMessage);
		bundle.putBoolean("success", false);
		bundle.putBoolean("isDirect", isDirect);

		if (!isActive) {
			return;
		} else {

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment newFragment =  new AccountCreditorDoneFragment();
			newFragment.setArguments(bundle);
			ft.replace(android.R.id.content, newFragment, AccountCreditorDoneFragment.class.getName());
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		}
	}
	/**
	 * Keeps its own reference to the list and binds each row through a holder object stored in the
	 * row's tag.
	 */
	public static class InvoiceAccountListAdapter extends ArrayAdapter {

		private final Activity activity;
		private final List<AccountType> accounts;

		public InvoiceAccountListAdapter(Activity activity, List<AccountType> accounts) {
			super(activity, R.layout.registration_invoice_account_row_item, accounts);
			this.activity = activity;
			this.accounts = accounts;
		}

		public View getView(final int position, final View convertView, final ViewGroup parent) {

			View rowView = convertView;
			HolderView hold;
			// A new row is inflated and its fonts styled once; a recycled row reuses its holder,
			// and only the text and logo are set again.
			if (rowView == null) {

				hold = new HolderView();
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater
						.inflate(R.layout.registration_invoice_account_row_item,
								null);

				hold.logoView = (ImageView) rowView.findViewById(R.id.account_logo);
				hold.labelView = (TextView) rowView.findViewById(R.id.account_label);
				hold.descriptionView = (TextView) rowView.findViewById(R.id.account_description);

				ThemeManager.getInstance().apply(hold.labelView, ThemeManager.THEME_STYLE_REGULAR_FONT);
				ThemeManager.getInstance().apply(hold.descriptionView, ThemeManager.THEME_STYLE_THIN_FONT);
				rowView.setTag(hold);

			} else {
				hold = (HolderView) rowView.getTag();
			}

			AccountType accountType = accounts.get(position);

			hold.labelView.setText(accountType.getLabel());
			hold.descriptionView.setText(accountType.getDescription());
			// The logo drawable is applied as the image view's background.
			hold.logoView.setBackgroundResource(accountType.getLogoResourceId());

			return rowView;
		}

		static class HolderView {
			ImageView logoView;
			TextView labelView;
			TextView descriptionView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results from started activities are only logged.
		logger.debug("ReqCode: " + requestCode + ", ResultCode" + resultCode);
	}

	/**
	 * May be called from the server callback, so hiding the progress and showing the alert are
	 * posted to the UI thread.
	 */
	private void displayError(final String errorMessage) {

		this.runOnUiThread(new Runnable() {
			public void run() {
				hideProgressView();
				showAlertDialog(errorLabel, errorMessage);
			}
		});
	}

	/**
	 * The alert is not cancelable; its OK button only dismisses it, and a failure to show it is
	 * only logged.
	 */
	private void showAlertDialog(String title, String message) {
		AlertDialog.Builder errorBox = new AlertDialog.Builder(this);
		errorBox.setTitle(title);
		errorBox.setMessage(message);
		errorBox.setCancelable(false);

		errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});

		try {
			errorBox.show();

		} catch (Exception e) {
			logger.warn("Exception in showing dialog: " + e.getMessage());
		}
	}
	
	/**
	 * Posted to the UI thread so the request path and the server callbacks can both call it.
	 */
	public void showProgressView() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				progressView.setProgressText(getString(R.string.android_msg_wait_processing));
				progressView.showWithAnimation(getApplicationContext(), R.anim.push_up_in);
			}
		});
	}

	public void hideProgressView() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				progressView.hideWithAnimation(getApplicationContext(), R.anim.push_up_out);
			}
		});
	}

	@Override
	public void onScanFragmentPay(Bundle params) {
		
	}

	/**
	 * Starts PaymentActivity with the given parameters as extras; the pay callback above does
	 * nothing.
	 */
	@Override
	public void onScanFragmentAuthorize(Bundle params) {
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtras(params);
		
		startActivity(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The response cache is flushed each time the activity stops.
		HttpResponseCache.getInstance().flush();
	}
}
