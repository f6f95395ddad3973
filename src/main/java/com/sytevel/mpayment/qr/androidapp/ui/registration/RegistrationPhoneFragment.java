/*
 * Collects a phone number, and optionally a personal number, and registers them with the server
 * together with the PIN from the fragment's arguments. The Next button and the keyboard Done
 * action both call register(). register validates the input and may hand off to an asynchronous
 * client-certificate task, which calls register again once the certificate exists. It then submits
 * the registration. onRegistrationDone records the registered status and requests an
 * acknowledgement, whose callbacks either open the activation activity or show an error. The host
 * activity must be a RegistrationActivity, because the progress helpers cast to it. The status
 * field tells onResume when to finish the host activity.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.ClientCertificateAsyncTask;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

/**
 * A fragment that asks the user to enter their phone number.
 *
 */
public class RegistrationPhoneFragment extends SherlockFragment implements
IServerConnection.RegistrationCallback, IServerConnection.AcknowledgeRegistrationCallback {

    private static final Logger logger = Logger.getLogger(RegistrationPhoneFragment.class);

    /**
     * Read from the "pin" argument in onCreate and sent unchanged with the registration.
     */
    private String pin;
    private Bundle bundle;
    /**
     * The application context, used for the connection client, the certificate task and network
     * error messages.
     */
    private Context context;
    private Button nextButton;

    private EditText phoneField;
    private EditText personNoField;
    private InputMethodManager imm;
    private IServerConnection connectionClient;
    private String errorLabel;
    /**
     * Set to START in onCreateView, WAIT when a registration is submitted, and DONE when the
     * server answers; onResume finishes the host activity once it is DONE.
     */
    private Status status;

    private TextView titleField;

    public enum Status { START, DONE, WAIT };
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getArguments();
        // getArguments() must return a bundle, or this line throws.
        pin = bundle.getString("pin");
        imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_phone_fragment, container, false);
        ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
        status = Status.START;
        phoneField = ( EditText ) view.findViewById(R.id.phone_field);
        personNoField = ( EditText ) view.findViewById(R.id.person_no_field);
        titleField = (TextView) view.findViewById(R.id.title_field);
        nextButton = (Button) view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(nextObserver());
        errorLabel = (String) getText(R.string.android_label_error);
        context = getSherlockActivity().getApplicationContext();
        
        // Kept in a field so onDestroy can cancel outstanding requests; register fetches a client
        // again before each submission.
        connectionClient = ConnectionClientFactory.getClient(context);

        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && imm != null)
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        personNoField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && imm != null)
                    imm.showSoftInput(v,	InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // With the personal-number field visible, Done on that field triggers registration.
        personNoField.setOnEditorActionListener(keyboardActionListener);
        String personIdType = PreferenceUtil.getPersonIdType(getSherlockActivity());
        // A null or "NONE" ID type (compared ignoring case) hides the personal-number field. The
        // phone field then becomes the last input: it gets the Done action and the submit
        // listener, and moving focus down goes to the Next button. register applies the same
        // check.
        if (personIdType == null || personIdType.equalsIgnoreCase("NONE")) {
            personNoField.setVisibility(View.GONE);
            titleField.setText(R.string.title_registration_phone_form);
            phoneField.setOnEditorActionListener(keyboardActionListener);
            phoneField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            phoneField.setNextFocusDownId(nextButton.getId());
        }
        return view;
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragment#onResume()
     */
    @Override
    public void onResume() {
        // Logs the certificate reference and its byte length, or "null" when none is stored yet.
        logger.info("On resume certificate: " + PreferenceUtil.getClientCertificate() + ", " 
                + (PreferenceUtil.getClientCertificate() != null ? PreferenceUtil.getClientCertificate().length : "null"));
        logger.debug("OnResume");
        super.onResume();
        // Requesting focus on each resume opens the keyboard through the phone field's focus
        // listener.
        phoneField.requestFocus();
        // Once a registration has completed, returning to this screen closes the host activity
        // instead of showing the form again.
        if (status == Status.DONE) {
            getSherlockActivity().finish();
        }
    }

    /**
     * Check if client certificate exists in preferences. If not it will be created asynchronously
     * @return true if the client certificate did not exist in preferences, false if it existed.
     */
    private boolean checkClientCertificate() {
        // True means no certificate is stored yet: the asynchronous generation is started and the
        // caller must stop. When the task finishes successfully it calls register() again, so the
        // submission resumes without user action.
        boolean result = (PreferenceUtil.getClientCertificate() == null);
        if (result) {
            ClientCertificateAsyncTask clientCertificateAsynkTask = new ClientCertificateAsyncTask(context) {
                // Shows the progress view while the certificate is generated.
                protected void onPreExecute() {
                    showProgressView();
                }

                // Hides the progress view, then continues the registration or offers a retry on failure.
                protected void onPostExecute(final byte[] result) {
                    hideProgressView();
                    // Success is judged by reading the stored certificate again, not by the result
                    // passed to this method.
                    if (PreferenceUtil.getClientCertificate() == null) {
                        String message = getString(R.string.android_error_generating_client_certificate, getErrorMessage());
                        AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity())
                        .setTitle(R.string.android_label_error)
                        .setMessage(message)
                        .setNegativeButton(R.string.cancel_button_title, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry reruns register(), so validation and the
                                        // certificate check are repeated. Cancel leaves the form
                                        // as it is.
                                        register();
                                    }
                        });
                        alert.show();
                    } else {
                        register();                        
                    }
                }
            };
            clientCertificateAsynkTask.execute();
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request still outstanding when the fragment is destroyed; the callbacks also
        // check isSherlockFragmentInUse before touching the UI.
        if (connectionClient != null) {
            connectionClient.cancelOngoingRequests();
        }
    }

    /**
     * Handles the return press from the virtual keyboard.
     */
    private TextView.OnEditorActionListener keyboardActionListener = new TextView.OnEditorActionListener() {
        /*
         * (non-Javadoc)
         * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
         */
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A null event comes from an IME action such as Done, and an Enter key-down also
            // proceeds. Any other key event returns false so the default handling runs.
            if((event != null) && (event.getAction() != KeyEvent.ACTION_DOWN))
                return false;
            logger.debug("Done button");
            register();
            return true;
        }
    };

    /**
     * Cancel input keyboard.
     */
    public void hideSoftKeyboard() {
        // The token belongs to the whole window, so this hides the keyboard whichever field it was
        // opened for.
        imm.hideSoftInputFromWindow(phoneField.getApplicationWindowToken(), 0);
    }

    /**
     * Validates phone number
     */
    protected boolean isValidPhone(String text) {
        // Accepts 10 to 20 characters made of digits, '+', space, '-' and parentheses. For example
        // "+46 70-123 45 67" has 16 characters and passes, while "0701234" has only 7 and fails.
        if((text.length() > 0)  && text.matches("[0-9\\+ \\-\\(\\)]{10,20}")) {
            return true;
        }
        displayAlertDialog((String) getText(R.string.invalid_phone_desc), (String) getText(R.string.android_invalid_phone_sugg));
        return false;
    }

    /**
     * Validates a person number
     * @param text the person number
     * @return true if valid, else false
     */
    protected boolean isValidPersonNo(String text) {
        // Validation runs only when the preference enables it; otherwise any text passes,
        // including empty text.
        if (PreferenceUtil.isPersonNoValidationEnable(getSherlockActivity())) {
            if (CommonUtil.validateSwedishPersonalNumber(text)) {
                return true;
            }
            displayAlertDialog((String) getText(R.string.invalid_person_no_desc), (String) getText(R.string.invalid_person_no_sugg));
            return false;
        } else {
            return true;
        }
    }

    private View.OnClickListener nextObserver() {
        return new View.OnClickListener() {

            public void onClick(View v) {
                register();
            }
        };
    }

    /**
     * Register the phone number with the server
     */
    public void register() {
        logger.debug("Next button is pressed");
        // Marks the button as pressed; the dialog and error paths clear this again.
        nextButton.setSelected(true);

        String phoneText = phoneField.getText().toString();
        String personNoText = personNoField.getText().toString();

        // Check phone number and person number for validity
        if (!isValidPhone(phoneText)) {
            phoneField.clearFocus();
            phoneField.requestFocus();
            return;
        }
        // The ID type is read again, so a hidden personal-number field is sent as null rather than
        // as its empty text.
        String personIdType = PreferenceUtil.getPersonIdType(getSherlockActivity());
        if (personIdType == null || personIdType.equalsIgnoreCase("NONE")) {
            personNoText = null;
        } else {
            if (!isValidPersonNo(personNoText)) {
                personNoField.clearFocus();
                personNoField.requestFocus();
                return;
            }
        }

        // The certificate is checked to be present
        if (checkClientCertificate()) {
            // The certificate task is now running and will call register() again when it finishes,
            // so this call ends here.
            return;
        }

        // the phone number is valid
        if (isValidPhone(phoneText)) {
            // Disabling Next prevents a second submission while this one is pending. The error
            // callbacks re-enable it.
            nextButton.setClickable(false);
            hideSoftKeyboard();
            showProgressView();
            status = Status.WAIT;

            // This fragment is passed as the RegistrationCallback, together with the stored client
            // certificate.
            connectionClient = ConnectionClientFactory.getClient(context);
            connectionClient.submitRegistration(phoneText, pin, personNoText,
                    true, PreferenceUtil.getClientCertificate(), context, this);
        }
    }

    // RegistrationCallback methods
    /*
     * (non-Javadoc)
     * @see com.sytevel.mpayment.qr.androidapp.comm.IServerConnection.RegistrationCallback#onRegistrationDone(com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.SubmitRegistrationResponse)
     */
    public void onRegistrationDone(PaymentBrokerPayerMessages.SubmitRegistrationResponse registrationResponse) {
        // Set before the in-use check, so the status is DONE even when the fragment is no longer
        // attached.
        status = Status.DONE;
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }

        // Save records of term registration
        saveTermIsAsRegistered();
        // The progress view stays visible until one of the acknowledgement callbacks hides it.
        connectionClient.acknowledgeRegistration(getSherlockActivity().getApplicationContext(), this);
    }

    /**
     * Save the registration status in the preference file
     */
    private void saveTermIsAsRegistered() {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            // Writes "registered" under the registration-status key in the private
            // "accessPrefFile" preferences. commit() writes synchronously, and nothing is saved if
            // the fragment has no activity.
            SharedPreferences settings = activity.getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PreferenceUtil.AccessControlPreference.REGISTRATION_STATUS, "registered");
            editor.commit();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.sytevel.mpayment.qr.androidapp.comm.IServerConnection.RegistrationCallback#onRegistrationError(int, java.lang.String)
     */
    public void onRegistrationError(final int errorCode, final String errorMessage) {
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }
        // The UI changes are posted to the UI thread. They re-enable Next and hide the progress
        // view so the user can try again.
        runOnUiThread(new Runnable() {
            public void run() {
                logger.info("Registration error with ErrorMessage: " + errorMessage);
                nextButton.setSelected(false);
                nextButton.setClickable(true);
                hideProgressView();
 
                // A server connection error gets a generic network message from PaymentUtil; any
                // other code shows the message returned with the error.
                if (errorCode != IServerConnection.SERVER_CONNECTION_ERROR) {
                    showAlertDialog(errorLabel, errorMessage);
                } else {
                    showAlertDialog(errorLabel, PaymentUtil.generateNetworkErrorMessage(context));
                }
            }
        });
    }

    // AcknowledgeRegistrationCallback methods
    /*
     * (non-Javadoc)
     * @see com.sytevel.mpayment.qr.androidapp.comm.IServerConnection.AcknowledgeRegistrationCallback#onAcknowledgeReceived()
     */
    public void onAcknowledgeReceived() {
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }
        hideProgressView();
        runOnUiThread(new Runnable() {
            public void run() {
                // start RegistrationActivationActitvity
                nextButton.setSelected(false);
                Intent intent = new Intent(getSherlockActivity(), RegistrationActivationActitvity.class);
                // CLEAR_TOP removes activities above an existing instance of the activation
                // activity in the task instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.sytevel.mpayment.qr.androidapp.comm.IServerConnection.AcknowledgeRegistrationCallback#onAcknowledgeError(int, java.lang.String)
     */
    public void onAcknowledgeError(final int errorCode, final String errorMessage) {
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                logger.info("Registration error with ErrorMessage: " + errorMessage);
                nextButton.setSelected(false);
                nextButton.setClickable(true);
                hideProgressView();

                if (errorCode != IServerConnection.SERVER_CONNECTION_ERROR) {
                    showAlertDialog(errorLabel, errorMessage);
                } else {
                    showAlertDialog(errorLabel, PaymentUtil.generateNetworkErrorMessage(context));
                }
            }
        });
    }
    // the private helper methods

    private void runOnUiThread(Runnable runnable) {
        // Callers check isSherlockFragmentInUse first, so the fragment still has an activity when
        // this runs.
        getSherlockActivity().runOnUiThread(runnable);
    }

    /**
     * The cast requires the host activity to be a RegistrationActivity.
     */
    private void hideProgressView() {
        ((RegistrationActivity) getSherlockActivity()).hideProgressView();
    }

    private void showProgressView() {
        // The same loader text is shown during certificate generation and during registration.
        String progressText = (String)getText(R.string.creating_notification_loader);
        ((RegistrationActivity) getSherlockActivity()).showProgressView(progressText);
    }

    /**
     * Transit to RegistrationActivationFragment
     */
    private void startActivationFragment() {
        // Marks the flow as DONE and replaces the registration container with
        // RegistrationActivationFragment. The new fragment gets the same argument bundle,
        // including the PIN, and the transaction is added to the back stack.
        status = Status.DONE;
        FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
        Fragment newFragment = new RegistrationActivationFragment();
        newFragment.setArguments(bundle);

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        ft.replace(R.id.registration_activity, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(null);
        // Commit the transaction
        ft.commit();

        // Enable the up button
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        // Shows the home icon in the action bar once the activation screen is shown.
        actionBar.setDisplayShowHomeEnabled(true);
    }

    /**
     * Used for validation failures. It clears the selected state that register() set and keeps
     * Next clickable so the user can retry.
     */
    private void displayAlertDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                nextButton.setSelected(false);
                nextButton.setClickable(true);
                showAlertDialog(title, message);
            }
        });
    }

    private void showAlertDialog(String title, String message) {
        android.app.AlertDialog.Builder errorBox = new AlertDialog.Builder(getSherlockActivity());
        errorBox.setTitle(title);
        errorBox.setMessage(message);
        // Not cancellable, so the dialog closes only through its OK button.
        errorBox.setCancelable(false);
        // OK button
        errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // do nothing
            }
        });
        // A failure to show the dialog is logged as a warning instead of propagating into the
        // callback or validation path.
        try {
            errorBox.show();
        } catch (Exception e) {
            logger.warn("Exception in showing dialog: " + e.getMessage());
        }
    }
}
