/*
 * Collects a clearing number and an account number for a receiving bank account, then registers
 * that account with the server behind a PIN prompt. A tap on Next, or the keyboard action on the
 * account field, runs registerReceivingAccount(). It validates both fields, writes the combined
 * account id, description and logo id into the arguments bundle and opens the PIN dialog. The PIN
 * callback reads those bundle values back and sends them through applyForAccounts, with this
 * fragment as the callback. onAccountGranted stores a done status and opens the account manager,
 * while onAccountFailed shows an error or the PIN-block screen.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.account.AccountManagerActivity;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.ProgressView;
import com.sytevel.mpayment.qr.androidapp.ui.components.dialog.SeamlessPinDialog;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

public class RegistrationReceivingBankDetailsFragment extends SherlockFragment
        implements IServerConnection.ApplyForAccountsCallback {
    private final static Logger logger = Logger
            .getLogger(RegistrationReceivingBankDetailsFragment.class);

    /**
     * The application context rather than the activity; it is used for the connection client and
     * the network error text.
     */
    private Context context;

    private EditText clearingNoField;
    private EditText accountNoField;
    private Button nextButton;

    private InputMethodManager imm;

    /**
     * The fragment's arguments, read for the bank fields in onCreate and then reused as scratch
     * space. registerReceivingAccount() writes account_id, account_description and logo_uri into
     * it, and registerReceivingAccount(String) reads them back.
     */
    private Bundle bundle;
    private String bankName;
    private String bankDescription;
    private String bankLogoId;

    private ProgressView progressView;
    /**
     * A fresh client replaces this one on each PIN submission, and onDestroy cancels requests on
     * whichever instance is current.
     */
    private IServerConnection connectionClient;

    /**
     * Set by the Next click, and cleared by showPinDialog, by the OK of any alert and by
     * onCreateView. While it is set, clicks are ignored, so after a failed validation Next does
     * nothing until the alert is dismissed.
     */
    private boolean isNextButtonInPressedState = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the fragment to have been created with arguments that hold these keys; with no
        // arguments the bundle is null and this call throws.
        bundle = getArguments();
        bankName = bundle.getString("bankName");
        bankDescription = bundle.getString("bankDescription");
        bankLogoId = bundle.getString("bankLogoId");

        // Used to show the keyboard on focus and to hide it before the PIN dialog opens.
        imm = (InputMethodManager) getSherlockActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.registration_receiving_bank_info_fragment, container,
                false);

        // Prevent click events to reach the under layers...
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ThemeManager.getInstance().applyDefaults(v, ThemeManager.THEME_STYLE_DEFAULT);

        clearingNoField = (EditText) v.findViewById(R.id.clearing_no_field);
        accountNoField = (EditText) v.findViewById(R.id.account_no_field);
        progressView = (ProgressView) v.findViewById(R.id.progress_view);

        nextButton = (Button) v.findViewById(R.id.button_next);
        nextButton.setOnClickListener(nextObserver());

        context = getSherlockActivity().getApplicationContext();

        connectionClient = ConnectionClientFactory.getClient(context);

        // Both fields ask for the soft keyboard whenever they gain focus. This is what lets the
        // clearFocus then requestFocus pair in registerReceivingAccount() raise the keyboard again
        // on the invalid field.
        clearingNoField
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus && imm != null) {
                            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });

        accountNoField
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus && imm != null) {
                            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });

        // Only the account field submits from the keyboard; the clearing field has no action
        // listener.
        accountNoField.setOnEditorActionListener(keyboardActionListener);

        isNextButtonInPressedState = false;

        return v;
    }

    public void onResume() {
        logger.debug("OnResume");
        super.onResume();
        // Puts the cursor in the clearing field on every resume, and its focus listener then asks
        // for the keyboard.
        clearingNoField.requestFocus();
    }

    public void onDestroy() {
        super.onDestroy();
        if (connectionClient != null) {
            connectionClient.cancelOngoingRequests();
        }
    }

    private TextView.OnEditorActionListener keyboardActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A null event is passed for IME actions, so it counts as a submit. A key event only
            // submits on key-down; any other key event is left to default handling.
            if ((event != null) && (event.getAction() != KeyEvent.ACTION_DOWN)) {
                return false;
            }
            logger.debug("Done button");
            registerReceivingAccount();

            return true;
        }
    };

    public void hideSoftKeyboard() {
        // Any view token from this window will do, so the clearing field's token is used no matter
        // which field has focus.
        imm.hideSoftInputFromWindow(clearingNoField.getApplicationWindowToken(), 0);
    }

    private boolean isValidClearingNo(String clearingNo) {
        // Only the length is checked: "1234" passes, while "123" raises the alert and returns
        // false.
        if (clearingNo.length() >= 4) {
            return true;
        } else {
            String titleAlert = (String) getText(R.string.invalid_clearingnr_desc);
            String messageAlert = (String) getText(R.string.invalid_clearingnr_sugg);

            displayAlertDialog(titleAlert, messageAlert);

            return false;
        }
    }

    private boolean isValidAccountNo(String accountNo) {
        if (accountNo.length() > 0) {
            return true;
        } else {
            String titleAlert = (String) getText(R.string.invalid_accountnr_desc);
            String messageAlert = (String) getText(R.string.invalid_accountnr_sugg);

            displayAlertDialog(titleAlert, messageAlert);

            return false;
        }
    }

    private View.OnClickListener nextObserver() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isNextButtonInPressedState) {
                    isNextButtonInPressedState = true;
                    registerReceivingAccount();
                }
            }
        };
    }

    /**
     * Validates the clearing number before the account number and stops at the first failure,
     * refocusing that field. On success nothing is sent yet; the values are parked in the bundle
     * for the PIN callback.
     */
    protected void registerReceivingAccount() {
        String clearingNo = clearingNoField.getText().toString();
        if (!isValidClearingNo(clearingNo)) {
            clearingNoField.clearFocus();
            clearingNoField.requestFocus();
            return;
        }

        String accountNo = accountNoField.getText().toString();
        if (!isValidAccountNo(accountNo)) {
            accountNoField.clearFocus();
            accountNoField.requestFocus();
            return;
        }
        hideSoftKeyboard();

        // Joins the two parts with a dash, so clearing "8327" and account "1234567" give
        // "8327-1234567", which is later sent as ACCOUNT_ID.
        bundle.putString("account_id",
                clearingNo + "-" + accountNo);
        bundle.putString("account_description", bankDescription);
        bundle.putString("logo_uri", bankLogoId);

        showPinDialog();
    }

    @Override
    public void onAccountGranted(
            PaymentBrokerPayerMessages.ApplyForAccountResponse response) {
        // Leaves the UI untouched if the fragment is no longer usable, since the reply can arrive
        // after the user has left.
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }

        hideProgressView();
        // The view changes are posted to the main thread, as hideProgressView's are, so the
        // callback may arrive on any thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                nextButton.setEnabled(true);
                saveReceivingAccountAsDone();
                accountRegistrationDone();
            }
        });
    }

    @Override
    public void onAccountFailed(final int errorCode, final String errorMessage) {

        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }

        hideProgressView();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logger.debug("Activation ERROR with ErrorMessage: " + errorMessage);

                // A connection failure shows the generic network message, and an AccessBlocked
                // result code opens FailedPinBlockActivity with no alert. Any other code shows the
                // server's message, and in every case the button is enabled again.
                if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR) {
                    String alertTitle = (String) getText(R.string.android_label_error);
                    displayAlertDialog(alertTitle, PaymentUtil.generateNetworkErrorMessage(context));
                } else if (errorCode == PayerResponse.ResultCode.AccessBlocked_VALUE) {
                    Intent intent = new Intent(getSherlockActivity(), FailedPinBlockActivity.class);
                    getSherlockActivity().startActivity(intent);
                } else {
                    String alertTitle = (String) getText(R.string.android_label_error);
                    displayAlertDialog(alertTitle, errorMessage);
                }
                nextButton.setEnabled(true);
            }
        });
    }

    /**
     * Delegates to the host activity, so it only works while the fragment is attached;
     * getSherlockActivity() returns null otherwise.
     */
    private void runOnUiThread(Runnable runnable) {
        getSherlockActivity().runOnUiThread(runnable);
    }

    private void showPinDialog() {
        // The button stays disabled until a cancelled PIN, a failure or a grant, so no second
        // registration can start. The press flag is therefore cleared here, because the disabled
        // button now does the blocking.
        nextButton.setEnabled(false);

        SeamlessPinDialog pinDialog = new SeamlessPinDialog(getSherlockActivity(), pinCall);
        pinDialog.show();
        isNextButtonInPressedState = false;
    }

    SeamlessPinDialog.PinResultCallback pinCall = new SeamlessPinDialog.PinResultCallback() {

        @Override
        public void onPinResult(boolean isCancelled, String pin) {
            // A cancel or a null PIN ends the flow and frees the button; otherwise the overload
            // that takes the PIN sends the request.
            if (isCancelled || (pin == null)) {
                nextButton.setEnabled(true);
            } else {
                registerReceivingAccount(pin);
            }
        }
    };

    /**
     * Must run after registerReceivingAccount(), whose bundle entries it reads. It sends
     * ACCOUNT_ID, ACCOUNT_DESCRIPTION and ACCOUNT_LOGO as one parameter list under the account
     * type EXTERNAL_BANK, and the reply comes to onAccountGranted or onAccountFailed.
     */
    protected void registerReceivingAccount(String pin) {
        showProgressView();

        String accountId = bundle.getString("account_id");
        String accountDescription = bundle.getString("account_description");
        String accountLogo = bundle.getString("logo_uri");

        PaymentBrokerBasics.Parameter.Builder parameterBuilder1 = PaymentBrokerBasics.Parameter.newBuilder();
        parameterBuilder1.setId("ACCOUNT_ID");
        parameterBuilder1.setValue(accountId);

        PaymentBrokerBasics.Parameter.Builder parameterBuilder2 = PaymentBrokerBasics.Parameter.newBuilder();
        parameterBuilder2.setId("ACCOUNT_DESCRIPTION");
        parameterBuilder2.setValue(accountDescription);

        PaymentBrokerBasics.Parameter.Builder parameterBuilder3 = PaymentBrokerBasics.Parameter.newBuilder();
        parameterBuilder3.setId("ACCOUNT_LOGO");
        parameterBuilder3.setValue(accountLogo);

        PaymentBrokerBasics.ParameterList.Builder parameterList = PaymentBrokerBasics.ParameterList.newBuilder();
        parameterList.addParameter(parameterBuilder1);
        parameterList.addParameter(parameterBuilder2);
        parameterList.addParameter(parameterBuilder3);

        connectionClient = ConnectionClientFactory.getClient(getSherlockActivity()
                .getApplicationContext());
        connectionClient.applyForAccounts("EXTERNAL_BANK", parameterList.build(),
                pin, getSherlockActivity(), this);
    }

    private void accountRegistrationDone() {
        Intent intent = new Intent(getSherlockActivity(), AccountManagerActivity.class);
        // If AccountManagerActivity is already in the back stack, CLEAR_TOP finishes the
        // activities above it instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void saveReceivingAccountAsDone() {
        // This is the same file and key that RegistrationRestoreAccountsActivity sets to its
        // cancelled value. commit() writes synchronously, before the navigation that follows.
        SharedPreferences settings = getSherlockActivity().getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(PreferenceUtil.AccessControlPreference.RECEIVER_ACCOUNT_ADD_STATUS,
                "receivingAccountDone");
        edit.commit();
    }

    private void displayAlertDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlertDialog(title, message);
            }
        });
    }

    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder errorBox = new AlertDialog.Builder(getSherlockActivity());

        errorBox.setTitle(title);
        errorBox.setMessage(message);
        // The dialog cannot be cancelled, so dismissing it needs OK, which resets the press flag.
        errorBox.setCancelable(false);
        errorBox.setNeutralButton("OK", new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                isNextButtonInPressedState = false;
            }
        });
        // Showing the dialog can throw if the host window is gone; that failure is only logged.
        try {
            errorBox.show();
        } catch (Exception e) {
            logger.warn("Exception in showing dialog: " + e.getMessage());
        }
    }

    public void showProgressView(final String progressText) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressView.setProgressText(progressText);
                progressView.showWithAnimation(getSherlockActivity(), R.anim.push_up_in);
            }
        });
    }

    public void showProgressView() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressView.setProgressText(getString(R.string.loading_loader));
                progressView.showWithAnimation(getSherlockActivity(), R.anim.push_up_in);
            }
        });
    }

    /**
     * Posted like the show calls, so a show followed by a hide runs in that order on the main
     * thread.
     */
    public void hideProgressView() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressView.hideWithAnimation(getSherlockActivity(), R.anim.push_up_out);
            }
        });
    }
}
