/*
 * Shows the BankID add-account screen: a localized scan button over a scanner fragment that the
 * host activity holds, which this fragment configures with its argument bundle and removes when
 * its view goes away. onCreate must run before onCreateView, because it reads the list position
 * and flags the bundle as an add-payment-account flow before that bundle reaches the scanner.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.AccountChoiceManager;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.payment.PaymentScanFragmentTab;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;

public class AccountAddBankIDFragment extends SherlockFragment {
	private static final Logger logger = Logger.getLogger(AccountAddBankIDFragment.class);
	
	private Bundle bundle = new Bundle();
	private Button scanButton;
	private PaymentScanFragmentTab scannerFragment;
	private int position;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The arguments bundle replaces the empty default, so the flag written below goes into the
		// fragment's own arguments and is then shared with the scanner.
		bundle = getArguments();
		position = bundle.getInt("position");
		bundle.putBoolean(AppSettings.ADD_PAYMENT_ACCOUNT_KEY, true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		putProperties(bundle);
		//add custom view
		View v = inflater.inflate(R.layout.registration_bankid_layout, container, false);
		// Returning true consumes every touch on the root view, so touches do not fall through to
		// views beneath it.
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		AccountChoiceManager accountChoiceManager = AccountChoiceManager.getInstance();
		
		scanButton = (Button) v.findViewById(R.id.scan_button);
		scanButton.setText(accountChoiceManager.getLanguageValue(position, "desktop_bankid_scan_button_title"));
		ThemeManager.getInstance().apply(scanButton, ThemeManager.THEME_STYLE_DEFAULT);
		scanButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scannerFragment.scan();
			}
		});
		
		scannerFragment = 
				(PaymentScanFragmentTab) getSherlockActivity().getSupportFragmentManager().findFragmentById(R.id.scanner_fragment);
		scannerFragment.putProperties(bundle);
		// With touch turned off on the scanner, a scan starts only from the button's click.
		scannerFragment.setTouchEnabled(false);
		scannerFragment.setCoverMode(PaymentScanFragmentTab.CoverMode.BAKID);
		
		
		return v;
	}

	@Override
	public void onDestroyView() {
		
		// The scanner is removed here because it sits in the activity's fragment manager rather
		// than this view. Any exception from the transaction is ignored, so super.onDestroyView()
		// is still reached.
		if (scannerFragment != null) {
			try {
				FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
				ft.remove(scannerFragment);
				ft.commit();
			} catch (Exception e) {	}
		}
		
		super.onDestroyView();
	}

	/**
	 * Merges the entries into the current bundle, overwriting equal keys; null is ignored.
	 */
	public void putProperties(Bundle properties) {
		if (properties != null){
			bundle.putAll(properties);
		}
	}

	public Bundle getProperties() {
		return bundle;
	}
}
