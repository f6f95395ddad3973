/*
 * Hosts the account-info web wizard fragment in a fragment stack and gives it first claim on Back
 * presses. The wizard is added only on a fresh start, and it receives the launching intent's
 * extras, or an empty bundle when there are none. The activity also offers progress show and hide
 * methods that post to the UI thread, and it flushes the HTTP response cache when stopped.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.BaseActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.ProgressView;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;

public class AccountInfoActivity extends BaseActivity {

    private static final Logger logger = Logger.getLogger(AccountInfoActivity.class);
    protected ProgressView progressView;
    
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("OnCreate: AccountInfoActivity");

        setContentView(R.layout.registration_fragment_stack);
        
        progressView = (ProgressView) findViewById(R.id.progress_view);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        Intent intent = getIntent();
        // A non-null bundle is always passed, so the fragment can read arguments without null
        // checks.
        bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();

        // On recreation the fragment manager restores the existing wizard, and adding another one
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new AccountInfoWebWizardFragment();
            fragment.setArguments(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.registration_activity, fragment, AccountInfoWebWizardFragment.class.getName());
            ft.commit();
        }

        ActionBar actionBar = getSupportActionBar();
        // Overrides the tab mode set above, so the activity ends up in standard navigation with an
        // Up arrow.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves exactly like the Back button, including the delegation in onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; go back
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void showProgressView(final String progressText) {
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
                progressView.hideWithAnimation(getApplicationContext(), R.anim.push_up_out);
            }
        });
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Writes buffered cache entries out each time the activity leaves the foreground.
        HttpResponseCache.getInstance().flush();
    }     
    

    @Override
    public void onBackPressed() {
        AccountInfoWebWizardFragment accountInfoWebWizardFragment = (AccountInfoWebWizardFragment) getSupportFragmentManager().findFragmentByTag(AccountInfoWebWizardFragment.class.getName());
        // While the wizard is visible, Back goes to the wizard's own handler and the activity
        // itself does not go back. Only when the wizard is absent or hidden does the default
        // behaviour apply.
        if (accountInfoWebWizardFragment != null) {
            if (accountInfoWebWizardFragment.isVisible()) {
                accountInfoWebWizardFragment.onBackPressed();
                return;
            }
        }
        super.onBackPressed();

    }

}
