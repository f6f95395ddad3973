/*
 * Shows the receipts stored in a local Receipts table as a list, filters them by issuer, payer or
 * receiver name, and pulls new receipts from the server in pages. onResume resets the paging
 * state, requests the 5 newest receipts unless an update task is still running, and shows what is
 * already stored. The server answers through onReceiptListReceive, which starts a
 * ReceiptUpdateTask to insert receipts whose ers_reference is not yet stored. While a result is
 * truncated and either a full fetch is due or the batch added something, the task requests the
 * next batch of 100. Otherwise stopFetchingReceipts ends the chain and re-enables the refresh
 * item, whose pending full fetch state is kept in preferences.
 */
package com.sytevel.mpayment.qr.androidapp.ui.receipts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;
import com.sytevel.mpayment.qr.androidapp.utils.StatisticsUtil;

public class ReceiptListFragmentTab extends SherlockFragment implements IServerConnection.ReceiptListCallback, AdapterView.OnItemClickListener {
    private static final Logger logger = Logger.getLogger(ReceiptListFragmentTab.class);
    private IServerConnection connectionClient;
    private LinearLayout searchContainer;
    private EditText searchText;
    private ListView listView;
    private TextView emptyText;
    private String searchFilterText;
    private ReceiptCursorAdapter cursorAdapter;
    private SQLManager sqlManager;
    /**
     * Set when an item click opens the detail; while true, the refresh item reopens the detail
     * with the last bundle instead of fetching.
     */
    private boolean detailShown;
    private InputMethodManager imm;
    private MenuItem itemRefresh;
    /**
     * Unfiltered query, newest payment first; searchReceipts also uses it when the filter is
     * empty.
     */
    String selectReceiptsQuery = "SELECT * FROM Receipts ORDER BY payment_date DESC";
    String receiptDateQuery = "SELECT max(payment_date) AS max_date FROM Receipts";
    /**
     * Paging values: a normal fetch starts at offset 0 with 5 rows, and later batches ask for 100.
     * Example: after 0/5, the next request is offset 5 with 100 rows, then offset 105.
     */
    private int INIT_OFFSET_VALUE = 0;
    private int INIT_MAXCOUNT_VALUE = 5;
    private int BATCH_MAXCOUNT_VALUE = 100;
    private int offset = INIT_OFFSET_VALUE;
    private int maxCount = INIT_MAXCOUNT_VALUE;
    /**
     * Holds ers_reference and receipt_uri of the last clicked receipt and is passed as the detail
     * fragment's arguments.
     */
    private Bundle bundle;
    /**
     * When true, a click still stores the receipt keys in the bundle but does not open the detail.
     */
    private boolean isItemPressed = false;
    /**
     * False when there is neither a default payment account nor a finished receiving account; it
     * hides the refresh icon.
     */
    private boolean isCurrentAccountExits = true;
    /**
     * True from a manual refresh until a response or error arrives; meanwhile item clicks only
     * show a toast.
     */
    private boolean isReceiptsUpdating = false;
    /**
     * Read from preferences on refresh; when true the update task keeps paging even through
     * batches that add nothing new.
     */
    private boolean isFullfatchDue = false;
    /**
     * True while a request chain is open; if the view is destroyed meanwhile, the full fetch is
     * saved as due.
     */
    private boolean isFullFetchContinued = false;
    /**
     * onResume checks its isRunning flag so two fetches are not started at once.
     */
    private ReceiptUpdateTask receiptUpdateTask;
    public TextWatcher searchTextWatcher = new TextWatcher() {     
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) { 
                // searchReceipts escapes the text, so a ' is searched for as it is.
                String newText = s.toString();
                // An empty box becomes null so searchReceipts falls back to the unfiltered query.
                searchFilterText = !TextUtils.isEmpty(newText) ? newText : null;                
                searchReceipts();
        }
    };
    /**
     * Container shown in place of the list when there is nothing to show.
     */
    private View emptyTextView;
  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	logger.debug("OnCreateView");
    	
        // A new view starts with detailShown cleared, so refresh fetches again instead of
        // reopening the detail.
        detailShown = false;
        
        View view = inflater.inflate(R.layout.receipt_list_fragment, container, false);
        ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
        
        searchContainer = (LinearLayout)view.findViewById(R.id.receipt_search_container);
        searchText = (EditText)view.findViewById(R.id.receipt_search_id);
        listView = (ListView)view.findViewById(R.id.receipt_list_id);
        emptyText = (TextView)view.findViewById(R.id.receipt_empty_id);
        emptyTextView = view.findViewById(R.id.receipt_empty_view);
        listView.setOnScrollListener(listScrollListener());
        
        // The database handle is taken once per view and used by every query and insert below.
        sqlManager = SQLManager.sharedManager(getSherlockActivity());
        imm = (InputMethodManager)getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
       
        ThemeManager.getInstance().apply(emptyText, ThemeManager.THEME_STYLE_THIN_FONT);
        // A fresh bundle per view; item clicks fill it with the selected receipt's keys.
        bundle = new Bundle();
        return view;
    }
    
    @Override
    public void onResume() {
        logger.debug("OnResume");        
        super.onResume();
        setHasOptionsMenu(true);
        setSupportProgressBarVisible(false);
        setRefreshItemEnabled(true);
        searchText.clearFocus();
        // If an earlier showReceipts already attached the watcher, clearing the text also runs
        // searchReceipts with no filter.
        searchText.setText("");
        searchFilterText = null;
        isReceiptsUpdating = false;
        isItemPressed = false;
        isFullfatchDue = false;
        // The resume fetch always asks for the 5 newest receipts, independent of any earlier
        // paging.
        offset = INIT_OFFSET_VALUE;
        maxCount = INIT_MAXCOUNT_VALUE;
        
        //We should not fetch the receipts twice at the same time!
        boolean isReceiptUpdateTaskRunning = (receiptUpdateTask != null) && receiptUpdateTask.isRunning;
        if (!isReceiptUpdateTaskRunning) {
            getReceipts(offset, maxCount);
        }        
        // Displays the rows already stored; fetched receipts appear later, when the update task
        // re-queries in onPostExecute.
        showReceipts();
    }

    private void setRefreshItemEnabled(boolean enabled) {
        if (itemRefresh != null) {
            itemRefresh.setEnabled(enabled);
        }
    }

    private void setSupportProgressBarVisible(boolean isVisible) {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            activity.setSupportProgressBarIndeterminateVisibility(isVisible);
        }       
    }
    
    @Override
    public void onDestroyView() {
        // The request chain was cut off by the view going away, so the next refresh must do a full
        // fetch.
        if (isFullFetchContinued) {
            PreferenceUtil.saveFullFetchState(true, getSherlockActivity());
        }
        super.onDestroyView();
    }
    
    public void showReceipts() {
        SharedPreferences settings = getSherlockActivity().getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
        String rAccountStatus = settings.getString(PreferenceUtil.AccessControlPreference.RECEIVER_ACCOUNT_ADD_STATUS, null);
        // Only the exact status "receivingAccountDone" counts as having a receiving account.
        boolean hasReceivingAccount = (rAccountStatus != null)
                && (rAccountStatus.equals("receivingAccountDone"));
            
        //If there is no current payment account (and not hasReceivingAccount) exits, 
        //do not show receipts. Just ask the user to add an account.
        if (!sqlManager.hasDefaultPaymentAccount() && !hasReceivingAccount) {
            isCurrentAccountExits = false;
            searchContainer.setVisibility(View.GONE);
            setEmptyText(R.string.no_receipts_placeholder);      
        } else {
            isCurrentAccountExits = true;
            // The adapter below owns this cursor; searchReceipts later swaps it through
            // changeCursor.
            Cursor cursor = sqlManager.runQuery(selectReceiptsQuery, null);
            // The adapter of the last resume is replaced, so its cursor is closed.
            if (cursorAdapter != null) {
                cursorAdapter.closeCursor();
            }
            cursorAdapter = new ReceiptCursorAdapter(this.getSherlockActivity(), cursor, true);
            // An empty table shows the placeholder, but the adapter is still attached so a later
            // re-query can fill the list.
            if (cursor.getCount() == 0) {
                searchContainer.setVisibility(View.GONE);
                setEmptyText(R.string.no_receipts_placeholder);   
            }
            
            listView.setAdapter(cursorAdapter);
            listView.setOnItemClickListener(this);
            
            searchContainer.setVisibility(View.VISIBLE);
            // The watcher is attached only in this branch, so without an account typing does not
            // search.
            searchText.addTextChangedListener(searchTextWatcher); 
        }
        // Hides the refresh icon when there is no account to fetch for.
        setRefreshIconVisible(isCurrentAccountExits);
    }

    private void setRefreshIconVisible(boolean visible) {
        if (itemRefresh != null ) {
            itemRefresh.setVisible(visible);
    	}
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Kept in a field so fetching code can disable, re-enable or hide the refresh item.
    	itemRefresh = menu.add(getString(R.string.android_refresh));
		itemRefresh.setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	logger.debug("OnPrepareOptionMenu");
    	setRefreshIconVisible(isCurrentAccountExits);
    	logger.debug("onPrepareOptionsMenu: isCurrentAccountExixts: " + isCurrentAccountExits);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		logger.debug("onOptionItemSelected: " +item + ", itemid: " + item.getItemId());
    	if (item.equals(itemRefresh)) {
		    // With the detail shown, refresh reopens the detail using the bundle of the last
		    // clicked receipt.
		    if (!detailShown) { 
		        isReceiptsUpdating = true;
		        isFullfatchDue = PreferenceUtil.isFullfatchDue(getSherlockActivity());
		        // A due full fetch starts at offset 0 with 100 rows instead of 5, so fewer round
		        // trips are needed.
		        if (!isFullfatchDue) {
                    offset = INIT_OFFSET_VALUE;
                    maxCount = INIT_MAXCOUNT_VALUE;
		        } else {
		            offset = INIT_OFFSET_VALUE;
		            maxCount = BATCH_MAXCOUNT_VALUE;
		        }
		        getReceipts(offset, maxCount);
		        // Stays disabled until stopFetchingReceipts or onReceiptListError enables it
		        // again.
		        setRefreshItemEnabled(false);
		    } else {
		        startDetailFragment(bundle); 
		    }
		}
		// Returning false leaves the event to other handlers as well.
		return false;
	}

    
    public AbsListView.OnScrollListener listScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Starting a touch scroll hides the keyboard opened by the search box.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    hideSoftKeyboard();                 
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    // Redraws the rows once scrolling stops.
                    listView.invalidateViews();                 
                }            
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        };
    }
    
    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id)  {
    	logger.debug("OnItemClick: " + position +", IsPressed: "+ isItemPressed);
        // getItem returns the adapter's cursor moved to the clicked row, or null when there is no
        // row there.
        Cursor cursor = (Cursor)cursorAdapter.getItem(position);
        if (cursor == null) {
            logger.debug("No item at the given position");
            return;
        }
        
        if (isReceiptsUpdating) {             
            Toast toast = Toast.makeText(getSherlockActivity(), 
                    this.getString(R.string.android_text_updating_receipts), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // getColumnIndexOrThrow throws if the Receipts table lacks these columns.
            String ersReference = cursor.getString(cursor.getColumnIndexOrThrow("ers_reference"));
            String receiptUri = cursor.getString(cursor.getColumnIndexOrThrow("receipt_uri"));
            bundle.putString("ers_reference", ersReference);
            bundle.putString("receipt_uri", receiptUri);
            if (!isItemPressed) {
                detailShown = true;
                startDetailFragment(bundle);
            }
        }
    }
    
    private void startDetailFragment(Bundle bundle) {
        FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
        Fragment newFragment = new ReceiptDetailFragment();
        newFragment.setArguments(bundle);
        // Replaces the list container with the detail and puts it on the back stack, so Back
        // returns to the list.
        ft.replace(R.id.receipt_list_fragment, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(null);
        ft.commit();
    }
    
    
    /**
     * Re-queries the receipts using the current search filter and swaps the adapter's cursor.
     * Returns receipt count 
     */
    private int  searchReceipts() {
        // Before showReceipts has built an adapter there is nothing to refresh, so the count is 0.
        if (cursorAdapter == null) {
            return 0;
        }
        Cursor newCursor = null;
        if (!TextUtils.isEmpty(searchFilterText)) {
            // Wrapping the text in % makes a substring match; sqlEscapeString quotes the pattern
            // and doubles any single quote, so "Ann" becomes '%Ann%'.
            String pattern = DatabaseUtils.sqlEscapeString("%" + searchFilterText + "%");
            newCursor = sqlManager.runQuery("SELECT * FROM Receipts" + 
                    " WHERE issuer_name LIKE " + pattern +
                    " OR payer_name LIKE " + pattern +
                    " OR receiver_name LIKE " + pattern +
                    " ORDER BY payment_date DESC", null);
        } else {
            newCursor = sqlManager.runQuery(selectReceiptsQuery, null);
        }
        // The list is always made visible here; callers show the placeholder themselves when the
        // returned count is 0.
        listView.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        // changeCursor closes the previous cursor, so earlier queries do not leak.
        cursorAdapter.changeCursor(newCursor);        
        
        return newCursor.getCount();
    }

    private void setEmptyText(int stringRecourceId) {
        listView.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.VISIBLE);
        
        emptyText.setText(stringRecourceId);   
    }
    
    /** Sending message to the server to fetch the list of receipts for the payer as a contiguous range of receipts.
     * @param offset: any receipt offset from which receipts are fetched from the log based on the maxCount
     * @param maxCount: offset+ maxCount receipts are requested for
     */
    private void getReceipts(int offset, int maxCount) {        
        
        // The log shows a 1-based range: offset 5 with maxCount 100 prints "6 to 105".
        logger.debug("Requesting for receipt for the range of: " + (offset+1)+ " to "+ (offset + maxCount));
            if (getSherlockActivity() != null) { 
                // getReceipts is also called from the update task's background thread, so the
                // progress bar is switched on the UI thread.
                getSherlockActivity().runOnUiThread(new Runnable() {				
    				@Override
    				public void run() {						
    					getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);						
    				}
    			});
                    boolean showPending = true;
                
                    connectionClient = ConnectionClientFactory.getClient(getSherlockActivity().getApplicationContext());
                    // This fragment is the callback, so the answer arrives in onReceiptListReceive
                    // or onReceiptListError.
                    connectionClient.getReceiptList(offset, maxCount, null, showPending, getSherlockActivity().getApplicationContext(), this);
                    // Marks the chain open until stopFetchingReceipts or an error clears it.
                    isFullFetchContinued = true;
            }
    }

    /**
     * Saves Received receipts to the database
     */
    class ReceiptUpdateTask extends AsyncTask<PaymentBrokerPayerMessages.GetReceiptListResponse, Integer, Boolean> {

        /**
         * Set when the background work starts and cleared at the end of onPostExecute; onResume
         * reads it.
         */
        private boolean isRunning;
        
        @Override
        protected Boolean doInBackground(PaymentBrokerPayerMessages.GetReceiptListResponse... paramsParam) {
            isRunning = true;
            boolean newAddedReceipt = false;
            // Only the first response passed to execute is processed.
            PaymentBrokerPayerMessages.GetReceiptListResponse receiptListResponse = paramsParam[0];
            boolean isResultTruncated = receiptListResponse.getResultTruncated();
            for (PaymentBrokerBasics.PaymentDetails paymentDetails : receiptListResponse.getRowsList()) { // Loops through every receipt, and inserts it into the local database.
                String ersReference = paymentDetails.getReceipt().getErsReference();
                // ers_reference is the key for duplicates: a receipt already in the table is
                // skipped, not updated.
                if (! isReceiptAlreadySaved(ersReference)) {
                    //Save received receipts
                    sqlManager.addReceipt(paymentDetails);
                    newAddedReceipt = true;
                }
            }
            
            // Example: a truncated batch with no new receipts and no full fetch due stops here,
            // since the newest receipts are already stored.
            boolean continueFetching = (isFullfatchDue || newAddedReceipt) && isResultTruncated;
            if (continueFetching) {
                //The result was truncated and either a full fetch is due or new receipts were added: fetch the next batch.
                ReceiptListFragmentTab.this.offset = ReceiptListFragmentTab.this.offset + ReceiptListFragmentTab.this.maxCount;
                ReceiptListFragmentTab.this.maxCount = BATCH_MAXCOUNT_VALUE;
                // The next request is sent from the worker thread before this task ends; its reply
                // starts a new task.
                getReceipts(ReceiptListFragmentTab.this.offset, maxCount);
            }    
            
            return new Boolean(continueFetching);
        }
        
        @Override
        protected void onPostExecute(Boolean continueFetching) {
            // Only the last batch of a chain stops fetching, so the progress bar stays on between
            // batches.
            if (!continueFetching) {
                stopFetchingReceipts();
            }
            
            // Re-runs the current filter so newly inserted rows appear; a count of 0 shows the
            // placeholder.
            int count = searchReceipts();
            if (count == 0) {
                setEmptyText(R.string.no_receipts_placeholder);
            }
            
            logger.debug("Receipt Count: " + count);
            if (cursorAdapter != null) {
                cursorAdapter.notifyDataSetChanged();
            }                   
            // Cleared only after the list is refreshed, so onResume does not start a second fetch
            // in between.
            isRunning = false;
        }

        @Override
        protected void onCancelled() {}
        
    }
        
    /**
     * Callback for the receipt list response; the received receipts are stored by a background task.
     * @param receiptListResponse - the receipt list sent by the server
     */
    @Override
    public void onReceiptListReceive(final PaymentBrokerPayerMessages.GetReceiptListResponse receiptListResponse) {
        // The response can arrive after the fragment has left its activity; then it is dropped.
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }
        isReceiptsUpdating = false;
        // AsyncTask.execute must be called on the UI thread, and onPostExecute then runs there
        // too.
        getSherlockActivity().runOnUiThread(new Runnable() {
        	public void run() {
                receiptUpdateTask = new ReceiptUpdateTask();
                receiptUpdateTask.execute(new PaymentBrokerPayerMessages.GetReceiptListResponse[] {receiptListResponse});			        		            
        	}
		});
    }
    
    @Override
    public void onReceiptListError(final int errorCode,final String errorMessage) {
        logger.error(errorMessage+ ", errorcode: " +errorCode);
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }        
        final SherlockFragmentActivity activity = getSherlockActivity();
        isReceiptsUpdating = false;
        // An error ends the chain, so destroying the view afterwards does not save the state
        // again.
        isFullFetchContinued = false;
        activity.runOnUiThread(new Runnable() {     
            @Override
            public void run() {
                // A failed fetch leaves the stored receipts possibly incomplete, so a full fetch
                // is marked due for the next refresh.
                PreferenceUtil.saveFullFetchState(true, getSherlockActivity());
                //Update statistics if needed
                StatisticsUtil.sendStatIfNeeded(activity.getApplicationContext());
                
                Toast toast=null;
                
                // Connection errors get a generic network message; other errors show the server's
                // message as it is.
                if (errorCode != IServerConnection.SERVER_CONNECTION_ERROR){
                    toast = Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG); 
                }else{                  
                    toast = Toast.makeText(activity, PaymentUtil.generateNetworkErrorMessage(activity), Toast.LENGTH_LONG);
                }
                
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                activity.setSupportProgressBarIndeterminateVisibility(false);
                // Re-enables refresh so the user can retry.
                setRefreshItemEnabled(true);
            }
        });     
    }
    
    private void hideSoftKeyboard(){
        // Flag 0 hides the keyboard with no extra conditions.
        imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), 0);
    }
    
    private boolean isReceiptAlreadySaved(String ersReference) {
        // A null reference counts as not saved, so such a receipt is inserted each time it is
        // received.
        if (ersReference != null) {
            String query = "SELECT * FROM Receipts WHERE ers_reference = " + DatabaseUtils.sqlEscapeString(ersReference);
            
            logger.debug(query);
            Cursor cursor = sqlManager.runQuery(query, null);
            try {
                if (cursor.getCount() > 0) {
                    return true;
                }
            } finally {
                // The cursor is only used for its count and is closed on both paths.
                cursor.close();
            }
        }
        return false;
    }
    
    private void stopFetchingReceipts() {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            //A finished full fetch clears the pending full fetch state
            if (isFullfatchDue) {
                PreferenceUtil.saveFullFetchState(false, activity);
            }
            StatisticsUtil.sendStatIfNeeded(activity.getApplicationContext());
            setSupportProgressBarVisible(false);
            setRefreshItemEnabled(true);
        }
        // Cleared even without an activity, so a later onDestroyView does not mark a full fetch as
        // due.
        isFullFetchContinued = false;
    }
}
