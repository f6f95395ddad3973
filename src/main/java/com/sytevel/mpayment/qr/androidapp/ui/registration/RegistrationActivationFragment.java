/*
 * Runs the activation request and the navigation that follows it. activate disables the button,
 * shows a blocking progress dialog and sends the code, and the client answers through
 * onActivationDone or onActivationError. On success the status is saved first. A second request
 * then asks for the account status, and startAccountSteps opens the account activities and
 * finishes this activity. On error the dialog closes, the button is enabled again and an alert is
 * shown. Every step that touches the UI first checks isSherlockFragmentInUse and does its work
 * through runOnUiThread.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

/**
 * Takes the activation code sent to the phone and activates the registration with the server. On
 * success the terminal is stored as "activated" and the user goes on to add a payment account,
 * first told of the restore when the phone had accounts before.
 */
public class RegistrationActivationFragment extends SherlockFragment implements IServerConnection.ActivationCallback {

    private static final Logger logger = Logger.getLogger(RegistrationActivationFragment.class);

    private EditText activationCodeField;
    private Button nextButton;
    private ProgressDialog progressDialog;
    /**
     * Application context, so requests and preference writes in the callbacks do not use the
     * activity, which may be gone by then.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_activation_fragment, container, false);
        ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
        context = getSherlockActivity().getApplicationContext();

        activationCodeField = (EditText) view.findViewById(R.id.activation_code_field);
        nextButton = (Button) view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });

        progressDialog = new ProgressDialog(getSherlockActivity());
        // Not cancelable: the dialog stays until a callback dismisses it, so the user cannot send
        // a second code while one is pending.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.android_msg_wait_processing));
        return view;
    }

    private void activate() {
        // Trimmed but not checked, so an empty field still sends an empty code.
        String activationCode = activationCodeField.getText().toString().trim();
        // onActivationError enables it again. On success it stays disabled because the activity
        // finishes.
        nextButton.setEnabled(false);
        progressDialog.show();
        ConnectionClientFactory.getClient(context).activateRegistration(activationCode, context, this);
    }

    @Override
    public void onActivationDone(PaymentBrokerPayerMessages.ActivateRegistrationResponse activationResponse) {
        // The status is stored even if the screen has gone away meanwhile.
        SharedPreferences settings = context.getSharedPreferences(PreferenceUtil.ACCES_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PreferenceUtil.AccessControlPreference.REGISTRATION_STATUS, PreferenceUtil.STATUS_ACTIVATED);
        // commit writes synchronously, so the activated status is saved before the activity
        // finishes.
        editor.commit();
        // The registration form data is no longer needed.
        PreferenceUtil.clearRegistrationData();

        // If the fragment is gone, the account-status request is never made.
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }
        // A phone registered before may have accounts to restore; the status tells.
        ConnectionClientFactory.getClient(context).getAccountStatus(context, new IServerConnection.GetAccountStatusCallback() {
            @Override
            public void onStatusReceive(PaymentBrokerPayerMessages.StatusResponse statusResponse) {
                startAccountSteps(statusResponse.getRestoreAccountsPossible());
            }

            @Override
            public void onStatusError(int errorCode, String errorMessage) {
                // A failed status request counts as nothing to restore, so the user still reaches
                // the account step.
                startAccountSteps(false);
            }
        });
    }

    private void startAccountSteps(final boolean restoreAccountsPossible) {
        // Checked again because the status answer arrives later, and the fragment may have been
        // removed in the meantime.
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }
        getSherlockActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissed before the activity finishes, because a dialog still showing when its
                // activity ends would leak its window.
                progressDialog.dismiss();
                // Not direct: the account steps end on the main screen.
                Intent intent = new Intent(getSherlockActivity(), RegistrationInvoiceAccountActitvity.class);
                intent.putExtra("isDirect", false);
                // startActivities puts the last intent on top, so pressing back on the restore
                // notice returns to the account step.
                if (restoreAccountsPossible) {
                    // Shown over the account steps: the earlier accounts can be restored later
                    // from the account manager.
                    getSherlockActivity().startActivities(new Intent[] { intent,
                            new Intent(getSherlockActivity(), RegistrationRestoreAccountsActivity.class) });
                } else {
                    startActivity(intent);
                }
                // Finishing removes the activation screen, so back from the account step does not
                // return to code entry.
                getSherlockActivity().finish();
            }
        });
    }

    @Override
    public void onActivationError(final int errorCode, final String errorMessage) {
        logger.debug("Activation error " + errorCode + ": " + errorMessage);
        // A late error for a removed fragment is only logged.
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }
        getSherlockActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                nextButton.setEnabled(true);
                // Server errors show the server's message. A connection failure shows
                // PaymentUtil's network-error text instead.
                if (errorCode != IServerConnection.SERVER_CONNECTION_ERROR) {
                    showAlertDialog(getString(R.string.android_label_error), errorMessage);
                } else {
                    showAlertDialog(getString(R.string.android_label_error),
                            PaymentUtil.generateNetworkErrorMessage(context));
                }
            }
        });
    }

    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder errorBox = new AlertDialog.Builder(getSherlockActivity());
        errorBox.setTitle(title);
        errorBox.setMessage(message);
        // The OK button only closes the dialog, so the listener does nothing.
        errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // A failure to show the dialog is logged and swallowed instead of escaping from the
        // runOnUiThread task.
        try {
            errorBox.show();
        } catch (Exception e) {
            logger.warn("Exception in showing dialog: " + e.getMessage());
        }
    }
}
