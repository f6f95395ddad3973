/*
 * Robolectric test that goes from Cancel on the invoice step through the receiving account steps
 * to the account manager, against a broker from AppHarness. Two helpers handle the asynchronous
 * parts: started waits until an activity has launched another and checks its class, and alert
 * waits until an alert is showing and checks its message. Each screen is built from the intent the
 * previous screen started, so extras pass along as in the app. The bank list, a clearing number
 * that is too short, a valid clearing number with the PIN, and finally the account listed are
 * checked in that order.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.ui.account.AccountManagerActivity;
import com.sytevel.mpayment.qr.androidapp.ui.account.ReceivingAccountActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.dialog.SeamlessPinDialog;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The registration flow's bank account step that cancelling the payment account opens. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationReceivingAccountTest {

    /**
     * The Robolectric application, used to build intents and to read strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Peeking while waiting leaves the intent queued; getNextStartedActivity then removes it, so
     * the next call only sees later starts.
     */
    private static Intent started(Activity activity, Class<?> expected) {
        waitFor(expected.getSimpleName(), () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * The latest alert can be one already dismissed, so the wait also requires isShowing before
     * the message is compared exactly.
     */
    private static AlertDialog alert(String message) {
        waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(alert).getMessage().toString());
        return alert;
    }

    /** Bank list, clearing and account number (too short: its message), PIN, the account listed. */
    @Test
    public void bankAccountAfterCancellingPaymentAccount() throws Exception {
        // Registered and activated without a person number, and with a phone number of its own.
        AppHarness.registerAndActivate(AppHarness.startBroker(), "0701260001");
        PreferenceUtil.saveEulaAccepted(context);
        RegistrationInvoiceAccountActitvity invoice = Robolectric.buildActivity(RegistrationInvoiceAccountActitvity.class,
                new Intent(context, RegistrationInvoiceAccountActitvity.class).putExtra("isDirect", false)).setup().get();
        // Cancel first asks for confirmation; the positive button confirms it, and the invoice
        // step then starts the receiving account step.
        invoice.findViewById(R.id.button_cancel).performClick();
        alert(context.getString(R.string.cancel_payment_account_message)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity steps = Robolectric.buildActivity(RegistrationReceivingAccountActitvity.class,
                started(invoice, RegistrationReceivingAccountActitvity.class)).setup().get();
        // Continue opens the bank list, which the test looks up until it exists.
        steps.findViewById(R.id.button_continue).performClick();
        waitFor("bank list", () -> steps.findViewById(android.R.id.list) != null);
        ListView banks = (ListView) steps.findViewById(android.R.id.list);
        // Row 4 is the bank used here; its name is asserted before the tap so that the tap is
        // known to hit that bank.
        int swedbank = 4;
        assertEquals("Swedbank", ((TextView) banks.getAdapter().getView(swedbank, null, banks).findViewById(R.id.bank_name)).getText());
        // Position and id are both 4, as the adapter row above.
        banks.performItemClick(banks.getAdapter().getView(swedbank, null, banks), swedbank, swedbank);

        Activity details = Robolectric.buildActivity(ReceivingAccountActivity.class,
                started(steps, ReceivingAccountActivity.class)).setup().get();
        ((EditText) details.findViewById(R.id.clearing_no_field)).setText("832");
        ((EditText) details.findViewById(R.id.account_no_field)).setText("9123456789");
        // The clearing number "832" has 3 digits, one short of the 4 or 5 accepted, so Next brings
        // up the invalid clearing number alert instead of going on.
        details.findViewById(R.id.button_next).performClick();
        AlertDialog tooShort = alert("Enter the 4 or 5 digit clearing number of your bank.");
        assertEquals("Invalid clearing number", shadowOf(tooShort).getTitle().toString());
        // The neutral button closes the alert; the test waits until it is gone so that it does not
        // linger behind the next step.
        tooShort.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("alert closed", () -> !tooShort.isShowing());

        ((EditText) details.findViewById(R.id.clearing_no_field)).setText("8327");
        // With the 4 digit "8327" the input passes, and Next asks for the PIN in a
        // SeamlessPinDialog.
        details.findViewById(R.id.button_next).performClick();
        waitFor("PIN dialog", () -> ShadowDialog.getLatestDialog() instanceof SeamlessPinDialog);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin_field)).setText(AppHarness.PIN);

        // Typing the PIN is the only input given; the test then expects the details screen to
        // start the account manager.
        AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class,
                started(details, AccountManagerActivity.class)).setup().get();
        // The adapter may still be null while the accounts load; each row is a Cursor whose
        // account_name column is compared with the bank name.
        waitFor("bank account listed", () -> {
            ListAdapter list = ((ListView) manager.findViewById(R.id.receiving_account_list)).getAdapter();
            for (int i = 0; list != null && i < list.getCount(); i++) {
                Cursor c = (Cursor) list.getItem(i);
                if ("Swedbank".equals(c.getString(c.getColumnIndexOrThrow("account_name")))) {
                    return true;
                }
            }
            return false;
        });
    }
}
