/*
 * Shows the result of an account application and lets the user leave it. onCreate copies the
 * fragment arguments into its own properties bundle, and onCreateView reads header, body and error
 * texts plus the isDirect and success flags from that bundle, so onCreate has to run first. The
 * cancel button goes back to AccountManagerActivity, and unless the flow was direct it first
 * records a cancelled receiving-account status in the "accessPrefFile" preferences. A second
 * button, which is hidden, would open a bank-list fragment and pass it the same properties.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.AccountChoiceManager;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.registration.RegistrationReceivingAccountActitvity;
import com.sytevel.mpayment.qr.androidapp.ui.registration.RegistrationReceivingBankListFragment;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

public class AccountCreditorDoneFragment extends SherlockFragment {
    private static final Logger logger = Logger
	    .getLogger(AccountCreditorDoneFragment.class);
    private boolean isDirect;
    /**
     * Merge target for the arguments; putProperties adds keys into it, and
     * startReceivingBankListFragment passes this same instance on.
     */
    private Bundle properties = new Bundle();
    private boolean isSuccess;
    private Button registerReceivingAccountButton;
    private Button cancelButton;
    private int position;
    private Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	bundle = getArguments();
	// Arguments must have been set; with none, bundle is null and getInt throws.
	position = bundle.getInt("position");
	logger.debug("Position: " + position);

	// Copies the arguments so the reads in onCreateView find them; a null bundle is skipped by
	// putProperties.
	putProperties(bundle);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View view = inflater.inflate(
		R.layout.registration_invoice_account_done_fragment, container,
		false);
	// Returning true consumes every touch on the root view, so touches do not reach a fragment
	// lying beneath in the same container.
	view.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		return true;
	    }
	});
	AccountChoiceManager accountChoiceManager = AccountChoiceManager
		.getInstance();

	TextView headerTextView = (TextView) view.findViewById(R.id.header_text);
	TextView bodyTextView = (TextView) view.findViewById(R.id.body_text);
	TextView errorTextView = (TextView) view.findViewById(R.id.error_text);

	ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
	ThemeManager.getInstance().apply(bodyTextView, ThemeManager.THEME_STYLE_THIN_FONT);
	ThemeManager.getInstance().apply(errorTextView, ThemeManager.THEME_STYLE_THIN_FONT);

	// A missing key reads as false. For example, a bundle that only has "success" set gives
	// isDirect false, so cancel will save the cancelled status.
	isDirect = properties.getBoolean("isDirect", false);
	isSuccess = properties.getBoolean("success", false);

	String text = properties.getString(AppSettings.HEADER_TEXT_KEY);
	// A missing text shows as empty. The success path stores a null error text, so the error view
	// stays blank there.
	headerTextView.setText(text != null ? text : "");

	text = properties.getString(AppSettings.BODY_TEXT_KEY);
	bodyTextView.setText(text != null ? text : "");

	text = properties.getString(AppSettings.ERROR_TEXT_KEY);
	errorTextView.setText(text != null ? text : "");

	registerReceivingAccountButton = (Button) view
		.findViewById(R.id.button_register_receiving_account);
	registerReceivingAccountButton.setText(accountChoiceManager
		.getLanguageValue(position, "text_apply_receiving_account"));
	registerReceivingAccountButton
		.setOnClickListener(receivingAccountListener());
	// The button is hidden here, so only the cancel button shows, even though its listener is
	// attached.
	registerReceivingAccountButton.setVisibility(View.GONE);

	cancelButton = (Button) view.findViewById(R.id.button_cancel);
	cancelButton.setText(accountChoiceManager.getLanguageValue(position,
		"button_start_seqr"));
	cancelButton.setOnClickListener(cancelListener());

	return view;
    }

    private View.OnClickListener receivingAccountListener() {
	return new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		startReceivingBankListFragment();
	    }
	};
    }

    private View.OnClickListener cancelListener() {
	return new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (!isDirect) {
		    saveTermIdAsReceivingAccountCancelled();
		}

		Intent intent = new Intent(getSherlockActivity(),
			AccountManagerActivity.class);
		// With CLEAR_TOP, if AccountManagerActivity is already in the task, the activities above
		// it are finished and it comes to the front.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	    }
	};
    }

    /**
     * Writes "receivingAccountCancelled", which
     * AccountCreditorInfoFragment.isReceivingAccountHandled counts as handled. commit writes
     * synchronously.
     */
    private void saveTermIdAsReceivingAccountCancelled() {
	SharedPreferences settings = getSherlockActivity()
		.getSharedPreferences("accessPrefFile",
			Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();

	editor.putString(
		PreferenceUtil.AccessControlPreference.RECEIVER_ACCOUNT_ADD_STATUS,
		"receivingAccountCancelled");
	editor.commit();
    }

    protected void startReceivingBankListFragment() {
	FragmentTransaction ft = getSherlockActivity()
		.getSupportFragmentManager().beginTransaction();

	Fragment newFragment = new RegistrationReceivingBankListFragment();
	newFragment.setArguments(properties);

	ft.replace(android.R.id.content, newFragment);
	ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	// Lets back return to this result screen.
	ft.addToBackStack(null);
	ft.commit();
    }

    private void startRegistrationReceivingAccountActivity() {
	Intent intent = new Intent(getSherlockActivity(),
		RegistrationReceivingAccountActitvity.class);
	intent.putExtra("isDirect", true);
	startActivity(intent);
    }

    /* Setters and Getters properties */
    public void putProperties(Bundle properties) {
	// Existing keys are overwritten by the incoming values, and a null bundle adds nothing.
	if (properties != null)
	    this.properties.putAll(properties);
    }

    public Bundle getProperties() {
	return properties;
    }

    public boolean isSuccess() {
	return isSuccess;
    }
}
