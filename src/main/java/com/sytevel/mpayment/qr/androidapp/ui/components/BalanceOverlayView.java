/*
 * Shows the current payment account from the local database, with logo, name and balance or a
 * pending label, or shows a no-account view when there is none, and refreshes it from the server.
 * updateAccounts shows the spinner and requests the account status. onStatusReceive stores each
 * returned account through SQLManager and redraws through setBalance. pollToGetAccounts keeps
 * asking every five seconds until a non-empty reply or an error arrives. Polling state is kept
 * both in isPolling and in the static PaymentUtil.isStatusPolling.
 */
package com.sytevel.mpayment.qr.androidapp.ui.components;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.shared.image.ImageLoader;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.LocaleFormatter;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

import java.util.Iterator;

public class BalanceOverlayView extends RelativeLayout implements IServerConnection.GetAccountStatusCallback {
    private Context context;
    private ImageView balanceLogo;
    private TextView balanceText;
    private TextView balanceName;
    private SQLManager sqlManager;
    private View view;
    private LinearLayout noAccountView;
    private IServerConnection connectionClient;
    private static final Logger logger = Logger.getLogger(BalanceOverlayView.class);
    private ProgressBar progressIcon;
    /**
     * True from pollToGetAccounts until the first non-empty reply or an error; it decides whether
     * an empty reply schedules another request.
     */
    private boolean isPolling = false;
    /**
     * Set in init, so each new view replaces it; getInstance returns the last one built, or null
     * before any.
     */
    private static BalanceOverlayView instance = null;
    private ImageView rightArrowIcon;

    public BalanceOverlayView(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    public BalanceOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    public BalanceOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context);
    }

    private void init(Context context) {
        // Inflating with this view as root adds the layout as its children, so the findViewById
        // calls below search within it.
        view = View.inflate(context, R.layout.account_balance_overlay_layout, this);
        balanceName = (TextView) findViewById(R.id.balance_name);
        balanceText = (TextView) findViewById(R.id.balance_balance);
        balanceLogo = (ImageView) findViewById(R.id.balance_logo);
        progressIcon = (ProgressBar) findViewById(R.id.balance_progress_bar);
        noAccountView = (LinearLayout) findViewById(R.id.no_account_view);
        balanceLogo.setVisibility(GONE);
        sqlManager = SQLManager.sharedManager(context);
        rightArrowIcon = (ImageView) findViewById(R.id.right_arrow_icon);
        instance = this;
    }

    /**
     * Posts to the view's message queue so server callbacks can call it from any thread; it
     * redraws from the database, then hides the spinner.
     */
    public void setBalance() {
        this.post(new Runnable() {
            @Override
            public void run() {
                checkAndSetBalance();
                progressIcon.setVisibility(GONE);
            }
        });
    }

    /**
     * Touches views directly, so callers off the UI thread should use setBalance.
     */
    public void checkAndSetBalance() {
        Cursor cursor = null;
        try {
            cursor = sqlManager.getCurrentPaymentAccount();
            if (cursor.moveToFirst()) {
                String logoUri = cursor.getString(cursor.getColumnIndexOrThrow("logo_uri"));
                String balance = cursor.getString(cursor.getColumnIndexOrThrow("balance"));
                String accountName = cursor.getString(cursor.getColumnIndexOrThrow("account_name"));
                String currency = cursor.getString(cursor.getColumnIndexOrThrow("currency"));
                String accountStatus = cursor.getString(cursor.getColumnIndexOrThrow("account_status"));
                String formattedBalance = "";
                // An empty balance leaves formattedBalance empty, so a non-pending account then
                // keeps whatever balance text it showed before.
                if (balance.length() > 0) {
                    formattedBalance = LocaleFormatter.getInstance().formatDisplayAmount(balance, currency);
                }
                String url = CommonUtil.getFullUrl(context, logoUri, true);
                // The account holder id is copied from this row only while preferences have none.
                if (PreferenceUtil.getAccountHolderId(context) == null) {
                    String accountHoldeId = cursor.getString(cursor.getColumnIndexOrThrow("account_holder_id"));
                    PreferenceUtil.setAccountHolderId(context, accountHoldeId);
                }
                this.balanceLogo.setTag(null);
                ImageLoader.getInstance().loadImage(url, this.balanceLogo,
                        context.getResources().getDrawable(R.drawable.loadingicon), false);

                // If the balance is hidden, only the name shows. For a "Pending" status, in any
                // letter case, the two text views swap roles: balanceText shows the account name
                // and balanceName the pending label.
                if (isBalanceHidden()) {
                    balanceText.setVisibility(GONE);
                    balanceName.setVisibility(VISIBLE);
                    balanceName.setText(accountName);
                } else {
                    balanceName.setVisibility(VISIBLE);
                    balanceText.setVisibility(VISIBLE);
                    if (accountStatus.equalsIgnoreCase("Pending")) {
                        balanceText.setText(accountName);
                        balanceName.setText(context.getResources().getString(R.string.text_account_pending));
                    } else if (formattedBalance.length() > 0) {
                        balanceText.setText(formattedBalance);
                        balanceName.setText(accountName);
                    }
                }

                balanceLogo.setVisibility(VISIBLE);
                setTag(null);
                noAccountView.setVisibility(GONE);
            } else {
                balanceLogo.setVisibility(GONE);
                balanceName.setVisibility(GONE);
                balanceText.setVisibility(GONE);
                noAccountView.setVisibility(VISIBLE);
            }
        } finally {
            // Runs even when getColumnIndexOrThrow throws for a missing column, so the cursor is
            // still closed.
            if (cursor != null) {
                cursor.close();
                cursor.deactivate();
            }
        }
        // Reached only on normal completion, after either the account or the no-account branch.
        setClickable(true);
    }

	private boolean isBalanceHidden() {
		return PreferenceUtil.isBalanceHiddenInBalanceView(context);
	}

    /**
     * The spinner is shown through the view's queue, but the request is started at once on the
     * calling thread.
     */
    public void updateAccounts() {
        this.post(new Runnable() {
            @Override
            public void run(){
                progressIcon.setVisibility(VISIBLE);
            }
        });
        callServerToGetAccounts();
    }
    
    /**
     * Gets a client from the factory on each call and passes this view as the status callback.
     */
    public void callServerToGetAccounts() {
        // Begin an account update asynchronously
        connectionClient = ConnectionClientFactory.getClient(context);
        connectionClient.getAccountStatus(context, BalanceOverlayView.this);
    }

    public void pollToGetAccounts() {
        // Both flags are set before the first request, so an empty first reply already schedules a
        // retry.
        this.isPolling = true;
        PaymentUtil.isStatusPolling = true;
        callServerToGetAccounts();
    }

    @Override
    public void onStatusReceive(PaymentBrokerPayerMessages.StatusResponse statusResponse) {
        Iterator<PaymentBrokerPayerMessages.AccountInformation> accIter = statusResponse.getAccountInformationList().iterator();
        // A non-empty reply saves the accounts, redraws and ends polling. An empty reply retries
        // every 5000 ms while polling, and otherwise hides the spinner.
        if (accIter.hasNext()) {
            while (accIter.hasNext()) {
                sqlManager.addAccountInfo(accIter.next());
            }
            setBalance();
            this.isPolling = false;
            PaymentUtil.isStatusPolling = false;
        } else if (this.isPolling) {
            // isPolling stays true across the retry, so the loop goes on until data or an error
            // arrives.
            this.postDelayed(new Runnable() {
                public void run() {
                    logger.debug("Polling for account updates");
                    BalanceOverlayView.this.callServerToGetAccounts();
                }
            }, 5000);
        } else {
            this.post(new Runnable() {
                @Override
                public void run() {
                    progressIcon.setVisibility(GONE);
                }
            });
        }
    }

    @Override
    public void onStatusError(int errorCode, String errorMessage) {
        // The flags are cleared inside the posted runnable, so they change only once the queue
        // runs it.
        this.post(new Runnable() {
            @Override
            public void run() {
                progressIcon.setVisibility(GONE);
                PaymentUtil.isStatusPolling = false;
                BalanceOverlayView.this.isPolling = false;
            }
        });
    }

    public static BalanceOverlayView getInstance() {
        return instance;
    }

    @Override
    public void setEnabled(final boolean enable) {
        // Posted so any thread can call this.
        this.post(new Runnable() {
            @Override
            public void run() {
                // View.inflate with a root returns the root, this view: its own setEnabled would
                // post again without end.
                BalanceOverlayView.super.setEnabled(enable);
                // The arrow shows only while the view is enabled.
                rightArrowIcon.setVisibility(enable ? VISIBLE : INVISIBLE);
            }
        });
    }
}
