/*
 * Shows the app's settings screen: links that open the about and support web pages in a viewer,
 * the app version, and two checkboxes for showing the balance that are guarded by a PIN. Clicking
 * either checkbox records its key and opens the PIN dialog. A cancelled or empty PIN puts the
 * checkbox back at once, while an entered PIN is sent to the server with this activity as the
 * callback. The server's answer dismisses the loading dialog and either keeps the new value or
 * reverts it and shows an error or the blocked-access screen. The only state the steps share is
 * the key of the last clicked checkbox.
 */
package com.sytevel.mpayment.qr.androidapp.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.dialog.SeamlessPinDialog;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;

public class SettingsActivity extends SherlockPreferenceActivity implements IServerConnection.VerifyPinCallback {

	private IServerConnection connectionClient;
	private static final Logger logger = Logger.getLogger(SettingsActivity.class);
	private Dialog loadingDialog;
	private final static String ABOUT_URL = "http://www.payapp.example";
	private final static String SUPPORT_URL = "http://www.payapp.example/kundtjanst";
	private CheckBoxPreference balanceMainViewPref; 
	private CheckBoxPreference balanceAccountListPref; 
	/**
	 * Key of the checkbox whose click opened the PIN dialog; it stays null until the first such
	 * click, and while it is null a revert does nothing.
	 */
	private String checkBoxkey;
	SeamlessPinDialog pinDialog;
	/**
	 * Kept so code inside anonymous runnables can start activities from this screen.
	 */
	Context context;
	
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loading dialog and PIN dialog are built before any preference listener exists,
        // because the listeners and server callbacks use them.
        initLoadingDialog();
        pinDialog = new SeamlessPinDialog(this, pinCallback);
        context = this;
        addPreferencesFromResource(R.xml.settings_page);
        
        //About
        Preference aboutSeqrPref =  findPreference("aboutSeqrPref");
        aboutSeqrPref.setOnPreferenceClickListener(aboutSeqrListener());
        
        //Contact Support
        Preference contactSupportPref =  findPreference("contactSupportPref");
        contactSupportPref.setOnPreferenceClickListener(contactSupportListener());
        
        //Balance on mainView
        balanceMainViewPref =  (CheckBoxPreference) findPreference("balanceMainViewPref");
        balanceMainViewPref.setOnPreferenceClickListener(balanceMainViewListener());
        
        
        //Balance on account list
        balanceAccountListPref =  (CheckBoxPreference) findPreference("balanceAccountListPref");
        balanceAccountListPref.setOnPreferenceClickListener(balanceAccountListPrefListener());

        
        //Version
        Preference versionPref =  findPreference("versionPref");
        versionPref.setSummary(AndroidUtils.getAppVersionName(getBaseContext()));
        
        // The client is fetched last; it is only used after a PIN is entered, which needs a click
        // on an already created screen.
        connectionClient = ConnectionClientFactory.getClient(getApplicationContext());


    }
    
    /**
     * Builds a spinner dialog without a title that cannot be cancelled, so the user waits for the
     * server's answer before touching the screen again.
     */
    private void initLoadingDialog() {
    	loadingDialog = new Dialog(this);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setContentView(R.layout.custom_progress_dialog);
		final TextView  progressText = (TextView) loadingDialog.findViewById(R.id.progress_text);
		final ProgressBar progressBar = (ProgressBar) loadingDialog.findViewById(R.id.progress_bar);
		// Tints the spinner by multiplying its drawable with an opaque colour.
		progressBar.getIndeterminateDrawable().setColorFilter(0xFF016359, PorterDuff.Mode.MULTIPLY);
		progressText.setText(R.string.text_updating);
		loadingDialog.setCancelable(false);
    	
    }
    
    
    /**
     * A cancelled dialog and a null PIN both restore the checkbox; only a non-null PIN goes on to
     * the server.
     */
    SeamlessPinDialog.PinResultCallback pinCallback = new SeamlessPinDialog.PinResultCallback() {
		
		@Override
		public void onPinResult(boolean canceled, String pin) {
			if (canceled) {
				saveOldValueToCheckbox();
			} else {
				if(pin == null) {
					saveOldValueToCheckbox();
				} else {
					callServerToVerifyPin(pin);
				}
			}
			
		}
	};
	
    private Preference.OnPreferenceClickListener balanceMainViewListener() {
    	return new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The key is recorded before the dialog opens so that the PIN callbacks know which
				// checkbox to restore.
				checkBoxkey = "balanceMainViewPref";
				pinDialog.show();
				return false;
			}
		};
	}
    
    
    private Preference.OnPreferenceClickListener balanceAccountListPrefListener() {
    	return new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				checkBoxkey = "balanceAccountListPref";
				pinDialog.show();
				return true;
			}
		};
	}
    
    private Preference.OnPreferenceClickListener contactSupportListener() {
    	return new Preference.OnPreferenceClickListener() {  
            @Override              
            public boolean onPreferenceClick(Preference preference) {
            	Intent gotoLink = new Intent("android.intent.action.VIEW", Uri.parse(SUPPORT_URL));  
            	startActivity(gotoLink);
                return true;                 
            }  
        };  
    }
    
    private Preference.OnPreferenceClickListener aboutSeqrListener() {
    	return new Preference.OnPreferenceClickListener() {  
            @Override              
            public boolean onPreferenceClick(Preference preference) {
            	Intent gotoLink = new Intent("android.intent.action.VIEW", Uri.parse(ABOUT_URL));  
            	startActivity(gotoLink);
                return true;                 
            }  
        };  
    }
    
    /**
     * Shows the loading dialog first; the server later answers through onVerifyPinDone or
     * onVerifyPinFailed on this activity.
     */
    private void callServerToVerifyPin(String pin) {
		logger.debug("Calling server to verify Pin");
		loadingDialog.show();
		connectionClient.verifyPin(getApplicationContext(), pin, this);
	}

	/**
	 * On success the checkbox keeps the value the click gave it; only the loading dialog is
	 * closed.
	 */
	@Override
	public void onVerifyPinDone(PaymentBrokerPayerMessages.PayerResponse response) {
		logger.debug("on verify Pin Done");
		// Dialog work is posted to the UI thread, whatever thread delivers the server callback.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {
				}
				
			}
		});
		
	}

	@Override
	public void onVerifyPinFailed(int errorCode, String errorMessage) {
		logger.debug("on verify Pin Failed: ErrorCode: " + errorCode + ", ResultMessage: " + errorMessage);
		// The checkbox is restored before the error is shown, for every kind of failure.
		saveOldValueToCheckbox();
		// A connection error gets the app's generic network message, a blocked-access code opens
		// FailedPinBlockActivity, and any other code shows the server's own message.
		if(errorCode == IServerConnection.SERVER_CONNECTION_ERROR) {
			displayAlertDialog(getString(R.string.android_label_error),PaymentUtil.generateNetworkErrorMessage(getApplicationContext()));			
		}
		else if (errorCode == PaymentBrokerPayerMessages.PayerResponse.ResultCode.AccessBlocked_VALUE) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						loadingDialog.dismiss();
					} catch (Exception e) {
					}
					Intent intent = new Intent(context, FailedPinBlockActivity.class);
					context.startActivity(intent);
					
				}
			});
		}
		else {
			displayAlertDialog(getString(R.string.android_label_error), errorMessage);	
		}
		
	
	}
	
	/**
	 * Closes the loading dialog and then shows the error, both on the UI thread; the title shown
	 * is the fixed error label set in showAlertDialog.
	 */
	private void displayAlertDialog(final String title,final String errorMessage) {		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					loadingDialog.dismiss();
				} catch (Exception e) {
				}
				
				showAlertDialog(errorMessage);
			}
		});
	}
	
	/**
	 * The alert cannot be cancelled; its only button closes it, and a failure to show it is logged
	 * instead of thrown.
	 */
	private void showAlertDialog(final String errorMessage) {
		AlertDialog.Builder errorBox = new AlertDialog.Builder(this);
        errorBox.setTitle( getText(R.string.android_label_error) );
        errorBox.setMessage(errorMessage);
        errorBox.setCancelable(false);
        errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { // Do nothing.
              }
        });         
        try {
        	errorBox.show();
                
        } catch (Exception e) {
                logger.warn("Exception in showing dialog: " + e.getMessage());
        }
	}
	
	/**
	 * Clicking the checkbox has already flipped and saved its value, so writing the negation of
	 * the saved value restores the earlier one; for example, a saved true after the click becomes
	 * false again.
	 */
	private void saveOldValueToCheckbox() {
		if(checkBoxkey != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean oldValue = !settings.getBoolean(checkBoxkey, false);
			
			logger.debug("Back to old value: " +oldValue);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(checkBoxkey, oldValue);
			editor.commit();
			final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(checkBoxkey);
			// The stored value is written on the calling thread, but the visible checkbox is
			// changed on the UI thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					checkBoxPreference.setChecked(oldValue);
					
				}
			});
		}
	}
	
}
