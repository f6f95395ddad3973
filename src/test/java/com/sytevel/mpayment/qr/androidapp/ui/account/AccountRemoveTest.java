/*
 * Tests removing an account through the remove activity, reached from the receiving list's edit
 * icon on a terminal prepared by withAccounts. One test confirms, enters the PIN and waits for the
 * activity to finish. It then checks both the broker's status and a newly opened account manager.
 * The other test checks that the remove button is hidden for the wallet.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.AccountInformation;
import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Removing a receiving account from the account manager. */
@RunWith(RobolectricTestRunner.class)
public class AccountRemoveTest {

    /** The remove screen of the receiving account shown with this text. */
    private static AccountRemoveActivity openRemove(AccountManagerActivity manager, String text) {
        ListView receiving = (ListView) manager.findViewById(R.id.receiving_account_list);
        // Rows match on title or text, so the bank account is found by its account number.
        AccountManagerTest.row(receiving, text).findViewById(R.id.edit_icon_holder).performClick();
        Intent intent = shadowOf(manager).getNextStartedActivity();
        assertEquals(AccountRemoveActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AccountRemoveActivity.class, intent).setup().get();
    }

    @Test
    public void removesBankAccountAfterPin() throws Exception {
        IServerConnection client = AccountManagerTest.withAccounts(AppHarness.startBroker(), "0704444444");
        AccountManagerActivity manager = AccountManagerTest.openAccountManager();
        AccountRemoveActivity remove = openRemove(manager, "5000123456");

        remove.findViewById(R.id.button_remove_account).performClick();
        // A confirmation alert comes first; after its positive button, idling the looper lets the
        // PIN dialog appear before its field is filled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin_field)).setText(AppHarness.PIN);
        // Setting the PIN text alone submits it, and the activity finishing marks the end of the
        // removal.
        AppHarness.waitFor("removed", remove::isFinishing);

        // The broker, asked again, must no longer report the removed account number.
        for (AccountInformation a : AccountManagerTest.status(client).getAccountInformationList()) {
            assertFalse(a.getAccountId().equals("5000123456"));
        }
        // The account manager, opened again, no longer lists it.
        AccountManagerActivity again = AccountManagerTest.openAccountManager();
        // Only the wallet is left to receive.
        assertEquals(1, ((ListView) again.findViewById(R.id.receiving_account_list)).getAdapter().getCount());
    }

    @Test
    public void walletCannotBeRemoved() throws Exception {
        AccountManagerTest.withAccounts(AppHarness.startBroker(), "0704444445");
        AccountRemoveActivity remove = openRemove(AccountManagerTest.openAccountManager(), "SEQR Saldo");
        assertEquals(View.GONE, remove.findViewById(R.id.button_remove_account).getVisibility());
    }
}
