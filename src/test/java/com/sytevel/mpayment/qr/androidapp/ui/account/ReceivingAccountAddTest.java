package com.sytevel.mpayment.qr.androidapp.ui.account;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.waitFor;
import static com.sytevel.mpayment.qr.androidapp.ui.account.AccountAddTest.accountNames;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.ui.components.dialog.SeamlessPinDialog;
import com.sytevel.mpayment.qr.androidapp.ui.registration.RegistrationReceivingAccountActitvity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J12: adding a bank account that receives transfers, from the receiving tab of the add screen. */
@RunWith(RobolectricTestRunner.class)
public class ReceivingAccountAddTest {

    private static Intent started(Activity activity, Class<?> expected) {
        waitFor(expected.getSimpleName(), () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** J12: bank list, clearing and account number (too short: its message), PIN, the account listed. */
    @Test
    public void bankAccountAdded() throws Exception {
        AccountManagerActivity manager = AccountAddTest.accountManager("0701260001");
        AccountAddActivity add = AccountAddTest.addActivity(manager);
        ActionBar bar = add.getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        waitFor("receiving tab", () -> add.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof ReceivingAccountListFragment);
        ListView choices = AccountAddTest.choiceList(add);
        assertEquals("[SEQR Saldo, Bankkonto]", AccountAddTest.labels(choices).toString());
        AccountAddTest.tap(choices, "Bankkonto");

        Activity steps = Robolectric.buildActivity(RegistrationReceivingAccountActitvity.class,
                started(add, RegistrationReceivingAccountActitvity.class)).setup().get();
        steps.findViewById(R.id.button_continue).performClick();
        waitFor("bank list", () -> steps.findViewById(android.R.id.list) != null);
        ListView banks = (ListView) steps.findViewById(android.R.id.list);
        int swedbank = 4;
        assertEquals("Swedbank", ((TextView) banks.getAdapter().getView(swedbank, null, banks).findViewById(R.id.bank_name)).getText());
        banks.performItemClick(banks.getAdapter().getView(swedbank, null, banks), swedbank, swedbank);

        Activity details = Robolectric.buildActivity(ReceivingAccountActivity.class,
                started(steps, ReceivingAccountActivity.class)).setup().get();
        ((EditText) details.findViewById(R.id.clearing_no_field)).setText("832");
        ((EditText) details.findViewById(R.id.account_no_field)).setText("9123456789");
        details.findViewById(R.id.button_next).performClick();
        waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid clearing number", shadowOf(alert).getTitle().toString());
        assertEquals("Enter the 4 or 5 digit clearing number of your bank.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("alert closed", () -> !alert.isShowing());

        ((EditText) details.findViewById(R.id.clearing_no_field)).setText("8327");
        details.findViewById(R.id.button_next).performClick();
        waitFor("PIN dialog", () -> ShadowDialog.getLatestDialog() instanceof SeamlessPinDialog);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin_field)).setText(AppHarness.PIN);
        started(details, AccountManagerActivity.class);

        AccountAddTest.managerController.pause().resume();
        waitFor("bank account listed", () -> accountNames(manager, R.id.receiving_account_list).contains("Swedbank"));
    }
}
