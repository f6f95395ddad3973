/*
 * Hosts the transfer flow. On a fresh start it places a TransferFormFragment, fed with the
 * launching intent's extras, into the transfer_activity container, and it shows an up arrow in the
 * action bar. Back and up presses pass through one gate: they are ignored while the progress
 * overlay is visible, default handling closes an offer-details screen, and the confirmation screen
 * finishes the activity outright. Fragments drive the progress overlay through three methods that
 * post to the UI thread, and stopping the activity flushes the shared HTTP response cache.
 */
package com.sytevel.mpayment.qr.androidapp.ui.transfer;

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
import com.sytevel.mpayment.qr.androidapp.ui.offer.OfferDetailsFragment;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;

public class TransferActivity extends BaseActivity {
	
    // static variables
    private static final Logger logger = Logger.getLogger(TransferActivity.class);

    // bundle
    private Bundle bundle;
    protected ProgressView progressView;

    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent i = getIntent(); 
        // Falls back to an empty bundle so the form fragment always gets non-null arguments, even
        // when the activity was started without extras.
        bundle = (i.getExtras() != null) ? i.getExtras() : new Bundle();
        
        setContentView(R.layout.transfer_activity);
        progressView = (ProgressView)findViewById(R.id.progress_view);
       
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment itself, and adding another here would put a second form in the
        // container.
        if (savedInstanceState == null) {

            // Create new fragment and transaction
            Fragment newFragment = new TransferFormFragment();
            newFragment.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.add(R.id.transfer_activity, newFragment);

            ft.setBreadCrumbShortTitle("Transfer");

            ft.commit();

        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);


    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like back, with the progress and confirmation checks of this class.
        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; go back
            onBackPressed();
            return true;
        }

		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onAttachFragment(Fragment fragment) {

        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        // while the progress is visible we burn all key events
        if (progressView.isVisible()) {
            // Returning without calling super swallows the press, so the user cannot leave while a
            // request is in progress.
            return;
        }
        Fragment f = getSupportFragmentManager().findFragmentByTag(OfferDetailsFragment.class.getName());
        if (f != null) {
            if (f.isVisible()) {
                // Default handling lets the fragment back stack undo the transaction that showed
                // the details.
                super.onBackPressed();
                return;
            }
        }


        // Determine if the payment result is currently visible
        Fragment paymentResultFragment = getSupportFragmentManager().findFragmentByTag(TransferConfirmationFragment.class.getName());

        if (paymentResultFragment != null) {

            if (paymentResultFragment.isVisible()) {
                // Clicking back at this point should do the same as done button (finish)
                finish();
                return;
            }
        }

        super.onBackPressed();

    }

    public void setProgressText(final String text) {
        // Posting to the UI thread lets code running on background threads update the overlay; the
        // show and hide methods below do the same.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressView.setProgressText(text);
            }
        });
    }

    public void showProgressView() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressView.showWithAnimation(TransferActivity.this, R.anim.push_left_in);
            }
        });
    }

    public void hideProgressView() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressView.hideWithAnimation(TransferActivity.this, R.anim.push_left_out);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Flushes the shared response cache each time the activity stops, not only when it is
        // destroyed.
        HttpResponseCache.getInstance().flush();
    }
}
