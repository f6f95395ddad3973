package com.sytevel.mpayment.qr.androidapp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.exceptions.ApplicationCrashExceptionHandler;
import com.sytevel.mpayment.qr.androidapp.ui.account.AccountManagerActivity;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.offer.OfferListFragment;
import com.sytevel.mpayment.qr.androidapp.ui.payment.IScanFragmentListener;
import com.sytevel.mpayment.qr.androidapp.ui.payment.PaymentActivity;
import com.sytevel.mpayment.qr.androidapp.ui.payment.PaymentScanFragmentTab;
import com.sytevel.mpayment.qr.androidapp.ui.receipts.ReceiptDetailFragment;
import com.sytevel.mpayment.qr.androidapp.ui.receipts.ReceiptListFragmentTab;
import com.sytevel.mpayment.qr.androidapp.ui.registration.RegistrationWelcomeFragment;
import com.sytevel.mpayment.qr.androidapp.ui.settings.SettingsActivity;
import com.sytevel.mpayment.qr.androidapp.ui.transfer.TransferReceiverListFragmentTab;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

/**
 * The launcher. A terminal that is not activated yet (no status, or "registered") gets the
 * registration welcome; an activated one gets the main screen with the scan, receipts and transfer
 * tabs, opened on the tab named by the "selectedTab" extra (scan by default). The options menu
 * leads to offers (when the server has enabled them), accounts and settings.
 */
public class MainActivity extends BaseActivity implements IScanFragmentListener {

	private static final Logger logger = Logger.getLogger(MainActivity.class);

	private static final String TAB_SCAN = "scan";
	private static final String TAB_RECEIPTS = "receipts";
	private static final String TAB_TRANSFER = "transfer";

	private static final int MENU_OFFERS = Menu.FIRST;
	private static final int MENU_ACCOUNTS = Menu.FIRST + 1;
	private static final int MENU_SETTINGS = Menu.FIRST + 2;

	private boolean isActivated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminateVisibility(false);

		// Installed once per process; crashes are recorded as statistics before the default
		// handler runs.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ApplicationCrashExceptionHandler)) {
			// The application context keeps this process-wide handler from holding on to this
			// activity.
			Thread.setDefaultUncaughtExceptionHandler(new ApplicationCrashExceptionHandler(getApplicationContext()));
		}
		CommonUtil.setAppLocaleInConfig(this);
		// Until a country is chosen, the server is the one that raw/config names.
		if (PreferenceUtil.getActiveServerFromPreference(this).length() == 0) {
			PreferenceUtil.setActiveServerInPreference(this, CommonUtil.retrieveActiveServer(this));
		}

		String registrationStatus = getSharedPreferences(PreferenceUtil.ACCES_PREF, MODE_PRIVATE)
				.getString(PreferenceUtil.AccessControlPreference.REGISTRATION_STATUS, null);
		// Only null or STATUS_REGISTERED mean not activated; any other stored status opens the
		// main screen.
		isActivated = !(registrationStatus == null || registrationStatus.equals(PreferenceUtil.STATUS_REGISTERED));
		logger.debug("Registration status: " + registrationStatus);

		if (!isActivated) {
			// On recreation the fragment manager restores the welcome fragment, and adding it
			// again would stack a second copy.
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, new RegistrationWelcomeFragment()).commit();
			}
		} else {
			// TabListener replaces R.id.receipt_list_fragment, and a tab added as selected is
			// shown at once, so this layout must be set before addTab.
			setContentView(R.layout.main_activity);

			String selectedTab = getIntent().getStringExtra(AppSettings.SELECTED_TAB_KEY);
			// Without the extra the scan tab opens.
			if (selectedTab == null) {
				selectedTab = TAB_SCAN;
			}

			ActionBar actionBar = getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			addTab(actionBar, R.string.main_tab_scan, PaymentScanFragmentTab.class, TAB_SCAN.equals(selectedTab));
			addTab(actionBar, R.string.main_tab_receipts, ReceiptListFragmentTab.class, TAB_RECEIPTS.equals(selectedTab));
			addTab(actionBar, R.string.main_tab_transfer, TransferReceiverListFragmentTab.class, TAB_TRANSFER.equals(selectedTab));

			// A terminal blocked after failed PINs stays on the block screen until it registers
			// again.
			if (PreferenceUtil.isAccessBlocked(this)) {
				startActivity(new Intent(this, FailedPinBlockActivity.class));
			}
		}

		// Set when the user was deregistered because access was blocked.
		if (PreferenceUtil.showAccessBlockedAlert) {
			// Cleared before showing, so the alert appears only once even if onCreate runs again.
			PreferenceUtil.showAccessBlockedAlert = false;
			showAccessBlockedAlert();
		}
	}

	private void addTab(ActionBar actionBar, int titleId, Class<? extends Fragment> fragmentClass, boolean selected) {
		actionBar.addTab(actionBar.newTab().setText(titleId).setTabListener(new TabListener(fragmentClass)), selected);
	}

	/**
	 * Every tab shows a new instance of its fragment in the one content container. That container
	 * is R.id.receipt_list_fragment, because the receipt list replaces it with the receipt detail.
	 */
	private class TabListener implements ActionBar.TabListener {
		private final Class<? extends Fragment> fragmentClass;

		TabListener(Class<? extends Fragment> fragmentClass) {
			this.fragmentClass = fragmentClass;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Screens opened over the previous tab (receipt detail, offers) are closed first.
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			ft.replace(R.id.receipt_list_fragment, Fragment.instantiate(MainActivity.this, fragmentClass.getName()));
		}

		/**
		 * Nothing to remove here: the next onTabSelected replaces the container's content.
		 */
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		/**
		 * Reselecting keeps whatever is on screen, including an open receipt detail or offers.
		 */
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

	private void showAccessBlockedAlert() {
		String message = PreferenceUtil.getAccessBlockedMessage(this);
		// Without a stored message the built-in text is shown.
		if (message == null) {
			message = getString(R.string.device_blocked_text);
		}
		AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
		alertBox.setMessage(message);
		// Not cancelable, so only OK closes it, and OK does nothing more than close it.
		alertBox.setCancelable(false);
		alertBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// show throws when the activity's window is no longer valid; the alert is then dropped
		// with only a debug log.
		try {
			alertBox.show();
		} catch (Exception e) {
			logger.debug("Exception s showing dialog: " + e.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Before activation the menu stays as the base class builds it, with no offers, accounts
		// or settings.
		if (!isActivated) {
			return super.onCreateOptionsMenu(menu);
		}
		// The setting is read only when the menu is built.
		if (PreferenceUtil.isOffersEnabledInPreference(this)) {
			menu.add(Menu.NONE, MENU_OFFERS, Menu.NONE, R.string.main_menu_offers);
		}
		menu.add(Menu.NONE, MENU_ACCOUNTS, Menu.NONE, R.string.main_menu_accounts);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.main_menu_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_OFFERS:
			// The offers replace the current tab's content; back returns to it.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.receipt_list_fragment, new OfferListFragment());
			// An unnamed entry; onTabSelected pops all entries, so switching tabs also closes the
			// offers.
			ft.addToBackStack(null);
			ft.commit();
			return true;
		case MENU_ACCOUNTS:
			startActivity(new Intent(this, AccountManagerActivity.class));
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A visible receipt detail handles back itself: it brings the main screen back on the receipts
	 * tab.
	 */
	@Override
	public void onBackPressed() {
		// Looked up by container, so only the fragment now in the tab area counts.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.receipt_list_fragment);
		if (f instanceof ReceiptDetailFragment && f.isVisible()) {
			((ReceiptDetailFragment) f).onBackPressed();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onScanFragmentPay(Bundle params) {
		// Pay and authorize take the same route; the authorization flag in params tells
		// PaymentActivity which one it is.
		startPaymentActivity(params);
	}

	@Override
	public void onScanFragmentAuthorize(Bundle params) {
		startPaymentActivity(params);
	}

	private void startPaymentActivity(Bundle params) {
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtras(params);
		// PaymentActivity's RESULT_OK or RESULT_CANCELED comes back under request code
		// QR_START_REQ_ID.
		startActivityForResult(intent, PaymentUtil.RequestStatusCode.QR_START_REQ_ID);
	}
}
