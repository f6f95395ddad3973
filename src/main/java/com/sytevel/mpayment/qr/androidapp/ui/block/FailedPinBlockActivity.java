package com.sytevel.mpayment.qr.androidapp.ui.block;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

public class FailedPinBlockActivity extends SherlockFragmentActivity {
    private Bundle bundle;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_fragment_stack);

        Intent intent = getIntent();
        // The extras may be absent, and an empty bundle is substituted because
        // startBlockedFragment writes the "showAlert" flag into it.
        bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        
        // The blocked status is recorded before the fragment is shown, so it is set even if the
        // user leaves the screen.
        PreferenceUtil.setAccessBlockedStatus(this, true);  

        // On recreation the fragment manager restores the fragment; adding it again would stack a
        // second one with its own dialog.
        if (savedInstanceState == null) {
            FailedPinBlockFragment.startBlockedFragment(bundle, this);
        }
    }
    
    /**
     * Back is swallowed so the blocked screen cannot be dismissed; the only way out is the
     * re-register button.
     */
    @Override
    public void onBackPressed() {
    }
}
