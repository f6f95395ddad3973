/*
 * Runs a web-based account wizard in a WebView. It loads a URI from the arguments, with the
 * account id, account type, token and app language appended. Pages drive the app by navigating to
 * custom "wizard" action links: cancel and done call the activity's back handling, scan returns to
 * the main screen with the scan tab selected, and verifypin opens a PIN dialog. That PIN is
 * checked by the server, and the result is reported to a JavaScript callback that the page names.
 * The flags loadingFinished, redirect and isLoadError are shared by the WebViewClient callbacks
 * and onBackPressed, and they decide whether back goes to the page or finishes the activity.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.dialog.SeamlessPinDialog;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;

public class AccountInfoWebWizardFragment extends SherlockFragment implements IServerConnection.VerifyPinCallback {
	private static final Logger logger = Logger.getLogger(AccountInfoWebWizardFragment.class);
	
	/**
	 * Covers the WebView until the first full page load, then fades out in onPageFinished.
	 */
	private ViewGroup loadingCover;
	   
	private WebView webview;
	private ProgressBar webviewProgressBar;
    private Bundle bundle;
    private String informationUri;
    private String accountId;
    private String accountTypeId;
    private String token;
    /**
     * True when no page load is in progress; onPageStarted and shouldOverrideUrlLoading clear it,
     * and onPageFinished sets it again unless a redirect is being tracked.
     */
    boolean loadingFinished = true;
    /**
     * Set when a navigation starts before the previous load finished, so the next onPageFinished
     * is treated as an intermediate redirect page.
     */
    boolean redirect = false;
    /**
     * Set by onReceivedError and cleared before each new load; while set, back finishes the
     * activity instead of calling into the broken page.
     */
    boolean isLoadError= false;

    private InputMethodManager imm;
    private Dialog loadingDialog;
	private IServerConnection connectionClient;
    
	
    /**
     * The callback name and context come from the verifypin link's query and are used later by
     * callbackCreditLimit to answer the page.
     */
    private String callbackMethod;
    private String contextParam;
    
    private static final String RESULT_SUCCESS= "SUCCESS";
    private static final String RESULT_CANCELED = "CANCELED";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("OnCreate: AccountInfoWebFragment");
		
		bundle = getArguments();
		informationUri =  bundle.getString("informationUri");
		accountId = bundle.getString("account_id");
		accountTypeId = bundle.getString("account_type_id");
		token = bundle.getString("token");
		logger.debug("Information URL: "+informationUri);
		
		imm = (InputMethodManager)getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Built here, in onCreate, because it needs the activity and is shown later by
		// callServerToVerifyPin.
		initLoadingDialog();
		
		connectionClient = ConnectionClientFactory.getClient(getSherlockActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webview_fragment, container, false);
		ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
		
		loadingCover = (ViewGroup) view.findViewById(R.id.loadingCover);		
		webview = (WebView)view.findViewById(R.id.webview);
	    webviewProgressBar = (ProgressBar)view.findViewById(R.id.webviewProgressBar);
	    webviewProgressBar.setMax(100);
	    webviewProgressBar.setProgress(0);
	    
	    // Switches the WebView to a software layer; on versions below Honeycomb the helper does
	    // nothing.
	    disableHwRendering(webview);
	    
	    // The client must be set before loadUrl so that every navigation, the first included,
	    // passes through shouldOverrideUrlLoading and the loading-state callbacks.
	    webview.setWebViewClient(webViewClient);
	    webview.clearHistory();
		webview.clearFormData();
	    
	    
	    // Progress values from 0 to 100 map directly onto the bar, whose maximum is set to 100
	    // above.
	    webview.setWebChromeClient(new WebChromeClient() {
	    	 public void onProgressChanged(WebView view, int progress) {
	    		 webviewProgressBar.setProgress(progress);
             }
	    });
	    

	    WebSettings wSettings = webview.getSettings();
	    wSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	    // JavaScript is needed both by the wizard pages and by the javascript: URLs that
	    // onBackPressed and callbackCreditLimit load.
	    wSettings.setJavaScriptEnabled(true);
	    logger.debug("User Agwnt: "+wSettings.getUserAgentString());
	    
	    String urlToLoad = generateUrlWithParams(informationUri);
	    logger.debug("URl to load: "+urlToLoad);
	    isLoadError = false;
	    webview.loadUrl(urlToLoad);
		
		return view;
	}
	/**
	 * Example: an informationUri of "/info" gets "?accountId=…", while "/info?x=1" gets
	 * "&accountId=…"; the account id, type, token and language follow, each appended as given.
	 */
	private String  generateUrlWithParams(String informationUri){

		StringBuilder sb = new StringBuilder(informationUri);
		if(informationUri.contains("?")){
			sb.append("&");
		}else{
			sb.append("?");
		}

		sb.append("accountId=").append(accountId).append("&");
		sb.append("accountTypeId=").append(accountTypeId).append("&");
		sb.append("authorizationKey=").append(token).append("&");
		// The language comes from the app's own locale, not from the device locale.
		sb.append("language=").append(CommonUtil.getAppLocale(getSherlockActivity()).getLanguage());

		return sb.toString();

	}
	 /**
	  * Keeps loadingFinished and redirect in step across page loads and turns wizard action links
	  * into native actions.
	  */
	 WebViewClient webViewClient = new WebViewClient()
     {
		 @Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			 isLoadError = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
			logger.debug("onReceiveError, errorCode="+errorCode+", description="+description+", failing URL: "+failingUrl);
		}
		 
		 
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			logger.debug("onReceivedHttpAuthRequest: "+host+", realm: "+realm);
		}
		 
		 
		@Override
		public void onPageStarted(WebView view, String URL, Bitmap favicon) {
			logger.debug("onPageStarted");
			// Marks a load as in progress, so a back press during it finishes the activity rather
			// than calling the page.
			loadingFinished = false;
		}
		 @Override
    	public void onPageFinished(WebView view, String url ) {
			 logger.debug("onPageFinished: URL = "+url);
    		 super.onPageFinished( view, url );

    		 if(!redirect){
    			 loadingFinished = true;
    		 }

    		 // Example: page A starts, then redirects to B before finishing; redirect is true, so
    		 // A's finish only clears redirect and B's finish fades out the cover.
    		 if(loadingFinished && !redirect){
    			 
    			//removing loading cover once page is finished loading
    			 if(getSherlockActivity()!=null){
    				 Animation anim = AnimationUtils.loadAnimation(getSherlockActivity().getApplicationContext(), R.anim.fade_out);
    				 
     				loadingCover.startAnimation(anim);
    			 }
    			 
    		 } else{
    			 redirect = false;
    		 }

		 }
		 
		  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			 logger.debug("onReceivedSslError");
			 // Any SSL error cancels the load instead of proceeding; the WebView then shows no
			 // content for that page.
			 handler.cancel();
		  }
		 
         public boolean shouldOverrideUrlLoading(WebView view, final String url)
         {
        	 logger.debug("URL: "+url);
        	 // A navigation that begins while a load is still running is recorded as a redirect.
        	 if (!loadingFinished) {
        		redirect = true;
        	 }
        	 loadingFinished = false;
        	 
        	 if(url.startsWith("seqr-action://wizard/cancel")){
        		 
        		 //this is cancel mechanism 
        		 getSherlockActivity().onBackPressed();
        		 return true;
        	 }else if(url.startsWith("seqr-action://wizard/done")){
        		 
        		 //this is done mechanism
        		 getSherlockActivity().onBackPressed();
        		 return true;
        	 }else if(url.startsWith("seqr-action://wizard/scan")){
        		 
        		 // Scan leaves the wizard without loading a page, so the load state is restored to
        		 // finished.
        		 loadingFinished = true;
        		 goToMainPageWithScanTabSelected();
        		 return true;
        	 }else if(url.startsWith("seqr-action://wizard/verifypin")){
        		//this is request to show pin dialog 		
        		
        		Uri uri= Uri.parse(url);
        		
        		// Example: ".../verifypin?callback=App.done&context=x" stores "App.done" and "x";
        		// missing parameters are stored as null.
        		callbackMethod = uri.getQueryParameter("callback");
        		contextParam  = uri.getQueryParameter("context");
        		// No page load starts for this link, so the page stays loaded for back.
        		loadingFinished = true;
        		
        		SeamlessPinDialog pinDialog = new SeamlessPinDialog(getSherlockActivity(), pinCall);
				pinDialog.show();
				
        		return true;
        	}else {
        		 //This is regular mechanism
        		 isLoadError = false;
        		 // The URL is loaded here, so true keeps the WebView from loading it a second time.
        		 view.loadUrl(url);
        		 return true;
        	 }

         }
     };
	 
     
     /**
      * A cancel or a null PIN reports CANCELED to the page at once; any other PIN goes to the
      * server, and the page hears SUCCESS only from onVerifyPinDone.
      */
     SeamlessPinDialog.PinResultCallback pinCall = new SeamlessPinDialog.PinResultCallback() {
			@Override
			public void onPinResult(boolean cancelled, String pin) {
				if(cancelled){
					callbackCreditLimit(RESULT_CANCELED);
				}else {
					if(pin == null ){
						callbackCreditLimit(RESULT_CANCELED);
					}else {
					//server call to verify pin
					callServerToVerifyPin(pin);
					}
				}
			}
		};
		
	/*
	 * Webview is being disable (Hardware Acceleration) 
	 * This function need to be called in order to disable hardware acceleration
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void disableHwRendering(View view) {
		// Disable hw acceleration
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

	}
	private void goToMainPageWithScanTabSelected() {
		Intent intent = new Intent(getSherlockActivity(), MainActivity.class);

		//selecting scan pager tab
		bundle.putString(AppSettings.SELECTED_TAB_KEY, "scan");

		// The fragment's own argument bundle, now also holding the scan tab key, is passed on as
		// extras to MainActivity.
		intent.putExtras(bundle);
		// CLEAR_TOP brings an existing MainActivity forward and closes the activities above it,
		// including the wizard.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
    /**
     * While the page is fully loaded and error-free, back is passed to the page's own back
     * handler; otherwise the activity is finished.
     */
    public void onBackPressed(){
    	 if(getSherlockActivity()!=null){
    		 getSherlockActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					logger.debug("loadingFinished: "+loadingFinished+", redirect: "+redirect);
					if (!isLoadError && (loadingFinished && !redirect)) {
	    	
		                	webview.loadUrl("javascript:Seamless.WebViews.containerBack()");
		                	
		                } else {
		                	getSherlockActivity().finish();
		                }
				}
			});
    		 
    	 }
    
    }
    private void callServerToVerifyPin(String pin) {
    	logger.debug("Calling server to verify Pin");
    	// The loading dialog stays up until one of the verify callbacks dismisses it.
    	loadingDialog.show();
    	connectionClient.verifyPin(getSherlockActivity(), pin, AccountInfoWebWizardFragment.this);
	
	}
		
	@Override
	public void onVerifyPinDone(PaymentBrokerPayerMessages.PayerResponse response){
		if(!AndroidUtils.isSherlockFragmentInUse(this)){
			return;
		}
    	// A second activity check, made after the in-use check, before posting to the UI thread.
    	if(AccountInfoWebWizardFragment.this.getSherlockActivity()!=null){    		
    		AccountInfoWebWizardFragment.this.getSherlockActivity().runOnUiThread(new Runnable() {
	    		
				@Override
				public void run()
				{
					try{
						// Dismisses the dialog first, then reports SUCCESS to the page's callback;
						// an exception from either step is swallowed.
						loadingDialog.dismiss();
						callbackCreditLimit(RESULT_SUCCESS);
					}catch(Exception ex){
					}
				}
			});    		
    	}
	}
	
	@Override
	public void onVerifyPinFailed(int errorCode, String errorMessage) {

		if(!AndroidUtils.isSherlockFragmentInUse(this)){
			return;
		}
		if(getSherlockActivity()!=null){ 			
			// Code -1 and other codes go through displayAlertDialog, which dismisses the loading
			// dialog; code 71 dismisses it and opens the block screen.
			if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR) {
				displayAlertDialog(getString(R.string.android_label_error), PaymentUtil.generateNetworkErrorMessage(getSherlockActivity()));
			} else if( errorCode == PaymentBrokerPayerMessages.PayerResponse.ResultCode.AccessBlocked_VALUE){
				getSherlockActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							loadingDialog.dismiss();
						}catch( Exception ex ) {}
						Intent intent = new Intent(getSherlockActivity(), FailedPinBlockActivity.class );
						getSherlockActivity().startActivity(intent);
					}
				});
			}
			else{
				displayAlertDialog(getString(R.string.android_label_error), errorMessage);
			}
		}

	}
	
	/**
	 * Dismisses the loading dialog before the error dialog, so a failed verification never leaves
	 * both on screen. The title argument is not used, because the error dialog always sets its own
	 * title.
	 */
	private void displayAlertDialog(final String title, final String errorMessage ) {
		getSherlockActivity().runOnUiThread( new Runnable() {
			public void run() {

					try {
						loadingDialog.dismiss();
					}catch( Exception ex ) {}
					showAlertDialog( errorMessage );
			}
		});
	}
	
	private void showAlertDialog( String errorMessage ) {
		AlertDialog.Builder errorBox = new AlertDialog.Builder( getSherlockActivity());
		errorBox.setTitle(getText(R.string.android_label_error));
		errorBox.setMessage( errorMessage);
		// Not cancelable, so the error dialog closes only with its OK button.
		errorBox.setCancelable(false);
		errorBox.setNeutralButton( "OK", new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				return;
			}
		});


		try {
			errorBox.show();
		} catch (Exception ex) {
			logger.warn( "Exception in showing dialog: " + ex.getMessage());
		}
	}
	
	private void initLoadingDialog() {
		loadingDialog = new Dialog(getSherlockActivity());
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setContentView(R.layout.custom_progress_dialog);

		TextView progressText = (TextView) loadingDialog.findViewById(R.id.progress_text);
		ProgressBar progressBar = (ProgressBar)loadingDialog.findViewById(R.id.progress_bar);
		// Tints the indeterminate spinner with a fixed color by multiplying it.
		progressBar.getIndeterminateDrawable().setColorFilter(0xFF016359, android.graphics.PorterDuff.Mode.MULTIPLY);

		progressText.setText(R.string.text_updating);
		// The loading dialog cannot be dismissed by the user; only the verify callbacks close it.
		loadingDialog.setCancelable(false);
	}
	
	
	/**
	 * Calls the page function named by callbackMethod, passing a result object and contextParam.
	 * resultValue is inserted without escaping, so it must be one of the plain constants.
	 */
	private void callbackCreditLimit(String resultValue){

		StringBuilder sb = new StringBuilder();
		sb.append("javascript:");
		// The callback name is split on dots and resolved from window. Example: "App.done" gives
		// o=window.App and f=window.App.done after the loop, so the function is called with App as
		// this.
		sb.append("(function(){var o=window;var f=window;var p=").append(toJsString(callbackMethod)).append(".split('.');");
		sb.append("for(var i=0;i<p.length;i++){o=f;f=f[p[i]];}");
		sb.append("f.call(o,");

		sb.append("{\"result\":\"").append(resultValue).append("\"}");
		// Example: with context "x" the script ends in f.call(o,{"result":"SUCCESS"},"x").
		sb.append(",").append(toJsString(contextParam)).append(");})()");

		String url = sb.toString();
		logger.debug("url: "+url);
		webview.loadUrl(url);

}

	private static String toJsString(String value) {
		// A null value becomes the text "null", so a missing callback or context still yields a
		// quoted string.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				// Pads the hex code to four digits: a space gives "20" and so is written as 0020;
				// a char never needs more than four.
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		sb.append('"');
		return sb.toString();
	}
	

}
