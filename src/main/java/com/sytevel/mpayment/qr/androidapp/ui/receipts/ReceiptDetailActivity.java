/*
 * Shows one receipt as an HTML page in a WebView after first fetching the account status from the
 * server. onCreate reads the receipt path from the intent extras, sets up the WebView and starts
 * getAccounts. onStatusReceive stores the accounts, keeps the authorization key, builds the
 * receipt URL and loads it on a background thread through AndroidUtils.loadURL. The result returns
 * to onResultReceived, which shows the page or an error view only if it matches the latest URL.
 * The refresh item stays disabled while a request runs and is re-enabled by the load and error
 * callbacks. Back and home both return to MainActivity with the receipts tab selected.
 */
package com.sytevel.mpayment.qr.androidapp.ui.receipts;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.BaseActivity;
import com.sytevel.mpayment.qr.androidapp.ui.LoadURLResultCallBack;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.ProgressView;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;

import java.net.HttpURLConnection;
import java.util.Iterator;

public class ReceiptDetailActivity extends BaseActivity implements IServerConnection.GetAccountStatusCallback, LoadURLResultCallBack {

	private static final Logger logger = Logger.getLogger(ReceiptDetailActivity.class);
	
	private WebView webview;
	private ProgressView progressView;
	private ProgressBar webviewProgressBar;
	private ViewGroup loadingCover;
	
	private RelativeLayout errorView;
	private Bundle bundle;
	private SQLManager sqlManager;
	private IServerConnection connectionClient;
	private String receiptUri;
	private String url;
	private MenuItem itemRefresh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sqlManager = SQLManager.sharedManager(this);	
		// The extras must be present: they are logged below and reused when returning to the main
		// screen.
		bundle = getIntent().getExtras();
		setContentView(R.layout.payment_receipt_fragment);
		
		 ActionBar actionBar = getSupportActionBar();
	        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	        actionBar.setDisplayHomeAsUpEnabled(true);
	    
		logger.debug("OnCreate: " + bundle.toString());
		receiptUri = bundle.getString("receipt_uri");
		// Falls back to the "query" extra when no "receipt_uri" is given.
		if (receiptUri == null)
			receiptUri = bundle.getString("query");
		
		loadingCover = (ViewGroup)findViewById(R.id.loadingCover);
		
		webview = (WebView) findViewById(R.id.webview);
		webviewProgressBar = (ProgressBar) findViewById(R.id.webviewProgressBar);
		webviewProgressBar.setMax(100);
		webviewProgressBar.setProgress(0);

        // The WebView is drawn in a software layer on API 11 and higher.
        disableHwRendering(webview);
        
		progressView = (ProgressView) findViewById(R.id.progress_view);
		
		errorView = (RelativeLayout) findViewById(R.id.error_view);
		
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				logger.debug("onReceiveError, errorCode" + errorCode + ", failing URL: " + failingUrl);
				progressView.setVisibility(View.GONE);
				// A failed load also ends the request, so refresh becomes available again.
				itemRefresh.setEnabled(true);
			}
			
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
				progressView.setVisibility(View.GONE);
				itemRefresh.setEnabled(true);
				logger.debug("onReceivedHttpAuthRequest: " + host + ", realm: " + realm);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The page can finish before the options menu is created, when itemRefresh is
				// still null.
				if (itemRefresh != null)
					itemRefresh.setEnabled(true);
				
				
				progressView.setVisibility(View.GONE);
                // Fades out the cover laid over the WebView while the receipt loads.
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                loadingCover.clearAnimation();
                anim.setAnimationListener(new Animation.AnimationListener(){

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    
                });
                loadingCover.setAnimation(anim);
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load instead of proceeding.
				handler.cancel();
			}
		};
		webview.setWebViewClient(webViewClient);
		webview.clearHistory();
		webview.clearFormData();
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The bar's maximum is 100, matching the 0 to 100 progress the chrome client
				// reports.
				webviewProgressBar.setProgress(progress);
			}
		});
		WebSettings webSettings = webview.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		// Starts the status request whose callback eventually loads the receipt.
		getAccounts();

	}

    @SuppressLint("NewApi")
    private void disableHwRendering(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Disable WebView hardware acceleration for Android 3.0 (HONEYCOMB) / API level 11 and above
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_receipt_detail, menu);
		itemRefresh = menu.findItem(R.id.menu_item_refresh);
		// Disabled until the first load or an error callback enables it.
		itemRefresh.setEnabled(false);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Refresh restarts the whole flow, from the status request through to reloading the page.
		if (item.equals(itemRefresh)) {
			itemRefresh.setEnabled(false);
			errorView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			getAccounts();
		} 
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels requests held by the client from the most recent getAccounts call.
		if (connectionClient != null) {
			connectionClient.cancelOngoingRequests();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int i = item.getItemId();
        if (i == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
	}
	
	private void getAccounts() {
		// Each call replaces the stored client, so only the latest one is cancelled in onDestroy.
		connectionClient = ConnectionClientFactory.getClient(this);
		connectionClient.getAccountStatus(getApplicationContext(), this);	
	}
	
	@Override
	public void onStatusReceive(PaymentBrokerPayerMessages.StatusResponse statusResponse) {

		Iterator<PaymentBrokerPayerMessages.AccountInformation> accIter = statusResponse.getAccountInformationList().iterator();
		while (accIter.hasNext()) {
			sqlManager.addAccountInfo(accIter.next());
		}
		
		// Stored in a static field of PaymentUtil, where it is shared with other code that reads
		// it.
		PaymentUtil.authorizationKey = statusResponse.getAuthorizationKey();
		// For example, a receiptUri of "/receipt/7" becomes "/receipt/7?auth=<key>" before being
		// made absolute.
		final String subPath = receiptUri + "?auth=" + PaymentUtil.authorizationKey;
		url = CommonUtil.getFullUrl(getApplicationContext(), subPath, true);
		// The query is stripped so the authorization key is not written to the log.
		logger.debug("url : " + stripQuery(url));
		
		// Copied to a final local for the runnable; the field itself may be replaced by a later
		// status response.
		final String requestUrl = url;

		// The network load runs off the UI thread, and its result comes back through
		// onResultReceived.
		Thread dispatchRequest = new Thread(new Runnable() {

			@Override
			public void run() {
				AndroidUtils.loadURL(requestUrl, ReceiptDetailActivity.this, true);
			}
			
		});
		
		dispatchRequest.start();
		
	}

	// drops the query, which carries the authorization key
	private static String stripQuery(String fullUrl) {
		if (fullUrl == null)
			return null;
		int queryStart = fullUrl.indexOf('?');
		return queryStart < 0 ? fullUrl : fullUrl.substring(0, queryStart);
	}

	@Override
	public void onStatusError(final int errorCode, final String errorMessage) {

		logger.error(errorMessage + ", errorcode: " + errorCode);

		// The callback may arrive off the UI thread, so all view changes are posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast;
				// A connection failure gets a generic network message; any other error shows the
				// server's message.
				if (errorCode != IServerConnection.SERVER_CONNECTION_ERROR) {
					toast = Toast.makeText(getApplicationContext(), errorMessage,
							Toast.LENGTH_LONG);
				} else {
					toast = Toast.makeText(getApplicationContext(),
							PaymentUtil.generateNetworkErrorMessage(getApplicationContext()),
							Toast.LENGTH_LONG);
				}
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// Guarded because the views or the menu item may not exist yet when the error
				// arrives.
				if (progressView != null)
					progressView.setVisibility(View.GONE);
				if (itemRefresh != null)
					itemRefresh.setEnabled(true);
			}
		});

	}

	@Override
	public void onResultReceived(final int statusCode, final String html, final String requestUrl) {
	
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				logger.debug("Status Code: " + statusCode);
				logger.debug("Url: " + stripQuery(requestUrl));
				
				// url is replaced on each status response, so a result for an earlier request, or
				// one arriving before any URL is built, is only logged and dropped.
				if (url == null || !requestUrl.equals(url)) {
					logger.debug("onResultReceived: Ignoring url=" + stripQuery(requestUrl));
				}
				else {
						final String mimeType = "text/html";
						final String encoding = "UTF-8";
						progressView.setVisibility(View.GONE);
						if (itemRefresh != null)
							itemRefresh.setEnabled(true);

						if (statusCode == HttpURLConnection.HTTP_OK) {
							// Using url as the base lets relative links and resources in the HTML
							// resolve against the receipt's address.
							webview.loadDataWithBaseURL(url, html, mimeType, encoding, "");
						} else {
							// Any status other than 200 shows the error view, which stays up until
							// refresh hides it.
							errorView.setVisibility(View.VISIBLE);
						}
				}
			}
		});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Flushes the response cache to storage whenever the screen stops.
		HttpResponseCache.getInstance().flush();
	}
	
	@Override
	public void onBackPressed() {
		// Back does not pop the stack; it always goes to the main screen instead.
		goToMainPageWithReceiptTabSelected();
	}
	
	private void goToMainPageWithReceiptTabSelected() {
		Intent intent = new Intent(this, MainActivity.class);
		// Adds the tab key to the original extras and forwards all of them to MainActivity.
		bundle.putString(AppSettings.SELECTED_TAB_KEY, "receipts");
		intent.putExtras(bundle);
		// CLEAR_TOP removes activities above an existing MainActivity so it is brought back
		// instead of stacked again.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
