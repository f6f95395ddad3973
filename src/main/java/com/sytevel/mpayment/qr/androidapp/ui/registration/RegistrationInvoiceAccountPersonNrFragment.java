/*
 * Asks for a personal identity number and, once it passes validation, opens the invoice account
 * choice list activity with the number and the isDirect flag from this fragment's arguments. The
 * Next button and the keyboard's Done/Enter both lead into startInvoiceAccountChoiceListActivity.
 * onCreate has to run before the views exist, because it sets the input method manager that the
 * focus listener uses. Invalid input shows a dialog that cannot be cancelled and puts focus back
 * on the field so the user can correct it.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;

/**
 * A fragment which asks for personnummer.
 */
public class RegistrationInvoiceAccountPersonNrFragment extends SherlockFragment {

    private static final Logger logger = Logger.getLogger(RegistrationInvoiceAccountPersonNrFragment.class);
    private Button nextButton;
    private Bundle bundle;
    private boolean isDirect;
    private EditText personNoField;
    private InputMethodManager imm;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getArguments();
        // getArguments() must return a bundle here or this line throws. A missing "isDirect" key
        // counts as false, and the value is forwarded unchanged to the next activity.
        isDirect = bundle.getBoolean("isDirect", false);
        imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.registration_personnr_fragment, container, false);
        ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
        nextButton = (Button) view.findViewById(R.id.button_continue);
        nextButton.setOnClickListener(nextObserver());
        personNoField = (EditText) view.findViewById(R.id.person_no_field);
        personNoField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard opens whenever the field gains focus, including when focus is
                // requested again after a failed validation.
                if (hasFocus && imm != null)
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        personNoField.setOnEditorActionListener(keyboardActionListener);
        return view;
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
            // A null event comes from an IME action such as Done and proceeds, as does the key-down
            // of Enter; other key events return false so the default key handling runs.
            if((event != null) && (event.getAction() != KeyEvent.ACTION_DOWN))
                return false;
            logger.debug("Done button");
            startInvoiceAccountChoiceListActivity();
            return true;
        }
    };

    /**
     * Cancel input keyboard.
     */
    public void hideSoftKeyboard() {
        // Uses the window token of the number field, so it requires onCreateView to have run
        // first.
        imm.hideSoftInputFromWindow(personNoField.getApplicationWindowToken(), 0);
    }

    private View.OnClickListener nextObserver() {
        return new View.OnClickListener() {

            public void onClick(View v) {
                startInvoiceAccountChoiceListActivity();
            }
        };
    }

    /**
     * Validates personnummer
     */
    protected boolean isValidPersonNo(String text) {
        // On failure the dialog is only posted to the UI thread, so false is returned before the
        // dialog appears.
        if (CommonUtil.validateSwedishPersonalNumber(text)) {
            return true;
        }
        displayAlertDialog((String) getText(R.string.invalid_person_no_desc), (String) getText(R.string.invalid_person_no_sugg));
        return false;
    }


    private void displayAlertDialog(final String title, final String message) {
        // Posted through runOnUiThread so callers on any thread can use it. The Next button's
        // selected and clickable state is reset before the dialog shows.
        getSherlockActivity().runOnUiThread(new Runnable() {
            public void run() {
                nextButton.setSelected(false);
                nextButton.setClickable(true);
                showAlertDialog(title, message);
            }
        });
    }

    /**
     * Show alert dialog
     * @param title
     * @param message
     */
    private void showAlertDialog(String title, String message) {
        android.app.AlertDialog.Builder errorBox = new AlertDialog.Builder(getSherlockActivity());
        errorBox.setTitle(title);
        errorBox.setMessage(message);
        // Not cancellable, so only the OK button closes it, and OK does nothing besides
        // dismissing.
        errorBox.setCancelable(false);
        // OK button
        errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                // do nothing
            }
        });
        // A failure to show the dialog is logged as a warning and swallowed, so validation still
        // returns false normally.
        try {
            errorBox.show();
        } catch (Exception e) {
            logger.warn("Exception in showing dialog: " + e.getMessage());
        }
    }


    /**
     * Validates the personnummer and opens the invoice account choice list (when click Next Button).
     */
    protected void startInvoiceAccountChoiceListActivity() {

        String personNo = personNoField.getText().toString();
        // Only a valid number goes on: the keyboard is hidden and the number is passed under
        // "personNo" along with "isDirect".
        if(isValidPersonNo(personNo)) {
            hideSoftKeyboard();
            Intent intent = new Intent(getSherlockActivity(), RegistrationInvoiceAccountChoiceListActivity.class);
            intent.putExtra("isDirect", isDirect);
            intent.putExtra("personNo", personNo);
            startActivity(intent);
        } else {
            // Clearing focus and then requesting it gives the field a fresh focus change. That
            // fires the focus listener again and reopens the keyboard, which requestFocus alone
            // would not do on a field that already has focus.
            personNoField.clearFocus();
            personNoField.requestFocus();
        }
    }
}
