/*
 * Shows the account-restore web page in a WebView and links it to native navigation. The URL comes
 * from the RESTORE_URI argument, is made absolute by CommonUtil.getFullUrl, and gets
 * authorizationKey and language query parameters before loading. A WebViewClient keeps three flags
 * that onBackPressed also reads: loadingFinished and redirect follow page starts, finishes and URL
 * changes, while isLoadError records a failed load. Cancel and done action URLs send control back
 * through the activity's Back handling, and on Back the fragment either calls the page's script or
 * finishes the activity.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.graphics.Bitmap;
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
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

public class AccountRestoreFragment extends SherlockFragment
{
    // /////////////////////////////////////////////////////////////////////////
    // STATIC VARIABLES
    // /////////////////////////////////////////////////////////////////////////
    private static final Logger logger = Logger.getLogger(AccountRestoreFragment.class);

    // /////////////////////////////////////////////////////////////////////////
    // OBJECT VARIABLES
    // /////////////////////////////////////////////////////////////////////////
    private Bundle bundle;
    private WebView webview;
    private String restoreUri;
    private ViewGroup loadingCover;
    private ProgressBar webviewProgressBar;
    /**
     * True when no load is in progress. It starts true and is cleared by onPageStarted and
     * shouldOverrideUrlLoading; onPageFinished sets it again only when no redirect is pending.
     */
    boolean loadingFinished = true;
    /**
     * Set when a new URL is requested before the previous page finished; the next onPageFinished
     * only clears it instead of treating the page as done.
     */
    boolean redirect = false;

    /**
     * Set by onReceivedError and reset before each new load; while it is true, Back finishes the
     * activity instead of calling into the page.
     */
    boolean isLoadError = false;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logger.debug("OnCreate: AccountRestoreFragment");

        bundle = getArguments();
        // AccountRestoreActivity always passes a Bundle; if that Bundle lacks the key, getString
        // returns null.
        restoreUri = bundle.getString(PreferenceUtil.AccountPreference.RESTORE_URI);
        logger.debug("Restore URL: " + restoreUri);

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
        // A 0–100 scale matches the progress values that WebChromeClient.onProgressChanged
        // reports.
        webviewProgressBar.setMax(100);
        webviewProgressBar.setProgress(0);

        // Add the listener to receive notifications when a page begins loading,
        // ends loading, or is redirected.
        disableHwRendering(webview);
        webview.setWebViewClient(webViewClient);

        // The page starts with no earlier navigation entries and no saved form input.
        webview.clearHistory();
        webview.clearFormData();

        webview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(final WebView view, final int progress)
            {

                webviewProgressBar.setProgress(progress);
            }
        });

        final WebSettings webSettings = webview.getSettings();

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // JavaScript must stay enabled for the javascript: URL in onBackPressed to reach the page.
        webSettings.setJavaScriptEnabled(true);

        logger.debug("User Agwnt: " + webSettings.getUserAgentString());

        // Load the url into the webview
        logger.debug("URl to load: " + restoreUri);

        isLoadError = false;
        String fullUrl = CommonUtil.getFullUrl(getSherlockActivity(), restoreUri, false);

        final String urlToLoad = generateUrlWithParams(fullUrl);

        logger.debug("URl to load: " + fullUrl);

        isLoadError = false;
        webview.loadUrl(urlToLoad);
        return view;
    }

    /**
     * Chooses '&' when the URI already has a query and '?' otherwise, then appends
     * authorizationKey and language. For example, "/restore" becomes
     * "/restore?authorizationKey=K&language=en", and "/restore?x=1" becomes
     * "/restore?x=1&authorizationKey=K&language=en".
     */
    private String generateUrlWithParams(final String informationUri)
    {
        final StringBuilder stringBuilder = new StringBuilder(informationUri);

        if (informationUri.contains("?"))
        {
            stringBuilder.append("&");
        }
        else
        {
            stringBuilder.append("?");
        }

        stringBuilder.append("authorizationKey=").append(PaymentUtil.authorizationKey).append("&");

        // This is the language code of the app's configured locale, as returned by
        // Locale.getLanguage, for example "en".
        stringBuilder.append("language=").append(CommonUtil.getAppLocale(getSherlockActivity()).getLanguage());

        return stringBuilder.toString();
    }

    WebViewClient webViewClient = new WebViewClient()
    {
        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
        {
            // onPageFinished never clears this flag, so it stays set until the next load resets it
            // in shouldOverrideUrlLoading or onCreateView.
            isLoadError = true;

            super.onReceivedError(view, errorCode, description, failingUrl);
            logger.debug("onReceiveError, errorCode" + errorCode + ", failing URL: " + failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm)
        {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
            logger.debug("onReceivedHttpAuthRequest: " + host + ", realm: " + realm);
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
        {
            logger.debug("onPageStarted");

            // Marks a load in progress, so a URL change before onPageFinished counts as a
            // redirect.
            loadingFinished = false;
        }

        @Override
        public void onPageFinished(final WebView view, final String url)
        {
            logger.debug("onPageFinished: URL = " + url);
            super.onPageFinished(view, url);

            // Trace: page A starts and loadingFinished becomes false. If A moves to B before
            // finishing, shouldOverrideUrlLoading sets redirect. A's onPageFinished then leaves
            // loadingFinished false and clears redirect in the else branch. B's onPageFinished
            // sets loadingFinished and attaches the fade-out.
            if (!redirect)
            {
                loadingFinished = true;
            }

            if (loadingFinished && !redirect)
            {
                // The activity is null once the fragment is detached, and loading the animation
                // needs its application context.
                if (getSherlockActivity() != null)
                {
                    // Fade out the loading cover once the page has fully loaded.
                    Animation anim =
                        AnimationUtils.loadAnimation(getSherlockActivity().getApplicationContext(), R.anim.fade_out);
                    // Drops any animation still attached to the cover from an earlier page finish
                    // before the new fade-out is attached.
                    loadingCover.clearAnimation();
                    anim.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(final Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(final Animation animation)
                        {

                        }
                    });

                    loadingCover.setAnimation(anim);
                }
            }
            else
            {
                redirect = false;
            }

        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error)
        {
            logger.debug("onReceivedSslError");
            handler.cancel(); // Reject pages with invalid SSL certificates
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            logger.debug("URL: " + url);

            // A URL change while a page is still loading is treated as a redirect.
            if (!loadingFinished)
            {
                redirect = true;
            }

            // Every intercepted URL starts a new load, so Back cannot reach the page until the
            // next onPageFinished that has no pending redirect.
            loadingFinished = false;

            // Returning true stops the WebView from loading the URL itself.
            if (!AndroidUtils.isSherlockFragmentInUse(AccountRestoreFragment.this))
            {
                // in case the fragment has been detached
                return true;
            }

            // Cancel Scenario
            if (url.startsWith("seqr-action://wizard/cancel"))
            {
                // finish wizard and stack
                getSherlockActivity().onBackPressed();
                // AccountRestoreActivity routes this Back into this fragment's onBackPressed while
                // the fragment is visible. loadingFinished was just cleared, so that call finishes
                // the activity rather than calling the page's script.
                return true;
            }

            // Done Scenario
            if (url.startsWith("seqr-action://wizard/done"))
            {
                // finish wizard and stack
                getSherlockActivity().onBackPressed();
                // This follows the same path as cancel: loadingFinished is false, so the hosting
                // activity finishes.
                return true;
            }

            // Each navigated URL starts with a clean error state, so only an error on this load
            // can block the script-based Back.
            isLoadError = false;
            // Load all other url normally; true keeps the WebView from loading it a second time
            view.loadUrl(url);
            return true;
        }
    };

    private void disableHwRendering(final View view)
    {
        // Disable hardware acceleration for the view on android 3.0+ devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * The hosting activity calls this on Back; it does nothing once the fragment is detached. The
     * work is posted to the UI thread because it touches the WebView. The page's own back handler
     * is called only when the last load finished without error and no redirect is pending.
     */
    public void onBackPressed()
    {
        if (getSherlockActivity() != null)
        {
            getSherlockActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    logger.debug("loadingFinished: " + loadingFinished + ", redirect: " + redirect);

                    // Let the page handle the back action only if it loaded
                    // without error
                    if (!isLoadError && loadingFinished && !redirect)
                    {
                        webview.loadUrl("javascript:Seamless.WebViews.containerBack()");
                    }
                    else
                    {
                        // If error accure when opening the restore page
                        // disregard the back action (don't HandleBack in JS)
                        // and finish
                        getSherlockActivity().finish();
                    }
                }
            });
        }
    }
}
