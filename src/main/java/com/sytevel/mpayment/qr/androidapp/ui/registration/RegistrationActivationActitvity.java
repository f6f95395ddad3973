/*
 * Sets up the activation screen. It inflates the shared fragment-stack layout, adds a
 * RegistrationActivationFragment to its container, and shows a standard action bar without an up
 * arrow.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.ui.BaseActivity;

/**
 * Hosts the activation step that follows an acknowledged registration.
 */
public class RegistrationActivationActitvity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_fragment_stack);

        // Only on first creation: after re-creation the fragment manager restores the fragment it
        // already holds, so adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            Fragment newFragment = new RegistrationActivationFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.registration_activity, newFragment);
            ft.commit();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }
}
