/*
 * Shows the user's paying and receiving accounts from the local Accounts table in two lists and
 * keeps them in step with the server. The activity hosts a single AccountFragmentList, which reads
 * the table through two cursor adapters, asks the server for account status on each resume or
 * refresh, and rebuilds both lists when the reply arrives. Tapping a paying account makes it the
 * default in the local table straight away. Tapping a receiving account sends the choice to the
 * server and marks it locally only after the server accepts it. Every server callback checks that
 * the fragment still has an activity and posts its UI work with runOnUiThread, while shared flags
 * link each request to its callback.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.AccountChoiceManager;
import com.sytevel.mpayment.qr.androidapp.model.AccountObject;
import com.sytevel.mpayment.qr.androidapp.shared.image.ImageLoader;
import com.sytevel.mpayment.qr.androidapp.ui.BaseActivity;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.registration.RegistrationInvoiceAccountActitvity;
import com.sytevel.mpayment.qr.androidapp.ui.registration.RegistrationReceivingBankListFragment;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;
import com.sytevel.mpayment.qr.androidapp.utils.LocaleFormatter;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

/**
 * Thin host activity: it holds the launch extras, places the list fragment in the content area,
 * turns Up into back, and flushes the response cache when stopped.
 */
public class AccountManagerActivity extends BaseActivity {

	private WebView webview;
	/**
	 * Static, so it is shared by all instances and replaced on each onCreate; it is an empty
	 * Bundle rather than null when the intent carries no extras.
	 */
	private static Bundle bundle;
	private static final Logger logger = Logger.getLogger(AccountManagerActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The indeterminate-progress feature is requested before any fragment or content is added,
		// as Android requires; the fragment later shows and hides this spinner.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);

		// The spinner starts hidden and is turned on only while a server request is outstanding.
		setSupportProgressBarIndeterminateVisibility(false);
		Intent intent = getIntent();
		bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
		logger.debug("Bundle: " + bundle);
		// After a rotation the fragment manager restores the existing fragment into
		// android.R.id.content, so a new one is added only on a first start; otherwise two lists
		// would be stacked.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			AccountFragmentList accountFagmentList = new AccountFragmentList();

			getSupportFragmentManager().beginTransaction().add(android.R.id.content, accountFagmentList).commit();
		}

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Up behaves exactly like the back button, returning to whatever screen came before
		// instead of launching a parent activity.
		if (item.getItemId() == android.R.id.home) {
			super.onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Does all the work of the screen and implements the three server callback interfaces, so it
	 * passes itself as the listener for status, set-receive-account and new-account-choices
	 * requests.
	 */
	public static class AccountFragmentList extends SherlockFragment implements IServerConnection.GetAccountStatusCallback,
			IServerConnection.SetReceiveAccountCallback, IServerConnection.GetNewAccountsChoicesCallback {

		private static final Logger logger = Logger.getLogger(AccountFragmentList.class);

		private SQLManager sqlManager;

		private PaymentAccountCursorAdapter paymentCursorAdapter;
		private ReceiveAccountCursorAdapter receiveCursorAdapter;
		private ListView payingAccountListView;
		private ListView receivingAccountListView;
		private TextView payingAccountListHeader;
		private TextView receivingAccountListHeader;
		private TextView noPayingAccountText;
		private TextView noReceivingAccountText;

		private MenuItem itemRefresh;
		private Button addAccountButton;
		private Button restoreAccountButton;
		/**
		 * Set while adding a payment account is waiting on a status reply; onStatusReceive then
		 * re-enters addPaymentAccount, and onStatusError goes straight to registration.
		 */
		private boolean isAddPaymentAccountRequested = false;
		/**
		 * True after a successful status reply and false after a status error; addPaymentAccount
		 * uses it to choose between requesting status and opening registration.
		 */
		private boolean isAccountStatusUpdated = false;

		/**
		 * Set by getAccounts and callServerToGetNewAccountChoicesList, and cleared by
		 * onStatusReceive and onStatusError; while it is true, addPaymentAccount does not send a
		 * second status request.
		 */
		private boolean isGetAccountStatusPending = false;
		/**
		 * Lets showAlertDialog keep at most one error box on screen; the box's OK button resets
		 * it.
		 */
		private boolean isAlertDialogVisible = false;

		/**
		 * Built once in onCreate and shown while a set-receive-account request is in flight; both
		 * set-receive-account callbacks dismiss it.
		 */
		private Dialog loadingDialog;

		private Drawable radioButtonActiveDrawable;
		private Drawable radioButtonInActiveDrawable;
		/**
		 * Each query returns whole rows in descending account_name order, so names later in the
		 * alphabet are listed first.
		 */
		private String searchPaymentAccountsQuery = "SELECT * FROM Accounts WHERE paymentAllowed = 1 ORDER BY account_name DESC";
		/**
		 * Narrower variants that add an account_type_id filter to the payment and receive queries.
		 */
		private String searchCollectorAccountsQuery = "SELECT * FROM Accounts WHERE paymentAllowed = 1 AND account_type_id = 'COLLECTOR' ORDER BY account_name DESC";
		private String searchReceiveAccountsQuery = "SELECT * FROM Accounts WHERE receiveAllowed = 1 ORDER BY account_name DESC";
		private String searchExternalBankAccountsQuery = "SELECT * FROM Accounts WHERE receiveAllowed = 1 AND account_type_id = 'EXTERNAL_BANK' ORDER BY account_name DESC";
		private IServerConnection connectionClient;

		/**
		 * Sent to AccountAddActivity as the showPayTabSelected extra; the add button and the empty
		 * paying text set it to true, and the empty receiving text sets it to false.
		 */
		private boolean showPayTabSelected = true;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// A title-less, non-cancelable dialog with a custom layout, so the back key cannot
			// dismiss it while a request is running.
			loadingDialog = new Dialog(getSherlockActivity());
			loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			loadingDialog.setContentView(R.layout.custom_progress_dialog);
			final TextView progressText = (TextView) loadingDialog.findViewById(R.id.progress_text);
			final ProgressBar progressBar = (ProgressBar) loadingDialog.findViewById(R.id.progress_bar);
			// Tints the indeterminate spinner with a fixed ARGB colour using MULTIPLY blending.
			progressBar.getIndeterminateDrawable().setColorFilter(0xFF016359, PorterDuff.Mode.MULTIPLY);
			progressText.setText(R.string.text_updating);
			loadingDialog.setCancelable(false);

			// Both adapters and every refresh method run their queries through this shared
			// manager.
			sqlManager = SQLManager.sharedManager(getSherlockActivity());

			// The adapters are created before any view exists and with autoRequery false, so the
			// lists change only when a new cursor is swapped in with changeCursor; onDestroy
			// closes whichever cursor each adapter holds last.
			Cursor paymentAccountCursor = sqlManager.runQuery(searchPaymentAccountsQuery, null);
			paymentCursorAdapter = new PaymentAccountCursorAdapter(getSherlockActivity(), paymentAccountCursor, false);

			Cursor receiveAccountCursor = sqlManager.runQuery(searchReceiveAccountsQuery, null);
			receiveCursorAdapter = new ReceiveAccountCursorAdapter(getSherlockActivity(), receiveAccountCursor, false);
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			final View view = inflater.inflate(R.layout.account_manager_view, container, false);
			// Applies the app's default theme styles to the inflated view tree.
			ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
			payingAccountListView = (ListView) view.findViewById(R.id.paying_account_list);
			receivingAccountListView = (ListView) view.findViewById(R.id.receiving_account_list);

			payingAccountListHeader = (TextView) view.findViewById(R.id.paying_account_list_header);
			receivingAccountListHeader = (TextView) view.findViewById(R.id.receiving_account_list_header);
			noPayingAccountText = (TextView) view.findViewById(R.id.no_paying_account_text);
			noReceivingAccountText = (TextView) view.findViewById(R.id.no_receiving_account_text);
			
			// The empty-state texts double as buttons that start the add-account flow, each
			// opening the tab for its own list.
			noPayingAccountText.setOnClickListener(noPayingAccountListener());
			noReceivingAccountText.setOnClickListener(noReceivingAccountListener());

			addAccountButton = (Button) view.findViewById(R.id.button_add_account);
			addAccountButton.setOnClickListener(addAccountObserver());

			restoreAccountButton = (Button) view.findViewById(R.id.button_restore_account);
			// Reads the restore URI that onStatusReceive last saved and hands it to the restore
			// screen.
			restoreAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String restoreUri = PreferenceUtil.getRestoreURI(getSherlockActivity());

					Intent intent = new Intent(getSherlockActivity(), AccountRestoreActivity.class);
					intent.putExtra(PreferenceUtil.AccountPreference.RESTORE_URI, restoreUri);

					getSherlockActivity().startActivity(intent);

				}
			});

			// Loaded here because the paying-row click listener swaps these icons directly on the
			// visible rows.
			radioButtonActiveDrawable = getSherlockActivity().getResources().getDrawable(R.drawable.radio_active_icon);
			radioButtonInActiveDrawable = getSherlockActivity().getResources().getDrawable(R.drawable.radio_inactive_icon);

			// Asks for onCreateOptionsMenu to be called, which adds the refresh item.
			setHasOptionsMenu(true);
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// The adapters are attached here, once onCreateView has created the list views.
			payingAccountListView.setAdapter(paymentCursorAdapter);
			payingAccountListView.setOnItemClickListener(paymentAccountItemClickListener());

			receivingAccountListView.setAdapter(receiveCursorAdapter);
			receivingAccountListView.setOnItemClickListener(receiveAccountItemClickListener());

			// Two short-lived cursors are used only to count rows for the empty-state texts, and
			// they are closed at once; the adapters' own cursors are left untouched.
			Cursor paymentAccountsCursor = sqlManager.runQuery(searchPaymentAccountsQuery, null);
			Cursor receivingAccountsCursor = sqlManager.runQuery(searchReceiveAccountsQuery, null);

			payingAccountListHeader.setVisibility(View.VISIBLE);
			receivingAccountListHeader.setVisibility(View.VISIBLE);

			if (paymentAccountsCursor.getCount() == 0) {
				noPayingAccountText.setVisibility(View.VISIBLE);
			} else {
				noPayingAccountText.setVisibility(View.GONE);
			}

			if (receivingAccountsCursor.getCount() == 0) {
				noReceivingAccountText.setVisibility(View.VISIBLE);
			} else {
				noReceivingAccountText.setVisibility(View.GONE);
			}
			paymentAccountsCursor.close();
			receivingAccountsCursor.close();

			// Uses the flag saved from the last status reply until a fresh reply arrives after
			// onResume.
			int restoreAccountVisibility = PreferenceUtil.isRestoreAccountsPossible(getSherlockActivity()) ? View.VISIBLE : View.GONE;
			restoreAccountButton.setVisibility(restoreAccountVisibility);

			// Every request method also creates the client on demand if it is still null.
			connectionClient = ConnectionClientFactory.getClient(getSherlockActivity());

		}

		/**
		 * Hides both headers and both empty-state texts.
		 */
		private void showNoAccountView() {
			payingAccountListHeader.setVisibility(View.GONE);
			noPayingAccountText.setVisibility(View.GONE);
			receivingAccountListHeader.setVisibility(View.GONE);
			noReceivingAccountText.setVisibility(View.GONE);
		}

		/**
		 * Each row's tag is the Bundle that PaymentAccountCursorAdapter.setText fills; rows whose
		 * accountStatus is "Pending" ignore taps, and a null status counts as selectable.
		 */
		public AdapterView.OnItemClickListener paymentAccountItemClickListener() {

			return new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> list, View view, int position, long id) {
					logger.debug("Payment account item clicked");
					Bundle bundle = (Bundle) view.getTag();

					String accountStatus = bundle.getString("accountStatus");
					String currency = bundle.getString("currency");
					logger.debug("Selected Account Currency: " + currency);
					if (accountStatus == null || !accountStatus.equals("Pending")) {
						// Only rows that are laid out exist as children, so this loop updates the
						// radio icons of the rows on screen right away, before any requery.
						final int childCount = payingAccountListView.getChildCount();

						for (int i = 0; i < childCount; i++) {
							final View lview = payingAccountListView.getChildAt(i);
							final ImageView radioButton = (ImageView) lview.findViewById(R.id.account_default_radio);
							if (!lview.equals(view)) {
								radioButton.setImageDrawable(radioButtonInActiveDrawable);
							} else {
								radioButton.setImageDrawable(radioButtonActiveDrawable);
							}
						}

						// Two updates keep at most one default row: the first demotes every
						// default row to active, the second promotes the tapped id. For example,
						// with A as default and B active, tapping B makes A active and B default.
						// In the reverse order the first update would demote the row just
						// promoted.
						ContentValues values = new ContentValues();
						values.put("state", AccountObject.ACCOUNT_STATE_ACTIVE);

						String whereClause = "state = ?";
						String[] whereArgs = new String[] { Integer.toString(AccountObject.ACCOUNT_STATE_DEFAULT) };
						sqlManager.update("Accounts", values, whereClause, whereArgs);

						values.clear();

						values.put("state", AccountObject.ACCOUNT_STATE_DEFAULT);
						whereClause = "account_id = ?";
						whereArgs = new String[] { bundle.getString("account_id") };
						sqlManager.update("Accounts", values, whereClause, whereArgs);

						// The tapped account's currency is stored as the current currency.
						PreferenceUtil.saveCurrrentAccountCurrency(currency, getSherlockActivity());
					}
				}
			};
		}

		/**
		 * A tap on the current receive account does nothing; any other tap goes to the server, and
		 * its radio changes only in onSetReceiveAccountDone.
		 */
		public AdapterView.OnItemClickListener receiveAccountItemClickListener() {

			return new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> list, View view, int position, long id) {
					logger.debug("Receive account item clicked");
					Bundle bundle = (Bundle) view.getTag();

					boolean isCurrentReceiveAccount = bundle.getBoolean("currentReceiveAccount", false);
					logger.debug("Is current receive account: " + isCurrentReceiveAccount);
					if (!isCurrentReceiveAccount) {
						String receiveAccountId = bundle.getString("account_id");
						String receiveAccountTypeId = bundle.getString("account_type_id");
						setReceiveAccounts(receiveAccountId, receiveAccountTypeId);
					}
				}
			};
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			logger.debug("onCreateOptionsMenu");
			// The item is added without an id, so onOptionsItemSelected identifies it by comparing
			// the MenuItem object itself.
			itemRefresh = menu.add(getString(R.string.android_refresh));
			itemRefresh.setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			logger.debug("onOptionItemSelected: " + item + ", itemid: " + item.getItemId());
			// Returns false for every item, refresh included.
			if (item.equals(itemRefresh)) {
				getAccounts();
			}

			return false;
		}

		@Override
		public void onResume() {
			logger.debug("OnResume");
			super.onResume();
			// Account status is requested on every resume, so both lists reflect the server after
			// returning from the add, remove or restore screens.
			getAccounts();
		}

		@Override
		public void onPause() {
			if (connectionClient != null) {
				// Pending requests are cancelled when the fragment pauses; the callbacks still
				// check for a missing activity in case one arrives anyway.
				connectionClient.cancelOngoingRequests();
			}
			super.onPause();
		}

		@Override
		public void onDestroy() {
			// Closes the last cursor each adapter holds, because changeCursor closes only the
			// cursors it replaces.
			if (paymentCursorAdapter != null) {
				paymentCursorAdapter.closeCursor();
			}
			if (receiveCursorAdapter != null) {
				receiveCursorAdapter.closeCursor();
			}
			super.onDestroy();
		}

		private android.view.View.OnClickListener addAccountObserver() {
			return new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPayTabSelected = true;
					// Fetches the new-account choices first; onNewAccountsReceive then opens
					// AccountAddActivity.
					callServerToGetNewAccountChoicesList();
				}
			};
		}

		private void callServerToGetNewAccountChoicesList() {
			// Shows the spinner and disables refresh until a reply arrives; it also sets
			// isGetAccountStatusPending, so addPaymentAccount will not send a status request
			// meanwhile.
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
			logger.debug("getAccounts");
			if (itemRefresh != null) {
				itemRefresh.setEnabled(false);
			}
			if (connectionClient == null) {
				connectionClient = ConnectionClientFactory.getClient(getSherlockActivity());
			}
			isGetAccountStatusPending = true;
			// The reply arrives in onNewAccountsReceive or onNewAccountsError of this fragment.
			connectionClient.getNewAccountChoices(getSherlockActivity(), true, false, this);
		}

		@Override
		public void onNewAccountsReceive(PaymentBrokerPayerMessages.GetNewAccountChoicesResponse response) {
			logger.debug(response.toString());

			// The choice list is stored in the shared AccountChoiceManager on the calling thread,
			// before the activity check, so it is updated even if the fragment has detached.
			AccountChoiceManager acm = AccountChoiceManager.getInstance();
			acm.updateAccountChoiceList(response);

			final SherlockFragmentActivity activity = getSherlockActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						itemRefresh.setEnabled(true);
						activity.setSupportProgressBarIndeterminateVisibility(false);
						// Clears isAddPaymentAccountRequested, disables the add button and opens
						// the add screen with the tab chosen by showPayTabSelected.
						goToAccountAddActivity();
					}
				});
			}

		}

		private android.view.View.OnClickListener noPayingAccountListener() {
			return new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPayTabSelected = true;
					callServerToGetNewAccountChoicesList();
				}
			};
		}

		private android.view.View.OnClickListener noReceivingAccountListener() {
			return new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPayTabSelected = false;
					callServerToGetNewAccountChoicesList();
				}
			};
		}
		
		@Override
		public void onNewAccountsError(int errorCode, String errorMessage) {
			final SherlockFragmentActivity activity = getSherlockActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						itemRefresh.setEnabled(true);
						activity.setSupportProgressBarIndeterminateVisibility(false);
						// A connection error shows a generated network message, AccessBlocked
						// opens the PIN-block screen, and any other code shows the server's own
						// message.
						if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR) {
							showAlertDialog(PaymentUtil.generateNetworkErrorMessage(getSherlockActivity()));
						} else if (errorCode == PaymentBrokerPayerMessages.PayerResponse.ResultCode.AccessBlocked_VALUE) {
							// PIN blocked
							getSherlockActivity().runOnUiThread(new Runnable() {
								public void run() {
									final Intent intent = new Intent(getSherlockActivity(), FailedPinBlockActivity.class);
									getSherlockActivity().startActivity(intent);
								}
							});
						} else {
							showAlertDialog(errorMessage);
						}
					}
				});
			}
		
		}

		/**
		 * When status is already known, registration opens at once. Otherwise a single status
		 * request is sent and the button is marked busy. For example, with both flags false,
		 * getAccounts runs; onStatusReceive then sets isAccountStatusUpdated, sees the request
		 * flag and calls back here, and this time goToRegistrationInvoiceAccountActivity runs and
		 * clears the flag.
		 */
		private void addPaymentAccount() {
			isAddPaymentAccountRequested = true;
			if (!isAccountStatusUpdated) {

				// in case status request was not sent
				if (!isGetAccountStatusPending) {
					addAccountButton.setSelected(true);
					addAccountButton.setClickable(false);
					addAccountButton.setEnabled(false);
					getAccounts();
				}
			} else {
				goToRegistrationInvoiceAccountActivity();
			}

		}

		/**
		 * Makes the add button unclickable and swaps this list for the receiving-bank list; the
		 * button becomes clickable again after the next status reply.
		 */
		public android.view.View.OnClickListener addReceiveAccountsObserver() {

			return new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					addAccountButton.setClickable(false);
					startReceivingBankListFragment();
				}
			};
		}

		/**
		 * Replaces the content area and adds the transaction to the back stack, so back returns to
		 * this list; IS_DIRECT_KEY is set to true for the bank list.
		 */
		protected void startReceivingBankListFragment() {
			FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();

			Fragment newFragment = new RegistrationReceivingBankListFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean(AppSettings.IS_DIRECT_KEY, true);

			newFragment.setArguments(bundle);

			ft.replace(android.R.id.content, newFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack(null);
			ft.commit();
		}

		/**
		 * The same replace-and-back-stack step for the payment-account list, with empty arguments.
		 */
		protected void startPaymentAccountListFragment() {
			FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();

			Fragment newFragment = new PaymentAccountListFragment();
			Bundle bundle = new Bundle();

			newFragment.setArguments(bundle);

			ft.replace(android.R.id.content, newFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack(null);
			ft.commit();
		}

		/**
		 * The add button stays disabled until the next status reply re-enables it, and onResume
		 * requests that reply when the user comes back.
		 */
		private void goToAccountAddActivity() {
			isAddPaymentAccountRequested = false;

			addAccountButton.setEnabled(false);

			final Intent intent = new Intent(getSherlockActivity(), AccountAddActivity.class);
			intent.putExtra("showPayTabSelected",showPayTabSelected);
			startActivity(intent);
		}

		/**
		 * Started for a result under REGISTRATION_START_REQ_ID, with isDirect set to true.
		 */
		private void goToRegistrationInvoiceAccountActivity() {

			isAddPaymentAccountRequested = false;
			addAccountButton.setEnabled(false);
			final Intent intent = new Intent(getSherlockActivity(), RegistrationInvoiceAccountActitvity.class);
			intent.putExtra("isDirect", true);
			startActivityForResult(intent, PaymentUtil.RequestStatusCode.REGISTRATION_START_REQ_ID);
		}

		/**
		 * Swaps in a fresh query result, so the adapter closes its old cursor and redraws. The
		 * header is always shown, the empty text appears only when there are zero rows, and the
		 * row count is returned.
		 */
		private int refreshPaymentAccounts() {
			logger.debug("refreshPaymentAccounts");
			final Cursor newCursor = sqlManager.runQuery(searchPaymentAccountsQuery, null);
			paymentCursorAdapter.changeCursor(newCursor);
			final int count = newCursor.getCount();

			payingAccountListHeader.setVisibility(View.VISIBLE);

			if (count > 0) {
				noPayingAccountText.setVisibility(View.GONE);
			} else {
				noPayingAccountText.setVisibility(View.VISIBLE);
			}

			return count;
		}

		/**
		 * Works the same way as refreshPaymentAccounts, but for receive-allowed rows.
		 */
		private int refreshReceiveAccounts() {
			logger.debug("refreshReceiveAccounts");
			final Cursor newCursor = sqlManager.runQuery(searchReceiveAccountsQuery, null);

			receiveCursorAdapter.changeCursor(newCursor);
			receivingAccountListHeader.setVisibility(View.VISIBLE);

			final int count = newCursor.getCount();
			if (count > 0) {
				noReceivingAccountText.setVisibility(View.GONE);
			} else {
				noReceivingAccountText.setVisibility(View.VISIBLE);
			}

			return count;
		}

		/**
		 * Blocks the screen with the loading dialog until onSetReceiveAccountDone or
		 * onSetReceiveAccountFailed dismisses it.
		 */
		public void setReceiveAccounts(String receiveAccountId, String receiveAccountTypeId) {
			loadingDialog.show();
			if (connectionClient == null) {
				connectionClient = ConnectionClientFactory.getClient(getSherlockActivity());
			}
			connectionClient.setReceiveAccount(receiveAccountId, receiveAccountTypeId, getSherlockActivity().getApplicationContext(), this);
		}

		@Override
		public void onSetReceiveAccountDone(PaymentBrokerPayerMessages.PayerResponse response, final String accountId) {
			if (getSherlockActivity() == null) {
				return;
			}
			getSherlockActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingDialog.dismiss();
					// The local current-receive flag moves only after the server accepts, using
					// the accountId the callback hands back; the query is then re-run because the
					// adapter does not requery on its own.
					sqlManager.setCurrentReceiveAccount(accountId);
					Cursor newCursor = sqlManager.runQuery(searchReceiveAccountsQuery, null);
					receiveCursorAdapter.changeCursor(newCursor);
					getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
				}
			});
		}

		@Override
		public void onSetReceiveAccountFailed(int errorCode, final String errorMessage) {
			if (getSherlockActivity() == null) {
				return;
			}
			getSherlockActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingDialog.dismiss();
					// showError runs here on the UI thread, after the loading dialog is gone.
					showError(errorCode, errorMessage);
					getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
				}
			});
		}

		/**
		 * The add button shows the updating text and stays disabled until one of the two status
		 * callbacks restores its label and enables it.
		 */
		private void getAccounts() {
			addAccountButton.setEnabled(false);
			addAccountButton.setText(R.string.text_updating);

			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
			logger.debug("getAccounts");
			if (itemRefresh != null) {
				itemRefresh.setEnabled(false);
			}
			if (connectionClient == null) {
				connectionClient = ConnectionClientFactory.getClient(getSherlockActivity());
			}
			isGetAccountStatusPending = true;
			// The reply arrives in onStatusReceive or onStatusError.
			connectionClient.getAccountStatus(getSherlockActivity().getApplicationContext(), this);

		}

		@Override
		public void onStatusReceive(final PaymentBrokerPayerMessages.StatusResponse statusResponse) {
			final SherlockFragmentActivity activity = getSherlockActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The key is kept in the static PaymentUtil.authorizationKey; the edit
						// icon on a paying row opens account info only while it is non-null.
						PaymentUtil.authorizationKey = statusResponse.getAuthorizationKey();

						// Saved so the restore button's click handler uses the URI from the latest
						// reply.
						String restoreURI = statusResponse.getRestoreChoicesUrl();
						PreferenceUtil.setRestoreURI(getSherlockActivity(), restoreURI);

						refreshPaymentAccounts();
						refreshReceiveAccounts();
						// A reply without the optional field counts as false, so the restore
						// button is hidden.
						boolean isRestoreAccountsPossible = false;
						if (statusResponse.hasRestoreAccountsPossible()) {
							isRestoreAccountsPossible = statusResponse.getRestoreAccountsPossible();
						}

						PreferenceUtil.saveRestoreAccountsPossible(isRestoreAccountsPossible, getSherlockActivity());
						int restoreAccountVisibility = isRestoreAccountsPossible ? View.VISIBLE : View.GONE;
						restoreAccountButton.setVisibility(restoreAccountVisibility);

						// The answer can come before the options menu is made.
						if (itemRefresh != null) {
							itemRefresh.setEnabled(true);
						}
						activity.setSupportProgressBarIndeterminateVisibility(false);
						isAccountStatusUpdated = true;

						// Runs after isAccountStatusUpdated is set, so addPaymentAccount goes
						// straight to registration instead of sending another request.
						if (isAddPaymentAccountRequested) {
							addPaymentAccount();
						}
						isGetAccountStatusPending = false;

						// The add button is restored last, after any navigation started above.
						addAccountButton.setSelected(false);
						addAccountButton.setText(R.string.text_add_accounts);
						addAccountButton.setEnabled(true);
						addAccountButton.setClickable(true);
					}
				});
			}
		}

		@Override
		public void onStatusError(int errorCode, String errorMessage) {
			logger.error(errorMessage + ", errorcode: " + errorCode);

			final SherlockFragmentActivity activity = getSherlockActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// After an error, status counts as unknown; a waiting add request still
						// goes on to registration.
						isAccountStatusUpdated = false;
						isGetAccountStatusPending = false;
						if (isAddPaymentAccountRequested) {
							goToRegistrationInvoiceAccountActivity();
						}
						if (itemRefresh != null) {
							itemRefresh.setEnabled(true);
						}
						activity.setSupportProgressBarIndeterminateVisibility(false);

						addAccountButton.setSelected(false);
						addAccountButton.setText(R.string.text_add_accounts);
						addAccountButton.setEnabled(true);
						addAccountButton.setClickable(true);
					}
				});
			}
		}

		/**
		 * Opens AccountRemoveActivity with no extras.
		 */
		public void showRemoveAccountOption(String accountId, String accountTypeId, String accountName) {
			Intent intent = new Intent(getSherlockActivity(), AccountRemoveActivity.class);
			startActivity(intent);
		}

		/**
		 * For AccessBlocked it first opens the PIN-block screen, then carries on. With no add
		 * request pending and the fragment active, the alert is also shown. For example,
		 * AccessBlocked with no add request gives both the PIN-block screen and an alert with
		 * errorMessage.
		 */
		public void showError(int errorCode, String errorMessage) {

			// PIN blocked
			if (errorCode == PaymentBrokerPayerMessages.PayerResponse.ResultCode.AccessBlocked_VALUE) {
				getSherlockActivity().runOnUiThread(new Runnable() {
					public void run() {
						final Intent intent = new Intent(getSherlockActivity(), FailedPinBlockActivity.class);
						getSherlockActivity().startActivity(intent);
					}
				});
			}
			if (isAddPaymentAccountRequested) {
				return;
			}

			if (!AndroidUtils.isFragmentActive(this)) {
				return;
			}

			if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR) {
				showAlertDialog(PaymentUtil.generateNetworkErrorMessage(getSherlockActivity()));
			} else {
				showAlertDialog(errorMessage);
			}

			if (itemRefresh != null) {
				itemRefresh.setEnabled(true);
			}
		}

		/**
		 * Because the box is non-cancelable, only its OK button clears isAlertDialogVisible; an
		 * exception from show is logged and swallowed.
		 */
		public void showAlertDialog(String errorMessage) {
			AlertDialog.Builder errorBox = new AlertDialog.Builder(getSherlockActivity());
			errorBox.setCancelable(false);
			errorBox.setMessage(errorMessage);
			errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					isAlertDialogVisible = false;
				}
			});

			try {
				if (!isAlertDialogVisible) {
					isAlertDialogVisible = true;
					errorBox.show();
				}
			} catch (Exception e) {
				logger.warn("Exception in showing dialog: " + e.getMessage());
			}
		}

		/**
		 * Binds paying-account rows into account_selection_row_item and writes each row's data
		 * into the view's tag Bundle, which paymentAccountItemClickListener reads.
		 */
		public static class PaymentAccountCursorAdapter extends CursorAdapter {
			Context context;
			private Drawable radioButtonActiveDrawable;
			private Drawable radioButtonInActiveDrawable;
			private Drawable downloadDrawable;

			public PaymentAccountCursorAdapter(Context context, Cursor c, boolean autoRequery) {
				super(context, c, autoRequery);
				this.context = context;
				radioButtonActiveDrawable = context.getResources().getDrawable(R.drawable.radio_active_icon);
				radioButtonInActiveDrawable = context.getResources().getDrawable(R.drawable.radio_inactive_icon);
				downloadDrawable = context.getResources().getDrawable(R.drawable.loadingicon);
			}

			@Override
			public void changeCursor(Cursor cursor) {
				super.changeCursor(cursor);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				setText(cursor, view);
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.account_selection_row_item, parent, false);
				ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
				return view;
			}

			private void setText(Cursor cursor, View view) {
				Bundle bundle = null;
				// The tag Bundle is created once per view and reused when the view is recycled, so
				// each bind overwrites the same keys.
				if ((bundle = (Bundle) view.getTag()) == null) {
					bundle = new Bundle();
					view.setTag(bundle);
				}
				logger.debug("Get Payment Views in layout");
				// Normally the account_title view holds the balance and account_text holds the
				// name; pending rows and rows with no balance put the name in account_title
				// instead.
				TextView balanceView = (TextView) view.findViewById(R.id.account_title);
				TextView accountNameView = (TextView) view.findViewById(R.id.account_text);
				ImageView defaultAccount = (ImageView) view.findViewById(R.id.account_default_radio);
				ImageView imageView = (ImageView) view.findViewById(R.id.account_logo);
				RelativeLayout editIconHolder = (RelativeLayout) view.findViewById(R.id.edit_icon_holder);

				String accountName = cursor.getString(cursor.getColumnIndexOrThrow("account_name"));
				String accountTypeId = cursor.getString(cursor.getColumnIndexOrThrow("account_type_id"));
				String accountId = cursor.getString(cursor.getColumnIndexOrThrow("account_id"));
				String currency = cursor.getString(cursor.getColumnIndexOrThrow("currency"));
				String accountStatus = cursor.getString(cursor.getColumnIndexOrThrow("account_status"));
				String logoUri = cursor.getString(cursor.getColumnIndexOrThrow("logo_uri")); // logo path
				String accountDescription = cursor.getString(cursor.getColumnIndexOrThrow("account_description"));
				String informationURL = cursor.getString(cursor.getColumnIndexOrThrow("informationUri"));

				logger.debug("Information URL: " + informationURL);
				String balance = cursor.getString(cursor.getColumnIndexOrThrow("balance"));
				String formattedBalance = "";
				// An empty balance leaves formattedBalance empty, which later sends the row to the
				// name-only layout.
				if (balance.length() > 0) {
					formattedBalance = LocaleFormatter.getInstance().formatDisplayAmount(balance, currency);
				}

				// Each bind attaches a new listener that captures this row's values, so a recycled
				// view opens the account it now shows.
				editIconHolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (PaymentUtil.authorizationKey != null) {
							startAccountInfoPage(informationURL, accountId, accountTypeId);
						}
					}
				});

				// The state column decides the radio icon: ACCOUNT_STATE_DEFAULT shows active, and
				// anything else shows inactive.
				final int state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));

				bundle.putString("accountStatus", accountStatus);
				bundle.putString("currency", currency);

				String url = CommonUtil.getFullUrl(view.getContext(), logoUri, true);
				logger.debug("Logo url: " + url);

				ImageLoader.getInstance().loadImage(url, imageView, downloadDrawable, false);

				if (state == AccountObject.ACCOUNT_STATE_DEFAULT) {
					defaultAccount.setImageDrawable(radioButtonActiveDrawable);
				} else
					defaultAccount.setImageDrawable(radioButtonInActiveDrawable);

				logger.debug(accountStatus);
				editIconHolder.setEnabled(true);
				// There are three display cases. A pending row shows the pending text, the name in
				// the title and an inactive radio, and its edit icon is disabled. The
				// balance-hidden preference hides the balance view. Otherwise, an empty formatted
				// balance shows the name in the title and a blank second line.
				if (accountStatus.equals("Pending")) {
					accountNameView.setText(context.getResources().getString(R.string.text_account_pending));
					balanceView.setText(accountName);
					defaultAccount.setImageDrawable(radioButtonInActiveDrawable);
					editIconHolder.setEnabled(false);
				}else if(PreferenceUtil.isBalanceHiddenInAccountList(context)){
					balanceView.setVisibility(View.GONE);
					accountNameView.setText(accountName);
				}
				else {
					if (formattedBalance.length() > 0) {
						accountNameView.setText(accountName);
						balanceView.setText(formattedBalance);
					} else {
						balanceView.setText(accountName);
						accountNameView.setText("");
					}
				}

				// These keys, plus accountStatus and currency above, are what the row click
				// listener reads.
				bundle.putString("account_id", accountId);
				bundle.putString("account_type_id", accountTypeId);
				bundle.putInt("state", state);

			}

			public void notifyChange() {
				notifyDataSetChanged();
			}

			/**
			 * Called from onDestroy to close the final cursor.
			 */
			public void closeCursor() {
				Cursor cursor = getCursor();
				if (cursor != null) {
					cursor.close();
				}
			}

			/**
			 * Checks the key again because this public method may be called directly; the key is
			 * passed as the token extra.
			 */
			public void startAccountInfoPage(String informationUri, String accountId, String accountTypeId) {
				if (PaymentUtil.authorizationKey != null) {
					Intent intent = new Intent(context, AccountInfoActivity.class);
					intent.putExtra("informationUri", informationUri);
					intent.putExtra("account_id", accountId);
					intent.putExtra("account_type_id", accountTypeId);
					intent.putExtra("token", PaymentUtil.authorizationKey);

					context.startActivity(intent);
				}
			}
		}
		
		/**
		 * Binds receive-account rows into the same row layout; its tag Bundle marks whether the
		 * row is the current receive account.
		 */
		public static class ReceiveAccountCursorAdapter extends CursorAdapter {

			Context context;
			RelativeLayout accountSelectionView;
			private Drawable radioButtonActiveDrawable;
			private Drawable radioButtonInActiveDrawable;
			private Drawable downloadDrawable;

			public ReceiveAccountCursorAdapter(Context context, Cursor c, boolean autoRequery) {
				super(context, c, autoRequery);
				this.context = context;
				radioButtonActiveDrawable = context.getResources().getDrawable(R.drawable.radio_active_icon);
				radioButtonInActiveDrawable = context.getResources().getDrawable(R.drawable.radio_inactive_icon);
				downloadDrawable = context.getResources().getDrawable(R.drawable.loadingicon);
			}

			@Override
			public void changeCursor(Cursor cursor) {
				super.changeCursor(cursor);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				setText(cursor, view);
			}


			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				final LayoutInflater inflater = LayoutInflater.from(context);
				final View view = inflater.inflate(R.layout.account_selection_row_item, parent, false);
				ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
				return view;
			}

			private void setText(Cursor cursor, View view) {
				Bundle bundle = null;
				if ((bundle = (Bundle) view.getTag()) == null) {
					bundle = new Bundle();
					view.setTag(bundle);
				}
				logger.debug("Get Receive Views in layout");
				// The title shows the name, and the second line shows the description, or the
				// account id when the description is null or empty.
				TextView accountNameView = (TextView) view.findViewById(R.id.account_title);
				TextView accountNoView = (TextView) view.findViewById(R.id.account_text);
				ImageView radioButton = (ImageView) view.findViewById(R.id.account_default_radio);
				RelativeLayout editIconHolder = (RelativeLayout) view.findViewById(R.id.edit_icon_holder);
				ImageView imageView = (ImageView) view.findViewById(R.id.account_logo);
				String accountName = cursor.getString(cursor.getColumnIndexOrThrow("account_name"));
				String accountTypeId = cursor.getString(cursor.getColumnIndexOrThrow("account_type_id"));
				String accountId = cursor.getString(cursor.getColumnIndexOrThrow("account_id"));
				String logoUri = cursor.getString(cursor.getColumnIndexOrThrow("logo_uri")); // logo path
				// A value of 1 marks the current receive account; the same value is also stored
				// under "state".
				final int state = cursor.getInt(cursor.getColumnIndexOrThrow("currentReceiveAccount"));
				String accountDescription = cursor.getString(cursor.getColumnIndexOrThrow("account_description"));
				// Any non-zero value counts as removable.
				boolean isRemovable = cursor.getInt(cursor.getColumnIndexOrThrow("isRemovable")) != 0;

				// The edit icon opens the remove screen with this row's captured values.
				editIconHolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startAccountRemovePage(accountName, accountTypeId, accountId, accountDescription, isRemovable);
					}
				});

				String url = CommonUtil.getFullUrl(view.getContext(), logoUri, true);
				ImageLoader.getInstance().loadImage(url, imageView, downloadDrawable, false);

				accountNameView.setText(accountName);
				if (accountDescription != null && accountDescription.length() > 0) {
					accountNoView.setText(accountDescription);
				} else {
					accountNoView.setText(accountId);
				}

				// receiveAccountItemClickListener reads this flag so that tapping the current
				// account sends nothing.
				if (state == 1) {
					bundle.putBoolean("currentReceiveAccount", true);
					radioButton.setImageDrawable(radioButtonActiveDrawable);
				} else {
					bundle.putBoolean("currentReceiveAccount", false);
					radioButton.setImageDrawable(radioButtonInActiveDrawable);
				}

				bundle.putString("account_id", accountId);
				bundle.putString("account_type_id", accountTypeId);
				bundle.putInt("state", state);
			}

			public void notifyChange() {
				notifyDataSetChanged();
			}

			public void closeCursor() {

				Cursor cursor = getCursor();
				if (cursor != null)
					cursor.close();

			}

			/**
			 * Passes the row's id, type, name, description and removable flag to
			 * AccountRemoveActivity.
			 */
			public void startAccountRemovePage(String accountName, String accountTypeId, String accountId, String accountDescription,
					boolean isRemovable) {
				final Intent intent = new Intent(context, AccountRemoveActivity.class);
				intent.putExtra("account_id", accountId);
				intent.putExtra("account_type_id", accountTypeId);
				intent.putExtra("account_name", accountName);
				intent.putExtra("account_description", accountDescription);
				intent.putExtra("isRemovable", isRemovable);
				context.startActivity(intent);
			}
		}

	}

	/**
	 * Flushes the shared HttpResponseCache each time the activity stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		HttpResponseCache.getInstance().flush();
	}

}
