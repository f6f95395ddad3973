/*
 * Shows the step of the registration flow that offers to add an invoice account, with a continue
 * button and a cancel button. On view creation it styles the layout, wires both buttons and opens
 * the EULA dialog if the EULA has not been accepted. The isDirect flag, read once from the
 * fragment arguments, picks every branch. In direct mode cancel finishes the activity and back is
 * not handled here. Otherwise cancel and back both open a confirmation dialog that records the
 * payment account as cancelled and moves on to receiving-account registration. Continue either
 * swaps in the person-number fragment or starts the invoice account choice list.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PrivacyAgreement;

public class RegistrationInvoiceAccountAddFragment  extends SherlockFragment {

	private static final Logger logger = Logger.getLogger(RegistrationInvoiceAccountAddFragment.class);

	private Button nextButton;
	private Button cancelButton;

	private boolean isDirect;
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments are kept because they are passed on to the next fragment or activity;
		// isDirect falls back to false when the key is absent.
		bundle =  getArguments();
		isDirect = bundle.getBoolean("isDirect", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.registration_add_invoice_account_fragment, container, false);
		ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

		TextView bodyText = (TextView)view.findViewById(R.id.body_text);
		ThemeManager.getInstance().apply(bodyText, ThemeManager.THEME_STYLE_THIN_FONT);

		nextButton = (Button) view.findViewById(R.id.button_continue);
		nextButton.setOnClickListener(nextObserver());
		
		cancelButton = (Button) view.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(cancelObserver());

		// Uses the application context for the preference lookup but the activity for the dialog,
		// since a dialog needs an activity window.
		boolean isEulaAccepted = PreferenceUtil.isEulaAccepted(this.getSherlockActivity().getApplicationContext());
		if (!isEulaAccepted) {
			PrivacyAgreement.getInstance().showEulaOptionDialog(this.getSherlockActivity());
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Returns false in direct mode so the press is not consumed here, and true after showing the
	 * cancel dialog.
	 */
	public boolean onBackPressed() {
		if (isDirect) {
			return false;
		} else {
			showPaymentAccountCancelDialog();
			return true;
		}
	}

	private View.OnClickListener cancelObserver() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				
				if (isDirect) {
					getSherlockActivity().finish();
				} else {
					showPaymentAccountCancelDialog();
				}
			}
		};
	}

	private View.OnClickListener nextObserver() {
		return new View.OnClickListener() {
			public void onClick(View v) {

				startInvoiceAccountChoiceListActivity();
			}
		};
	}

	protected void startInvoiceAccountChoiceListActivity() {
				
		SharedPreferences settings = getSherlockActivity().getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
		// Defaults to true when the key is missing, so the person-number step appears only if the
		// flag was explicitly stored as false.
		boolean hasPersonInfoStored = settings.getBoolean("hasPersonInfoStored", true);
		
		// Example: isDirect true and hasPersonInfoStored false swaps in the person-number
		// fragment. Any other combination starts the choice list activity with isDirect as an
		// extra.
		if (isDirect && !hasPersonInfoStored) {
			
			Fragment newFragment = new RegistrationInvoiceAccountPersonNrFragment();
			newFragment.setArguments(bundle);

			FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.registration_activity, newFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// Adding to the back stack lets back return to this screen after the replace.
			ft.addToBackStack(null);
			ft.commit();
		} else {
			Intent intent = new Intent(getSherlockActivity(), RegistrationInvoiceAccountChoiceListActivity.class);
			intent.putExtra("isDirect", isDirect);
			startActivity(intent);
		}
	}

	private void showPaymentAccountCancelDialog() {

		AlertDialog.Builder errorBox = new AlertDialog.Builder(getSherlockActivity());
		errorBox.setMessage(getString(R.string.cancel_payment_account_message));
		// Not cancelable, so the dialog can only be closed through one of its two buttons.
		errorBox.setCancelable(false);

		errorBox.setPositiveButton(getString(R.string.cancel_payment_account_destructive_button_title), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				if(!isDirect) {

					// The result of this check does not change what follows: the cancellation is
					// recorded and the next activity starts either way.
					if(!isReceivingAccountHandled()) {
						// What action to take?
					}

					PreferenceUtil.setPaymentAccountCancelled(getSherlockActivity());
					startRegistrationReceivingAccountActivity();
				} else {
					getSherlockActivity().finish();
				}
			}
		});

		errorBox.setNegativeButton(getString(R.string.cancel_button_title), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				//Dismisses the dialog.
			}
		});

		// A failure to show the dialog is only logged, and the user stays on this screen.
		try {
			errorBox.show();
		} catch (Exception e) {
			logger.warn("Exception in showing dialog: " + e.getMessage());
		}
	}


	/**
	 * Returns true only for the two status strings "receivingAccountDone" and
	 * "receivingAccountCancelled"; a missing value or any other string gives false.
	 */
	protected boolean isReceivingAccountHandled() {
		
		SharedPreferences settings = getSherlockActivity().getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
		String registrationStatus = settings.getString(PreferenceUtil.AccessControlPreference.RECEIVER_ACCOUNT_ADD_STATUS, null);

		if(registrationStatus == null) {
			return false;
		} else if(registrationStatus.equals("receivingAccountDone")
				|| registrationStatus.equals("receivingAccountCancelled")) {
			return true;
		} else {
			return false;
		}
	}

	private void startRegistrationReceivingAccountActivity() {

		Intent intent = new Intent(this.getSherlockActivity(), RegistrationReceivingAccountActitvity.class);

		// Writes isDirect into the same arguments bundle this fragment was created with before
		// copying it into the intent extras.
		bundle.putBoolean("isDirect", isDirect);
		intent.putExtras(bundle);

		startActivity(intent);
	}
}
