package com.sytevel.mpayment.qr.androidapp.ui.receipts;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.PIN;
import static com.sytevel.mpayment.qr.androidapp.AppHarness.callback;
import static com.sytevel.mpayment.qr.androidapp.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetInvoiceBriefResponse;
import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.AppHarness.Answer;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.stub.broker.Broker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The receipts tab lists the broker's receipts, filters them, and opens a receipt's page. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptListFragmentTabTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void pay(IServerConnection client, String qrCode) {
        Answer brief = new Answer();
        client.getInvoiceBrief(qrCode, context, callback(IServerConnection.InvoiceCallback.class, brief));
        GetInvoiceBriefResponse invoice = (GetInvoiceBriefResponse) brief.await("onInvoiceBriefReceive").arg(0);
        Answer paid = new Answer();
        client.payInvoice(invoice.getReference(), PIN, context, callback(IServerConnection.PaymentCallback.class, paid));
        paid.await("onPaymentDone");
        // The payment screen's balance view fetches the status, which stores the accounts locally.
        Answer status = new Answer();
        client.getAccountStatus(context, callback(IServerConnection.GetAccountStatusCallback.class, status));
        status.await("onStatusReceive");
    }

    private MainActivity openReceiptsTab() {
        Intent intent = new Intent(context, MainActivity.class).putExtra(AppSettings.SELECTED_TAB_KEY, "receipts");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private View clickReceipt(MainActivity activity, ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        waitFor("receipt detail", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.receipt_list_fragment) instanceof ReceiptDetailFragment);
        return activity.getSupportFragmentManager().findFragmentById(R.id.receipt_list_fragment).getView();
    }

    @Test
    public void receiptsArePagedInFilteredAndOpened() throws Exception {
        Broker broker = AppHarness.startBroker();
        IServerConnection client = AppHarness.registerAndActivate(broker, "0701234571");
        for (String qrCode : new String[] { "HTTP://SEQR.SE/R1001", "HTTP://SEQR.SE/R1002", "0046850001234",
                "HTTP://SEQR.SE/R1001", "0046850001234", "HTTP://SEQR.SE/R1001" }) {
            pay(client, qrCode);
        }

        MainActivity activity = openReceiptsTab();
        ListView list = (ListView) activity.findViewById(R.id.receipt_list_id);
        // Six receipts: the first page holds five, the rest comes with the next page.
        waitFor("six receipts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 6);

        ((EditText) activity.findViewById(R.id.receipt_search_id)).setText("bok");
        assertEquals(1, list.getAdapter().getCount());

        View detail = clickReceipt(activity, list, 0);
        ShadowWebView webView = shadowOf((WebView) detail.findViewById(R.id.webview));
        waitFor("receipt page", () -> webView.getLastLoadDataWithBaseURL() != null);
        assertTrue(webView.getLastLoadDataWithBaseURL().data, webView.getLastLoadDataWithBaseURL().data.contains("Bokhandeln"));
        assertEquals(View.GONE, detail.findViewById(R.id.error_view).getVisibility());

        // The confirmation screens' receipt button opens the same page in ReceiptDetailActivity; the
        // page may come before the screen has its menu.
        Intent receipt = new Intent(context, ReceiptDetailActivity.class)
                .putExtras(activity.getSupportFragmentManager().findFragmentById(R.id.receipt_list_fragment).getArguments());
        ActivityController<ReceiptDetailActivity> page = Robolectric.buildActivity(ReceiptDetailActivity.class, receipt).create();
        ShadowWebView pageView = shadowOf((WebView) page.get().findViewById(R.id.webview));
        waitFor("receipt activity page", () -> pageView.getLastLoadDataWithBaseURL() != null);
        assertTrue(pageView.getLastLoadDataWithBaseURL().data.contains("Bokhandeln"));
        page.start().resume().visible();
    }

    @Test
    public void receiptOfAnotherUserIsRefused() throws Exception {
        Broker broker = AppHarness.startBroker();
        pay(AppHarness.registerAndActivate(broker, "0701234572"), "HTTP://SEQR.SE/R1001");
        MainActivity activity = openReceiptsTab();
        ListView list = (ListView) activity.findViewById(R.id.receipt_list_id);
        waitFor("the receipt", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // Another phone registers on this device; the stored receipt is not its own.
        AppHarness.registerAndActivate(broker, "0701234573");
        View detail = clickReceipt(activity, list, 0);
        waitFor("error view", () -> detail.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void oneDayHeaderWhenARowIsBoundBeforeTheOneAbove() throws Exception {
        Broker broker = AppHarness.startBroker();
        IServerConnection client = AppHarness.registerAndActivate(broker, "0701234574");
        pay(client, "HTTP://SEQR.SE/R1001");
        pay(client, "HTTP://SEQR.SE/R1002");
        MainActivity activity = openReceiptsTab();
        ListView list = (ListView) activity.findViewById(R.id.receipt_list_id);
        waitFor("two receipts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Both receipts are of today; the list opens at the second row, so it is bound first.
        Cursor cursor = SQLManager.sharedManager(context).runQuery("SELECT * FROM Receipts ORDER BY payment_date DESC", null);
        ReceiptCursorAdapter adapter = new ReceiptCursorAdapter(activity, cursor, false);
        View second = adapter.getView(1, null, list);
        assertEquals(View.GONE, second.findViewById(R.id.receipt_list_header).getVisibility());
        adapter.closeCursor();
    }
}
