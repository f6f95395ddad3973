/*
 * Collects a PIN twice during registration, checks both entries and, on success, passes the PIN on
 * to the phone-number step. onCreateView masks both fields and moves focus to the confirmation
 * field once the first holds four characters. It also wires the Next button and the keyboard Done
 * action so both run openPhonePage. openPhonePage reads the fields and runs isValidPINCodes. On
 * success it replaces this fragment with RegistrationPhoneFragment, adding "pin" to the arguments
 * bundle it received; on failure it shows an error dialog that also re-enables Next. onResume
 * empties both fields and the shared registration form map each time the fragment comes back.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectivityMgr;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

public class RegistrationPinFragment extends SherlockFragment {
    private static final Logger logger = Logger
            .getLogger(RegistrationPinFragment.class);
    private EditText pinField;
    private EditText pinConfirmField;
    private Button nextButton;
    private LinearLayout formView;
    private String pinCodeText;
    private String pinConfirmText;
    private String errorLabel;
    private Bundle bundle;
    private InputMethodManager imm;
    /**
     * Only the length at which focus jumps to the confirmation field; the accepted format comes
     * from the regex_pin_code resource, so this constant does not limit what can be typed.
     */
    public static final int REGISTRATION_PIN_LENGTH = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so startPhoneFragment can add the PIN to these same arguments and forward them, so
        // the phone step sees the caller's extras plus "pin".
        bundle = this.getArguments();
        // Cached once; used to show the keyboard when the first field gains focus and to hide it
        // before moving to the next step.
        imm = (InputMethodManager) getSherlockActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        logger.debug("OnCreateView");

        View view = inflater.inflate(R.layout.registration_pin_fragment,
                container, false);
        ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

        formView = (LinearLayout) view.findViewById(R.id.form_view);
        formView.clearFocus();

        pinField = (EditText) view.findViewById(R.id.pin_field);
        pinConfirmField = (EditText) view.findViewById(R.id.pin_confirm_field);

        pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pinConfirmField.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Enter on the confirmation field hides the keyboard, but the listener returns false, so
        // the field's own key handling still runs.
        pinConfirmField.setOnKeyListener(onSoftKeyboardDonePress);

        nextButton = (Button) view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(nextObserver());

        // Read once so every validation dialog uses the same title.
        errorLabel = (String) getText(R.string.android_label_error);

        pinField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && imm != null) {
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }

            }
        });
        
        pinField.addTextChangedListener(new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Equality, not at-least: typing the fourth character moves focus, but a single
				// paste of five characters does not, and deleting from five back to four moves it
				// again.
				if(s.length()==REGISTRATION_PIN_LENGTH){
					pinConfirmField.requestFocus();
				}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

        // The keyboard's editor action on the confirmation field submits exactly like the Next
        // button.
        pinConfirmField.setOnEditorActionListener(keyboardActionListener);

        return view;
    }

    @Override
    public void onResume() {
        logger.debug("OnResume");
        ConnectivityMgr.getInstance().setEnabled(true);
        super.onResume();
        // Both fields are wiped on every resume, including a return from the phone step via the
        // back stack, so both PINs must be typed again. Focusing the first field lets its focus
        // listener show the keyboard.
        pinField.setText("");
        pinConfirmField.setText("");
        pinField.requestFocus();
        // The shared static form map is cleared here, so values kept by later steps are dropped
        // when the user comes back to this screen.
        PreferenceUtil.registrationFormMap.clear();
    }

    private TextView.OnEditorActionListener keyboardActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A null event means the action came from the soft keyboard's editor action rather
            // than a key event, so it proceeds; of a key event only the key-down proceeds.
            if ((event != null) && (event.getAction() != KeyEvent.ACTION_DOWN)) {
                // Key-up events are left unconsumed, so a hardware Enter runs openPhonePage once
                // per press and not twice.
                return false;
            }

            logger.debug("Done button");
            openPhonePage();
            return true;
        }
    };

    private View.OnKeyListener onSoftKeyboardDonePress = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            logger.debug("Key Code: " + keyCode);
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                    && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                hideSoftKeyboard();
            }

            return false;
        }
    };

    private View.OnClickListener nextObserver() {
        return (new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPhonePage();
            }
        });
    }

    public void openPhonePage() {
        logger.debug("Next button is pressed");

        // Next looks selected while checking; the failure path resets it in displayAlertDialog,
        // while on success it stays selected.
        nextButton.setSelected(true);
        pinCodeText = pinField.getText().toString();
        pinConfirmText = pinConfirmField.getText().toString();
        if (isValidPINCodes()) {
            // Disabled only on success, so a second tap cannot queue another transaction while the
            // replace is pending.
            nextButton.setClickable(false);
            hideSoftKeyboard();
            startPhoneFragment();
        }

    }

    protected void startPhoneFragment() {
        // The activity can be null once the fragment is detached; navigation is then skipped.
        if (getSherlockActivity() != null) {
            FragmentTransaction ft = getSherlockActivity()
                    .getSupportFragmentManager().beginTransaction();
            Fragment newFragment = new RegistrationPhoneFragment();
            bundle.putString("pin", pinCodeText);
            newFragment.setArguments(bundle);
            // Swaps the registration_activity container; because of addToBackStack, Back returns
            // here, and onResume then clears the fields.
            ft.replace(R.id.registration_activity, newFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            ft.addToBackStack(null);
            ft.commit();
            ActionBar actionBar = getSherlockActivity().getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Checks in order: first field empty, first field against the regex, then the confirmation
     * field against the regex and for equality. Focus moves to the field at fault before the
     * dialog opens. For example, "1234" and "1243", if the regex accepts both, give the mismatch
     * message with focus on the confirmation field. An empty first field gets the same length
     * message as a badly formatted one.
     */
    private boolean isValidPINCodes() {
        String pinCodesRegEx = (String) getText(R.string.regex_pin_code);
        String errorMessage = null;

        if (pinCodeText.length() > 0) {
            if ((PaymentUtil.isValidFormat(pinCodesRegEx, pinCodeText))) {
                // A confirmation entry that fails the format and one that simply differs both lead
                // to the same mismatch message.
                if ((PaymentUtil.isValidFormat(pinCodesRegEx, pinConfirmText))
                        && (pinCodeText.equals(pinConfirmText))) {
                    return true;
                } else {
                    logger.debug("PIN not matched");
                    pinConfirmField.requestFocus();
                    errorMessage = (String) getText(R.string.pin_selector_mismatch_error);
                    displayAlertDialog(errorLabel, errorMessage);
                }
            } else {
                logger.debug("PIN code in Invalid format");
                pinField.requestFocus();
                errorMessage = (String) getText(R.string.pin_length_error);
                displayAlertDialog(errorLabel, errorMessage);
            }
        } else {
            pinField.requestFocus();
            errorMessage = (String) getText(R.string.pin_length_error);
            displayAlertDialog(errorLabel, errorMessage);
        }
        return false;
    }
    
    private void displayAlertDialog(final String title, final String message) {
        // Activity.runOnUiThread runs the block at once when already on the UI thread, otherwise
        // it posts it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                nextButton.setSelected(false);
                nextButton.setClickable(true);
                showAlertDialog(title, message);
            }
        });
    }

    private void showAlertDialog(final String title, String errorMessage) {
        AlertDialog.Builder errorBox = new AlertDialog.Builder(getSherlockActivity());
        errorBox.setTitle(title);
        errorBox.setMessage(errorMessage);
        // Not cancelable, so only OK closes it; its listener adds nothing to the default
        // dismissal.
        errorBox.setCancelable(false);
        errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // A failure to show the dialog is logged as a warning instead of propagating.
        try {
            errorBox.show();
        } catch (Exception e) {
            logger.warn("Exception in showing dialog: " + e.getMessage());
        }
    }
    
    private void runOnUiThread(Runnable runnable) {
        // Requires the fragment to be attached, since the activity is dereferenced without a
        // check.
        getSherlockActivity().runOnUiThread(runnable);
    }

    public void hideSoftKeyboard() {
        // Flags 0 hide the keyboard even if it was shown explicitly; the confirmation field
        // supplies the window token.
        imm.hideSoftInputFromWindow(pinConfirmField.getApplicationWindowToken(),
                0);
    }
}
