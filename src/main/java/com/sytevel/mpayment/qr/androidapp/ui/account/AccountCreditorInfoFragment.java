/*
 * Runs the invoice-account application. The user must tick an agreement checkbox, then enter a
 * PIN. After that the flow either moves to a person-number fragment, when the preferences say no
 * person info is stored, or sends the server an apply request with a two-entry parameter list.
 * Server results come back through onAccountGranted and onAccountFailed. These store a status in
 * "accessPrefFile" and, while the fragment is still in use, replace the content with
 * AccountCreditorDoneFragment. That fragment gets header, body and error texts and a success flag
 * written into the shared arguments bundle. UI work from the callbacks goes through runOnUiThread.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.AccountChoiceManager;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.ProgressView;
import com.sytevel.mpayment.qr.androidapp.ui.components.dialog.SeamlessPinDialog;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PrivacyAgreement;

public class AccountCreditorInfoFragment extends SherlockFragment implements
	IServerConnection.ApplyForAccountsCallback {

    private static final Logger logger = Logger
	    .getLogger(AccountCreditorInfoFragment.class);

    private AccountChoiceManager accountChoiceManager;
    private ProgressView progressView;
    private CheckBox agreeCheckBox;
    private Button nextButton;
    private Bundle bundle;
    private int position;

    /**
     * Opened with ACTION_VIEW when the underlined agreement text is tapped.
     */
    private static String AGREE_COLLECTOR_LINK = "https://www.wallet.example/terms/invoice-account/";
    private TextView agreeLinkText;
    /**
     * Taken from the application context in onCreate, so the granted status can still be saved
     * after the fragment has left its activity.
     */
    private Context appContext;

    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	bundle = getArguments();
	// Arguments are required. position selects the language strings that accountChoiceManager
	// returns.
	position = bundle.getInt("position");
	accountChoiceManager = AccountChoiceManager.getInstance();
	appContext = getSherlockActivity().getApplicationContext();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View view = inflater.inflate(
		R.layout.registration_creditor_account_info_fragment,
		container, false);

	ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

	TextView headerText = (TextView) view.findViewById(R.id.header_text);
	headerText.setText(accountChoiceManager.getLanguageValue(position,
		"register_payment_account_header"));

	TextView bodyText = (TextView) view.findViewById(R.id.body_text);
	bodyText.setText(accountChoiceManager.getLanguageValue(position,
		"register_payment_account_description"));

	progressView = (ProgressView) view.findViewById(R.id.progress_view);
	ThemeManager.getInstance().apply(bodyText, ThemeManager.THEME_STYLE_THIN_FONT);

	agreeCheckBox = (CheckBox) view.findViewById(R.id.agree_checkbox);
	// Each new view starts unticked, so the user must agree again whenever the view is recreated.
	agreeCheckBox.setChecked(false);

	agreeLinkText = (TextView) view.findViewById(R.id.agree_link_text);
	SpannableString content = new SpannableString(
		agreeLinkText.getText());
	// The span runs from 0 to the full length, so the whole layout text is underlined.
	content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	agreeLinkText.setText(content);
	agreeLinkText.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri
			.parse(AGREE_COLLECTOR_LINK)));
	    }
	});

	nextButton = (Button) view.findViewById(R.id.button_continue);
	nextButton.setText(accountChoiceManager.getLanguageValue(position,
		"continue_button_title"));
	nextButton.setOnClickListener(nextObserver());

	// show Eula agreement option dialog
	boolean eulaAccepted = PreferenceUtil
		.isEulaAccepted(getSherlockActivity().getApplicationContext());
	// The EULA dialog appears over the screen; the method still returns the view at once.
	if (!eulaAccepted) {
	    PrivacyAgreement.getInstance().showEulaOptionDialog(
		    getSherlockActivity());
	}

	return view;
    }

    @Override
    public void onResume() {
	super.onResume();
    }

    /**
     * Next button listener: asks for the PIN once the agreement is checked,
     * otherwise reminds the user to agree first.
     */
    private View.OnClickListener nextObserver() {
	return new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		if (agreeCheckBox.isChecked()) {
		    // Disabled while the PIN dialog is open, which prevents a second dialog or request.
		    // pinCallback and the server callbacks enable it again.
		    nextButton.setEnabled(false);
		    // start PIN dialog: invoice creditor account
		    SeamlessPinDialog pinDialog = new SeamlessPinDialog(
			    getSherlockActivity(), pinCallback);
		    pinDialog.show();
		} else {
		    showAlertDialog(
			    null,
			    getString(R.string.agree_to_collector_continue_text));
		}
	    }
	};
    }

    SeamlessPinDialog.PinResultCallback pinCallback = new SeamlessPinDialog.PinResultCallback() {
	@Override
	public void onPinResult(boolean cancelled, String pinResult) {
	    // A cancelled dialog or a null PIN ends the attempt and re-enables the button. Any other
	    // result goes on.
	    if (cancelled || pinResult == null) {
		nextButton.setEnabled(true);
	    } else {
		startPersonNoFragment(pinResult);
	    }
	}
    };

    /**
     * If no person info is stored, asks for it first; otherwise applies for
     * the account directly.
     */
    protected void startPersonNoFragment(String pinResult) {
	SharedPreferences settings = getSherlockActivity()
		.getSharedPreferences("accessPrefFile",
			Context.MODE_PRIVATE);
	// Defaults to true, so when the key was never written the request is sent directly. Only an
	// explicit false leads to the person-number screen.
	boolean hasPersonInfoStored = settings.getBoolean(
		"hasPersonInfoStored",
		true);

	if (!hasPersonInfoStored) {
	    Fragment newFragment = new AccountCreditorPersonNrFragment();
	    // Passes on the same arguments bundle; the PIN is not handed to the next fragment.
	    newFragment.setArguments(bundle);
	    FragmentTransaction ft = getSherlockActivity()
		    .getSupportFragmentManager().beginTransaction();
	    ft.replace(android.R.id.content, newFragment);
	    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	    ft.addToBackStack(null);
	    ft.commit();
	} else {
	    callServerToApplyAccountsWithLetters(pinResult);
	}
    }

    protected boolean isReceivingAccountHandled() {
	// the receiving account counts as handled once it is done or cancelled
	SharedPreferences settings = getSherlockActivity()
		.getSharedPreferences("accessPrefFile",
			Context.MODE_PRIVATE);
	String regStatus = settings
		.getString(
			PreferenceUtil.AccessControlPreference.RECEIVER_ACCOUNT_ADD_STATUS,
			null);

	// Returns true only for the two exact strings. Null or any other value gives false; for
	// example, "receivingAccountCancelled" from AccountCreditorDoneFragment's cancel counts as
	// handled.
	if (regStatus == null) {
	    return false;
	}

	if (regStatus.equals("receivingAccountDone")
		|| regStatus.equals("receivingAccountCancelled")) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Calls the server to apply for the invoice account for the user.
     * 
     * @param pinResult
     *            the PIN entered by the user
     */
    private void callServerToApplyAccountsWithLetters(String pinResult) {
	// get account parameters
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
	// Parameters are sent as id and value pairs, in the order they are added.
	parameterList.addParameter(accountDescription);
	parameterList.addParameter(accountLogo);

	// call server with apply for account parameters
	showProgressView();
	IServerConnection connectionClient = ConnectionClientFactory
		.getClient(getSherlockActivity());
	// This fragment is the callback, so the result arrives in onAccountGranted or onAccountFailed.
	connectionClient.applyForAccounts("COLLECTOR",
		parameterList.build(), pinResult,
		getSherlockActivity().getApplicationContext(), this);
    }

    public void showProgressView() {
	// Posts to the UI thread, so it can be called from a connection callback thread. On the UI
	// thread itself, the runnable runs at once.
	getSherlockActivity().runOnUiThread(new Runnable() {
	    public void run() {
		progressView.setProgressText(getString(R.string.android_msg_wait_processing));
		progressView.showWithAnimation(getSherlockActivity(),
			R.anim.push_up_in);
	    }
	});
    }

    public void hideProgressView() {
	getSherlockActivity().runOnUiThread(new Runnable() {
	    public void run() {
		progressView.hideWithAnimation(getSherlockActivity(),
			R.anim.push_up_out);
	    }
	});
    }

    /**
     * Called when the account application was granted.
     * 
     * @param response
     *            the server's answer with the account instructions
     */
    @Override
    public void onAccountGranted(final PaymentBrokerPayerMessages.ApplyForAccountResponse response) {
	// The granted status is saved before the in-use check, so it is recorded even if the fragment
	// has already left the screen.
	saveTermIsAsPaymentAccountGranted();

	// Once the fragment is no longer in use, the progress view, the fragment transaction and view
	// access below are skipped.
	if (!AndroidUtils.isSherlockFragmentInUse(this)) {
	    // Returns before hiding the progress view or touching views, because the fragment no
	    // longer has a usable activity.
	    return;
	}
	hideProgressView();

	getSherlockActivity().runOnUiThread(new Runnable() {
	    public void run() {
		startInvoiceAccountDoneFragment(response);
		nextButton.setEnabled(true);
	    }
	});
    }

    /**
     * Called when the account application failed.
     * 
     * @param errorCode
     * @param errorMessage
     */
    @Override
    public void onAccountFailed(final int errorCode, final String errorMessage) {
	logger.debug("onAccountFailed: " + errorMessage);
	// Unlike the granted case, nothing is stored when the fragment is no longer in use.
	if (!AndroidUtils.isSherlockFragmentInUse(this)) {
	    return;
	}

	getSherlockActivity().runOnUiThread(new Runnable() {
	    public void run() {
		nextButton.setEnabled(true);

		// Only AccountApplicationDenied leads to the result screen. Every other code goes to
		// handleError, which shows an alert or opens the block screen and leaves the user here.
		if (errorCode != PaymentBrokerPayerMessages.PayerResponse.ResultCode.AccountApplicationDenied_VALUE) {
		    handleError(errorCode, errorMessage);
		} else {
		    // A denial is stored as "paymentAccountCancelled".
		    saveTermIsAsPaymentAccountFailed();
		    startInvoiceAccountErrorFragment(errorMessage);
		}
	    }
	});
    }

    private void saveTermIsAsPaymentAccountGranted() {
	// Uses appContext rather than the activity because this runs before the in-use check in
	// onAccountGranted.
	SharedPreferences settings = appContext
		.getSharedPreferences("accessPrefFile",
			Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();

	editor.putString(
		PreferenceUtil.AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS,
		"paymentAccountDone");
	editor.commit();
    }

    private void saveTermIsAsPaymentAccountFailed() {
	SharedPreferences settings = getSherlockActivity()
		.getSharedPreferences("accessPrefFile",
			Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();

	editor.putString(
		PreferenceUtil.AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS,
		"paymentAccountCancelled");
	editor.commit();
    }

    protected void startInvoiceAccountErrorFragment(String errorMessage) {
	// Joins two language values with a blank line, so header "A" and text "B" give "A\n\nB".
	String bodyText = accountChoiceManager.getLanguageValue(position,
		"account_application_denied_header")
		+ "\n\n"
		+ accountChoiceManager.getLanguageValue(position,
			"account_application_denied_text");

	// Writes into the arguments bundle itself, so these keys stay there for later screens that
	// receive this bundle.
	bundle.putString(AppSettings.HEADER_TEXT_KEY, accountChoiceManager
		.getLanguageValue(position, "payment_account_done_denied_title"));
	bundle.putString(AppSettings.BODY_TEXT_KEY, bodyText);
	bundle.putString(AppSettings.ERROR_TEXT_KEY, errorMessage);
	bundle.putBoolean("success", false);

	FragmentTransaction ft = getSherlockActivity()
		.getSupportFragmentManager().beginTransaction();

	Fragment newFragment = new AccountCreditorDoneFragment();
	newFragment.setArguments(bundle);

	ft.replace(android.R.id.content, newFragment,
		AccountCreditorDoneFragment.class.getName());
	ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	// Lets back return to this screen, so the user can try again after a denial.
	ft.addToBackStack(null);
	ft.commit();
    }

    private void handleError(int errorCode, String errorMessage) {
	// A connection error shows a generated network message, AccessBlocked opens
	// FailedPinBlockActivity, and any other code shows the server's message.
	if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR) {
	    String message = PaymentUtil
		    .generateNetworkErrorMessage(getSherlockActivity());
	    displayError(message);
	} else if (errorCode == PaymentBrokerPayerMessages.PayerResponse.ResultCode.AccessBlocked_VALUE) {
	    Intent intent = new Intent(getSherlockActivity(),
		    FailedPinBlockActivity.class);
	    getSherlockActivity().startActivity(intent);
	} else {
	    displayError(errorMessage);
	}
    }

    private void displayError(String message) {
	hideProgressView();
	showAlertDialog((String) getText(R.string.android_label_error), message);
    }

    protected void startInvoiceAccountDoneFragment(
	    final PaymentBrokerPayerMessages.ApplyForAccountResponse response) {
	// Body is the response's instruction header and text, separated by a blank line.
	String bodyText = response.getAccountInstructionHeader() + "\n\n"
		+ response.getAccountInstructionText();

	bundle.putString(AppSettings.HEADER_TEXT_KEY, accountChoiceManager
		.getLanguageValue(position, "payment_account_done_accepted_title"));
	bundle.putString(AppSettings.BODY_TEXT_KEY, bodyText);
	// Clears any error text left by an earlier denial, so the result screen shows none.
	bundle.putString(AppSettings.ERROR_TEXT_KEY, null);
	bundle.putBoolean("success", true);

	FragmentTransaction ft = getSherlockActivity()
		.getSupportFragmentManager().beginTransaction();

	Fragment newFragment = new AccountCreditorDoneFragment();
	newFragment.setArguments(bundle);

	ft.replace(android.R.id.content, newFragment,
		AccountCreditorDoneFragment.class.getName());
	ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	// Unlike the denied path, this transaction is not added to the back stack.
	ft.commit();
    }

    private void showAlertDialog(String title, String message) {
	AlertDialog.Builder errorBox = new AlertDialog.Builder(
		getSherlockActivity());
	if (title != null) {
	    errorBox.setTitle(title);
	}
	errorBox.setMessage(message);

	// The dialog can be closed only with the OK button.
	errorBox.setCancelable(false);
	errorBox.setNeutralButton("OK",
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			// only dismisses the dialog
		    }
		});
	// Any exception from show is logged as a warning and not rethrown.
	try {
	    errorBox.show();
	} catch (Exception e) {
	    logger.warn("Exception in showing dialog: " + e.getMessage());
	}
    }
}
