/*
 * Shows the saved transfer receivers from the Receivers table, newest first, and opens
 * TransferActivity to pay one of them or to enter a new one. onCreateView finds the views and the
 * SQLManager, and onResume then calls showReceivers, which rebuilds the list adapter, trims the
 * table to the row cap and reads whether the active payment account allows P2P. The two flags set
 * there, hasPaymentAccount and p2pAllowed, decide whether the add button and a row tap open
 * TransferActivity or show a warning dialog. ReceiverCursorAdapter draws each row and deletes a
 * receiver when its delete icon is tapped, re-running the same query.
 */
package com.sytevel.mpayment.qr.androidapp.ui.transfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;

public class TransferReceiverListFragmentTab extends SherlockFragment implements
		AdapterView.OnItemClickListener {

	private static final Logger logger = Logger.getLogger(TransferReceiverListFragmentTab.class);

	private Button addRecipientButton;
	private TextView emptyText;
	private ListView listView;
	private LinearLayout emptyView;
	private SQLManager sqlManager;
	/**
	 * Kept as a string so it can be joined into SQL, and parsed with Integer.parseInt for the
	 * count check, so it must hold a plain decimal integer or showReceivers throws
	 * NumberFormatException.
	 */
	public static String MAX_RECEIVER_ROWS = "100";
	private CursorAdapter cursorAdapter;
	/**
	 * False until showReceivers reads the active account, so a row tap before that shows the
	 * not-available warning.
	 */
	private boolean p2pAllowed = false;
	/**
	 * Built once when the class loads, so a later change to MAX_RECEIVER_ROWS does not alter this
	 * query.
	 */
	public static String searchQuery = "SELECT * FROM Receivers" +
			" ORDER BY timestamp DESC LIMIT " + TransferReceiverListFragmentTab.MAX_RECEIVER_ROWS;
	/**
	 * Defaults to false, so the add button shows the no-account alert until showReceivers has
	 * found an active payment account.
	 */
	private boolean hasPaymentAccount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.transfer_receiver_list, container,
				false);
		ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
		listView = (ListView) view.findViewById(R.id.receiver_list_id);
		emptyText = (TextView) view.findViewById(R.id.receiver_empty_text);
		emptyView = (LinearLayout) view.findViewById(R.id.receiver_empty_view);
		addRecipientButton = (Button) view.findViewById(R.id.button_add_recipient);
		// showReceivers uses this manager and the views found above, so it only works after
		// onCreateView has run, as onResume guarantees.
		sqlManager = SQLManager.sharedManager(getSherlockActivity());
		addRecipientButton.setOnClickListener(addRecipientObserver());
		ThemeManager.getInstance().apply(emptyText, ThemeManager.THEME_STYLE_THIN_FONT);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enabled here because startNewTransferForm disables it, and returning from
		// TransferActivity resumes this fragment.
		addRecipientButton.setEnabled(true);
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		logger.debug("OnResume");
		// The list is rebuilt on every resume so receivers saved during a transfer show up.
		showReceivers();
	}

	public void showReceivers() {

		if (sqlManager.hasActivePaymentAccount()) {

			// The query is capped at MAX_RECEIVER_ROWS, so the count below never exceeds it. With
			// the cap at 100, the trim runs only when exactly 100 rows come back.
			Cursor cursor = sqlManager.runQuery(searchQuery, null);
			// The adapter of the last resume is replaced, so its cursor is closed.
			if (cursorAdapter != null) {
				cursorAdapter.getCursor().close();
			}
			cursorAdapter = new ReceiverCursorAdapter(getSherlockActivity(), cursor, true);

			logger.debug("Count: " + cursor.getCount());
			// With no rows the placeholder is shown, but the empty adapter is still set below so
			// stale rows from an earlier resume disappear.
			if (cursor.getCount() == 0) {
				setEmptyText(R.string.no_recipients_placeholder);

			} else {
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				// Limit number of items
				if (cursor.getCount() >= Integer.parseInt(MAX_RECEIVER_ROWS)) {
					// Keeps the newest MAX_RECEIVER_ROWS rows by timestamp and deletes every other
					// row, so the table stops growing past the cap.
					String where = "_id NOT IN (SELECT _id" +
							" FROM Receivers" +
							" ORDER BY timestamp DESC LIMIT " + MAX_RECEIVER_ROWS +
							")";
					int nDeleted = sqlManager.delete("Receivers", where, null);
					logger.debug("Deleted Rows: " + nDeleted);
				}
			}
			// The cursor already holds only the newest rows, so the delete above removes none of
			// the rows shown.
			listView.setAdapter(cursorAdapter);
			listView.setOnItemClickListener(this);

			// Check if P2P is allowed
			Cursor paymentAccountCursor = sqlManager.getCurrentPaymentAccount();
			// Any nonzero value in the p2pAllowed column counts as allowed, and the cursor is read
			// at its current position without being moved first.
			p2pAllowed = paymentAccountCursor.getInt(paymentAccountCursor.getColumnIndex("p2pAllowed")) != 0;
			paymentAccountCursor.close();
			hasPaymentAccount = true;

		} else {
			// No active payment account
			setEmptyText(R.string.no_recipients_placeholder);
			// p2pAllowed keeps its last value here, but the add button checks hasPaymentAccount
			// first, so it shows the no-account alert.
			hasPaymentAccount = false;
		}
	}

	private View.OnClickListener addRecipientObserver() {
		// No account gives the no-account alert, an account without P2P gives the not-available
		// alert, and only an account with P2P opens an empty transfer form.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.debug("New Receiver requested");
				if (hasPaymentAccount) {
					if (p2pAllowed) {
						startNewTransferForm();
					} else {
						showWarningDialog(getString(R.string.transfer_not_available_title),
								getString(R.string.transfer_not_available_text));
					}
				} else {
					showWarningDialog(getString(R.string.no_p2p_account_alert_title),
							getString(R.string.no_p2p_account_alert_message));

				}

			}
		};
	}

	/**
	 * Used by both empty cases in showReceivers and swaps the list for the placeholder view.
	 */
	private void setEmptyText(int stringRecourceId) {
		listView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		emptyText.setText(stringRecourceId);
	}

	/**
	 * The button stays disabled until onResume, so a second tap cannot start a second
	 * TransferActivity.
	 */
	public void startNewTransferForm() {
		//disable the button
		addRecipientButton.setEnabled(false);
		Intent intent = new Intent(getSherlockActivity(), TransferActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	protected void showWarningDialog(String title, String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				getSherlockActivity());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
			}
		});
		// Only the OK button closes the dialog, and if show throws, the error is logged and not
		// passed to the caller.
		dialog.setCancelable(false);
		try {
			dialog.show();
		} catch (Exception e) {
			logger.debug("Exception s showing dialog: " + e.getMessage());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view,
			int position, long id) {
		logger.debug("OnItemClick: " + position);

		if (p2pAllowed) {
			// CursorAdapter.getItem moves the shared cursor to this position, or returns null when
			// the adapter has no valid cursor.
			Cursor cursor = (Cursor) cursorAdapter.getItem(position);
			if (cursor != null) {
				String msisdn = cursor
						.getString(cursor
								.getColumnIndexOrThrow("msisdn"));
				String receiverName = cursor
						.getString(cursor
								.getColumnIndexOrThrow("receiver_name"));
				logger.debug(msisdn + " : " + receiverName);
				// Add bundle
				Bundle msisdnBundle = new Bundle();
				// TransferActivity gets this receiver's msisdn and name as extras, whereas the add
				// button starts it without extras.
				msisdnBundle.putString(
						"msisdn", msisdn);
				msisdnBundle.putString(
						"receiver_name", receiverName);
				Intent intent = new Intent(getSherlockActivity(),
						TransferActivity.class);
				intent.putExtras(msisdnBundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			} else {
				logger.debug("No item at the given position");
			}
		} else {
			// The same warning as the add button gives when the account lacks P2P.
			showWarningDialog(getString(R.string.transfer_not_available_title),
					getString(R.string.transfer_not_available_text));
		}
	}

	/**
	 * Binds each Receivers row to a view holding one text field, with a delete icon that removes
	 * that receiver and reloads the list.
	 */
	public static class ReceiverCursorAdapter extends CursorAdapter {
		/**
		 * Stored but unused: bindView and deleteReceiverByMsisdn use the context passed to them.
		 */
		Context context;

		static class ViewHolder {
			TextView receiverView;
		}

		public ReceiverCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			this.context = context;
		}

		@Override
		public void bindView(View view, final Context context, final Cursor cursor) {
			// The holder was attached by newView, so bindView relies on every row view having come
			// from newView.
			ViewHolder holder = (ViewHolder) view.getTag();

			final RelativeLayout deleteiconHolder = (RelativeLayout) view.findViewById(R.id.delete_icon_holder);
			ImageView deleteIcon = (ImageView) view.findViewById(R.id.delete_icon);

			final String msisdn = cursor.getString(cursor
					.getColumnIndexOrThrow("msisdn"));
			String receiverName = cursor.getString(cursor
					.getColumnIndexOrThrow("receiver_name"));

			// The listener is replaced on each bind, so a recycled row view deletes the msisdn it
			// currently shows, not the one it showed before.
			deleteiconHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logger.debug(msisdn);
					deleteReceiverByMsisdn(context, msisdn);
				}
			});

			// Find the name or set the msisdn instead of name
			String recipient;
			// A row with receiver_name null or "" shows its msisdn instead, for example the bare
			// number for an unnamed receiver.
			if (receiverName != null && !receiverName.equals("")) {
				recipient = receiverName;
			} else {
				recipient = msisdn;
			}

			logger.debug("Receiver Name found: " + recipient);
			holder.receiverView.setText(recipient);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.transfer_receiver_row_item,
					parent, false);
			ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
			ViewHolder viewHolder = new ViewHolder();

			viewHolder.receiverView = (TextView) view
					.findViewById(R.id.transfer_list_item);
			view.setTag(viewHolder);
			return view;
		}

		public void deleteReceiverByMsisdn(Context context, String msisdn) {
			String[] whereArgs = {msisdn};
			SQLManager sqlManager = SQLManager.sharedManager(context);
			// Deletes every row with this msisdn, so duplicate entries for one number go together.
			sqlManager.delete("Receivers", "msisdn=?", whereArgs);
			Cursor cursor = sqlManager.runQuery(searchQuery, null);
			// changeCursor closes the previous cursor, and the fragment's later close through
			// getCursor then closes this new one.
			changeCursor(cursor);
			notifyDataSetChanged();
		}

	}

}
