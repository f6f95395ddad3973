/*
 * Collects a personal identity number and either applies for an invoice account on the server or
 * opens a list of account choices, depending on how the user continues. The keyboard's done action
 * runs the server application, while the continue button only validates the number and starts the
 * choice-list activity. Server results come back through the apply-for-accounts callbacks: a grant
 * or a denial records a status string in the shared preferences file and replaces this fragment
 * with the done screen, and other errors show a dialog or the PIN-block screen. The fragment's
 * argument bundle is reused as the arguments of the done screen.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.AccountChoiceManager;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.ProgressView;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

/**
 * Callback methods may run off the main thread, so every UI change they make is posted with
 * runOnUiThread.
 */
public class AccountCreditorPersonNrFragment extends SherlockFragment implements IServerConnection.ApplyForAccountsCallback {

    private static final Logger logger = Logger.getLogger(AccountCreditorPersonNrFragment.class);

    private Button nextButton;
    private EditText personNoField;
    private int position;
    private boolean isDirect;
    private IServerConnection connectionClient;
    private ProgressView progressView;
    private AccountChoiceManager accountChoiceManager;
    private InputMethodManager imm;
    private Bundle bundle;
    private Context appContext;

    /**
     * Requires arguments containing "position", which selects the localized texts from
     * AccountChoiceManager. getArguments() is dereferenced directly, so a fragment created without
     * arguments fails here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bundle = getArguments();
        position = bundle.getInt("position");
        isDirect = bundle.getBoolean("isDirect", false);

        imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        connectionClient = ConnectionClientFactory.getClient(getSherlockActivity());
        // The application context is kept so the granted status can still be saved after the
        // activity is gone.
        appContext = getSherlockActivity().getApplicationContext();
        accountChoiceManager = AccountChoiceManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.registration_personnr_fragment, container, false);
        ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

        AccountChoiceManager acm = AccountChoiceManager.getInstance();

        TextView headerText = (TextView) view.findViewById(R.id.person_id_header);
        headerText.setText(acm.getLanguageValue(position, "add_person_id_text"));

        progressView = (ProgressView) view.findViewById(R.id.progress_view);

        nextButton = (Button) view.findViewById(R.id.button_continue);
        nextButton.setText(acm.getLanguageValue(position, "continue_button_title"));
        nextButton.setOnClickListener(nextObserver());

        personNoField = (EditText) view.findViewById(R.id.person_no_field);
        personNoField.setHint(acm.getLanguageValue(position, "person_id_placeholder"));
        // Refocusing the field after a failed validation passes through this listener, which
        // brings the soft keyboard back.
        personNoField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (imm != null) {
                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });
        personNoField.setOnEditorActionListener(keyboardActionListener);
        return view;

    }

    /**
     * A null event means an IME action such as Done. A hardware key fires twice, and only
     * ACTION_DOWN triggers the request. Returning false on key-up lets the system handle that
     * event.
     */
    private TextView.OnEditorActionListener keyboardActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                logger.debug("Done button");
                callServerToApplyAccountsWithLetters();
            } else {
                return false;
            }
            return true;
        }
    };

    /**
     * An invalid number stops here before any network call. clearFocus followed by requestFocus
     * forces a focus change, so the keyboard is shown again next to the alert.
     */
    private void callServerToApplyAccountsWithLetters() {
        String personNo = personNoField.getText().toString();
        if (!isValidPersonNo(personNo)) {
            personNoField.clearFocus();
            personNoField.requestFocus();
            return;
        }

        hideSoftKeyboard();
        // Two fixed descriptive parameters are sent, followed by SUBSCRIBERID carrying the entered
        // number.
        PaymentBrokerBasics.Parameter.Builder accountDescription = PaymentBrokerBasics.Parameter.newBuilder();
        accountDescription.setId("ACCOUNT_DESCRIPTION");
        accountDescription.setValue("SEQR Fakturakonto från Collector");

        PaymentBrokerBasics.Parameter.Builder accountLogo = PaymentBrokerBasics.Parameter.newBuilder();
        accountLogo.setId("ACCOUNT_LOGO");
        accountLogo.setValue("SEQR");

        PaymentBrokerBasics.ParameterList.Builder parameterList = PaymentBrokerBasics.ParameterList.newBuilder();
        parameterList.addParameter(accountDescription);
        parameterList.addParameter(accountLogo);
        parameterList.addParameter(PaymentBrokerBasics.Parameter.newBuilder().setId("SUBSCRIBERID").setValue(personNo));
        // The progress view is shown before the request, and hideProgressView in the callbacks is
        // what removes it.
        showProgressView();
        connectionClient.applyForAccounts("COLLECTOR", parameterList.build(), null,
                this.getSherlockActivity().getApplicationContext(), AccountCreditorPersonNrFragment.this);
    }

    /**
     * Uses the field's window token, so the view must be attached when this is called.
     */
    public void hideSoftKeyboard() {
        imm.hideSoftInputFromWindow(personNoField.getApplicationWindowToken(), 0);
    }

    /**
     * The continue button skips the server request and only opens the choice list for the entered
     * number.
     */
    private View.OnClickListener nextObserver() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startCreditorAccountChoiceListActivity();
            }
        };
    }

    /**
     * Besides returning the result, an invalid number raises an alert dialog as a side effect, so
     * callers only need to restore focus.
     */
    protected boolean isValidPersonNo(String text) {
        if (CommonUtil.validateSwedishPersonalNumber(text)) {
            return true;
        } else {
            displayAlertDialog((String) getText(R.string.invalid_person_no_desc),
                    (String) getText(R.string.invalid_person_no_sugg));
            return false;
        }
    }

    private void displayAlertDialog(final String title, final String message) {
        getSherlockActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Resets the continue button's selected and clickable state before the alert
                // appears.
                nextButton.setSelected(false);
                nextButton.setClickable(true);
                showAlertDialog(title, message);
            }
        });
    }

    /**
     * The dialog is not cancelable, so it can only be closed with OK. That button's empty listener
     * relies on the dialog dismissing itself. Failures to show, for example when the window is no
     * longer valid, are only logged.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder errorBox = new AlertDialog.Builder(getSherlockActivity());
        errorBox.setTitle(title);
        errorBox.setMessage(message);
        errorBox.setCancelable(false);
        errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        try {
            errorBox.show();
        } catch (Exception e) {
            logger.warn("Exception in showing dialog: " + e.getMessage());
        }
    }

    /**
     * Passes position and the validated number to the choice-list activity.
     */
    protected void startCreditorAccountChoiceListActivity() {
        String personNo = personNoField.getText().toString();
        if (!isValidPersonNo(personNo)) {
            personNoField.clearFocus();
            personNoField.requestFocus();
            return;
        }
        Intent intent = new Intent(getSherlockActivity(), AccountCreditorChoiceListActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("personNo", personNo);
        startActivity(intent);
    }

    @Override
    public void onAccountGranted(final PaymentBrokerPayerMessages.ApplyForAccountResponse response) {
        // The status is written before the in-use check, so a grant is recorded even if the
        // fragment has already been detached.
        saveTermIsAsPaymentAccountGranted();
        
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }
        hideProgressView();
        getSherlockActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                startInvoiceAccountDoneFragment(response);
            }
        });

    }

    @Override
    public void onAccountFailed(final int errorCode, final String errorMessage) {
        logger.debug("onAccountFailed: " + errorMessage);
        // Nothing is done when the fragment is no longer in use, because the handlers below need
        // the activity.
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }
        // 31: the application was denied
        if (errorCode != PaymentBrokerPayerMessages.PayerResponse.ResultCode.AccountApplicationDenied_VALUE) {
            handleError(errorCode, errorMessage);
        } else {
            
            // Only a denial records the cancelled status and shows the denied screen. Every other
            // code goes through handleError.
            saveTermIsAsPaymentAccountFailed();
            
            getSherlockActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startInvoiceAccountErrorFragment(errorMessage);
                }
            });
        }
    }

    /**
     * Mutates this fragment's own argument bundle and hands it to the new fragment. The header
     * comes from the localized texts, and the body joins the server's instruction header and text
     * with a blank line. ERROR_TEXT_KEY is cleared.
     */
    protected void startInvoiceAccountDoneFragment(PaymentBrokerPayerMessages.ApplyForAccountResponse response) {

        String bodyTxt = response.getAccountInstructionHeader() + "\n\n"
                + response.getAccountInstructionText();

        bundle.putString(AppSettings.HEADER_TEXT_KEY, accountChoiceManager.getLanguageValue(position, "payment_account_done_accepted_title"));
        bundle.putString(AppSettings.BODY_TEXT_KEY, bodyTxt);
        bundle.putString(AppSettings.ERROR_TEXT_KEY, null);
        bundle.putBoolean("success", true);

        FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
        Fragment newFragment = new AccountCreditorDoneFragment();
        newFragment.setArguments(bundle);
        // Replaces the whole content view and is added to the back stack, so Back returns to the
        // number entry.
        ft.replace(android.R.id.content, newFragment, AccountCreditorDoneFragment.class.getName());
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(null);
        ft.commit();
    }
    
    private void saveTermIsAsPaymentAccountGranted() {
        SharedPreferences settings = appContext.getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PreferenceUtil.AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS, "paymentAccountDone");
        editor.commit();
    }
    
    private void saveTermIsAsPaymentAccountFailed() {
        // Unlike the granted case, this uses the activity, which is available because the caller
        // checked that the fragment is in use.
        SharedPreferences settings = getSherlockActivity().getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PreferenceUtil.AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS, "paymentAccountCancelled");
        editor.commit();
    }

    /**
     * The body is built from localized denial texts, and the server's message is passed separately
     * under ERROR_TEXT_KEY with success set to false.
     */
    protected void startInvoiceAccountErrorFragment(String errorMessage) {

        String bodyTxt = accountChoiceManager.getLanguageValue(position, "account_application_denied_header")
                + "\n\n" + accountChoiceManager.getLanguageValue(position, "account_application_denied_text");

        bundle.putString(AppSettings.HEADER_TEXT_KEY, accountChoiceManager.getLanguageValue(position, "payment_account_done_denied_title"));
        bundle.putString(AppSettings.BODY_TEXT_KEY, bodyTxt);
        bundle.putString(AppSettings.ERROR_TEXT_KEY, errorMessage);
        bundle.putBoolean("success", false);

        FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
        Fragment newFragment = new AccountCreditorDoneFragment();
        newFragment.setArguments(bundle);
        ft.replace(android.R.id.content, newFragment, AccountCreditorDoneFragment.class.getName());
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * A connection failure gets a generated network message, the access-blocked code opens the
     * PIN-block activity, and any other code shows the server's message.
     */
    public void handleError(int errorCode, final String errorMessage) {
        if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR) {
            displayError(PaymentUtil.generateNetworkErrorMessage(getSherlockActivity()));
        } else if (errorCode == PaymentBrokerPayerMessages.PayerResponse.ResultCode.AccessBlocked_VALUE) {
            // 71: blocked after failed PIN attempts

            getSherlockActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent(getSherlockActivity(), FailedPinBlockActivity.class);
                    getSherlockActivity().startActivity(intent);
                }
            });
        } else {
            displayError(errorMessage);
        }
    }

    /**
     * Hides the progress view first, so the alert is not covered by the spinner.
     */
    private void displayError(final String errorMessage) {

        getSherlockActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressView();
                showAlertDialog((String) getText(R.string.android_label_error), errorMessage);
            }
        });
    }

    /**
     * The text comes from a string resource, unlike the activity version, which takes it as a
     * parameter.
     */
    public void showProgressView() {
        getSherlockActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressView.setProgressText(getString(R.string.android_msg_wait_processing));
                progressView.showWithAnimation(getSherlockActivity(), R.anim.push_up_in);
            }
        });
    }

    public void hideProgressView() {
        getSherlockActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressView.hideWithAnimation(getSherlockActivity(), R.anim.push_up_out);
            }
        });
    }

}
