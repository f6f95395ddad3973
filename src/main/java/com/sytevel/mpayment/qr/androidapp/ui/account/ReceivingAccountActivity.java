/*
 * Hosts RegistrationReceivingBankDetailsFragment in the activity's content view and passes it the
 * starting intent's extras as arguments. The action bar's Up button behaves like Back.
 * HttpResponseCache is flushed each time the activity stops.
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
import com.sytevel.mpayment.qr.androidapp.ui.registration.RegistrationReceivingBankDetailsFragment;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;

public class ReceivingAccountActivity extends BaseActivity {
    private static final Logger logger = Logger.getLogger(ReceivingAccountActivity.class);

    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("OnCreate: AccountInfoActivity");

        setContentView(R.layout.registration_fragment_stack);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Bundle passed along by ReceivingAccountListFragment when starting this activity
        Intent intent = getIntent();
        // Falls back to an empty Bundle, so the fragment's arguments are never null even when the
        // intent has no extras.
        bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new RegistrationReceivingBankDetailsFragment();
            fragment.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Placed in android.R.id.content, the activity's root content container.
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up pops the top fragment or finishes the activity, the same as pressing Back.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, so cached HTTP responses are flushed whenever the screen leaves
        // view.
        HttpResponseCache.getInstance().flush();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
