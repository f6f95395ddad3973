/*
 * Hosts the collector-account setup flow. On first creation it adds an AccountCreditorInfoFragment
 * directly to the window's content view, with the intent's extras as arguments. The up arrow pops
 * or finishes through the default Back path. The Back key first looks for a fragment tagged with
 * AccountCreditorDoneFragment's class name and, if one exists, opens AccountManagerActivity
 * instead. onStop flushes the shared HTTP response cache.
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
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;

public class CollectorAccountActivity extends BaseActivity
{
	// -------------------------------------------------------------------------
    // STATIC VARIABLES
    // -------------------------------------------------------------------------
	private static final Logger logger = Logger.getLogger(CollectorAccountActivity.class);
	
	// -------------------------------------------------------------------------
    // OBJECT VARIABLES
    // -------------------------------------------------------------------------
	private Bundle bundle = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logger.debug("OnCreate: AccountInfoActivity");

		setContentView(R.layout.registration_fragment_stack);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		Intent intent = getIntent();
		// The empty-Bundle fallback means the first fragment always receives non-null arguments.
		bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();

		// Ignore any re-initialization if activity has been restored and fragments might not have been initialized.
        if (savedInstanceState == null)
        {
        	// Create and show the first fragment: AccountCreditorInfoFragment.
			final Fragment newFragment = new AccountCreditorInfoFragment();
			newFragment.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Added to android.R.id.content, the window's root content area, rather than to a
			// container inside registration_fragment_stack, and without a tag.
			ft.add(android.R.id.content, newFragment);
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
                // Up skips this class's onBackPressed override, so it never checks for the done
                // fragment.
                super.onBackPressed();
                return true;
            }
            return super.onOptionsItemSelected(item);
        } 
	
	@Override
	protected void onStop()
	{
		super.onStop();
		HttpResponseCache.getInstance().flush();
	}
	
	@Override
    public void onBackPressed()
	{
		// Any fragment registered under this tag counts, whether or not it is on screen; the
		// lookup relies on the done fragment being added with its class name as tag.
		final Fragment newFragment = getSupportFragmentManager().findFragmentByTag(AccountCreditorDoneFragment.class.getName());
		
		if (newFragment != null)
		{
			// If done fragment (last visible fragment) is on the stack and then back pressed
			// take the user to the account manager
			final Intent activityIntent = new Intent(this, AccountManagerActivity.class);
	        // If an AccountManagerActivity is already in the task, this activity and any others
	        // above it are closed; otherwise a new instance is started on top, and this activity
	        // is not finished here.
	        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(activityIntent);
		}
		else
		{
			super.onBackPressed();	
		}
	}
}
