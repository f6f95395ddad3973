/*
 * First receiving-account screen. Continue pushes RegistrationReceivingBankListFragment with the
 * same arguments. Cancel records the cancellation in "accessPrefFile", then either closes the
 * activity or returns to MainActivity, depending on isDirect. The EULA dialog is shown when the
 * agreement is not yet accepted. The hosting activity calls onBackPressed, which may clear a
 * payment-account status before letting default Back handling proceed.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.content.Context;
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil.AccessControlPreference;
import com.sytevel.mpayment.qr.androidapp.utils.PrivacyAgreement;

public class RegistrationReceivingAccountAddFragment extends SherlockFragment {

	private Button nextButton;
	private Button cancelButton;
	private Bundle bundle;
	private boolean isDirect;

	private static final Logger logger = Logger
			.getLogger(RegistrationReceivingAccountAddFragment.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {    	
		super.onCreate(savedInstanceState);
		bundle = this.getArguments();
		// The hosting activity always supplies a non-null bundle, so there are arguments to read;
		// a missing flag means false.
		isDirect = bundle.getBoolean("isDirect", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.registration_add_receiving_account_fragment,
				container, false);
		ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
		TextView bodyText = (TextView) view.findViewById(R.id.body_text);
		ThemeManager.getInstance().apply(bodyText, ThemeManager.THEME_STYLE_THIN_FONT);
		nextButton = (Button) view.findViewById(R.id.button_continue);
		nextButton.setOnClickListener(nextObserver());

		cancelButton = (Button) view.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(cancelObserver());

		// Checked on every view creation, so the dialog reappears after recreation until the EULA
		// is accepted.
		boolean isEulaAccepted = PreferenceUtil
				.isEulaAccepted(getSherlockActivity().getApplicationContext());
		if (!isEulaAccepted) {
			PrivacyAgreement.getInstance()
					.showEulaOptionDialog(getSherlockActivity());
		}
		return view;
	}

	private View.OnClickListener nextObserver() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startReceivingBankListFragment();
			}
		};
	}
	
	private View.OnClickListener cancelObserver() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelSelected();
			}
		};
	}
	
	/**
	 * Returns false on every path, so the activity always continues with its own Back handling.
	 * The only effect is in the non-direct flow with no payment account added: writing null for
	 * PAYMENT_ACCOUNT_ADD_STATUS removes that key from "accessPrefFile".
	 */
	public boolean onBackPressed(){
		if(!isDirect){ 		
			if(!PreferenceUtil.isPaymentAccountAdded(getSherlockActivity())){
				SharedPreferences settings = getSherlockActivity().
						getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();    	
		    	editor.putString(AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS, null);
		    	// commit writes synchronously, so the change is on disk before the activity pops
		    	// or finishes.
		    	editor.commit();
			}			
			return false;
		} else {
			return false;
		}
	}
	
	private void cancelSelected() {
		SharedPreferences settings = getSherlockActivity().
										getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);    	
		SharedPreferences.Editor editor = settings.edit();    	
    	// The cancellation is recorded before either branch navigates away.
    	editor.putString(AccessControlPreference.RECEIVER_ACCOUNT_ADD_STATUS,"receivingAccountCancelled");
    	editor.commit();
		
		// Direct entry just closes the activity and returns to its caller. Otherwise the cancel
		// flag is also set through PreferenceUtil, and MainActivity is brought forward with
		// CLEAR_TOP, which removes activities above an existing MainActivity in the task.
		if(isDirect){
			getSherlockActivity().finish();
		} else {
			PreferenceUtil.setAddReceiverAccountCancelled(getActivity().getApplicationContext());
			Intent intent = new Intent(getSherlockActivity(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);			
		}	
	}

	protected void startReceivingBankListFragment() {
		FragmentTransaction ft = getSherlockActivity()
				.getSupportFragmentManager().beginTransaction();
		Fragment newFragment = new RegistrationReceivingBankListFragment();		
		newFragment.setArguments(bundle);
		// Replaces this fragment in android.R.id.content, where the activity added it; the back
		// stack entry lets Back return here.
		ft.replace(android.R.id.content, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.addToBackStack(null);
		ft.commit();
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
	}
}
