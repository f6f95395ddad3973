/*
 * Keeps the app's local SQLite data (accounts, receipts, receivers and usage statistics), and
 * every database call goes through one SQLReader held by a shared SQLManager. Callers get the
 * instance from sharedManager, which creates it on first use and keeps it until
 * closeDatabaseConnection drops both the reader and the shared reference. Broker
 * AccountInformation messages are flattened into ContentValues, with defaults for absent fields,
 * and read back as AccountObject rows. In those rows the state column marks the default payment
 * account and the currentReceiveAccount flag marks the receive account. Receipts are matched by
 * ERS reference, and statistics are appended with a hand-built INSERT and read back by column
 * position.
 */
package com.sytevel.mpayment.qr.androidapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.AccountObject;
import com.sytevel.mpayment.qr.androidapp.model.StatisticsObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is the main manager for the database that saves all the app data
 * 
 */
public class SQLManager {
	/**
	 * Logger used for the debug traces in addAccountInfo and getAccountList; raw cursor dumps and
	 * SQL strings go to android.util.Log instead.
	 */
	private static final Logger logger = Logger.getLogger(SQLManager.class);
	/**
	 * Lazily created by sharedManager and reset to null by closeDatabaseConnection, so the next
	 * sharedManager call builds a fresh manager with a new reader.
	 */
	private static SQLManager SHARED_MANAGER = null;
	/**
	 * Reader that owns the database connection; it is set to null on close, so an instance must
	 * not be used after closeDatabaseConnection.
	 */
	private SQLReader sqlReader;

	// ------------------------------------------------------------------
	// ------------------------------- TABLES -------------------------------
	// ------------------------------------------------------------------

	public static class TableStatistics {
		/**
		 * The statistics table is queried and trimmed by timestamp; its other columns are
		 * addressed by position in getStatsWithLimit and by literal names in addStatRow.
		 */
		public static final String TABLE_NAME = "Statistics";
		public static final String COLUMN_TIMESTAMP = "timestamp";
	}

	public static class TableReceivers {
		public static final String TABLE_NAME = "Receivers";
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_RECEIVER_PHONE = "msisdn";
		public static final String COLUMN_RECEIVER_NAME = "receiver_name";
		public static final String COLUMN_TIMESTAMP = "timestamp";
	}

	public static class TableReceipts {
		public static final String TABLE_NAME = "Receipts";
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_RECEIVER_NAME = "receiver_name";
		public static final String COLUMN_ERS_REFERENCE = "ers_reference";
		public static final String COLUMN_TRANSACTION_TYPE = "transaction_type";
		public static final String COLUMN_ISSUER_NAME = "issuer_name";
		public static final String COLUMN_PAYER_NAME = "payer_name";
		public static final String COLUMN_PAYMENT_DATE = "payment_date";
		public static final String COLUMN_AMOUNT_CURRENCY = "amount_currency";
		public static final String COLUMN_AMOUNT_VALUE = "amount_value";
		public static final String COLUMN_ACCOUNT_ID = "account_id";
		public static final String COLUMN_ACCOUNT_TYPE_ID = "account_type_id";
		public static final String COLUMN_RECEIPT_URI = "receipt_uri";
		public static final String COLUMN_INVOICE_REFERENCE = "invoice_reference";
		public static final String COLUMN_PAYER_ID = "payer_id";
		public static final String COLUMN_DETAIL_HTML = "detail_html";
		public static final String COLUMN_IS_RECEIVED = "isReceived";
	}

	public static class TableAccounts {
		public static final String TABLE_NAME = "Accounts";
		public static final String COLUMN_ID = "_id";
		public static final String COLUMN_ACCOUNT_HOLDER_ID = "account_holder_id";
		public static final String COLUMN_ACCOUNT_TYPE_ID = "account_type_id";
		public static final String COLUMN_ACCOUNT_ID = "account_id";
		public static final String COLUMN_ACCOUNT_NAME = "account_name";
		public static final String COLUMN_ACCOUNT_DESCRIPTION = "account_description";
		public static final String COLUMN_ACCOUNT_STATUS = "account_status";
		public static final String COLUMN_BALANCE = "balance";
		public static final String COLUMN_CURRENCY = "currency";
		public static final String COLUMN_LOGO_URI = "logo_uri";
		public static final String COLUMN_IS_PAYMENT_ALLOWED = "paymentAllowed";
		public static final String COLUMN_IS_RECEIVE_ALLOWED = "receiveAllowed";
		public static final String COLUMN_IS_CURRENT_RECEIVE_ACCOUNT = "currentReceiveAccount";
		public static final String COLUMN_STATE = "state";
		public static final String COLUMN_IS_REMOVABLE = "isRemovable";
		public static final String COLUMN_INFORMATION_URI = "informationUri";
        public static final String COLUMN_P2P_ALLOWED = "p2pAllowed";
        public static final String COLUMN_P2P_DECIMALS = "p2pDecimals";
        public static final String COLUMN_P2P_TRANSFER_MIN_AMOUNT = "p2pTransferMinAmount";
        public static final String COLUMN_P2P_TRANSFER_MAX_AMOUNT = "p2pTransferMaxAmount";
        public static final String COLUMN_P2P_PERIOD_TYPE = "p2pPeriodType";
        public static final String COLUMN_P2P_PERIOD_MAX_AMOUNT = "p2pPeriodMaxAmount";

		public static final double DUMMY_TRANSFER_MIN_AMOUNT = 10.5;
		public static final double DUMMY_TRANSFER_MAX_AMOUNT = 1000.99;
		public static final String DUMMY_PERIOD_TYPE = "month";
		public static final double DUMMY_PERIOD_MAX_AMOUNT = 10000.99;
		public static final boolean DUMMY_P2P_ALLOWED = true;
		
		/**
		 * Values written by addAccountInfo when a P2P field is absent from the message, so -1 for
		 * an amount or decimal count means the broker sent nothing.
		 */
		public static final double DEFAULT_DOUBLE = -1.0;
        public static final boolean DEFAULT_BOOLEAN = false;
        public static final String DEFAULT_STRING = "";
        public static final int DEFAULT_INTEGER = -1;
	}

	/**
	 * The application context is passed to the reader so the singleton does not hold on to an
	 * activity context.
	 */
	private SQLManager(Context context) {
		this.sqlReader = new SQLReader(context.getApplicationContext());
	}

	/**
	 * The null check is not synchronized, so the first call should happen on one thread; later
	 * calls return the same instance and ignore their context.
	 */
	public static SQLManager sharedManager(Context appContext) {
		if (SHARED_MANAGER == null) {
			SHARED_MANAGER = new SQLManager(appContext);
		}
		return SHARED_MANAGER;
	}

	/**
	 * The old instance is unusable after this call because its reader is null; callers must fetch
	 * a new one through sharedManager.
	 */
	public void closeDatabaseConnection() {
		this.sqlReader.close();
		this.sqlReader = null;

		SHARED_MANAGER = null;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// SQLITE SEAMLESS WRAPPERS
	// ////////////////////////////////////////////////////////////////////////////

	public Cursor runQuery(String table, String[] projection, String selection,
			String[] selectionArgs, String groupBy, String having,
			String sortOrder) {
		// The table argument is set verbatim as the FROM clause, so a join expression can be
		// passed as well as a single table name.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);

		return qb.query(sqlReader.getReadableDatabase(), projection, selection,
				selectionArgs, groupBy, having, sortOrder);
	}

	public Cursor runQuery(String query, String[] selectionArgs) {
		// Logs the full SQL and its arguments on every call, so the values bound into the query
		// show up in logcat.
		Log.d("SQLManager",  query+", "+Arrays.deepToString(selectionArgs)); 
		return sqlReader.runQuery(query, selectionArgs);
	}

	/**
	 * This calls getCurrentPaymentAccount, which may promote a payment-allowed account to default,
	 * so this check can write to the database.
	 */
	public boolean hasDefaultPaymentAccount() {
		boolean result = false;

		Cursor cursor = null;

		try {
			cursor = getCurrentPaymentAccount();
			result = cursor.moveToFirst();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * An account counts as active when a default payment account exists and its status text is
	 * anything other than "Pending"; an empty status, which addAccountInfo stores when none was
	 * sent, also counts as active.
	 */
	public boolean hasActivePaymentAccount() {
		boolean result = false;

		Cursor cursor = null;

		try {
			cursor = getCurrentPaymentAccount();
			if (cursor.moveToFirst()) {
				String accountStatus = cursor
						.getString(cursor
								.getColumnIndexOrThrow(TableAccounts.COLUMN_ACCOUNT_STATUS));
				result = !accountStatus.equals("Pending");
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Retrieve the Payment account that has been selected by the user as
	 * default. If none is selected, the first account that allows payments
	 * is made the default one.
	 * 
	 * @return Returns a cursor that contains the payment data; it is empty
	 *         when nothing is found
	 */
	public Cursor getCurrentPaymentAccount() {
		// The first query looks only at the state column for the default marker; the
		// payment-allowed flag is not checked here.
		final String sql = "SELECT * FROM " + TableAccounts.TABLE_NAME
				+ " WHERE " + TableAccounts.COLUMN_STATE + " = ?";
		String[] whereArgs = { Integer.toString(AccountObject.ACCOUNT_STATE_DEFAULT)};

		Cursor cursor = sqlReader.runQuery(sql, whereArgs);

		// No default row exists, so the fallback below promotes an account before the cursor is
		// handed back.
		if (!cursor.moveToFirst()) {
			String accountId = null;
			
			final String newSql = "SELECT * FROM " + TableAccounts.TABLE_NAME
					+ " WHERE " + TableAccounts.COLUMN_IS_PAYMENT_ALLOWED + " = ?";
			// addAccountInfo stores flags as 1 or 0, which is why the match is on the string "1".
			String[] newWhereArgs = { Integer.toString(1)};

			// The query has no ORDER BY, so when several accounts allow payment, SQLite's row
			// order decides which one becomes the default.
			Cursor newCursor = sqlReader.runQuery(newSql, newWhereArgs);
			if (newCursor.moveToFirst()) {
				accountId = newCursor.getString(newCursor.getColumnIndex("account_id"));

				// in case there is an account, we set it as default payment account
				// but no default receive account
				ContentValues values = new ContentValues();
				values.put(SQLManager.TableAccounts.COLUMN_STATE, AccountObject.ACCOUNT_STATE_DEFAULT);
				
				String whereClause = SQLManager.TableAccounts.COLUMN_ACCOUNT_ID + " = ?";
				String[] updateWhereArgs = { accountId };
				// The update matches on account_id, so every row sharing that id receives the
				// default state.
				sqlReader.update(SQLManager.TableAccounts.TABLE_NAME, values, whereClause, updateWhereArgs);
				
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
					// The original query is run again so that the returned cursor contains the row
					// that was just promoted; the old one is closed first.
					cursor = sqlReader.runQuery(sql, whereArgs);
				}
			}
			if (newCursor != null && !newCursor.isClosed()) {
				newCursor.close();
			}
		}

		// The caller owns this cursor and must close it; it is empty, not null, when no account
		// allows payment.
		return cursor;
	}
	
	public boolean insertOrUpdate (String table, ContentValues values, String whereClause, String[] whereArgs) {
		return sqlReader.insertOrUpdate (table, values, whereClause, whereArgs);
	}
	
	public int update (String table, ContentValues values, String whereClause, String[] whereArgs) {
		return sqlReader.update (table, values, whereClause, whereArgs);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// RECEIPTS
	// ////////////////////////////////////////////////////////////////////////////
	
	/**
	 * adds a new receipt to the database
	 * 
	 * @param paymentDetails
	 */
	public void addReceipt(PaymentBrokerBasics.PaymentDetails paymentDetails) {
		// The amount comes from the invoice total while names, dates and account data come from
		// the receipt.
		PaymentBrokerBasics.Receipt receipt = paymentDetails.getReceipt();
		PaymentBrokerBasics.Invoice invoice = paymentDetails.getInvoice();
		
		String receiverName = receipt.getReceiverInfo().getName();
		// Receiver, issuer and payer each fall back to their phone number when the name is null or
		// empty, so the name columns show a number instead of a blank.
		if (receiverName == null || receiverName.equals("")) {
			receiverName = receipt.getReceiverInfo().getPhoneNumber();
		}

		String ersReference =  receipt.getErsReference();
		String issuerName = invoice.getIssuerInfo().getName();
		if (issuerName == null || issuerName.equals("")) {
			issuerName = invoice.getIssuerInfo().getPhoneNumber();
		}
		String payerName = receipt.getPayerInfo().getName();
		if (payerName == null || payerName.equals("")) {
			payerName = receipt.getPayerInfo().getPhoneNumber();
		}
		String payerId = receipt.getPayerInfo().getId();
		long paymentDate = receipt.getPaymentDate();
		String amountValue = invoice.getTotalAmount().getValue().getValue();
		String amountCurrency = invoice.getTotalAmount().getCurrency();
		String receiptUri =  receipt.getReceiptUri();
		String invoiceReference = receipt.getInvoiceReference();
		String paymentAccountId = receipt.getPaymentAccountId();
		String paymentAccountType = receipt.getPaymentAccountType();
		
		int isReceived = 0;
		// Stored as 1 only when the field is present and true; an absent field is treated like
		// false.
		if (receipt.hasIsReceived() && receipt.getIsReceived()) {
			isReceived = 1;
		}

		ContentValues cv = new ContentValues();
		cv.put(TableReceipts.COLUMN_AMOUNT_VALUE, amountValue);
		cv.put(TableReceipts.COLUMN_AMOUNT_CURRENCY, amountCurrency);
		cv.put(TableReceipts.COLUMN_RECEIVER_NAME, receiverName);
		cv.put(TableReceipts.COLUMN_ERS_REFERENCE, ersReference);
		cv.put(TableReceipts.COLUMN_ISSUER_NAME, issuerName);
		cv.put(TableReceipts.COLUMN_PAYER_NAME, payerName);
		cv.put(TableReceipts.COLUMN_PAYMENT_DATE, paymentDate);
		cv.put(TableReceipts.COLUMN_RECEIPT_URI, receiptUri);
		cv.put(TableReceipts.COLUMN_ACCOUNT_ID, paymentAccountId);
		cv.put(TableReceipts.COLUMN_ACCOUNT_TYPE_ID, paymentAccountType);
		cv.put(TableReceipts.COLUMN_INVOICE_REFERENCE, invoiceReference);
		cv.put(TableReceipts.COLUMN_PAYER_ID, payerId);
		cv.put(TableReceipts.COLUMN_IS_RECEIVED, isReceived);

		String[] whereArgs = { ersReference };

		// The ERS reference is the match key passed to insertOrUpdate, so each receipt is
		// identified by it.
		sqlReader.insertOrUpdate(TableReceipts.TABLE_NAME, cv,
				TableReceipts.COLUMN_ERS_REFERENCE + " = ?", whereArgs);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// ACCOUNTS
	// ////////////////////////////////////////////////////////////////////////////
	
	/**
	 * adds a new account to the SQL
	 * 
	 * @param accInfo
	 */
	public void addAccountInfo(PaymentBrokerPayerMessages.AccountInformation accInfo) {
		// Each optional field is checked with its has method; absent strings become "", absent
		// flags false and absent P2P numbers the -1 defaults.
		String accountHolderId = (accInfo.hasAccountHolderId()) ? accInfo.getAccountHolderId() : "";
		String accountTypeId = (accInfo.hasAccountTypeId()) ? accInfo.getAccountTypeId() : "";
		String accountId = (accInfo.hasAccountId()) ? accInfo.getAccountId() : "";
		String accountName = (accInfo.hasAccountName()) ? accInfo.getAccountName() : "";
		String accountStatus = (accInfo.hasAccountStatus()) ? accInfo.getAccountStatus().name() : ""; 
		String balance = (accInfo.hasBalance()) ? accInfo.getBalance().getValue().getValue() : "";
		// Currency is read from the balance message, so a missing balance leaves both balance and
		// currency empty.
		String currency = (accInfo.hasBalance()) ? accInfo.getBalance().getCurrency() : "";
		String logoUri = (accInfo.hasLogoUri()) ? accInfo.getLogoUri() : "";
		Boolean isPaymentAllowed = (accInfo.hasPaymentAllowed()) ? accInfo.getPaymentAllowed() : false ;
	    Boolean isReceiveAllowed = (accInfo.hasReceiveAllowed()) ? accInfo.getReceiveAllowed() : false;
	    Boolean isCurrentReceiveAccount = (accInfo.hasCurrentReceiveAccount()) ? accInfo.getCurrentReceiveAccount() : false;
	    Boolean isRemovable = (accInfo.hasRemovable()) ? accInfo.getRemovable() : false;
	    String accountDescription = (accInfo.hasAccountDescription()) ? accInfo.getAccountDescription() : "";
	    String informationUrl = (accInfo.hasInformationURL()) ? accInfo.getInformationURL() : "";
	    
	    int p2pDecimals = (accInfo.hasP2PDecimals()) ? accInfo.getP2PDecimals() : TableAccounts.DEFAULT_INTEGER;
	    // The amounts arrive as decimal strings; "12.50" becomes 12.5, while a non-numeric value
	    // throws NumberFormatException before anything is written.
	    double p2pTransferMinAmount = accInfo.hasP2PTransferMinAmount() ? Double.parseDouble(accInfo.getP2PTransferMinAmount().getValue()) : TableAccounts.DEFAULT_DOUBLE;
	    double p2pTransferMaxAmount = accInfo.hasP2PTransferMaxAmount() ? Double.parseDouble(accInfo.getP2PTransferMaxAmount().getValue()) : TableAccounts.DEFAULT_DOUBLE;
	    String p2pPeriodType = accInfo.hasP2PPeriodType() ? accInfo.getP2PPeriodType() : TableAccounts.DEFAULT_STRING;
	    double p2pPeriodMaxAmount = accInfo.hasP2PPeriodMaxAmount() ? Double.parseDouble(accInfo.getP2PPeriodMaxAmount().getValue()) : TableAccounts.DEFAULT_DOUBLE;
	    boolean p2pAllowed = accInfo.hasP2PAllowed() ? accInfo.getP2PAllowed() : TableAccounts.DEFAULT_BOOLEAN;

	    logger.debug("p2pTransferMinAmount "+ p2pTransferMinAmount); 
	    logger.debug("p2pTransferMaxAmount "+ p2pTransferMaxAmount); 
	    logger.debug("p2pPeriodType "      + p2pPeriodType); 
	    logger.debug("p2pPeriodMaxAmount " + p2pPeriodMaxAmount); 
	    logger.debug("p2pAllowed "         + p2pAllowed); 
	    logger.debug("isPaymentAllowed "   + isPaymentAllowed); 
	    logger.debug("isReceiveAllowed "   + isReceiveAllowed); 
	    
		// The state column is not set here, so this method never marks or unmarks the default
		// payment account.
		ContentValues cv = new ContentValues();

		cv.put(TableAccounts.COLUMN_ACCOUNT_HOLDER_ID, accountHolderId);
		cv.put(TableAccounts.COLUMN_ACCOUNT_TYPE_ID, accountTypeId);
		cv.put(TableAccounts.COLUMN_ACCOUNT_ID, accountId);
		cv.put(TableAccounts.COLUMN_ACCOUNT_NAME, accountName);
		cv.put(TableAccounts.COLUMN_ACCOUNT_STATUS, accountStatus);
		cv.put(TableAccounts.COLUMN_BALANCE, balance);
		cv.put(TableAccounts.COLUMN_CURRENCY, currency);
		cv.put(TableAccounts.COLUMN_LOGO_URI, logoUri);
		// Flags are stored as 1 or 0 because getCurrentPaymentAccount matches "= 1" and
		// getAccountList treats any non-zero value as true.
		cv.put(TableAccounts.COLUMN_IS_PAYMENT_ALLOWED, (isPaymentAllowed) ? 1 : 0);
		cv.put(TableAccounts.COLUMN_IS_RECEIVE_ALLOWED, (isReceiveAllowed) ? 1 : 0);
		cv.put(TableAccounts.COLUMN_IS_CURRENT_RECEIVE_ACCOUNT, (isCurrentReceiveAccount) ? 1 : 0);
		cv.put(TableAccounts.COLUMN_IS_REMOVABLE, (isRemovable) ? 1 : 0);
		cv.put(TableAccounts.COLUMN_ACCOUNT_DESCRIPTION, accountDescription);
		cv.put(TableAccounts.COLUMN_INFORMATION_URI, informationUrl);
		cv.put(TableAccounts.COLUMN_P2P_DECIMALS, p2pDecimals);
		cv.put(TableAccounts.COLUMN_P2P_ALLOWED, (p2pAllowed) ? 1 : 0);
		cv.put(TableAccounts.COLUMN_P2P_TRANSFER_MIN_AMOUNT, p2pTransferMinAmount);
		cv.put(TableAccounts.COLUMN_P2P_TRANSFER_MAX_AMOUNT, p2pTransferMaxAmount);
		cv.put(TableAccounts.COLUMN_P2P_PERIOD_TYPE, p2pPeriodType);
		cv.put(TableAccounts.COLUMN_P2P_PERIOD_MAX_AMOUNT, p2pPeriodMaxAmount);
		
		String[] whereArgs = { accountId };
		
		// The account id is the match key; an account without an id is keyed on the empty string.
		sqlReader
				.insertOrUpdate(TableAccounts.TABLE_NAME, cv, TableAccounts.COLUMN_ACCOUNT_ID + " = ?", whereArgs);
	}


	/**
	 * This will only set the current receive account, without affecting the current 
	 * payment account.
	 * 
	 * @param accountId
	 */
	public void setCurrentReceiveAccount(String accountId) {
		// The same ContentValues object is reused for both updates, with the flag overwritten
		// between them.
		final ContentValues values = new ContentValues();
		values.put(TableAccounts.COLUMN_IS_CURRENT_RECEIVE_ACCOUNT, 1);
		final String whereClause = TableAccounts.COLUMN_ACCOUNT_ID + " = ?";
		final String[] whereArgs = { accountId };
		// The order gives a single receive account: for accounts A, B and C, passing B sets B to 1
		// and then A and C to 0.
		sqlReader.update(TableAccounts.TABLE_NAME, values, whereClause, whereArgs);
		// EVERYTHING that does not have accountId is made not the current receive account
		values.put(TableAccounts.COLUMN_IS_CURRENT_RECEIVE_ACCOUNT, 0);
		final String otherWhereClause = TableAccounts.COLUMN_ACCOUNT_ID + " != ?";
		
		// If no row has the given id, this second update clears the flag on every account, leaving
		// no receive account.
		sqlReader.update(TableAccounts.TABLE_NAME, values, otherWhereClause, whereArgs);
	}
	
	/**
	 * adds or updates every account of the given list
	 * 
	 * @param newAccountList
	 */
	public void addAccountList(
			List<PaymentBrokerPayerMessages.AccountInformation> newAccountList) {
		// Accounts missing from the list are not removed, and if one entry throws while its
		// amounts are parsed, the entries before it stay written.
		for (PaymentBrokerPayerMessages.AccountInformation accInfo : newAccountList) {
			addAccountInfo(accInfo);
		}
	}
	
	/**
	 * Returns the number of accounts that allow payments.
	 */
	public int getNumPaymentAccounts() {
		int result = 0;
		// Builds the full AccountObject list just to count the rows whose payment flag is set.
		ArrayList<AccountObject> accounts = getAccountList();
		for (AccountObject account : accounts) {
			if (account.isPaymentAllowed()) {
				result++;
			}
		}
		
		return result;
	}
	
	/**
	 * returns a copy of the stored account list
	 * 
	 * @return the list with all the accounts or an empty list
	 */
	public ArrayList<AccountObject> getAccountList() {
		
		// the list to return
		ArrayList<AccountObject> accounts = new ArrayList<AccountObject>();
		// Accounts come back sorted by account name.
		String query = "SELECT * FROM " + TableAccounts.TABLE_NAME + " ORDER BY "
				+ TableAccounts.COLUMN_ACCOUNT_NAME;
		
		Cursor cursor = null;
		
		try {
			String accountHolderId;
			String accountTypeId;
			String accountId;
			String accountName;
			String accountStatus; 
			String balance;
			String currency ;
			String logoUri;
			int state;
			int p2pDecimals;
			double p2pTransferMaxAmount;
			double p2pTransferMinAmount;
			double p2pPeriodMaxAmount;
			boolean p2pAllowed;
			String  p2pPeriodType;
			boolean isCurrentReceiveAccount;
		    boolean isPaymentAllowed;
		    boolean isReceiveAllowed;
			String description;
			String informationUrl;
			AccountObject newAccount;
			
			final String[] whereArgs = {};
			cursor = sqlReader.runQuery(query, whereArgs);

			// Besides logging, debugCursor leaves the cursor on its first row, and the loop below
			// depends on that because it reads before its first moveToNext; without it the cursor
			// would still sit before the first row.
			debugCursor(cursor);
			
			// Rows are visited with a counter and moveToNext at the end of each pass, so an empty
			// result skips the loop and returns an empty list.
			for ( int i = 0; i < cursor.getCount(); i++) {

				accountHolderId = cursor
						.getString(cursor
								.getColumnIndexOrThrow(SQLManager.TableAccounts.COLUMN_ACCOUNT_HOLDER_ID));
				accountTypeId = cursor.getString(cursor
						.getColumnIndexOrThrow(SQLManager.TableAccounts.COLUMN_ACCOUNT_TYPE_ID));
				accountId = cursor.getString(cursor
						.getColumnIndexOrThrow(SQLManager.TableAccounts.COLUMN_ACCOUNT_ID));
				accountName = cursor.getString(cursor
						.getColumnIndexOrThrow(SQLManager.TableAccounts.COLUMN_ACCOUNT_NAME));
				description = cursor.getString(cursor
						.getColumnIndexOrThrow(TableAccounts.COLUMN_ACCOUNT_DESCRIPTION));
				accountStatus = cursor
						.getString(cursor
								.getColumnIndexOrThrow(SQLManager.TableAccounts.COLUMN_ACCOUNT_STATUS));
				balance = cursor.getString(cursor
						.getColumnIndexOrThrow(SQLManager.TableAccounts.COLUMN_BALANCE));
				currency = cursor.getString(cursor
						.getColumnIndexOrThrow(SQLManager.TableAccounts.COLUMN_CURRENCY));
				logoUri = cursor.getString(cursor
						.getColumnIndexOrThrow(SQLManager.TableAccounts.COLUMN_LOGO_URI));
				informationUrl = cursor.getString(cursor
                        .getColumnIndexOrThrow(SQLManager.TableAccounts.COLUMN_INFORMATION_URI));

				// The P2P columns are looked up with getColumnIndex rather than the throwing
				// variant used for the older columns.
				p2pDecimals =  cursor.getInt(cursor
						.getColumnIndex(TableAccounts.COLUMN_P2P_DECIMALS));
				p2pAllowed = (cursor.getInt(cursor
						.getColumnIndex(TableAccounts.COLUMN_P2P_ALLOWED)) != 0) ? true : false;
				p2pTransferMinAmount =  cursor.getDouble(cursor
						.getColumnIndex(TableAccounts.COLUMN_P2P_TRANSFER_MIN_AMOUNT));
				p2pTransferMaxAmount =  cursor.getDouble(cursor
						.getColumnIndex(TableAccounts.COLUMN_P2P_TRANSFER_MAX_AMOUNT));
				p2pPeriodType =  cursor.getString(cursor
						.getColumnIndex(TableAccounts.COLUMN_P2P_PERIOD_TYPE));
				p2pPeriodMaxAmount =  cursor.getDouble(cursor
						.getColumnIndex(TableAccounts.COLUMN_P2P_PERIOD_MAX_AMOUNT));
				
				// State is read back raw; it equals AccountObject.ACCOUNT_STATE_DEFAULT for the
				// default payment account.
				state = cursor.getInt(cursor
						.getColumnIndexOrThrow(SQLManager.TableAccounts.COLUMN_STATE));
				// Stored flags are 1 or 0, and any non-zero value reads as true.
				isCurrentReceiveAccount = (cursor.getInt(cursor.getColumnIndexOrThrow(SQLManager.TableAccounts.COLUMN_IS_CURRENT_RECEIVE_ACCOUNT)) != 0) ? true : false;
				isPaymentAllowed = (cursor.getInt(cursor.getColumnIndexOrThrow(SQLManager.TableAccounts.COLUMN_IS_PAYMENT_ALLOWED)) != 0) ? true : false;
				isReceiveAllowed = (cursor.getInt(cursor.getColumnIndexOrThrow(SQLManager.TableAccounts.COLUMN_IS_RECEIVE_ALLOWED)) != 0) ? true : false;
				logger.debug(accountName);
				
				newAccount = new AccountObject(accountHolderId, accountTypeId, accountId, accountName, accountStatus, balance, currency, logoUri, state, isCurrentReceiveAccount, isPaymentAllowed, isReceiveAllowed, description, informationUrl, p2pDecimals, p2pAllowed, p2pTransferMinAmount, p2pTransferMaxAmount, p2pPeriodType, p2pPeriodMaxAmount);
				
				accounts.add(newAccount);
				
				cursor.moveToNext();

			}

		} finally {
			if (cursor != null) {
				try {
					// Exceptions from closing are swallowed so that the list already built is
					// still returned.
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}
		
		return accounts;
	}
	
	/**
	 * We delete and account from the SQL
	 * @param accountId
	 */
	public void deleteAccount(String accountId) {
		final String[] whereArgs = { accountId	};
		// Every row with this account id is deleted, whatever its state or flags.
		sqlReader.delete(TableAccounts.TABLE_NAME, TableAccounts.COLUMN_ACCOUNT_ID + " = ?", whereArgs);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// ALL DATA
	// ////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Removes all user data (Accounts, receipts and receivers) from the SQL DB 
	 */
	public void deleteAllUserData() {
		// A null where clause deletes every row; statistics are kept.
		delete(TableAccounts.TABLE_NAME, null, null);
		delete(TableReceipts.TABLE_NAME, null, null);
		delete(TableReceivers.TABLE_NAME, null, null);
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	// STATISTICS
	// ////////////////////////////////////////////////////////////////////////////

	public int deleteStatsForMaxTime(long timeMs) {
		// Removes every statistics row with a timestamp at or before timeMs and returns the number
		// of rows deleted.
		final String[] whereArgs = { String.valueOf(timeMs) };
		return sqlReader.delete(TableStatistics.TABLE_NAME,
				TableStatistics.COLUMN_TIMESTAMP + " <= ?", whereArgs);
	}

	public ArrayList<StatisticsObject> getStatsWithLimit(long maxLimit) {

		final ArrayList<StatisticsObject> stats = new ArrayList<StatisticsObject>();

		String theQuery = null;

		// A positive limit returns that many rows counted from the oldest timestamp, for example
		// 50 returns the 50 oldest; zero or a negative value returns all rows.
		if (maxLimit > 0) {
			theQuery = "SELECT * FROM " + TableStatistics.TABLE_NAME
					+ " ORDER BY " + TableStatistics.COLUMN_TIMESTAMP
					+ " LIMIT " + String.valueOf(maxLimit);
		} else {
			theQuery = "SELECT * FROM " + TableStatistics.TABLE_NAME
					+ " ORDER BY " + TableStatistics.COLUMN_TIMESTAMP;
		}

		final SQLResult results = sqlReader.runQuery(theQuery);
		StatisticsObject stat;
		for (int i = 0; i < results.count(); i++) {
			// Columns are read by position from SELECT *, so the table's column order must be
			// request sequence, timestamp, id, duration, invoice reference, QR code and ERS
			// reference.
			int requestSequence = results.getIntegerAtRowColumn(i, 0);
			long timeStamp = results.getLongAtRowColumn(i, 1);
			String id = results.getStringAtRowColumn(i, 2);
			int duration = results.getIntegerAtRowColumn(i, 3);
			String invoiceReference = results.getStringAtRowColumn(i, 4);
			String qrCode = results.getStringAtRowColumn(i, 5);
			String ersReference = results.getStringAtRowColumn(i, 6);

			stat = new StatisticsObject(requestSequence, timeStamp, id,
					duration, invoiceReference, qrCode, ersReference);
			stats.add(stat);
			stat.toString();
		}

		return stats;
	}

	/**
	 * Passing a null where clause removes all rows of the table, as deleteAllUserData does.
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		return sqlReader.delete(table, whereClause, whereArgs);
	}
	
	/**
	 * Adds a row to the statistics with the corresponding
	 * data.
	 * 
	 * @param stat
	 */
	public void addStatRow(StatisticsObject stat) {
		StringBuffer querySb = new StringBuffer();
		querySb.append("INSERT INTO ");
		querySb.append(TableStatistics.TABLE_NAME);
		// The request sequence column is not listed, so its value comes from the table definition
		// and not from stat.
		querySb.append(" (" + TableStatistics.COLUMN_TIMESTAMP + ",id,duration,invoice_reference,qr_code,ers_reference) VALUES ('");
		// The timestamp and duration are written as quoted literals, not bound arguments.
		querySb.append(stat.timeStamp).append("' , ");
		// sqlEscapeString wraps the value in single quotes and doubles any inner quote, so a QR
		// code such as O'Brien is written as 'O''Brien'.
		querySb.append(DatabaseUtils.sqlEscapeString(String.valueOf(stat.id))).append(" , '");
		querySb.append(stat.duration).append("' , ");
		// A null invoice reference, QR code or ERS reference is stored as an empty string rather
		// than SQL NULL.
		if (stat.invoiceReference != null) {
			querySb.append(DatabaseUtils.sqlEscapeString(stat.invoiceReference));
		} else {
			querySb.append("''");
		}

		querySb.append(" , ");
		if (stat.qrCode != null) {
			querySb.append(DatabaseUtils.sqlEscapeString(stat.qrCode));
		} else {
			querySb.append("''");
		}

		querySb.append(" , ");
		if (stat.ersReference != null) {
			querySb.append(DatabaseUtils.sqlEscapeString(stat.ersReference));
		} else {
			querySb.append("''");
		}

		querySb.append(");");

		// The statement is run directly, without bound arguments, which is why each text value is
		// escaped above.
		sqlReader.executeQuery(querySb.toString());

	}
	
	/**
	 * Reading and logging a cursor moves it: the cursor is moved to the first row before the dump
	 * and again after it, so callers such as getAccountList find it on the first row.
	 */
	public static final void debugCursor(Cursor cursor) {
		StringBuilder sb = new StringBuilder("Debugging cursor:\n");
		if (cursor != null) {
			cursor.moveToFirst();
			int count = cursor.getCount();
			sb.append("count: " + count + "\n");
			String[] columns = cursor.getColumnNames();
			for (String colName: columns) {
				sb.append(colName).append("\t| ");
			} sb.append("\n");
			for (int i=0; i<count; i++) {
				for (int j=0; j<columns.length; j++) {
					// Every column is read with getString, so numeric values show as text in the
					// dump.
					sb.append(cursor.getString(j)).append("\t| ");
				}
				sb.append("\n");
				cursor.moveToNext();
			}
			cursor.moveToFirst();
		} else {
			// Only a null cursor produces this message; an empty cursor logs a count of 0 and just
			// the column header.
			sb.append("Cursor is null!");
		}
		
		Log.d(SQLManager.class.toString(), sb.toString());
	}

}
