package com.sytevel.mpayment.qr.androidapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.ui.payment.PaymentActivity;
import com.sytevel.mpayment.qr.androidapp.ui.payment.PaymentScanTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A seqr link opens MCommercePaymentActivity and the payment runs as from the scan tab. */
@RunWith(RobolectricTestRunner.class)
public class MCommercePaymentActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The intent is restricted to this app's package so resolution only weighs its own filters;
     * the path names the invoice whose document contains "Bokhandeln".
     */
    private Intent link() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("seqr://seqr.se/R1002"))
                .setPackage(context.getPackageName());
    }

    /**
     * buildActivity does not use intent filters, so resolution is asserted first; the test then
     * fails if the manifest's seqr filter stops matching.
     */
    private MCommercePaymentActivity open(Intent intent) {
        // The link reaches the activity that the manifest's seqr filter names.
        assertEquals(MCommercePaymentActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(MCommercePaymentActivity.class, intent).setup().get();
    }

    @Test
    public void payFromLink() throws Exception {
        // PaymentScanTest's helper prepares the activated user that the payment flow needs.
        PaymentScanTest.activatedUser("0701230004", true);
        MCommercePaymentActivity link = open(link());

        // The link activity hands over with startActivityForResult; the recorded intent is opened
        // as a PaymentActivity, as the scan tab's flow would.
        PaymentActivity payment = PaymentScanTest.openInvoice(shadowOf(link).getNextStartedActivityForResult().intent);
        assertTrue(PaymentScanTest.document(payment).contains("Bokhandeln"));
        // Confirming with the PIN must yield text that starts with the payment confirmation
        // string.
        assertTrue(PaymentScanTest.confirmWithPin(payment).startsWith(context.getString(R.string.payment_confirmation_text)));
    }

    @Test
    public void notActivatedGoesToMain() throws Exception {
        // The broker runs but nobody is registered, so the link arrives for a user who is not
        // activated.
        AppHarness.startBroker();
        MCommercePaymentActivity link = open(link());

        assertEquals(MainActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
        // Besides redirecting to MainActivity, the link activity must close itself.
        assertTrue(link.isFinishing());
    }
}
