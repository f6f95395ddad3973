/*
 * Hosts the receiving-account registration screens, starting with
 * RegistrationReceivingAccountAddFragment placed in android.R.id.content and tagged with its class
 * name. It records the most recently attached fragment so that Back either just finishes on the
 * done screen or reports a cancelled registration. It also gives its fragments a progress overlay
 * and an error dialog, and flushes the app's HTTP response cache whenever it stops.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.BaseActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.ProgressView;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;

public class RegistrationReceivingAccountActitvity extends BaseActivity {

    private Fragment currentFragment;
    private boolean isDirect;
    private Bundle bundle;
    protected ProgressView progressView;
    
    private static final Logger logger = Logger.getLogger(RegistrationReceivingAccountActitvity.class);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_fragment_stack);
        progressView = (ProgressView) findViewById(R.id.progress_view);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        Intent intent = getIntent();

        // Missing extras become an empty bundle, so the fragments always get arguments and
        // "isDirect" reads as false by default.
        bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
        isDirect = bundle.getBoolean("isDirect", false);

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragments, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment newFragment =
                    new RegistrationReceivingAccountAddFragment();
            newFragment.setArguments(bundle);
            FragmentTransaction ft =
                    getSupportFragmentManager().beginTransaction();
            // The class-name tag is what onBackPressed uses to find this fragment again.
            ft.add(android.R.id.content, newFragment,
                    RegistrationReceivingAccountAddFragment.class.getName());
            ft.commit();
        }
        ActionBar actionBar = getSupportActionBar();
        // Navigation ends up in standard mode with no up arrow.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    public void onAttachFragment(Fragment fragment) {
        // Holds the last fragment attached, which is not necessarily the one on screen.
        currentFragment = fragment;
        super.onAttachFragment(fragment);
    }

    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        RegistrationReceivingAccountAddFragment regReceivingAccountDefaultFragment =
                (RegistrationReceivingAccountAddFragment) manager
                        .findFragmentByTag(RegistrationReceivingAccountAddFragment.class
                                .getName());
        // A visible add fragment gets the first chance to consume Back. Its handler returns false
        // on both branches, so control always continues here after its preference side effect.
        if (regReceivingAccountDefaultFragment != null) {
            if ((regReceivingAccountDefaultFragment.isVisible()
                    && regReceivingAccountDefaultFragment.onBackPressed())) {
                return;
            }
        }

        // On the done screen Back finishes with no result set. Elsewhere the result is
        // REGISTRATION_CANCELLED_REQ_ID, then default handling pops the back stack or finishes.
        if ((currentFragment.getClass()
                .equals(RegistrationReceivingAccountDoneFragment.class))) {
            finish();
        } else {
            setResult(PaymentUtil.RequestStatusCode.REGISTRATION_CANCELLED_REQ_ID);
            super.onBackPressed();
        }

    }

    public void finish() {

        super.finish();

    }
    
	public void showProgressView(final String progressText) {
		// Posted through runOnUiThread so callers on background threads can show the overlay.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressView.setProgressText(progressText);

				progressView.showWithAnimation(getApplicationContext(), R.anim.push_up_in);
			}
		});

	}

	public void hideProgressView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressView.hideWithAnimation(getApplicationContext(),
						R.anim.push_up_out);
			}
		});
	}				
    
    protected void showAlertDialog(String title, String errorMessage) {
        AlertDialog.Builder errorBox = new AlertDialog.Builder(this);
        errorBox.setTitle(title);
        errorBox.setMessage(errorMessage);
        errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // A failure to show the dialog is only logged at debug level.
        try {
            errorBox.show();
        } catch (Exception e) {
            logger.debug("Exception s showing dialog: " + e.getMessage());
        }

    }
    
	protected void onStop() {
		super.onStop();
		// Runs on every stop, after the superclass call.
		HttpResponseCache.getInstance().flush();
	}

}
