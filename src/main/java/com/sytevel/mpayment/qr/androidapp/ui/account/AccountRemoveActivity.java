/*
 * Hosts the account-removal flow and gives its fragments a shared progress overlay. On first
 * creation it places an AccountInfoFragment in the registration_activity container and hands it
 * the launching intent's extras as arguments. The action bar ends in standard mode with an up
 * arrow that behaves like Back. Any thread can show or hide the overlay through two helpers, and
 * each onStop flushes the shared HTTP response cache.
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

public class AccountRemoveActivity extends BaseActivity
{
	// -------------------------------------------------------------------------
    // STATIC VARIABLES
    // -------------------------------------------------------------------------
	private static final Logger logger = Logger.getLogger(AccountRemoveActivity.class);
	
	// -------------------------------------------------------------------------
    // OBJECT VARIABLES
    // -------------------------------------------------------------------------
	private Bundle bundle = null;
	/**
	 * Looked up in onCreate, so showProgressView and hideProgressView only work once onCreate has
	 * run.
	 */
	protected ProgressView progressView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_fragment_stack);
		progressView = (ProgressView) findViewById(R.id.progress_view);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		Intent intent = getIntent();
		// The empty-Bundle fallback means the first fragment always receives non-null arguments,
		// even when the activity was started without extras.
		bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();

		// Ignore any re-initialization if activity has been restored and fragments might not have been initialized.
        if (savedInstanceState == null)
        {
        	// Create and show the first fragment: AccountInfoFragment.
			final Fragment newFragment = new AccountInfoFragment();
			newFragment.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.registration_activity, newFragment);
			ft.commit();
        }
        
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up navigation goes straight to the default Back handling: it pops the fragment
                // back stack if there is an entry, otherwise it finishes the activity.
                super.onBackPressed();
                return true;
            }
            return super.onOptionsItemSelected(item);
        } 
	
	public void showProgressView(final String progressText)
	{
		// Posting to the UI thread lets callers on any thread update the overlay; progressText is
		// final so the Runnable can capture it.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressView.setProgressText(progressText);
				progressView.showWithAnimation(getApplicationContext(), R.anim.push_up_in);
			}
		});
	}
	
	public void hideProgressView()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressView.hideWithAnimation(getApplicationContext(), R.anim.push_up_out);
			}
		});
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// The app-wide HTTP response cache singleton is flushed each time this activity leaves the
		// screen.
		HttpResponseCache.getInstance().flush();
	}
	
	@Override
    public void onBackPressed()
	{
		super.onBackPressed();
	}
}
