/*
 * Shows a transfer summary (formatted amount, recipient and optional message) as an HTML page in a
 * WebView, then on confirmation asks for a PIN and sends the transfer through IServerConnection.
 * onCreate copies the fragment arguments into fields, onCreateView builds the page into
 * targetHtml, and onActivityCreated loads it, so the view must be built before the load. The Next
 * button opens a SeamlessPinDialog whose callback either submits the transfer or re-enables the
 * button. The server answers through onTransferDone or onTransferError. On success the receipt is
 * stored, reference, receipt URI, date and offers are added to the shared argument bundle, and
 * this fragment is replaced by TransferConfirmationFragment; the host activity must be a
 * TransferActivity.
 */
package com.sytevel.mpayment.qr.androidapp.ui.transfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.OfferObject;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.account.AccountManagerActivity;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.BalanceOverlayView;
import com.sytevel.mpayment.qr.androidapp.ui.components.dialog.SeamlessPinDialog;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.LocaleFormatter;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TransferInvoiceFragment extends SherlockFragment implements IServerConnection.TransferCallback {

    private static final Logger logger = Logger.getLogger(TransferInvoiceFragment.class);

    /**
     * Holds the object returned by getArguments, not a copy. Later puts in onTransferDone and
     * startTransferConfirmationFragment add keys to it, and the same bundle becomes the
     * confirmation fragment's arguments.
     */
    private Bundle bundle;

    private Button nextButton;
    private Button cancelButton;
    private String targetHtml;
    private WebView invoiceWebview;
    private BalanceOverlayView balanceOverlayView;
    /**
     * Starts as plain text but is switched to "text/html" in onCreateView before onActivityCreated
     * passes it to the WebView.
     */
    private String mimeType = "text/plain";
    private final String encoding = "UTF-8";
    private String amount;
    private int p2pDecimals;
    private String errorLabel;
    private String receiverPhone;
    private String receiverMessage;
    /**
     * Obtained from the factory with the application context, and used once per PIN submission in
     * callServerToTransfer.
     */
    private IServerConnection connectionClient;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bundle = getArguments();
        context = getSherlockActivity();
        connectionClient = ConnectionClientFactory.getClient(context.getApplicationContext());

        // Receiver phone and message are kept in fields because callServerToTransfer sends them to
        // the server; onCreateView reads its own local copies only for display.
        receiverPhone = bundle.getString(PaymentUtil.PaymentConfig.RECEIVER_PHONE_KEY);
        receiverMessage = bundle.getString(PaymentUtil.PaymentConfig.TRANSFER_MESSAGE_KEY);

        amount = bundle.getString(PaymentUtil.PaymentConfig.AMOUNT_KEY);
        // Bundle.getInt returns 0 when the key is absent, which callServerToTransfer treats as
        // "use 2 decimals".
        p2pDecimals = bundle.getInt(PaymentUtil.PaymentConfig.P2P_DECIMALS_KEY);
        // Any TARGET_HTML_KEY value read here is overwritten by the page built in onCreateView.
        targetHtml = bundle.getString(PaymentUtil.PaymentConfig.TARGET_HTML_KEY);

        errorLabel = (String) getText(R.string.android_label_error);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transfer_invoice_fragment, container, false);
        ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

        invoiceWebview = (WebView) view.findViewById(R.id.invoice_webview);
        invoiceWebview.setBackgroundColor(Color.TRANSPARENT);

        balanceOverlayView = (BalanceOverlayView) view.findViewById(R.id.balance_view);
        // The balance is shown but disabled while the view is created; onResume refreshes it and
        // makes it clickable again.
        balanceOverlayView.setBalance();
        balanceOverlayView.setEnabled(false);
        nextButton = (Button) view.findViewById(R.id.button_transfer);
        nextButton.setOnClickListener(nextButtonListener());
        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(cancelButtonListener());
        amount = bundle.getString(PaymentUtil.PaymentConfig.AMOUNT_KEY);
        String receiverName =  bundle.getString(PaymentUtil.PaymentConfig.RECEIVER_NAME_KEY);
        // This local shadows the receiverPhone field with the same bundle value.
        String receiverPhone =  bundle.getString(PaymentUtil.PaymentConfig.RECEIVER_PHONE_KEY);
        String message = bundle.getString(PaymentUtil.PaymentConfig.TRANSFER_MESSAGE_KEY);

        mimeType = "text/html";


        // Builds one HTML string: a style block for the body, headings, amount, receiver and
        // message, then a body with a heading, the styled amount, the recipient and an optional
        // message.
        StringBuffer sb = new StringBuffer();
        sb.append("<html>");
        sb.append("<head> ");
        sb.append("<style>");
        sb.append("body { ");
        sb.append("font-family: HermesThin;");
        sb.append("color: #333333;");
        sb.append("word-wrap: break-word;");
        sb.append("background-color: %;");
        sb.append("padding: 20pt 16pt 0pt;");
        sb.append("margin: 0; }");

        sb.append(".heading { ");
        sb.append(" color: #717272; ");
        sb.append("font-size: 20pt;");
        sb.append(" } ");

        sb.append(" .amount {");
        sb.append("font-size: 40pt; ");
        sb.append("padding-bottom: 6pt;");
        sb.append("} ");

        sb.append(".currency { ");
        sb.append("font-size: 20pt;");
        sb.append(" } ");
        sb.append(".receiver { ");
        sb.append("font-size: 12pt;");
        sb.append("font-weight:bold;");
        sb.append("padding-top: 10pt; ");
        sb.append("font-family: HermesFB-Regular;");
        sb.append(" } ");

        sb.append(".message { ");
        sb.append("font-size: 13pt; ");
        sb.append("color: #717272; ");
        sb.append(" font-family: HermesFB-Regular;  ");
        sb.append("padding-top: 10pt; ");
        sb.append("border-top: 1pt solid #dddddd; ");
        sb.append("margin-top: 13pt; ");
        sb.append("} ");
        sb.append(" </style>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append(" <div class=heading>").append(getString(R.string.android_button_transfer));
        sb.append("</div> ");

        logger.debug("Amount: " + amount);
        // The formatter's output is appended without escaping, so its styling markup is inserted
        // as HTML.
        sb.append(LocaleFormatter.getInstance().formatDisplayAmountWithStyling(amount));

        sb.append(" <div class=heading>").append(getString(R.string.p2p_recipient_label));
        sb.append("</div> ");
        sb.append("<div class=receiver>");
        // The name is shown only when non-empty and is followed by ", ", e.g. name "Ann" and phone
        // "555" give "Ann, 555".
        if (receiverName != null && receiverName.length() > 0) {
            // htmlEncode escapes characters such as < and & so a user-supplied name, phone or
            // message renders as text and not as markup.
            sb.append(TextUtils.htmlEncode(receiverName)).append(", ");
        }
        if (receiverPhone != null) {
            sb.append(TextUtils.htmlEncode(receiverPhone));
        } else {
            sb.append(receiverPhone);
        }
        sb.append("</div>");
        // The message block, with its top border, appears only when a message was passed.
        if (message != null) {
            sb.append(" <div class=message>").append(TextUtils.htmlEncode(message));
            sb.append("</div>");
        }
        targetHtml = sb.toString();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String url = CommonUtil.getFullUrl(getSherlockActivity(), "", true);
        logger.debug("url: " + url);
        // The base URL from CommonUtil.getFullUrl is what relative references in the page resolve
        // against; the empty history URL is passed as the last argument.
        invoiceWebview.loadDataWithBaseURL(url, targetHtml, mimeType, encoding, "");
    }

    @Override
    public void onResume() {
        super.onResume();
        balanceOverlayView.setBalance();
        // Re-enables clicks on the balance view each time the fragment becomes visible again.
        balanceOverlayView.setClickable(true);
    }

    private View.OnClickListener nextButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTransferPinFragment();
            }
        };
    }

    private final View.OnClickListener balanceClickListener =
            new View.OnClickListener() {
                public void onClick(View view) {
                    logger.debug("OnClick: " + view);
                    balanceOverlayView.setClickable(false);

                    Context context = view.getContext();
                    Intent intent = new Intent(context, AccountManagerActivity.class);
                    context.startActivity(intent);
                }
            };

    private View.OnClickListener cancelButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButton.setSelected(true);
                getSherlockActivity().onBackPressed();
            }
        };
    }

    public void startTransferPinFragment() {
        // Disabling Next stops a second PIN dialog from opening; the PIN callback re-enables it on
        // cancel, and the transfer callbacks re-enable it on success or error.
        nextButton.setEnabled(false);
        SeamlessPinDialog pinDialog = new SeamlessPinDialog(getSherlockActivity(), pinCallback);
        pinDialog.show();
    }

    SeamlessPinDialog.PinResultCallback pinCallback = new SeamlessPinDialog.PinResultCallback()  {
        @Override
        public void onPinResult(boolean cancelled, String pin) {
            // A null PIN is handled the same way as a cancelled dialog: no request is sent and
            // Next is enabled again.
            if(!cancelled && pin!=null ){
                // The progress view is shown before the request and hidden by onTransferDone or
                // onTransferError.
                showProgressView();
                callServerToTransfer(pin);
            }
            else {
                nextButton.setEnabled(true);
            }
        }
    };

    /**
     * Builds a PBAmount from the system currency code and the amount string, reformatted to a
     * fixed number of decimals, then calls transfer with this fragment as the callback.
     */
    private void callServerToTransfer(String pin) {
        PaymentBrokerBasics.PBAmount.Builder pbAmount = PaymentBrokerBasics.PBAmount.newBuilder();
        PaymentBrokerBasics.PBBigDecimal.Builder value = PaymentBrokerBasics.PBBigDecimal.newBuilder();
        pbAmount.setCurrency(LocaleFormatter.getInstance().getSystemCurrencyCode());

        int decimalToFormat;
        // A zero value, which is also what a missing P2P_DECIMALS_KEY gives, falls back to 2; for
        // example p2pDecimals 3 formats with 3 decimals.
        if (p2pDecimals == 0) {
            //fall back to 2 decimal places
            decimalToFormat = 2;
        } else {
            decimalToFormat = p2pDecimals;
        }

        // The amount string must parse as a double; Double.parseDouble throws on null or
        // non-numeric text. Locale.ENGLISH is passed instead of the device locale.
        String formattedAmount = LocaleFormatter.getInstance().formatAmount(Double.parseDouble(amount),
                LocaleFormatter.getInstance().getSystemCurrencyCode(), Locale.ENGLISH, decimalToFormat);
        logger.debug("Formatted Amount: " + formattedAmount);
        value.setValue(formattedAmount);

        pbAmount.setValue(value);

        connectionClient.transfer(receiverPhone , pbAmount.build(), receiverMessage, pin, context, this);
    }


    @Override
    public void onTransferDone(final PaymentBrokerPayerMessages.TransferResponse transferResponse) {
        // A result can arrive after the user has left this screen; returning early avoids touching
        // views and the activity of a fragment no longer in use.
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }
        hideProgressView();
        SQLManager sqlManager = SQLManager.sharedManager(getSherlockActivity());
        // The receipt is saved locally before the screen changes, and its ERS reference and
        // receipt URI are written into the shared bundle for the confirmation fragment.
        sqlManager.addReceipt(transferResponse.getPaymentDetails());
        final PaymentBrokerBasics.PaymentDetails paymentDetails = transferResponse.getPaymentDetails();
        bundle.putString(PaymentUtil.PaymentConfig.ERS_REFERENCE_KEY, paymentDetails.getReceipt().getErsReference());
        String receiptUri = paymentDetails.getReceipt().getReceiptUri();
        bundle.putString(PaymentUtil.PaymentConfig.RECEIPT_URI_KEY, receiptUri);
        logger.debug(receiptUri);

        // The fragment replacement and the button change are posted to the UI thread through the
        // activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startTransferConfirmationFragment(paymentDetails);
                nextButton.setEnabled(true);
            }
        });

    }

    @Override
    public void onTransferError(final int errorCode, final String message) {
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextButton.setClickable(true);
                cancelButton.setClickable(true);
                hideProgressView();
                if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR) {
                    displayAlertDialog(errorLabel, PaymentUtil.generateNetworkErrorMessage(getSherlockActivity()));
                } else if (errorCode == PaymentBrokerPayerMessages.PayerResponse.ResultCode.AccessBlocked_VALUE) {
                    Intent intent = new Intent(getSherlockActivity(), FailedPinBlockActivity.class);
                    getSherlockActivity().startActivity(intent);
                } else {
                    displayAlertDialog(errorLabel, message);
                }
                // Re-enables Next in every branch, matching the disable in
                // startTransferPinFragment.
                nextButton.setEnabled(true);
            }
        });

    }
    /**
     * Resets the selected and clickable state of both buttons on the UI thread before showing the
     * dialog.
     */
    private void displayAlertDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextButton.setSelected(false);
                cancelButton.setSelected(false);
                nextButton.setClickable(true);
                cancelButton.setClickable(true);
                showAlertDialog(title, message);
            }
        });
    }

    /**
     * The OK button only closes the dialog. If show() throws, the exception is logged as a warning
     * and not passed on.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder errorBox = new AlertDialog.Builder(getSherlockActivity());
        errorBox.setTitle(title);
        errorBox.setMessage(message);
        errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        try {
            errorBox.show();
        } catch (Exception e) {
            logger.warn("Exception in showing dialog: " + e.getMessage());
        }
    }

    /**
     * Nothing happens if the activity has no support fragment manager.
     */
    public void startTransferConfirmationFragment(final PaymentBrokerBasics.PaymentDetails paymentDetails) {
        FragmentManager fragmentManager = getSherlockActivity().getSupportFragmentManager();
        if (fragmentManager != null) {
            Fragment newFragment = new TransferConfirmationFragment();
            // The receipt's payment date is turned into a Date from its long value and stored as
            // text under PAYMENT_DATE_KEY.
            bundle.putString(PaymentUtil.PaymentConfig.PAYMENT_DATE_KEY, PaymentUtil.parseDate(new Date(paymentDetails.getReceipt().getPaymentDate())));
            ArrayList<OfferObject> newAdvertisementOffers = new ArrayList<OfferObject>();
            // Each advertisement offer is copied field by field into an OfferObject. An empty
            // offer list gives an empty ArrayList, which is still stored under
            // "advertisementOffers".
            for (PaymentBrokerBasics.AdvertisementOffer ao : paymentDetails.getOfferList()){
                OfferObject offer = new OfferObject(ao.getId(), ao.getExpiryTime(), ao.getTitle(), ao.getDescription(), ao.getLink(), ao.getImageURL(), ao.getIconURL());
                newAdvertisementOffers.add(offer);
            }
            bundle.putSerializable("advertisementOffers", newAdvertisementOffers);
            newFragment.setArguments(bundle);
            FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
            // Replaces whatever is in R.id.transfer_activity, tagged with the confirmation class
            // name. The transaction is not added to the back stack, so Back does not restore this
            // fragment through the fragment manager.
            ft.replace(R.id.transfer_activity, newFragment, TransferConfirmationFragment.class.getName());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
            ActionBar ab = getSherlockActivity().getSupportActionBar();
            ab.setTitle(R.string.android_confirmation);
            ab.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Both progress helpers cast the host activity to TransferActivity, so any other host throws
     * ClassCastException here.
     */
    private void hideProgressView() {
        ((TransferActivity) getSherlockActivity()).hideProgressView();
    }

    private void showProgressView() {
        ((TransferActivity) getSherlockActivity()).showProgressView();
    }

    /**
     * Delegates to the host activity's runOnUiThread, which runs the runnable at once when already
     * on the UI thread and posts it otherwise.
     */
    private void runOnUiThread(Runnable runnable) {
        getSherlockActivity().runOnUiThread(runnable);
    }
}
