package com.sytevel.mpayment.qr.androidapp.ui.payment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.ui.BaseActivity;
import com.sytevel.mpayment.qr.androidapp.ui.offer.OfferDetailsFragment;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;

/**
 * Hosts the payment or authorization of one scanned code: the invoice fragment first, then the
 * confirmation. The intent extras (QR code, authorization flag, launch source) become the invoice
 * fragment's arguments. Leaving from the confirmation returns RESULT_OK to the caller, any other
 * way out RESULT_CANCELED.
 */
public class PaymentActivity extends BaseActivity {

	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_activity);

		Intent intent = getIntent();
		// Never null afterwards; without extras the invoice gets empty arguments.
		bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();

		// On recreation the fragment manager restores the fragments itself.
		if (savedInstanceState == null) {
			Fragment newFragment = new PaymentInvoiceFragment();
			newFragment.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.payment_activity, newFragment, PaymentInvoiceFragment.class.getName());
			ft.commit();
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up goes through onBackPressed, so the same rules apply, including RESULT_OK from the
			// confirmation.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Offer details close first; back from the confirmation does the same as its done button.
	 */
	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentByTag(OfferDetailsFragment.class.getName());
		// Checked before the confirmation: the details cover it from android.R.id.content, and
		// back must pop them instead of finishing.
		if (f != null && f.isVisible()) {
			super.onBackPressed();
			return;
		}
		f = getSupportFragmentManager().findFragmentByTag(PaymentConfirmationFragment.class.getName());
		if (f != null && f.isVisible()) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cached responses are written out whenever the activity stops, since the process may be
		// killed after onStop.
		HttpResponseCache.getInstance().flush();
	}
}
