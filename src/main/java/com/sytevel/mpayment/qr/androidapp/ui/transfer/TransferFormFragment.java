/*
 * Builds a peer-to-peer transfer form whose amount keyboard, limit labels and button state come
 * from the current payment account row, with the receiver taken from the arguments, the contact
 * picker or typing. The transfer button validates the phone, writes phone, amount, message and
 * decimals into the arguments bundle and asks the server to look up the receiver. A found receiver
 * is saved to the Receivers table and, if able to receive, the same bundle opens
 * TransferInvoiceFragment; otherwise a dialog offers to send a transfer notification, whose
 * success finishes the activity. Server errors hide the progress view, re-enable the button and
 * show an alert.
 */
package com.sytevel.mpayment.qr.androidapp.ui.transfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.common.StringUtils;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.components.AmountTextWatcher;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.LocaleFormatter;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the callback for both server calls, so lookup and notification results arrive through
 * the four interface methods below; the host activity must be a TransferActivity because the
 * progress view handling casts to it.
 */
public class TransferFormFragment extends SherlockFragment implements IServerConnection.LookupReceiverCallback, IServerConnection.CreateTransferNotificationCallback {

    private static final Logger logger = Logger.getLogger(TransferFormFragment.class);

    private static final int MAX_INPUT_DIGITS = 5;                // maximum number of digits in the amount

    private EditText receiverPhoneField;
    private TextView receiverNameField;
    private EditText amountField;
    private EditText messageField;

    private RelativeLayout formView;
    private ImageButton contactPickerButton;

    /**
     * Title used for the alerts shown after server errors.
     */
    private String errorLabelDefault;
    private SQLManager sqlManager;
    private InputMethodManager imm;
    private Button transferButton;

    /**
     * The fragment's arguments: read for a preset msisdn and receiver_name, then filled with the
     * transfer details and set as the arguments of TransferInvoiceFragment, so both fragments work
     * on this one Bundle.
     */
    private Bundle bundle;

    private IServerConnection connectionClient;

    private AmountTextWatcher amountTextWatcher;

    /**
     * Copied from the current payment account row in onCreateView; p2pDecimals selects the
     * keyboard and amount formatting, the min and max bound the amount when limits are shown, and
     * -1 in any of them, or an empty currency, hides the limit labels.
     */
    private int p2pDecimals;
    private double p2pTransferMinAmount;
    private double p2pTransferMaxAmount;
    private String currency;

    private TextView tvLimitPeriodValue;
    private TextView tvLimitTransferValueMin;
    private TextView tvLimitTransferValueMax;
    /**
     * Set by formLimitView: true when all limit labels could be built, making
     * checkTransactionMinMaxViolation validate against min and max; false falls back to requiring
     * an amount above zero.
     */
    private boolean ifMinMaxCheck;


    /**
     * Collects the services the form needs before any view exists; bundle is taken here so
     * onCreateView can read the preset receiver from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connectionClient = ConnectionClientFactory.getClient(getSherlockActivity().getApplicationContext());
        errorLabelDefault = getString(R.string.android_label_error);
        sqlManager = SQLManager.sharedManager(getSherlockActivity());
        imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        bundle = getArguments();
    }

    /**
     * Wires the form in a fixed order: the account row is read before the amount watcher is built
     * so its decimals are known, formLimitView runs before the cursor is closed because it reads
     * further columns, and the initial limit check runs last, after formLimitView has assigned the
     * limit TextViews and ifMinMaxCheck.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transfer_form_fragment,
                container, false);

        ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

        /**
         * EditText fields
         */
        formView = (RelativeLayout) view.findViewById(R.id.form_view);
        formView.clearFocus();
        receiverPhoneField = (EditText) view.findViewById(R.id.receiver_phone);
        receiverNameField = (TextView) view.findViewById(R.id.receiver_name);

        amountField = (EditText) view.findViewById(R.id.p2p_amount);

        messageField = (EditText) view.findViewById(R.id.p2p_message);

        Cursor cursor = sqlManager.getCurrentPaymentAccount();

        p2pDecimals = cursor.getInt(cursor.getColumnIndexOrThrow("p2pDecimals"));
        p2pTransferMinAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("p2pTransferMinAmount"));
        p2pTransferMaxAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("p2pTransferMaxAmount"));

        currency = cursor.getString(cursor.getColumnIndexOrThrow("currency"));

        logger.debug("P2P Decimal: " + p2pDecimals);
        logger.debug("p2pTransferMinAmount: " + p2pTransferMinAmount);
        logger.debug("p2pTransferMaxAmount: " + p2pTransferMaxAmount);

        // Zero or negative decimals give a digits-only keyboard; with, for example, p2pDecimals =
        // 2 the decimal flag is added so a separator key is offered.
        if (p2pDecimals <= 0) {
            amountField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            logger.debug("P2P Decimal keyboard: no .");
        } else {
            amountField.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            logger.debug("P2P Decimal keyboard: yes .");
        }

        // Subclassed so that every amount edit, after the watcher's own handling, re-runs the
        // limit check and updates the transfer button.
        amountTextWatcher = new AmountTextWatcher(amountField, p2pDecimals) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                checkTransactionMinMaxViolation();
            }
        };
        amountTextWatcher.setMaxInputLength(MAX_INPUT_DIGITS);
        amountField.addTextChangedListener(amountTextWatcher);

        // Long press is disabled, and taps and focus both move the caret to the position the
        // watcher computes for the current text, so the watcher rather than the tap point decides
        // where the caret lands.
        amountField.setLongClickable(false);
        amountField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amountField.setSelection(amountTextWatcher.getCursorPosition(amountField.getText().toString()));
            }
        });
        amountField.setOnFocusChangeListener(amountFocusChangeListener());

        //amount field end


        //form limit label
        formLimitView(view, cursor);
        // Closed only now because formLimitView still read p2pPeriodType and p2pPeriodMaxAmount
        // from this cursor.
        cursor.close();

        // Both keys come from the caller's arguments and either may be absent, which decides the
        // branches below.
        String receiverPhone = bundle.getString("msisdn");
        String receiverName = bundle.getString("receiver_name");

        logger.debug("Receiver name: " +receiverName);

        //Setting up Contact Picker Button
        contactPickerButton = (ImageButton)view.findViewById(R.id.button_contact_picker);
        contactPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchContactPicker(view);

            }
        });


        // A preset phone locks the field (no key listener, not focusable or clickable) and hides
        // the contact picker, so the receiver cannot be changed; otherwise the keyboard is shown
        // when the field gains focus.
        if (StringUtils.isSet(receiverPhone)) {
            receiverPhoneField.setText(receiverPhone);
            receiverPhoneField.setKeyListener(null);
            receiverPhoneField.setFocusable(false);
            receiverPhoneField.setClickable(false);
            contactPickerButton.setVisibility(View.GONE);

        } else {
            receiverPhoneField.setOnFocusChangeListener(phoneNumberFocusChangeListener());
        }

        // A preset name is shown as given; without one, phoneTextWatcher fills the name from
        // contacts on each phone edit, including the setText done after a contact pick.
        if(StringUtils.isSet(receiverName)){
            receiverNameField.setText(receiverName);
        } else {
            receiverPhoneField.addTextChangedListener(phoneTextWatcher);
        }

        /**
         * Transferring Message field view
         */
        messageField.setOnKeyListener(onSoftKeyboardDonePress);

        /**
         * Transfer Action Button
         */
        transferButton = (Button) view.findViewById(R.id.button_transfer);
        transferButton.setOnClickListener(transferButtonListener());

        //Initially, checking for min - max violation
        checkTransactionMinMaxViolation();
        return view;
    }

    /**
     * Sets the transfer button from the current amount. With limits shown, an amount outside [min,
     * max] turns both limit labels red and bold and disables the button; with min 1 and max 500,
     * amounts 0 and 600 disable it and 250 enables it. Without limits, only an amount above zero
     * enables it.
     */
    private void checkTransactionMinMaxViolation() {
        double amount = amountTextWatcher.getAmount();
        if(ifMinMaxCheck) {

            if (amount < p2pTransferMinAmount || amount > p2pTransferMaxAmount) {

                tvLimitTransferValueMin.setTextColor(getSherlockActivity().getResources().getColor(R.color.text_red));
                tvLimitTransferValueMin.setTypeface(null, Typeface.BOLD);
                tvLimitTransferValueMax.setTextColor(getSherlockActivity().getResources().getColor(R.color.text_red));
                tvLimitTransferValueMax.setTypeface(null, Typeface.BOLD);

                transferButton.setEnabled(false);

            } else {

                tvLimitTransferValueMin.setTextColor(getSherlockActivity().getResources().getColor(R.color.gray1));
                tvLimitTransferValueMin.setTypeface(null, Typeface.NORMAL);
                tvLimitTransferValueMax.setTextColor(getSherlockActivity().getResources().getColor(R.color.gray1));
                tvLimitTransferValueMax.setTypeface(null, Typeface.NORMAL);

                transferButton.setEnabled(true);
            }

        } else {

            if(amount > 0){
                transferButton.setEnabled(true);
            } else {
                transferButton.setEnabled(false);
            }
        }

    }

    /**
     * Builds the four limit strings and shows them only if none is empty and p2pDecimals is not
     * -1; otherwise all five limit views are hidden together, so this method never leaves part of
     * the limit block visible.
     */
    private void formLimitView(View view, Cursor cursor) {
        TextView tvLimitPeriodLabel = (TextView) view.findViewById(R.id.tv_limit_period_label);

        TextView tvLimittransferLabel = (TextView) view.findViewById(R.id.tv_limit_transfer_label);

        tvLimitPeriodValue = (TextView) view.findViewById(R.id.tv_limit_period_text);
        tvLimitTransferValueMin = (TextView) view.findViewById(R.id.tv_limit_transfer_text_min);
        tvLimitTransferValueMax = (TextView) view.findViewById(R.id.tv_limit_transfer_text_max);

        String tvPeriodValue = formLimitTVPeriodValue(cursor);
        String tvPeriodLabel = formLimitTVPeriodLabel(cursor);
        String tvTransferValueMin = formLimitTVTransferValueMin();
        String tvTransferValueMax = formLimitTVTransferValueMax();



        if(!tvPeriodValue.equals("") && !tvPeriodLabel.equals("") && !tvTransferValueMin.equals("") && !tvTransferValueMax.equals("") && p2pDecimals != -1 ){
            tvLimitPeriodLabel.setText(tvPeriodLabel);
            tvLimitPeriodValue.setText(tvPeriodValue);
            tvLimitTransferValueMin.setText(tvTransferValueMin);
            tvLimitTransferValueMax.setText(tvTransferValueMax);
            tvLimittransferLabel.setText(formLimitTVTransferLabel());
            ifMinMaxCheck = true;
        } else {
            tvLimitPeriodLabel.setVisibility(View.GONE);
            tvLimitPeriodValue.setVisibility(View.GONE);
            tvLimitTransferValueMin.setVisibility(View.GONE);
            tvLimitTransferValueMax.setVisibility(View.GONE);
            tvLimittransferLabel.setVisibility(View.GONE);
            ifMinMaxCheck = false;
        }

    }

    /**
     * Joins the period-type prefix, the period name and the label end; an empty or unknown
     * p2pPeriodType yields "", which hides the limit block.
     */
    private String formLimitTVPeriodLabel(Cursor cursor) {
        String periodType = cursor.getString(cursor.getColumnIndexOrThrow("p2pPeriodType"));
        String period = getPeriodName(periodType);
        if(period == null){
            return "";
        }
        String labelEnd = getSherlockActivity().getResources().getString(R.string.p2p_period_label_end);
        StringBuilder res = new StringBuilder(getSherlockActivity().getResources().getString(R.string.p2p_period_type_label));
        return res.append(period).append(labelEnd).toString();

    }

    /**
     * Maps a period type code to its display name through two resource arrays read as parallel
     * lists: the index matched in period_types picks the entry at the same index in periods.
     * Returns null for an empty code or when nothing matches.
     */
    private String getPeriodName(String periodType) {

        if(periodType.equals("")){
            return null;
        }
        String[] periodTypes = getSherlockActivity().getResources().getStringArray(R.array.period_types);
        String[] periods = getSherlockActivity().getResources().getStringArray(R.array.periods);

        for(int i = 0; i < periodTypes.length; i++){
            if(periodType.equals(periodTypes[i])){
                return periods[i];
            }
        }

        return null;
    }

    private String formLimitTVTransferLabel() {
        String labelEnd = getSherlockActivity().getResources().getString(R.string.p2p_transfer_label_end);
        StringBuilder res = new StringBuilder(getSherlockActivity().getResources().getString(R.string.p2p_transfer_label));
        return res.append(labelEnd).toString();

    }

    /**
     * Prefix plus the period maximum formatted with p2pDecimals; empty when currency is empty or
     * p2pPeriodMaxAmount is -1. The currency is only checked here and is not part of the text.
     */
    private String formLimitTVPeriodValue(Cursor cursor) {
        double periodMaxValue = cursor.getDouble(cursor.getColumnIndexOrThrow("p2pPeriodMaxAmount"));
        if(!currency.equals("") && periodMaxValue != -1) {
            String formattedAmount= LocaleFormatter.getInstance().formatDisplayAmount(periodMaxValue, p2pDecimals);
            StringBuilder res = new StringBuilder(getSherlockActivity().getResources().getString(R.string.p2p_period_max));
            return res.append(formattedAmount).toString();
        }

        return "";
    }

    /**
     * Same pattern for the per-transfer minimum: a -1 amount or an empty currency yields "", which
     * hides the limit block.
     */
    private String formLimitTVTransferValueMin() {
        if(p2pTransferMinAmount != -1 && !currency.equals("")) {
            String formattedMinValue = LocaleFormatter.getInstance().formatDisplayAmount(p2pTransferMinAmount, p2pDecimals);

            StringBuilder res = new StringBuilder(getSherlockActivity().getResources().getString(R.string.p2p_transfer_min));

            return res.append(formattedMinValue).toString();
        }

        return "";
    }

    /**
     * Same pattern for the per-transfer maximum, with the same -1 and empty-currency rule.
     */
    private String formLimitTVTransferValueMax() {
        if(p2pTransferMaxAmount != -1 && !currency.equals("")) {
            String formattedMaxValue = LocaleFormatter.getInstance().formatDisplayAmount(p2pTransferMaxAmount, p2pDecimals);

            StringBuilder res = new StringBuilder(getSherlockActivity().getResources().getString(R.string.p2p_transfer_max));
            return res.append(formattedMaxValue).toString();
        }

        return "";
    }

    /**
     * Clearing focus inside the form and then requesting it on the amount field makes the amount
     * field gain focus anew, which runs amountFocusChangeListener to place the caret and open the
     * keyboard.
     */
    public void onResume() {
        super.onResume();
        formView.clearFocus();
        amountField.requestFocus();
    }

    /**
     * Only the phone is validated here; the amount is not re-checked and the listener relies on
     * the button's enabled state. The details are put into bundle before the lookup so they are
     * ready when onLookupDone opens the invoice page.
     */
    private View.OnClickListener transferButtonListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (areAllFieldsValid()) {

                    hideSoftKeyboard();
                    String receiverPhone = receiverPhoneField.getText().toString();
                    // The amount is requested formatted for Locale.ENGLISH, not the device locale,
                    // before being stored under AMOUNT_KEY.
                    String amount = amountTextWatcher.getFormatedAmount(Locale.ENGLISH);
                    logger.debug("Final Amount: " + amount);
                    String message = messageField.getText().toString();

                    bundle.putString(PaymentUtil.PaymentConfig.RECEIVER_PHONE_KEY, receiverPhone);
                    bundle.putString(PaymentUtil.PaymentConfig.AMOUNT_KEY, amount);
                    bundle.putString(PaymentUtil.PaymentConfig.TRANSFER_MESSAGE_KEY, message);
                    bundle.putInt(PaymentUtil.PaymentConfig.P2P_DECIMALS_KEY, p2pDecimals);

                    callServerToLookupReceiver(receiverPhone);
                }
            }
        };
    }

    /**
     * Opens the keyboard when the editable phone field gains focus; attached only when no phone
     * was preset.
     */
    public View.OnFocusChangeListener phoneNumberFocusChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && imm != null) {
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };
    }

    /**
     * On focus, the caret is moved to the watcher's position before the keyboard is shown; when no
     * InputMethodManager was obtained neither step happens.
     */
    public View.OnFocusChangeListener amountFocusChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && imm != null) {
                    amountField.setSelection(amountTextWatcher.getCursorPosition(amountField.getText().toString()));

                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };
    }

    /**
     * Attached only when no receiver name was preset. Each non-empty edit replaces the name field
     * with the contacts display name for the typed number, or "" when no contact matches; clearing
     * the phone leaves the previous name in place.
     */
    private TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String phone = editable.toString();
            logger.debug("phone: " + phone);
            if (phone.length() > 0) {
                String name = getContactDisplayNameByNumber(phone);
                receiverNameField.setText(name);
                logger.debug(name);
            }
        }
    };


    /**
     * isValidPhone shows its own alert and moves focus, so this method only has to return its
     * result.
     */
    private boolean areAllFieldsValid() {
        //valid form
        // check phone
        if (!isValidPhone(receiverPhoneField.getText().toString())) {
            return false;
        }

        return true;
    }

    /**
     * Accepts 10 to 20 characters drawn from digits, plus, space, hyphen and parentheses: "+1
     * (555) 123-4567" has 17 allowed characters and passes, while "12345" is too short. On failure
     * the phone field takes focus and an invalid-phone alert is shown.
     */
    protected boolean isValidPhone(String text) {
        // Regular Expression to check
        if (text.length() > 0 && text.matches("[0-9\\+ \\-\\(\\)]{10,20}")) {
            return true;
        }

        receiverPhoneField.requestFocus();
        showAlertDialog((String) getText(R.string.invalid_phone_desc), (String) getText(R.string.android_invalid_phone_sugg));
        return false;
    }

    /**
     * Hides the keyboard on Enter in the message field; returning false lets the event continue to
     * the field's normal handling. Both the key-down and key-up of Enter match, so hiding can run
     * twice per press.
     */
    private View.OnKeyListener onSoftKeyboardDonePress = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode,
                             KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                hideSoftKeyboard();
            }
            return false;
        }
    };

    /**
     * The message field's window token identifies the whole window, so this hides the keyboard
     * whichever field has focus.
     */
    private void hideSoftKeyboard() {
        imm.hideSoftInputFromWindow(messageField.getApplicationWindowToken(), 0);
    }

    /**
     * Starts the system contact picker; the chosen contact URI returns through onActivityResult
     * under CONTACT_PICKER_REQ_ID and is resolved by setContactOnReceiverField.
     */
    public void launchContactPicker(View view){
        @SuppressWarnings("deprecation")
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);

        startActivityForResult(intent, PaymentUtil.RequestStatusCode.CONTACT_PICKER_REQ_ID);
    }

    /**
     * Resolves the picked contact to phone numbers: the contact row gives its id and
     * HAS_PHONE_NUMBER, then the Phone table is queried by CONTACT_ID. Each number becomes a
     * one-entry map from number to type label, so a repeated number stays a separate entry. Two or
     * more numbers open a chooser, exactly one is set directly, none clears phone and name and
     * shows a toast. A null intent or URI does nothing.
     */
    private void setContactOnReceiverField(Intent intent, final EditText editText){

        final List<Map<String, String>> allNumbers = new ArrayList<Map<String, String>>();
        ContentResolver contentResolver = getSherlockActivity().getContentResolver();

        if (intent != null) {
            final Uri contactData = intent.getData();

            if (contactData != null) {
                Cursor cursor = null;
                try {
                    cursor = contentResolver.query(contactData, null, null, null, null);
                    while (cursor.moveToNext()) {
                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                        // HAS_PHONE_NUMBER is read as a string and parsed; a value of 0 skips the
                        // Phone query for that contact row.
                        int phoneNumbers = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                        if (phoneNumbers > 0) {
                            Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);

                            while (phoneCursor.moveToNext()) {
                                String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                int phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                String phoneLabel = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                                CharSequence phoneItemType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getSherlockActivity().getResources(), phoneType, phoneLabel);

                                logger.debug("Phone Item Type: " + phoneItemType + ", PhoneLabel: " + phoneLabel + ", type: " + phoneType);

                                Map<String, String> number = new HashMap<String, String>();

                                number.put(phoneNumber, phoneItemType.toString());

                                allNumbers.add(number);
                            }

                            phoneCursor.close();
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Items read "Type: number", for example "Mobile: 555-1234"; on choice, the part
                // after ": " is taken and hyphens removed, so the field receives "5551234".
                if (allNumbers.size() > 1) {

                    final String separator = ": ";

                    final List<String> phoneItems = new ArrayList<String>();
                    for (Map<String, String> number : allNumbers) {
                        for (Map.Entry<String, String> entry : number.entrySet()) {
                            String phone = entry.getKey();
                            String type = entry.getValue();
                            phoneItems.add(type + separator + phone);
                        }
                    }

                    // Each map holds one entry, so the item list has as many entries as allNumbers
                    // and the array sized from it is filled exactly.
                    final CharSequence[] finalItems = phoneItems.toArray(new String[allNumbers.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());

                    builder.setItems(finalItems, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int item) {
                            String selectedNumber = finalItems[item].toString();
                            selectedNumber = selectedNumber.split(separator)[1];
                            selectedNumber  = selectedNumber.replace("-", "");
                            editText.setText(selectedNumber);
                        }

                    });

                    AlertDialog alert = builder.create();

                    alert.show();

                } else if (allNumbers.size() == 1) {
                    // A single number is passed through PaymentUtil.removeNonDigits, whereas the
                    // chooser path only removes hyphens.
                    Map<String, String> number = allNumbers.get(0);
                    for (Map.Entry<String, String> entry : number.entrySet()) {
                        String phone = entry.getKey();
                        editText.setText(PaymentUtil.removeNonDigits(phone));
                    }
                } else {
                    // With no number, both phone and name are cleared so the previous receiver
                    // does not remain, and a centered toast explains the empty field.
                    editText.setText("");
                    receiverNameField.setText("");
                    Toast toast = Toast.makeText(getSherlockActivity(), getString(R.string.android_msg_no_phone_number), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }


            }
        }
    }

    /**
     * Only a contact-picker result with RESULT_OK changes the form; a cancelled pick leaves the
     * phone field as it was. Setting the phone text also triggers phoneTextWatcher when it is
     * attached.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (isContactPickerRequest(requestCode)) {
            if (resultCode == Activity.RESULT_OK){
                setContactOnReceiverField(data, receiverPhoneField);
            }
        } else if (isTransferStartReqeust(requestCode)) {
            if (isTransferCompletedResponse(resultCode)) {
            }
        }
    }

    /**
     * Shows the activity's progress view before the lookup; it is hidden again in onLookupDone or
     * onLookupError, which receive the result because this fragment is passed as the callback.
     */
    private void callServerToLookupReceiver(String receiverPhone) {
        ((TransferActivity) getSherlockActivity()).showProgressView();
        connectionClient.lookupReceiver(receiverPhone, getSherlockActivity().getApplicationContext(), this);
    }

    /**
     * This and the two predicates below compare request and result codes with
     * PaymentUtil.RequestStatusCode constants for onActivityResult.
     */
    protected static boolean isTransferCompletedResponse(int resultCode) {
        return resultCode == PaymentUtil.RequestStatusCode.P2P_DONE_REQ_ID;
    }

    protected static boolean isTransferStartReqeust(int requestCode) {
        return requestCode == PaymentUtil.RequestStatusCode.P2P_START_REQ_ID;
    }

    protected static boolean isContactPickerRequest(int requestCode) {
        return requestCode == PaymentUtil.RequestStatusCode.CONTACT_PICKER_REQ_ID;
    }

    /**
     * Ignores the result once the fragment is no longer in use. The receiver is saved under the
     * phone text as typed, preferring the server's name and falling back to the name shown in the
     * form; for example, an empty server name with a contact name on screen saves the contact
     * name.
     */
    @Override
    public void onLookupDone(final PaymentBrokerPayerMessages.LookupReceiverResponse response) {
        logger.error("Lookup done: " + response.toString());
        if (!AndroidUtils.isSherlockFragmentInUse(TransferFormFragment.this)) {
            return;
        }
        ((TransferActivity) getSherlockActivity()).hideProgressView();

        String receiverPhone = receiverPhoneField.getText().toString();
        String receiverNameInResponse = response.getReceiverName();
        String receiverNameInContacts = receiverNameField.getText().toString();

        String receiverNameToSave = "";

        //Check response name first, if that is empty, look for the contact name
        if(receiverNameInResponse != null && !receiverNameInResponse.equals("")){
            receiverNameToSave = receiverNameInResponse;
        } else {
            receiverNameToSave = receiverNameInContacts;
        }

        ContentValues cv = new ContentValues();
        cv.put("msisdn", receiverPhone);
        cv.put("receiver_name", receiverNameToSave);
        cv.put("timestamp", System.currentTimeMillis());
        String[] whereArgs = new String[] { receiverPhone };
        // The where clause matches the row whose msisdn equals this exact phone text, and the
        // timestamp records this lookup.
        sqlManager.insertOrUpdate("Receivers", cv, "msisdn=?", whereArgs);

        boolean canReceiveTransfers = response.getCanReceiveTransfers();

        // Only the server's name goes into RECEIVER_NAME_KEY, not the fallback name, and the page
        // switch is posted to the UI thread because it runs a fragment transaction and changes the
        // action bar.
        if (canReceiveTransfers) {
            logger.debug(receiverNameInResponse + " " + receiverPhone);

            bundle.putString(PaymentUtil.PaymentConfig.RECEIVER_NAME_KEY, receiverNameInResponse);

            getSherlockActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startTransferInvoicePage();
                }
            });

        } else {
            // A receiver who cannot receive transfers gets the notify dialog, whose positive
            // button saves the receiver and sends a notification instead of a transfer.
            int notificationText = R.string.msg_receiver_not_having_receiving_account;
            int approveButtonText = R.string.button_notify;

            showNotificationDialog(getString(notificationText), getString(approveButtonText));
        }

    }

    /**
     * All view work is posted to the UI thread and the button is re-enabled in each case.
     * ReceiverNotFound offers invite-and-notify, a connection failure shows a generated network
     * message, and any other code shows the server's message.
     */
    @Override
    public void onLookupError(final int errorCode, final String errorMessage) {
        logger.debug("Lookup Error with message: " + errorMessage);
        if (!AndroidUtils.isSherlockFragmentInUse(TransferFormFragment.this)) {
            return;
        }


        Runnable r = new Runnable() {
            @Override
            public void run() {
                ((TransferActivity) getSherlockActivity()).hideProgressView();
                transferButton.setEnabled(true);

                if (errorCode == PaymentBrokerPayerMessages.PayerResponse.ResultCode.ReceiverNotFound.getNumber()) {

                    String notificationText = getString(R.string.msg_receiver_not_found);
                    String approveButtonText = getString(R.string.button_invite_and_notify);

                    showNotificationDialog(notificationText, approveButtonText);

                } else if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR) {
                    showAlertDialog(errorLabelDefault, PaymentUtil.generateNetworkErrorMessage(getSherlockActivity()));
                } else {
                    showAlertDialog(errorLabelDefault, errorMessage);
                }

            }
        };
        getSherlockActivity().runOnUiThread(r);

    }

    /**
     * Replaces this form inside R.id.transfer_activity with the invoice fragment, handing it the
     * filled bundle as arguments; adding the transaction to the back stack lets Back return to
     * this form.
     */
    public void startTransferInvoicePage() {
        FragmentManager mgr = getSherlockActivity().getSupportFragmentManager();
        FragmentTransaction ft = mgr.beginTransaction();
        TransferInvoiceFragment newFragment = new TransferInvoiceFragment();
        newFragment.setArguments(bundle);
        ft.replace(R.id.transfer_activity, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(null);
        ft.commit();

        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setTitle(R.string.android_confirmation);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    /**
     * Looks up the display name through the PhoneLookup filter URI with the number URL-encoded;
     * only the first matching row is used, and "" is returned for an empty number, a null cursor
     * or no match. The cursor is closed in finally whenever one was returned.
     */
    public String getContactDisplayNameByNumber(String number) {
        String name = "";
        if(number.length() > 0) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            ContentResolver contentResolver = getSherlockActivity().getContentResolver();
            Cursor contactLookup = contentResolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            try {
                if (contactLookup != null && contactLookup.getCount() > 0) {
                    contactLookup.moveToNext();
                    name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

                }
            } finally {
                if (contactLookup != null) {
                    contactLookup.close();
                }
            }
        }

        return name;
    }

    /**
     * Posts a non-cancelable dialog to the UI thread, so callers need not be on it. Approving
     * saves the receiver and requests a transfer notification with the current phone and message;
     * the negative button only dismisses. A failure to show the dialog is logged rather than
     * thrown.
     */
    public void showNotificationDialog(final String errorMessage,
                                       final String approveButtonText) {

        getSherlockActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                builder.create();
                builder.setMessage(errorMessage);
                builder.setCancelable(false);
                builder.setPositiveButton(approveButtonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                saveReceiver();
                                callServerToCreateNotification(receiverPhoneField.getText().toString(), messageField.getText().toString());
                            }
                        });

                String cancelButtonText = getString(R.string.cancel_button_title);
                builder.setNegativeButton(cancelButtonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });

                try {
                    builder.show();
                }catch (Exception e){
                    logger.warn("Exception in showing dialog: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Shows the progress view and sends the notification request with null as the third argument;
     * the outcome arrives in onTransferNotificationDone or onTransferNotificationFailed.
     */
    public void callServerToCreateNotification(String phone, String message) {
        logger.debug("Phone: " + phone + "Message: " + message);
        ((TransferActivity)getSherlockActivity()).showProgressView();

        connectionClient.createTransferNotification(phone, message, null, getSherlockActivity().getApplicationContext(), this);

    }


    /**
     * A successful notification ends the whole transfer activity, unless the fragment is no longer
     * in use.
     */
    @Override
    public void onTransferNotificationDone(PaymentBrokerPayerMessages.CreateTransferNotificationResponse response) {
        if (!AndroidUtils.isSherlockFragmentInUse(TransferFormFragment.this)) {
            return;
        }

        getSherlockActivity().finish();

    }

    /**
     * Mirrors onLookupError without the receiver-not-found case: progress hidden, button
     * re-enabled and a network or server message shown, all on the UI thread.
     */
    @Override
    public void onTransferNotificationFailed(final int errorCode, final String errorMessage) {
        if (!AndroidUtils.isSherlockFragmentInUse(TransferFormFragment.this)) {
            return;
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                ((TransferActivity) getSherlockActivity()).hideProgressView();
                transferButton.setEnabled(true);
                if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR) {
                    showAlertDialog(errorLabelDefault, PaymentUtil.generateNetworkErrorMessage(getSherlockActivity()));
                } else {
                    showAlertDialog(errorLabelDefault, errorMessage);
                }
            }
        };
        getSherlockActivity().runOnUiThread(r);

    }

    /**
     * Unlike onLookupDone, stores the phone after CommonUtil.formatPhoneNumber and matches the
     * existing row by that formatted value, taking the name exactly as the name field shows it.
     */
    public void saveReceiver(){
        ContentValues cv = new ContentValues();
        String receiverPhone = receiverPhoneField.getText().toString();
        String formattedPhone = CommonUtil.formatPhoneNumber(receiverPhone, getSherlockActivity().getApplicationContext());
        String receiverNameInContacts = receiverNameField.getText().toString();
        logger.debug("Contact Name: " + receiverNameInContacts);
        if(receiverNameInContacts != null){
            cv.put("receiver_name", receiverNameInContacts);
        }
        cv.put("msisdn", formattedPhone);
        cv.put("timestamp", System.currentTimeMillis());
        String[] whereArgs = new String[]{formattedPhone};

        sqlManager.insertOrUpdate("Receivers", cv, "msisdn=?", whereArgs);
    }


    /**
     * Posts a non-cancelable alert with a single OK button to the UI thread; display failures are
     * logged rather than thrown, like in showNotificationDialog.
     */
    @SuppressWarnings("deprecation")
    public void showAlertDialog(final String title, final String errorMessage) {

        getSherlockActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder errorBox = new AlertDialog.Builder(getSherlockActivity());
                errorBox.setTitle(title);
                errorBox.setCancelable(false);
                errorBox.setMessage(errorMessage);

                errorBox.setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });

                try {
                    errorBox.show();
                }catch (Exception e){
                    logger.warn("Exception in showing dialog: " + e.getMessage());
                }
            }
        });
    }

}
