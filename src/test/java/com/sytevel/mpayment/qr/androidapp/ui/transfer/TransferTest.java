/*
 * Robolectric tests of sending money from the transfer tab, with two phones on the AppHarness
 * broker. startAsSender registers the receiver and then the sender, and fetches the sender's
 * account status. openForm reaches TransferActivity through the main screen's transfer tab. The
 * tests cover a completed transfer with its receipt and receiver list, amount limits and a refusal
 * for lack of funds, and inviting an unknown number. They also cover picking a contact through a
 * stub contacts provider, the styling of negative amounts, Up during a running transfer, and the
 * receiver list cursor after resume.
 */
package com.sytevel.mpayment.qr.androidapp.ui.transfer;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.callback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.StatusResponse;
import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.AppHarness.Answer;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.ui.receipts.ReceiptDetailActivity;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.LocaleFormatter;
import com.sytevel.stub.broker.Broker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Sending money to another phone from the transfer tab. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * The Robolectric application, used for the client calls and for the app's database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Registers the receiver, then this phone, whose accounts the app learns with getAccountStatus. */
    private IServerConnection startAsSender(Broker broker) throws Exception {
        // The receiver is registered first so it already exists on the broker; the second
        // registration's client is the one returned, and this phone is the sender.
        AppHarness.registerAndActivate(broker, "0701111111");
        IServerConnection client = AppHarness.registerAndActivate(broker, "0702222222");
        Answer status = new Answer();
        // Awaited so the account status is known before any form opens.
        client.getAccountStatus(context, callback(IServerConnection.GetAccountStatusCallback.class, status));
        status.await("onStatusReceive");
        return client;
    }

    /** The transfer tab's "new receiver" leads to the form. */
    private TransferActivity openForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 2 is the transfer tab; idling lets its content appear before the button is looked
        // up.
        main.getSupportActionBar().getTabAt(2).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.button_add_recipient).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TransferActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TransferActivity.class, intent).setup().get();
    }

    /** The alert with this message, once it shows (the scan tab may show its own first). */
    private static AlertDialog waitForAlert(String message) {
        // Matches the message as well, because a different alert may be the latest one for a
        // while.
        AppHarness.waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Key by key, as the amount field's watcher keeps its own digits. */
    private static void type(EditText field, String keys) {
        // Each append is a separate edit, so the field's watchers run once per key.
        for (char key : keys.toCharArray()) {
            field.getText().append(key);
        }
    }

    /**
     * Phone and message are set in one step; only the amount is typed key by key.
     */
    private static void fill(Activity form, String phone, String amount, String message) {
        ((EditText) form.findViewById(R.id.receiver_phone)).setText(phone);
        type((EditText) form.findViewById(R.id.p2p_amount), amount);
        ((EditText) form.findViewById(R.id.p2p_message)).setText(message);
    }

    @Test
    public void transferToRegisteredPhone() throws Exception {
        Broker broker = AppHarness.startBroker();
        IServerConnection client = startAsSender(broker);
        TransferActivity form = openForm();
        fill(form, "0701111111", "150", "Lunch");
        // The first press leads to the invoice page, and the second press, on the same button id
        // there, asks for the PIN.
        form.findViewById(R.id.button_transfer).performClick();

        AppHarness.waitFor("invoice page", () -> form.getSupportFragmentManager()
                .findFragmentById(R.id.transfer_activity) instanceof TransferInvoiceFragment);
        form.findViewById(R.id.button_transfer).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin_field)).setText(AppHarness.PIN);

        AppHarness.waitFor("confirmation", () -> form.getSupportFragmentManager()
                .findFragmentByTag(TransferConfirmationFragment.class.getName()) != null);
        // One receipt row is stored for the completed transfer.
        Cursor receipts = SQLManager.sharedManager(context).runQuery("SELECT * FROM Receipts", null);
        assertEquals(1, receipts.getCount());
        Answer status = new Answer();
        client.getAccountStatus(context, callback(IServerConnection.GetAccountStatusCallback.class, status));
        StatusResponse response = (StatusResponse) status.await("onStatusReceive").arg(0);
        // The balance drops from 500 to 350.00 after sending 150.
        assertEquals("350.00", response.getAccountInformation(0).getBalance().getValue().getValue());

        // The confirmation's receipt button opens the receipt details.
        form.findViewById(R.id.button_receipt).performClick();
        assertEquals(ReceiptDetailActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        // The transfer tab now lists the receiver; tapping it opens the form with the number fixed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(AppSettings.SELECTED_TAB_KEY, "transfer")).setup().get();
        // Built straight on the transfer tab through SELECTED_TAB_KEY; the one receiver appears
        // and its row passes the number on as "msisdn".
        ListView receivers = (ListView) main.findViewById(R.id.receiver_list_id);
        assertEquals(1, receivers.getAdapter().getCount());
        receivers.performItemClick(null, 0, 0);
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals("0701111111", again.getStringExtra("msisdn"));
    }

    @Test
    public void amountOutsideLimitsAndRefusedTransfer() throws Exception {
        Broker broker = AppHarness.startBroker();
        startAsSender(broker);
        TransferActivity form = openForm();
        // The wallet allows 1.00 to 1 000.00 per transfer: above it the button is off and the limits turn red.
        fill(form, "0701111111", "1500", "");
        // "1500" is above the 1 000.00 maximum, so the button is disabled.
        assertFalse(form.findViewById(R.id.button_transfer).isEnabled());
        TextView max = (TextView) form.findViewById(R.id.tv_limit_transfer_text_max);
        assertEquals(form.getResources().getColor(R.color.text_red), max.getCurrentTextColor());

        // 800 is within the limits but above the balance of 500: the broker's refusal is shown.
        EditText amount = (EditText) form.findViewById(R.id.p2p_amount);
        // Four deletions remove the four keys of "1500" one at a time, so that the watchers follow
        // each change before "800" is typed.
        for (int i = 0; i < 4; i++) {
            amount.getText().delete(amount.length() - 1, amount.length());
        }
        type(amount, "800");
        assertTrue(form.findViewById(R.id.button_transfer).isEnabled());
        form.findViewById(R.id.button_transfer).performClick();
        AppHarness.waitFor("invoice page", () -> form.getSupportFragmentManager()
                .findFragmentById(R.id.transfer_activity) instanceof TransferInvoiceFragment);
        form.findViewById(R.id.button_transfer).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin_field)).setText(AppHarness.PIN);
        // The broker's refusal message is shown in an alert.
        waitForAlert("Insufficient funds on SEQR Saldo");
    }

    @Test
    public void unknownReceiverIsInvited() throws Exception {
        Broker broker = AppHarness.startBroker();
        startAsSender(broker);
        TransferActivity form = openForm();
        // "0709999999" is not registered, so pressing the button shows the not found alert instead
        // of the invoice page.
        fill(form, "0709999999", "20", "Join me");
        form.findViewById(R.id.button_transfer).performClick();

        AlertDialog invite = waitForAlert(form.getString(R.string.msg_receiver_not_found));
        // Confirming sends the invitation and finishes the form; the number is then saved as one
        // row in Receivers.
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor("notification sent", form::isFinishing);
        Cursor receivers = SQLManager.sharedManager(context).runQuery("SELECT * FROM Receivers", null);
        assertEquals(1, receivers.getCount());
    }

    /** The phone's contacts as the contacts provider gives them: one contact, Anna, with one mobile number. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor;
            if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
                cursor = new MatrixCursor(new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME });
                if (uri.getLastPathSegment().equals("0701111111")) {
                    cursor.addRow(new Object[] { 1, "Anna" });
                }
            } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL });
                cursor.addRow(new Object[] { "070-111 11 11", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null });
            } else {
                cursor = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER });
                cursor.addRow(new Object[] { "1", "1" });
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the remaining methods change nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void receiverPickedFromContacts() throws Exception {
        // Registered under the contacts authority before the form exists, so every contacts query
        // goes to the stub.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        startAsSender(AppHarness.startBroker());
        TransferActivity form = openForm();
        form.findViewById(R.id.button_contact_picker).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result is the contact URI ending in "1". The form then shows the number as the
        // digits "0701111111" together with the name found by looking that number up.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));

        assertEquals("0701111111", ((EditText) form.findViewById(R.id.receiver_phone)).getText().toString());
        assertEquals("Anna", ((TextView) form.findViewById(R.id.receiver_name)).getText().toString());
    }

    /** The confirmation page's styled amount keeps the minus sign of a negative amount before "$". */
    @Test
    public void styledNegativeAmountKeepsSign() {
        // With USD, "-100" keeps its minus before "$", and the amount inside its span is "100.00".
        LocaleFormatter.getInstance().setSystemCurrencyCode("USD");
        assertEquals("<div class=currency>-$<span class=amount>100.00</span></div>",
                LocaleFormatter.getInstance().formatDisplayAmountWithStyling("-100"));
    }

    @Test
    public void upKeepsARunningTransfer() throws Exception {
        startAsSender(AppHarness.startBroker());
        TransferActivity form = openForm();
        // The form is put into its progress state and idled; Up from android.R.id.home must then
        // leave the form open.
        form.showProgressView();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(form).clickMenuItem(android.R.id.home);
        assertFalse(form.isFinishing());
    }

    @Test
    public void receiverListClosesItsCursorOnResume() throws Exception {
        startAsSender(AppHarness.startBroker());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(AppSettings.SELECTED_TAB_KEY, "transfer")).setup();
        ListView receivers = (ListView) main.get().findViewById(R.id.receiver_list_id);
        // The cursor shown before pause must be closed after pause and resume.
        Cursor shown = ((CursorAdapter) receivers.getAdapter()).getCursor();
        main.pause().resume();
        assertTrue(shown.isClosed());
    }
}
