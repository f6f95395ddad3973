package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.ui.BaseActivity;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;

/**
 * Hosts the invoice (payment) account step. The "isDirect" extra is false right after activation
 * and true from the account manager; it reaches the fragment in the arguments bundle.
 */
public class RegistrationInvoiceAccountActitvity extends BaseActivity {

    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_fragment_stack);

        Intent intent = getIntent();
        // An empty bundle when the intent has no extras, so the fragment's arguments are never
        // null.
        bundle = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();

        if (savedInstanceState == null) {
            Fragment newFragment = new RegistrationInvoiceAccountAddFragment();
            // The fragment gets the extras bundle itself, "isDirect" included.
            newFragment.setArguments(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Tagged with its class name so onBackPressed can find it.
            ft.add(R.id.registration_activity, newFragment,
                    RegistrationInvoiceAccountAddFragment.class.getName());
            ft.commit();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    /**
     * The add fragment consumes back while visible outside the direct flow (it asks to cancel the
     * payment account); otherwise back behaves normally.
     */
    @Override
    public void onBackPressed() {
        RegistrationInvoiceAccountAddFragment addFragment = (RegistrationInvoiceAccountAddFragment)
                getSupportFragmentManager().findFragmentByTag(RegistrationInvoiceAccountAddFragment.class.getName());
        // A fragment that is not visible never intercepts back; a true result from its
        // onBackPressed means back is consumed.
        if (addFragment != null && addFragment.isVisible() && addFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every stop flushes the shared response cache, after the superclass has stopped.
        HttpResponseCache.getInstance().flush();
    }
}
