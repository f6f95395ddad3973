package com.sytevel.mpayment.qr.androidapp.comm;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.PIN;
import static com.sytevel.mpayment.qr.androidapp.AppHarness.callback;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetInvoiceBriefResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetReceiptListResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.StatusResponse;
import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.AppHarness.Answer;
import com.sytevel.stub.broker.Broker;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own client against the stand-in broker, with the app's settings pointing at it. */
@RunWith(RobolectricTestRunner.class)
public class BrokerClientTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private BigDecimal balance(IServerConnection client) {
        Answer status = new Answer();
        client.getAccountStatus(context, callback(IServerConnection.GetAccountStatusCallback.class, status));
        StatusResponse response = (StatusResponse) status.await("onStatusReceive").arg(0);
        return new BigDecimal(response.getAccountInformation(0).getBalance().getValue().getValue());
    }

    private Answer pay(IServerConnection client, String pin) {
        Answer brief = new Answer();
        client.getInvoiceBrief("HTTP://SEQR.SE/R1001", context, callback(IServerConnection.InvoiceCallback.class, brief));
        GetInvoiceBriefResponse invoice = (GetInvoiceBriefResponse) brief.await("onInvoiceBriefReceive").arg(0);
        Answer paid = new Answer();
        client.payInvoice(invoice.getReference(), pin, context, callback(IServerConnection.PaymentCallback.class, paid));
        return paid;
    }

    @Test
    public void paymentMakesReceiptAndLowersBalance() throws Exception {
        Broker broker = AppHarness.startBroker();
        IServerConnection client = AppHarness.registerAndActivate(broker, "0701234567");
        BigDecimal before = balance(client);

        pay(client, PIN).await("onPaymentDone");

        assertEquals(before.subtract(new BigDecimal("50.00")), balance(client));
        Answer receipts = new Answer();
        client.getReceiptList(0, 10, null, true, context, callback(IServerConnection.ReceiptListCallback.class, receipts));
        GetReceiptListResponse list = (GetReceiptListResponse) receipts.await("onReceiptListReceive").arg(0);
        assertEquals(1, list.getRowsCount());
        assertEquals("50.00", list.getRows(0).getInvoice().getTotalAmount().getValue().getValue());
    }

    @Test
    public void thirdWrongPinBlocks() throws Exception {
        IServerConnection client = AppHarness.registerAndActivate(AppHarness.startBroker(), "0701234568");
        assertEquals(PayerResponse.ResultCode.Failed.getNumber(), pay(client, "9999").await("onPaymentError").arg(0));
        assertEquals(PayerResponse.ResultCode.Failed.getNumber(), pay(client, "9999").await("onPaymentError").arg(0));
        assertEquals(71, pay(client, "9999").await("onPaymentError").arg(0));
    }
}
