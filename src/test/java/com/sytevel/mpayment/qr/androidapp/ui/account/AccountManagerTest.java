/*
 * Tests the account manager screen and provides helpers that the info, remove and restore tests
 * also use. withAccounts prepares broker state through the client and the stub's web wizard.
 * openAccountManager reaches the screen from the main menu and waits for the first status. row and
 * click lay out a list, then find or tap a row by its text. The default paying account is checked
 * in the local SQL store, and the receiving account is checked back at the broker through status.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.callback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.Parameter;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.ParameterList;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.AccountInformation;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.StatusResponse;
import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.AppHarness.Answer;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.stub.broker.Broker;
import com.sytevel.stub.broker.BrokerServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The account manager lists the accounts, sets the default paying and the receiving account. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    /**
     * Application context, used to reach the shared SQL manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Turns the asynchronous status call into a blocking one: it waits for onStatusReceive and
     * returns that callback's first argument as the status response.
     */
    static StatusResponse status(IServerConnection client) {
        Answer status = new Answer();
        client.getAccountStatus(RuntimeEnvironment.getApplication(),
                callback(IServerConnection.GetAccountStatusCallback.class, status));
        return (StatusResponse) status.await("onStatusReceive").arg(0);
    }

    /**
     * A terminal with the wallet, a card added on the web wizard page and a bank account that
     * receives (as adding them leaves it).
     */
    static IServerConnection withAccounts(Broker broker, String phone) throws Exception {
        IServerConnection client = AppHarness.registerAndActivate(broker, phone);
        // Opening the card wizard URL with the terminal's authorization key is what adds the card
        // at the stub; the page body is not read.
        InputStream page = new URL("http://" + AppHarness.HOST + "/wizard/CARD/add?auth="
                + status(client).getAuthorizationKey()).openStream();
        page.close();
        Answer applied = new Answer();
        // Applies for an external bank account with logo and account number parameters and the
        // PIN; that account number is the text the remove test later finds the row by.
        client.applyForAccounts("EXTERNAL_BANK", ParameterList.newBuilder()
                .addParameter(Parameter.newBuilder().setId("ACCOUNT_LOGO").setValue("SEB"))
                .addParameter(Parameter.newBuilder().setId("ACCOUNT_ID").setValue("5000123456")).build(),
                AppHarness.PIN, RuntimeEnvironment.getApplication(),
                callback(IServerConnection.ApplyForAccountsCallback.class, applied));
        // Waiting for the grant keeps later steps from reading a status that does not yet hold the
        // bank account.
        applied.await("onAccountGranted");
        return client;
    }

    /** Main screen, menu "Accounts", and the account manager once the broker's status is shown. */
    static AccountManagerActivity openAccountManager() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Accounts menu item is picked by its id, one past Menu.FIRST.
        shadowOf(main).clickMenuItem(com.actionbarsherlock.view.Menu.FIRST + 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountManagerActivity.class.getName(), intent.getComponent().getClassName());
        AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class, intent).setup().get();
        // The add button's text is set when a status request ends, so waiting for it keeps the
        // lists from being read before they are filled.
        AppHarness.waitFor("account status", () -> ((TextView) manager.findViewById(R.id.button_add_account))
                .getText().toString().equals(manager.getString(R.string.text_add_accounts)));
        return manager;
    }

    static View row(ListView list, String text) {
        // A ListView under Robolectric has no child views until it is measured and laid out, so it
        // gets a frame 480 wide and at most 2000 tall; rows beyond that height would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Matches the title or the text by substring and returns the first hit in child order;
            // a row with neither ends in the AssertionError below.
            if (((TextView) child.findViewById(R.id.account_title)).getText().toString().contains(text)
                    || ((TextView) child.findViewById(R.id.account_text)).getText().toString().contains(text)) {
                return child;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    static void click(ListView list, View row) {
        // performItemClick needs the adapter position and id, taken here from the row view, so the
        // list's item listener runs as it would on a tap.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void listsAccountsAndChoosesDefaultAndReceiving() throws Exception {
        IServerConnection client = withAccounts(AppHarness.startBroker(), "0703333333");
        AccountManagerActivity manager = openAccountManager();

        ListView paying = (ListView) manager.findViewById(R.id.paying_account_list);
        ListView receiving = (ListView) manager.findViewById(R.id.receiving_account_list);
        // Two paying rows (wallet and card) and two receiving rows (wallet and bank account).
        assertEquals(2, paying.getAdapter().getCount());
        assertEquals(2, receiving.getAdapter().getCount());
        // Finding rows by balance also checks the formatting, with currency prefix, grouping and
        // two decimals, as in SEK2,000.00.
        row(paying, "SEK500.00");
        row(paying, "SEK2,000.00");

        // Choosing a paying account is stored locally as the current payment account.
        click(paying, row(paying, "Testbank Kort"));
        Cursor current = SQLManager.sharedManager(context).getCurrentPaymentAccount();
        assertTrue(current.moveToFirst());
        assertEquals("Testbank Kort", current.getString(current.getColumnIndexOrThrow("account_name")));

        // The receiving choice goes to the broker, so status is polled until the wallet is flagged
        // as the current receive account.
        click(receiving, row(receiving, "SEQR Saldo"));
        AppHarness.waitFor("receive account set", () -> {
            for (AccountInformation a : status(client).getAccountInformationList()) {
                if (a.getAccountName().equals("SEQR Saldo")) {
                    return a.getCurrentReceiveAccount();
                }
            }
            return false;
        });
    }

    /**
     * A recycled row that showed a pending account offers the edit icon for an active one; after a
     * failed status request the refresh item works again; a set-receive answer that comes after
     * the screen is gone is dropped.
     */
    @Test
    public void recycledRowFailedStatusAndLateReceiveAnswer() throws Exception {
        // The lifecycle is built step by step rather than with setup so the controller can later
        // pause, resume and destroy the activity.
        withAccounts(AppHarness.startBroker(), "0703333334");
        ActivityController<AccountManagerActivity> controller = Robolectric.buildActivity(AccountManagerActivity.class)
                .create().start().postCreate(null).visible().resume();
        AccountManagerActivity manager = controller.get();
        TextView addButton = (TextView) manager.findViewById(R.id.button_add_account);
        String addText = manager.getString(R.string.text_add_accounts);
        AppHarness.waitFor("account status", () -> addButton.getText().toString().equals(addText));

        SQLManager sql = SQLManager.sharedManager(context);
        // The pending account is written only to the local database; the broker never hears of it.
        sql.addAccountInfo(AccountInformation.newBuilder().setAccountId("7000000001").setAccountTypeId("COLLECTOR")
                .setAccountName("Collector Faktura").setAccountStatus(AccountInformation.AccountStatus.Pending)
                .setPaymentAllowed(true).build());
        ListView paying = (ListView) manager.findViewById(R.id.paying_account_list);
        CursorAdapter adapter = (CursorAdapter) paying.getAdapter();
        // Swaps in a cursor holding the pending row, sorted by name descending.
        adapter.changeCursor(sql.runQuery("SELECT * FROM Accounts WHERE paymentAllowed = 1 ORDER BY account_name DESC", null));
        int pending = -1;
        int active = -1;
        // If several rows are active, the last index wins; any active one serves the check.
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            if ("Pending".equals(c.getString(c.getColumnIndexOrThrow("account_status")))) {
                pending = i;
            } else {
                active = i;
            }
        }
        // A freshly inflated row for the pending account has its edit icon disabled.
        View row = adapter.getView(pending, null, paying);
        assertFalse(row.findViewById(R.id.edit_icon_holder).isEnabled());
        // Passing that same row as convertView for an active account must re-enable the icon, so
        // the adapter has to set the state on each bind, not only when inflating.
        assertTrue(adapter.getView(active, row, paying).findViewById(R.id.edit_icon_holder).isEnabled());

        AccountManagerActivity.AccountFragmentList list = (AccountManagerActivity.AccountFragmentList) manager
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        // itemRefresh is private and read by reflection, so renaming that field breaks this test.
        Field field = AccountManagerActivity.AccountFragmentList.class.getDeclaredField("itemRefresh");
        field.setAccessible(true);
        com.actionbarsherlock.view.MenuItem refresh = (com.actionbarsherlock.view.MenuItem) field.get(list);
        assertTrue(refresh.isEnabled());
        // With the stub server stopped, the status request that resume starts fails, and refresh
        // stays disabled while it runs.
        BrokerServer.stop();
        controller.pause().resume();
        assertFalse(refresh.isEnabled());
        // The add button text comes back when the failed request ends, and refresh must be enabled
        // again by then.
        AppHarness.waitFor("status failed", () -> addButton.getText().toString().equals(addText));
        assertTrue(refresh.isEnabled());

        // After destroy, late set-receive success and failure callbacks are delivered directly;
        // the test passes if neither throws.
        controller.pause().stop().destroy();
        list.onSetReceiveAccountDone(PayerResponse.getDefaultInstance(), "5000123456");
        list.onSetReceiveAccountFailed(-1, "No network");
    }
}
