/*
 * Shows a fixed message screen whose one OK button records the receiving-account step as cancelled
 * and then closes the activity. The status is stored under RECEIVER_ACCOUNT_ADD_STATUS in the
 * accessPrefFile preferences, the same entry the bank details fragment sets to its done value.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.BaseActivity;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

public class RegistrationRestoreAccountsActivity extends BaseActivity {
    private final static Logger logger = Logger
            .getLogger(RegistrationRestoreAccountsActivity.class);

    private Button okButton;

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activation_restore_fragment);

        View view = findViewById(android.R.id.content);
        ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
        TextView body_txt = (TextView) view.findViewById(R.id.body_text);
        // The body text gets the thin-font style on top of the defaults applied to the whole
        // content view.
        ThemeManager.getInstance().apply(body_txt, ThemeManager.THEME_STYLE_THIN_FONT);

        okButton = (Button) findViewById(R.id.button_ok);
        okButton.setOnClickListener(cancelObserver());
    }

    private View.OnClickListener cancelObserver() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTermIdAsReceivingAccountCancelled();
                finish();
            }
        };
    }

    /**
     * commit() writes synchronously, so the value is stored before finish() runs.
     */
    private void saveTermIdAsReceivingAccountCancelled() {
        SharedPreferences settings = getSharedPreferences("accessPrefFile", MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(PreferenceUtil.AccessControlPreference.RECEIVER_ACCOUNT_ADD_STATUS,
                "receivingAccountCancelled");
        edit.commit();
    }

    protected void onStop() {
        super.onStop();
        // Flushes the shared HTTP response cache each time this screen stops.
        HttpResponseCache.getInstance().flush();
    }
}
