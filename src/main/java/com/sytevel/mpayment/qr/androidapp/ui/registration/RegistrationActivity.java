package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.ui.BaseActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.ProgressView;

/**
 * Hosts the registration steps: the PIN fragment first, which passes on to the phone fragment in
 * the same container. The phone fragment drives the progress view.
 */
public class RegistrationActivity extends BaseActivity {

    protected ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_fragment_stack);
        progressView = (ProgressView) findViewById(R.id.progress_view);

        if (savedInstanceState == null) {
            // The PIN fragment writes the PIN into its arguments, so they must not be null.
            Fragment newFragment = new RegistrationPinFragment();
            newFragment.setArguments(new Bundle());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.registration_activity, newFragment);
            ft.commit();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Callable from any thread; the change is posted to the UI thread. The same holds for
     * hideProgressView.
     */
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
}
