/*
 * Shows one account's name and its description, or its id when there is no description, and lets
 * the user remove the account when the arguments mark it removable. A tap on the remove button
 * opens a confirmation dialog. Confirming disables the button and opens a PIN dialog, and an
 * entered PIN is sent with the removal request to the server, with this fragment as the callback.
 * The result arrives in onRemoveAccountDone or onRemoveAccountFailed, which hide the progress
 * view, finish the activity or report the error, and enable the button again. The host activity
 * must be an AccountRemoveActivity, because the progress view is reached through a cast to it.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.dialog.SeamlessPinDialog;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;

public class AccountInfoFragment extends SherlockFragment implements IServerConnection.RemoveAccountCallback {
	
	
	/**
	 * Kept as a field so the dialog, PIN and server callbacks can disable it while a removal is
	 * pending and enable it again afterwards.
	 */
	private Button nextButton;
	private Bundle bundle;
	private String accountId;
	private String accountTypeId;
	private String accountName;
	private String accountDescription;
	private boolean isRemovable;
	private static final Logger logger = Logger.getLogger(AccountInfoFragment.class);
	private IServerConnection connectionClient;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The arguments are required: without them the reads below throw. A missing string key
		// reads as null.
		bundle = getArguments();
		accountId = bundle.getString("account_id");
		accountTypeId = bundle.getString("account_type_id");
		accountName = bundle.getString("account_name");
		accountDescription = bundle.getString("account_description");
		// A missing "isRemovable" key reads as false, which hides the remove button below.
		isRemovable = bundle.getBoolean("isRemovable");
		
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_remove_fragment, container, false);
		ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
		
		TextView title = (TextView) view.findViewById(R.id.title_account_info);
		ThemeManager.getInstance().applyDefaults(title, ThemeManager.THEME_STYLE_THIN_FONT);
		
		TextView accountNameText = (TextView) view.findViewById(R.id.text_account_name);
		TextView accountIdText = (TextView) view.findViewById(R.id.text_account_id);
		
		nextButton = (Button) view.findViewById(R.id.button_remove_account);
		// The listener is attached even when the button is then hidden, so a hidden button simply
		// never fires it.
		nextButton.setOnClickListener(nextButtonObserver());
		if(!isRemovable){
			nextButton.setVisibility(View.GONE);
		}
		
		accountNameText.setText(accountName);
		// Example: a description of "Main card" is shown in the id field, while a null or empty
		// description falls back to accountId.
		if(accountDescription!=null && accountDescription.length()>0){		
			accountIdText.setText(accountDescription);
		}else {
			accountIdText.setText(accountId);
		}
		
		return view;
	}
	
	
	
	private View.OnClickListener nextButtonObserver() {
		return new View.OnClickListener() {
			public void onClick(View view) {
				showNotificationDialog();
				
			}
		};
	}
	

	private void showNotificationDialog() {
		AlertDialog.Builder removeBox = new AlertDialog.Builder(getSherlockActivity());
		AlertDialog notificationBox = removeBox.create();
		// Not cancelable, so the dialog closes only through one of its two buttons.
		notificationBox.setCancelable(false);
		
		notificationBox.setMessage(getString(R.string.remove_account_message));
		
		notificationBox.setButton(getString(R.string.remove_account_destructive_button_title), new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				//disabling the actual remove button
				if(nextButton.getVisibility()!=View.GONE){
				
					// Disabling the button before the PIN dialog keeps a second removal from
					// starting while one is pending; pinCall and both server callbacks enable it
					// again.
					nextButton.setEnabled(false);
				}
				SeamlessPinDialog pinDialog = new SeamlessPinDialog(getSherlockActivity(), pinCall);
				pinDialog.show();
			}
		});
		
		notificationBox.setButton2(getText(R.string.cancel_button_title), new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				notificationBox.cancel();
			}
		});
		notificationBox.show();
		
	}
	/**
	 * Handles the PIN dialog outcome: a cancel or a null PIN enables the remove button again, and
	 * any other PIN starts the server request. The visibility check leaves a hidden button
	 * untouched.
	 */
	SeamlessPinDialog.PinResultCallback pinCall = new SeamlessPinDialog.PinResultCallback() {
		@Override
		public void onPinResult(boolean cancelled, String pin) {
			if (cancelled || pin == null) {
				if(nextButton.getVisibility()!=View.GONE){

					nextButton.setEnabled(true);
				}

		} else {
			callServerForRemoveAccount(pin);
		}

		}
	};

	
	/**
	 * Shows the progress view before the request and passes this fragment as the callback, so the
	 * outcome arrives in onRemoveAccountDone or onRemoveAccountFailed. A client is fetched from
	 * the factory on each call.
	 */
	protected void callServerForRemoveAccount(String pin) {
		showProgressView();
		connectionClient = ConnectionClientFactory.getClient(getSherlockActivity());
		connectionClient.removeAccount(accountId, accountTypeId, pin, getSherlockActivity(), this);
		
	}
	
	/**
	 * Sends the same removal request but with a null PIN.
	 */
	protected void callServerForRemoveAccount() {
		showProgressView();
		connectionClient = ConnectionClientFactory.getClient(getSherlockActivity());
		connectionClient.removeAccount(accountId, accountTypeId, null, getSherlockActivity(), this);
		
	}

	@Override
	public void onRemoveAccountDone(PaymentBrokerPayerMessages.PayerResponse response) {
		// Returns early when the fragment is no longer in use, because the steps below need its
		// activity and views.
		if(!AndroidUtils.isSherlockFragmentInUse(this)){
			return;
		}
		// The callback may arrive off the main thread, so the view and activity work is posted to
		// the UI thread.
		this.getSherlockActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				hideProgressView();
				//finishing the activity
				AccountInfoFragment.this.getSherlockActivity().finish();
				
				//Enabling the actual remove button
				if(nextButton.getVisibility()!=View.GONE){
					nextButton.setEnabled(true);
				}
				
			}
		});
		
	}

	@Override
	public void onRemoveAccountFailed(final int errorCode, final String errorMessage) {
		
		if(!AndroidUtils.isSherlockFragmentInUse(this)){
			return;
		}
		
		hideProgressView();
		getSherlockActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A connection error shows the generic network message, an access-blocked code
				// opens the block screen instead of a dialog, and any other code shows the
				// server's own message.
				if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR) {
					displayAlertDialog(
							getString(R.string.android_label_error),
							PaymentUtil.generateNetworkErrorMessage(getSherlockActivity()));
				} else if( errorCode == PaymentBrokerPayerMessages.PayerResponse.ResultCode.AccessBlocked_VALUE ){
					Intent intent = new Intent(getSherlockActivity(), FailedPinBlockActivity.class );
					getSherlockActivity().startActivity(intent);
				}else {
					displayAlertDialog(
							getString(R.string.android_label_error), errorMessage);
				}
				
				//Enabling the actual remove button
				if(nextButton.getVisibility()!=View.GONE){
					nextButton.setEnabled(true);
				}
				
			}
		});
		
	}
	/**
	 * Posts showAlertDialog to the UI thread; when the caller is already on it,
	 * Activity.runOnUiThread runs the action at once.
	 */
	private void displayAlertDialog(final String title, final String message) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showAlertDialog(title, message);
			}
		});
	}
	

	private void runOnUiThread(Runnable runnableAction) {
		getSherlockActivity().runOnUiThread(runnableAction);
	}
	
	private void showAlertDialog(String title, String message) {
		AlertDialog.Builder errorBox = new AlertDialog.Builder(this.getSherlockActivity());
		errorBox.setTitle( title );
		errorBox.setMessage( message );
		errorBox.setNeutralButton( "OK", new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				return;
			}
		});

		// show can throw when the activity's window is no longer valid, for example after
		// finishing; the exception is logged as a warning so the callback does not crash.
		try {
			errorBox.show();
		} catch (Exception ex) {
			logger.warn( "Exception in showing dialog: " + ex.getMessage());
		}

	}

	/**
	 * Casts the host activity; any host other than AccountRemoveActivity throws ClassCastException
	 * here.
	 */
	private void hideProgressView() {
		((AccountRemoveActivity)getSherlockActivity()).hideProgressView();
	}
	
	private void showProgressView() {
			((AccountRemoveActivity)getSherlockActivity()).showProgressView(getString(R.string.loading_loader));
	}
	
}
