package com.sytevel.mpayment.qr.androidapp.ui.account;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.callback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.Parameter;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.ParameterList;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.AccountInformation;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.StatusResponse;
import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.AppHarness.Answer;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.stub.broker.Broker;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J10: the account manager lists the accounts, sets the default paying and the receiving account. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static StatusResponse status(IServerConnection client) {
        Answer status = new Answer();
        client.getAccountStatus(RuntimeEnvironment.getApplication(),
                callback(IServerConnection.GetAccountStatusCallback.class, status));
        return (StatusResponse) status.await("onStatusReceive").arg(0);
    }

    /**
     * A terminal with the wallet, a card added on the web wizard page and a bank account that
     * receives (as J11 and J12 leave it).
     */
    static IServerConnection withAccounts(Broker broker, String phone) throws Exception {
        IServerConnection client = AppHarness.registerAndActivate(broker, phone);
        InputStream page = new URL("http://" + AppHarness.HOST + "/wizard/CARD/add?auth="
                + status(client).getAuthorizationKey()).openStream();
        page.close();
        Answer applied = new Answer();
        client.applyForAccounts("EXTERNAL_BANK", ParameterList.newBuilder()
                .addParameter(Parameter.newBuilder().setId("ACCOUNT_LOGO").setValue("SEB"))
                .addParameter(Parameter.newBuilder().setId("ACCOUNT_ID").setValue("5000123456")).build(),
                AppHarness.PIN, RuntimeEnvironment.getApplication(),
                callback(IServerConnection.ApplyForAccountsCallback.class, applied));
        applied.await("onAccountGranted");
        return client;
    }

    /** Main screen, menu "Accounts", and the account manager once the broker's status is shown. */
    static AccountManagerActivity openAccountManager() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(com.actionbarsherlock.view.Menu.FIRST + 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountManagerActivity.class.getName(), intent.getComponent().getClassName());
        AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class, intent).setup().get();
        AppHarness.waitFor("account status", () -> ((TextView) manager.findViewById(R.id.button_add_account))
                .getText().toString().equals(manager.getString(R.string.text_add_accounts)));
        return manager;
    }

    static View row(ListView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (((TextView) child.findViewById(R.id.account_title)).getText().toString().contains(text)
                    || ((TextView) child.findViewById(R.id.account_text)).getText().toString().contains(text)) {
                return child;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    static void click(ListView list, View row) {
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void listsAccountsAndChoosesDefaultAndReceiving() throws Exception {
        IServerConnection client = withAccounts(AppHarness.startBroker(), "0703333333");
        AccountManagerActivity manager = openAccountManager();

        ListView paying = (ListView) manager.findViewById(R.id.paying_account_list);
        ListView receiving = (ListView) manager.findViewById(R.id.receiving_account_list);
        assertEquals(2, paying.getAdapter().getCount());
        assertEquals(2, receiving.getAdapter().getCount());
        row(paying, "SEK500.00");
        row(paying, "SEK2,000.00");

        click(paying, row(paying, "Testbank Kort"));
        Cursor current = SQLManager.sharedManager(context).getCurrentPaymentAccount();
        assertTrue(current.moveToFirst());
        assertEquals("Testbank Kort", current.getString(current.getColumnIndexOrThrow("account_name")));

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
}
