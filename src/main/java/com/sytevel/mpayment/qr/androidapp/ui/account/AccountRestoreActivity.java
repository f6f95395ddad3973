/*
 * Hosts the account-restore web flow in a single AccountRestoreFragment. On first creation it adds
 * that fragment, tagged with its class name and given the intent's extras as arguments. While the
 * fragment is visible, Back is routed to it so the loaded page can decide what happens. The up
 * arrow takes the default Back path instead, and onStop flushes the shared HTTP response cache.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;

public class AccountRestoreActivity extends SherlockFragmentActivity
{
	// -------------------------------------------------------------------------
	// STATIC VARIABLES
	// -------------------------------------------------------------------------
	private static final Logger logger = Logger.getLogger(AccountRestoreActivity.class);
	
	// -------------------------------------------------------------------------
	// OBJECT VARIABLES
	// -------------------------------------------------------------------------
	private Bundle bundle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logger.debug("OnCreate: AccountRestoreActivity");

		setContentView(R.layout.registration_fragment_stack);

		Intent intent = getIntent();
		bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();

		if (savedInstanceState == null)
		{
			// Create and show the first fragment: AccountRestoreFragment.
			final Fragment newFragment = new AccountRestoreFragment();
			newFragment.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// onBackPressed finds the fragment again by this tag, including after the activity is
			// restored, so both places must use the same name.
			ft.add(R.id.registration_activity, newFragment, AccountRestoreFragment.class.getName());
			ft.commit();
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Calling super here skips this class's onBackPressed override, so Up never asks the
			// web page and pops or finishes directly.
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
		final AccountRestoreFragment restoreFragment = (AccountRestoreFragment) getSupportFragmentManager().findFragmentByTag(AccountRestoreFragment.class.getName());
		// isVisible is false when the fragment is hidden or detached; in that case, or when no
		// fragment has the tag, the default Back behaviour applies.
		if (restoreFragment != null && restoreFragment.isVisible())
		{
			restoreFragment.onBackPressed();
		}
		else
		{
			super.onBackPressed();
		}
	}
}
