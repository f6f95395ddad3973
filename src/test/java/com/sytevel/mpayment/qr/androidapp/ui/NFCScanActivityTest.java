/*
 * Tests that an NDEF_DISCOVERED intent carrying an application/seqr MIME record resolves to
 * NFCScanActivity. For an activated user the payment that activity starts runs as from the scan
 * tab: the invoice is opened, its document checked and the payment confirmed with the PIN.
 */
package com.sytevel.mpayment.qr.androidapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.ui.payment.PaymentActivity;
import com.sytevel.mpayment.qr.androidapp.ui.payment.PaymentScanTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An NFC tag with a seqr record opens NFCScanActivity and the payment runs as from the scan tab. */
@RunWith(RobolectricTestRunner.class)
public class NFCScanActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void payFromTag() throws Exception {
        PaymentScanTest.activatedUser("0701230005", true);
        // A single MIME record of type application/seqr whose payload is the URL's bytes; its
        // invoice's document contains "Kaffebaren".
        NdefMessage tag = new NdefMessage(NdefRecord.createMime("application/seqr", "http://seqr.se/R1001".getBytes()));
        // Action, MIME type and extra mirror an NFC dispatch; the type must match the manifest
        // filter or the resolution check below fails.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/seqr")
                .setPackage(context.getPackageName())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { tag });
        // Resolution is checked separately because buildActivity starts the named class without
        // looking at intent filters.
        assertEquals(NFCScanActivity.class.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        NFCScanActivity nfc = Robolectric.buildActivity(NFCScanActivity.class, intent).setup().get();

        // NFCScanActivity starts the payment for result, and that intent is opened as the payment
        // screen.
        PaymentActivity payment = PaymentScanTest.openInvoice(shadowOf(nfc).getNextStartedActivityForResult().intent);
        assertTrue(PaymentScanTest.document(payment).contains("Kaffebaren"));
        assertTrue(PaymentScanTest.confirmWithPin(payment).startsWith(context.getString(R.string.payment_confirmation_text)));
    }
}
