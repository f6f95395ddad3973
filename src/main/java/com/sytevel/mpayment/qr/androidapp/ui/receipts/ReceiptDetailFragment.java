/*
 * Shows a receipt page from the server in a WebView once the server has sent an authorization key.
 * Building the view starts an account-status request; onStatusReceive stores the accounts, keeps
 * the key, builds the full receipt URL and fetches it on a worker thread. The page text comes back
 * through onResultReceived, which moves to the UI thread and loads it only if it answers the
 * latest URL. The receipt path comes from the fragment arguments read in onCreate, and those same
 * arguments are sent to MainActivity on back navigation.
 */
package com.sytevel.mpayment.qr.androidapp.ui.receipts;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.LoadURLResultCallBack;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.account.AccountRestoreFragment;
import com.sytevel.mpayment.qr.androidapp.ui.components.ProgressView;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;

import java.net.HttpURLConnection;

public class ReceiptDetailFragment extends SherlockFragment implements
        IServerConnection.GetAccountStatusCallback, LoadURLResultCallBack {

    /**
     * Log output from this fragment goes through the logger obtained for AccountRestoreFragment.
     */
    private static final Logger logger = Logger
            .getLogger(AccountRestoreFragment.class);

    private IServerConnection connectionClient;
    private WebView webview;
    private ProgressBar webviewProgressBar;
    private SQLManager sqlManager;
    private Bundle bundle;
    /**
     * Server-relative path of the receipt, joined to the authorization key in onStatusReceive.
     */
    private String receiptUri;
    /**
     * Full URL of the latest receipt request; null until a status arrives, and used in
     * onResultReceived to drop responses for any other URL.
     */
    private String url;
    private ViewGroup loadingCover;
    private ProgressView progressView;
    private RelativeLayout errorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set before this runs, since bundle.toString() is called right
        // away; the same bundle is reused when going back to MainActivity.
        this.bundle = getArguments();
        logger.debug("OnCreate: " + bundle.toString());
        // The "receipt_uri" key is preferred and "query" is the fallback; if neither is present,
        // receiptUri stays null.
        receiptUri = bundle.getString("receipt_uri");
        if (receiptUri == null) {
            receiptUri = bundle.getString("query");
        }
        logger.debug("Restore URL: " + receiptUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_receipt_fragment,
                container, false);
        ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

        sqlManager = SQLManager.sharedManager(getSherlockActivity());

        loadingCover = (ViewGroup) view.findViewById(R.id.loadingCover);

        webview = (WebView) view.findViewById(R.id.webview);
        webviewProgressBar = (ProgressBar) view
                .findViewById(R.id.webviewProgressBar);
        // Range 0 to 100 matches the percentage that WebChromeClient.onProgressChanged reports.
        webviewProgressBar.setMax(100);
        webviewProgressBar.setProgress(0);
        disableHwRendering(webview);
        progressView = (ProgressView) view.findViewById(R.id.progress_view);
        errorView = (RelativeLayout) view.findViewById(R.id.error_view);

        // Each handled outcome hides the spinner: error, auth request and page finished; none of
        // them shows errorView.
        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                logger.debug("onReceiveError, errorCode" + errorCode
                        + ", failing URL: " + failingUrl);
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                    HttpAuthHandler handler, String host, String realm) {
                // The default WebViewClient handling cancels the auth request, so no credentials
                // are sent.
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
                progressView.setVisibility(View.GONE);
                logger.debug("onReceivedHttpAuthRequest: " + host + ", realm: "
                        + realm);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressView.setVisibility(View.GONE);
                // The fade-out is attached with setAnimation rather than started, and its listener
                // does nothing on end, so the cover's visibility is not changed here.
                Animation anim = AnimationUtils.loadAnimation(
                        getSherlockActivity(), R.anim.fade_out);

                loadingCover.clearAnimation();
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // do nothing
                    }
                });

                loadingCover.setAnimation(anim);
            }

            @Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                // Refuse to load content whose certificate failed validation
                handler.cancel();
            }
        };
        webview.setWebViewClient(webViewClient);
        // Clears navigation history and saved form data so nothing from earlier pages is offered
        // again.
        webview.clearHistory();
        webview.clearFormData();

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                webviewProgressBar.setProgress(progress);
            }
        });

        WebSettings webSettings = webview.getSettings();
        // LOAD_DEFAULT lets the WebView use cached resources according to their HTTP cache
        // headers.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Starts the chain of calls; the page is only loaded after the status callback, so the
        // WebView stays empty until then.
        getAccounts();
        return view;
    }

    private void getAccounts() {
        connectionClient = ConnectionClientFactory
                .getClient(getSherlockActivity());
        // The answer arrives through onStatusReceive or onStatusError on this fragment.
        connectionClient.getAccountStatus(getSherlockActivity(), this);
    }

    @SuppressLint("NewApi")
    private void disableHwRendering(View view) {
        // setLayerType exists from API 11 on, so older devices keep the default rendering; the
        // lint annotation silences the newer-API warning.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending account-status requests are cancelled so their callbacks don't reach a destroyed
        // fragment.
        if (connectionClient != null) {
            connectionClient.cancelOngoingRequests();
        }
    }

    @Override
    public void onStatusReceive(PaymentBrokerPayerMessages.StatusResponse statusResponse) {
        // Each account in the response is saved through sqlManager, which onCreateView has already
        // set.
        for (PaymentBrokerPayerMessages.AccountInformation accInfo : statusResponse
                .getAccountInformationList()) {
            sqlManager.addAccountInfo(accInfo);
        }

        // The key goes into a static field of PaymentUtil, so other code reading that field sees
        // the newest value.
        PaymentUtil.authorizationKey = statusResponse.getAuthorizationKey();
        // For example, receiptUri "/receipts/42" and key "abc" give "/receipts/42?auth=abc", which
        // getFullUrl then turns into a full URL.
        String subPath = receiptUri + "?" + "auth="
                + PaymentUtil.authorizationKey;

        url = CommonUtil.getFullUrl(getSherlockActivity(), subPath, true);
        logger.debug("url : " + url);

        // A final copy is needed inside the Runnable, and it keeps this request's URL even if a
        // later status replaces the url field.
        final String requestUrl = url;

        // loadURL does network I/O, so it runs off the main thread; its result comes back through
        // onResultReceived.
        final Thread dispatchRequest = new Thread(new Runnable() {

            @Override
            public void run() {
                AndroidUtils.loadURL(requestUrl, ReceiptDetailFragment.this,
                        true);
            }
        });

        dispatchRequest.start();
    }

    @Override
    public void onStatusError(final int errorCode, final String errorMessage) {
        logger.error(errorMessage + ", errorcode: " + errorCode);

        // Once the fragment is no longer in use, its activity may be gone, so nothing is shown.
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }

        getSherlockActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast toast;
                // Server errors show the server's own message; a connection failure shows a
                // generated network-error text instead.
                if (errorCode != IServerConnection.SERVER_CONNECTION_ERROR) {
                    toast = Toast.makeText(getSherlockActivity(), errorMessage,
                            Toast.LENGTH_LONG);

                } else {
                    String message = PaymentUtil
                            .generateNetworkErrorMessage(getSherlockActivity());
                    toast = Toast.makeText(getSherlockActivity(), message,
                            Toast.LENGTH_LONG);
                }
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // The view may not have been built yet, so progressView can still be null here.
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public void onResultReceived(final int statusCode, final String html,
            final String requestUrl) {

        // Same guard as onStatusError: a late response for a detached fragment is dropped.
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }

        // The callback may come from the worker thread started in onStatusReceive, and views can
        // only be touched on the UI thread.
        getSherlockActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                logger.debug("Status Code: " + statusCode);
                logger.debug("Url: " + requestUrl);
                // Only the response for the current url is shown; for example, a reply to an older
                // request built with an earlier key is logged and ignored.
                if (url != null && requestUrl.equals(url)) {
                    String encoding = "UTF-8";
                    String mimeType = "text/html";
                    progressView.setVisibility(View.GONE);
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        // The request URL is used as the base URL so relative links and resources
                        // in the HTML resolve against the server.
                        webview.loadDataWithBaseURL(url, html, mimeType,
                                encoding, "");
                    } else {
                        // Any status other than 200, such as 404, shows the error view and leaves
                        // the WebView unchanged.
                        errorView.setVisibility(View.VISIBLE);
                    }
                } else {
                    logger.debug("onResultReceived: Ignoring url=" + requestUrl);
                }
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
        // Flushes the shared HTTP response cache so cached responses are written out while the
        // fragment is stopped.
        HttpResponseCache.getInstance().flush();
    }

    /**
     * This is not a Fragment callback, so the host has to call it when Back is pressed.
     */
    public void onBackPressed() {
        goToMainPageWithReceiptTabSelected();
    }

    private void goToMainPageWithReceiptTabSelected() {
        Intent intent = new Intent(getSherlockActivity(), MainActivity.class);
        // The tab key is added to the original arguments, so MainActivity also receives
        // receipt_uri or query.
        bundle.putString(AppSettings.SELECTED_TAB_KEY, "receipts");
        intent.putExtras(bundle);
        // CLEAR_TOP finishes any activities above an existing MainActivity in the task instead of
        // stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
