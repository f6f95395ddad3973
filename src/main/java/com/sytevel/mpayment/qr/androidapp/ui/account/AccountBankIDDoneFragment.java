/*
 * Waits after a BankID step until the local database holds more payment accounts than the count
 * passed in the arguments, then records completion and moves on to AccountCreditorDoneFragment. A
 * Handler posts updateAccountStatusTask after REFRESH_INTERVAL, and the task asks the server
 * client for account status with this fragment as callback. Both callbacks either reschedule the
 * task or finish. The baseline is read in onCreateView, which must precede onResume's first check,
 * and onPause cancels the pending poll.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.AccountChoiceManager;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

public class AccountBankIDDoneFragment extends SherlockFragment implements IServerConnection.GetAccountStatusCallback {
	private static final Logger logger = Logger.getLogger(AccountBankIDDoneFragment.class);	
	/**
	 * Delay in milliseconds before each status poll.
	 */
	private static final long REFRESH_INTERVAL = 5000;
	

	private TextView waitText;
	
	private Bundle properties = new Bundle();
	private Bundle bundle;
	
	/**
	 * Baseline from the arguments' NUMBER_PAYMENT_ACCOUNTS, or 0 if absent; completion means the
	 * database count exceeds it.
	 */
	private int initialPaymentAccountCount = 0;
	private Handler handler = new Handler();
	
	
	private int position;
	private AccountChoiceManager accountChoiceManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getArguments();
		
		position = bundle.getInt("position");
		logger.debug("POSITION: "+position);
		
		accountChoiceManager = AccountChoiceManager.getInstance();
		
		// Copies the arguments into properties, which done() later extends and hands to the next
		// fragment.
		putProperties(bundle);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.registration_bankid_done_view, container, false);
		
		ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
		
		TextView waitHeader = (TextView) view.findViewById(R.id.wait_header_text);
		waitHeader.setText(accountChoiceManager.getLanguageValue(position, "bankid_wait_header_text"));
		
		TextView waitBody = (TextView) view.findViewById(R.id.wait_body_text);
		waitBody.setText(accountChoiceManager.getLanguageValue(position, "bankid_wait_body_text"));
		
		TextView waitProgress = (TextView) view.findViewById(R.id.wait_progress_text);
		waitProgress.setText(accountChoiceManager.getLanguageValue(position, "bankid_wait_progress_text"));
		
		ThemeManager.getInstance().apply(waitBody, ThemeManager.THEME_STYLE_THIN_FONT);		
		
		Button cancelBtn = (Button) view.findViewById(R.id.button_cancel);
		cancelBtn.setText(accountChoiceManager.getLanguageValue(position, "desktop_bankid_other_method_button_title"));
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getSherlockActivity().finish();				
			}
		});
		
		// This is the same view id as waitProgress, so the next line replaces the localized
		// progress text with the string resource.
		waitText = (TextView) view.findViewById(R.id.wait_progress_text);
		setWaitText(getResources().getString(R.string.bankid_wait_progress_text));
		
		initialPaymentAccountCount = properties.getInt(AppSettings.NUMBER_PAYMENT_ACCOUNTS, 0);
		currentPaymentAccountCount = initialPaymentAccountCount;
		
		return view;
	}


	@Override
	public void onPause() {
		// Cancels the pending poll so no server request starts while the fragment is paused.
		handler.removeCallbacks(updateAccountStatusTask);
		super.onPause();
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		
		// Checks once right away, so an account added while paused finishes without waiting
		// another interval.
		if (!isNumPaymentAccountsChanged())
			scheduleAccountStatus();
		else
			done();
	}
		
	public void putProperties(Bundle properties) {
		if (properties != null){
			this.properties.putAll(properties);
		}
	}
	
	public Bundle getProperties() {
		return properties;
	}

	@Override
	public void onStatusReceive(PaymentBrokerPayerMessages.StatusResponse status) {
		
		// The status contents are not read; only the local count decides. For example, with a
		// baseline of 2, a database count of 2 reschedules in 5000 ms, while 3 proceeds to done().
		if (!isNumPaymentAccountsChanged()){
			scheduleAccountStatus();
			return;
		}
		
		if (!AndroidUtils.isSherlockFragmentInUse(this))
			return;
		
		// done() changes fragments and views, so it is posted to the UI thread whichever thread
		// delivers the callback.
		getSherlockActivity().runOnUiThread(new Runnable() {				
			@Override
			public void run() {				
				done();				
			}
		});
		
		
	}

	private void done() {
		SharedPreferences settings = getSherlockActivity().getSharedPreferences(
				"accessPrefFile", Activity.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		// Records in the private accessPrefFile preferences that the payment account step
		// finished.
		editor.putString(PreferenceUtil.AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS, 
				"paymentAccountDone");
		editor.commit();
		
		properties.putString(AppSettings.HEADER_TEXT_KEY, accountChoiceManager.getLanguageValue(position, "bankid_done_header_text"));
		properties.putString(AppSettings.BODY_TEXT_KEY, accountChoiceManager.getLanguageValue(position, "bankid_done_body_text"));
		// Clears any error text carried in properties so the next screen shows none.
		properties.putString(AppSettings.ERROR_TEXT_KEY, null);
		
		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		Fragment newFragment = new AccountCreditorDoneFragment();
		newFragment.setArguments(properties);
		ft.replace(android.R.id.content, newFragment, AccountCreditorDoneFragment.class.getName());
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onStatusError(final int errorCode, final String errorMessage) {
		if (!AndroidUtils.isSherlockFragmentInUse(this))
			return;
		
		getSherlockActivity().runOnUiThread(new Runnable() {				
			@Override
			public void run() {	
				// A connection failure shows the app's own message; other errors show the server's
				// text unchanged.
				if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR)
					setWaitText(getResources().getString(R.string.android_msg_connection_error));
				else
					setWaitText(errorMessage);
			}
		});
		// Polling continues after an error, but only while the fragment is in use, because the
		// check above returns first.
		scheduleAccountStatus();
		
	}
	
	
	private void setWaitText(final String text) {
		
		waitText.setText(text);
	
	}
	
	private Runnable updateAccountStatusTask = new Runnable() {
		public void run() {
			
			// If the fragment is no longer in use, the task schedules nothing, which ends the poll
			// loop.
			if (!AndroidUtils.isSherlockFragmentInUse(AccountBankIDDoneFragment.this))
				return;
			
			getSherlockActivity().runOnUiThread(new Runnable() {				
				@Override
				public void run() {	
					setWaitText(getResources().getString(R.string.bankid_wait_progress_text));					
				}
			});	
			
			// The answer arrives through onStatusReceive or onStatusError, and each of these
			// decides whether to run the task again.
			ConnectionClientFactory.getClient(getSherlockActivity()).
			getAccountStatus(getSherlockActivity(), AccountBankIDDoneFragment.this);
		}
	};

	
	private int currentPaymentAccountCount = 0;
	
	private void scheduleAccountStatus(){
		// Removing first keeps at most one pending task, since onResume and both callbacks may
		// each schedule one.
		handler.removeCallbacks(updateAccountStatusTask);
		handler.postDelayed(updateAccountStatusTask, REFRESH_INTERVAL);		
	}
	
	private boolean isNumPaymentAccountsChanged(){
		
		// Also refreshes currentPaymentAccountCount; an equal or lower count is treated as
		// unchanged.
		currentPaymentAccountCount = SQLManager.sharedManager(getSherlockActivity()).getNumPaymentAccounts();
		if (currentPaymentAccountCount > initialPaymentAccountCount)
			return true;
		else
			return false;
	}
	
	
}
