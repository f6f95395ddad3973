/*
 * Runs a web-based account wizard in a WebView loaded from the "wizardUrl" argument. The
 * WebViewClient loads ordinary links inside the same view and turns wizard action URLs into native
 * steps. Cancel goes through the activity's Back handling, done finishes the activity, and scan
 * opens MainActivity with the scan tab selected. A progress bar follows loading, and a cover view
 * fades out each time a page finishes.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;

public class AccountWebWizardFragment extends SherlockFragment
{
    // /////////////////////////////////////////////////////////////////////////
    // STATIC VARIABLES
    // /////////////////////////////////////////////////////////////////////////
    private static final Logger logger = Logger.getLogger(AccountWebWizardFragment.class);

    // /////////////////////////////////////////////////////////////////////////
    // OBJECT VARIABLES
    // /////////////////////////////////////////////////////////////////////////
    private Bundle bundle;
    private WebView webview;
    private String wizardUri;
    private ViewGroup loadingCover;
    private ProgressBar webviewProgressBar;
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        bundle = getArguments();
        // getArguments is used without a null check, so the hosting code must set arguments; a
        // missing key leaves wizardUri null.
        wizardUri = bundle.getString("wizardUrl");
        logger.debug("Wizrd URL: " + wizardUri);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflate a "webview" layout for this fragment
        final View view = inflater.inflate(R.layout.webview_fragment, container, false);
        
        ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

        // Get handle to the WebView from Layout
        loadingCover = (ViewGroup) view.findViewById(R.id.loadingCover);
        webview = (WebView) view.findViewById(R.id.webview);
        webviewProgressBar = (ProgressBar) view.findViewById(R.id.webviewProgressBar);
        // A 0–100 scale matches the values that onProgressChanged reports.
        webviewProgressBar.setMax(100);
        webviewProgressBar.setProgress(0);
        
        // The software layer type turns off hardware acceleration for this view only, and only on
        // API 11 and above, where setLayerType exists.
        disableHwRendering(webview);
        
        // Add the listener to receive notifications when a page begins loading,
        // ends loading, or is redirected.
        webview.setWebViewClient(webViewClient);
        
        // The wizard starts with no earlier navigation entries and no saved form input.
        webview.clearHistory();
        webview.clearFormData();
        
        webview.setWebChromeClient(new WebChromeClient()
        {
            public void onProgressChanged(WebView view, int progress)
            {
                webviewProgressBar.setProgress(progress);
            }
        });
        
        final WebSettings settings = webview.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        
        logger.debug("User Agwnt: " + settings.getUserAgentString());
        
        // Load the url into the webview
        webview.loadUrl(wizardUri);

        return view;
    }
    
    WebViewClient webViewClient = new WebViewClient()
    {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            logger.debug("onReceiveError, errorCode" + errorCode + ", failing URL: " + failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
        {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
            logger.debug("onReceivedHttpAuthRequest: " + host + ", realm: " + realm);
        }

        @Override
        public void onPageFinished(final WebView view, final String url)
        {
            logger.debug("onPageFinished");
            super.onPageFinished(view, url);

            // The fade runs after every page finish, including intermediate pages, and is skipped
            // once the fragment is detached because there is no context to load it from.
            if (getSherlockActivity() != null)
            {
                Animation anim = AnimationUtils.loadAnimation(getSherlockActivity().getApplicationContext(), R.anim.fade_out);
                loadingCover.startAnimation(anim);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            handler.cancel(); // Reject pages with invalid SSL certificates
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            // Returning true stops the WebView from loading the URL while the fragment is
            // detached.
            if (!AndroidUtils.isSherlockFragmentInUse(AccountWebWizardFragment.this))
            {
                // in case the fragment has been detached
                return true;
            }
            logger.debug("URL: " + url);

            // Cancel Scenario
            if (url.startsWith("seqr://wizard/cancel/"))
            {
                // finish wizard and stack
                getSherlockActivity().onBackPressed();
                // Cancel goes through the activity's Back handling, which may pop a fragment
                // rather than closing the activity; done below always finishes the activity.
                return true;
            }

            // Done Scenario
            if (url.startsWith("seqr://wizard/done/"))
            {
                // finish wizard and stack
                getSherlockActivity().finish();
                return true;
            }
            
            // Scan QR Code
            if (url.startsWith("seqr://wizard/scan/"))
            {
                // The WebView loads nothing here; this fragment's activity stays in the task
                // unless the CLEAR_TOP flag removes it.
                goToMainPageWithScanTabSelected();
                return true;
            }
            
            // Load all other url normally; true keeps the WebView from loading it a second time
            view.loadUrl(url);
            return true;
        }
    };

    private void disableHwRendering(View view)
    {
        // Disable hardware acceleration for the view on android 3.0+ devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
    
    /**
     * The fragment's own argument bundle is changed in place and sent as extras, so MainActivity
     * gets every original argument plus the selected-tab key. With FLAG_ACTIVITY_CLEAR_TOP, if a
     * MainActivity is already in the task, the activities above it are closed.
     */
    private void goToMainPageWithScanTabSelected()
    {
        final Intent activityIntent = new Intent(getSherlockActivity(), MainActivity.class);
        
        // Open the main page with the scan tab selected.
        bundle.putString(AppSettings.SELECTED_TAB_KEY, "scan");
        
        activityIntent.putExtras(bundle);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(activityIntent);
    }
}
