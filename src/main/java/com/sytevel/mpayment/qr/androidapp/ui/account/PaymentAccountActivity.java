/*
 * Hosts the payment account list. On first creation it adds PaymentAccountListFragment under its
 * class-name tag. It records each fragment as it attaches, so Back can finish the activity
 * outright when the last one attached is an AccountCreditorDoneFragment.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.ui.BaseActivity;

public class PaymentAccountActivity extends BaseActivity
{
    private Bundle bundle;
    /**
     * Holds the most recently attached fragment, including fragments restored by the framework; it
     * is null until the first attach.
     */
    private Fragment currentFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_fragment_stack);
        
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        Intent intent = getIntent();
        bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        
        // Ignore any re-initialization if activity has been restored and fragments might not have been initialized.
        if (savedInstanceState == null) {
            // Display top listing fragment
            Fragment newFragment = new PaymentAccountListFragment();
            newFragment.setArguments(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.registration_activity, newFragment, PaymentAccountListFragment.class.getName());
            ft.commit();
        }
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // This activity shows no up arrow, so leaving it depends on the Back key.
        actionBar.setDisplayHomeAsUpEnabled(false);
    }
    
    @Override
    public void onAttachFragment(Fragment fragment) {
        currentFragment = fragment;
        
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        // Close the activity when the done fragment was attached last
        if (currentFragment.getClass().equals(AccountCreditorDoneFragment.class)) {
            this.finish();
        } else {
        	super.onBackPressed();
        }
    }
}
