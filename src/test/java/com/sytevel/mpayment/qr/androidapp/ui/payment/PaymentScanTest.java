package com.sytevel.mpayment.qr.androidapp.ui.payment;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.AccountInformation;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.AuthorizeResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.StatusResponse;
import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.AppHarness.Answer;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.BalanceOverlayView;
import com.sytevel.mpayment.qr.androidapp.ui.scanning.ScannerView;
import com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma.CFile;
import com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma.SDK;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The scan tab: starting the camera ends in the i-nigma licence error; behind it, a decoded
 * code handed to the scanner view's decode callback, as the engine would, runs the payment or the
 * authorization through PaymentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentScanTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A registered, activated terminal that accepted the terms; with its accounts stored locally. */
    public static IServerConnection activatedUser(String phone, boolean storeAccounts) throws Exception {
        IServerConnection client = AppHarness.registerAndActivate(AppHarness.startBroker(), phone);
        PreferenceUtil.saveEulaAccepted(context());
        if (storeAccounts) {
            Answer status = new Answer();
            client.getAccountStatus(context(), AppHarness.callback(IServerConnection.GetAccountStatusCallback.class, status));
            for (AccountInformation account : ((StatusResponse) status.await("onStatusReceive").arg(0)).getAccountInformationList()) {
                SQLManager.sharedManager(context()).addAccountInfo(account);
            }
        }
        return client;
    }

    /** Runs the main looper with its clock moving on, so animations and timers run. */
    static void runFor(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static boolean dialogShows(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof android.app.AlertDialog
                    && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    /** The main screen on the scan tab, the camera started by a touch on the cover: the licence error. */
    static PaymentScanFragmentTab scanTabAfterLicenceError(MainActivity main) {
        shadowOf((Application) context()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.INTERNET", "android.permission.CAMERA");
        PaymentScanFragmentTab tab = (PaymentScanFragmentTab) main.getSupportFragmentManager()
                .findFragmentById(R.id.receipt_list_fragment);
        View cover = main.findViewById(R.id.coverLayout);
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        final String licenceError = context().getString(R.string.android_error_inigma_licence_not_acquired);
        long end = System.currentTimeMillis() + 30000;
        while (!dialogShows(licenceError)) {
            assertTrue("licence error shown", System.currentTimeMillis() < end);
            runFor(100);
        }
        // The engine's licence requests end in more errors; the scan is handed on once they stop.
        int shown;
        do {
            shown = ShadowDialog.getShownDialogs().size();
            sleep(1000);
            runFor(100);
        } while (ShadowDialog.getShownDialogs().size() != shown);
        return tab;
    }

    /**
     * Behind the licence check: the tab is put in the running-scan state that a licensed engine start
     * would leave, and the code goes to the scanner view's decode callback, as the engine hands it on.
     */
    static void decode(MainActivity main, PaymentScanFragmentTab tab, String code) throws Exception {
        Field scanning = PaymentScanFragmentTab.class.getDeclaredField("isAtScanningMode");
        scanning.setAccessible(true);
        scanning.setBoolean(tab, true);
        ((ScannerView) main.findViewById(R.id.previewLayout)).OnDecode(SDK.Observer.Type_QR, SDK.Observer.Mode_NOFUNC,
                code.getBytes());
        waitFor("decode handled", () -> true);
    }

    /** Builds the PaymentActivity the intent names and waits for the invoice or document. */
    public static PaymentActivity openInvoice(Intent intent) {
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        waitFor("invoice document", () -> shadowOf((android.webkit.WebView) payment.findViewById(R.id.invoice_webview))
                .getLastLoadDataWithBaseURL() != null);
        return payment;
    }

    /** Next, the PIN in the PIN dialog, then the confirmation; returns its text. */
    public static String confirmWithPin(PaymentActivity payment) {
        payment.findViewById(R.id.button_next).performClick();
        waitFor("PIN dialog", () -> ShadowDialog.getLatestDialog() instanceof com.sytevel.mpayment.qr.androidapp.ui.components.dialog.SeamlessPinDialog);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin_field)).setText(AppHarness.PIN);
        waitFor("confirmation", () -> payment.getSupportFragmentManager()
                .findFragmentByTag(PaymentConfirmationFragment.class.getName()) != null);
        // The confirmation refreshes the balances; the test ends after that answer.
        waitFor("balances refreshed", () -> BalanceOverlayView.getInstance().findViewById(R.id.balance_progress_bar)
                .getVisibility() == View.GONE);
        return ((TextView) payment.findViewById(R.id.body_text)).getText().toString();
    }

    public static String document(PaymentActivity payment) {
        return shadowOf((android.webkit.WebView) payment.findViewById(R.id.invoice_webview)).getLastLoadDataWithBaseURL().data;
    }

    /** Licence error on camera start; behind it the decoded invoice is shown, paid with the PIN, receipt stored. */
    @Test
    public void scanAndPay() throws Exception {
        activatedUser("0701230001", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PaymentScanFragmentTab tab = scanTabAfterLicenceError(main);

        decode(main, tab, "HTTP://SEQR.SE/R1001");
        PaymentActivity payment = openInvoice(shadowOf(main).getNextStartedActivityForResult().intent);
        assertTrue(document(payment), document(payment).contains("Kaffebaren") && document(payment).contains("Cappuccino"));
        assertTrue(((TextView) payment.findViewById(R.id.amount_text)).getText().toString().contains("50"));

        assertTrue(confirmWithPin(payment).startsWith(context().getString(R.string.payment_confirmation_text)));
        Cursor receipts = SQLManager.sharedManager(context()).runQuery(SQLManager.TableReceipts.TABLE_NAME, null, null, null, null, null, null);
        assertTrue(receipts.moveToFirst());
        assertEquals("Kaffebaren", receipts.getString(receipts.getColumnIndexOrThrow(SQLManager.TableReceipts.COLUMN_ISSUER_NAME)));
        receipts.close();
    }

    /** Error cases: an invalid code gives the invalid-QR dialog; with no payment account, its alert. */
    @Test
    public void invalidCodeAndNoPaymentAccount() throws Exception {
        activatedUser("0701230002", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PaymentScanFragmentTab tab = scanTabAfterLicenceError(main);

        decode(main, tab, "http://example.com/R1001");
        assertTrue(dialogShows(context().getString(R.string.android_dialog_invalid_qr)));

        decode(main, tab, "HTTP://SEQR.SE/R1001");
        assertTrue(dialogShows(context().getString(R.string.no_payment_account_alert_message)));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /** An authorization code shows the document, asks the PIN, authorizes and confirms. */
    @Test
    public void scanAndAuthorize() throws Exception {
        activatedUser("0701230003", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PaymentScanFragmentTab tab = scanTabAfterLicenceError(main);

        decode(main, tab, "http://seqr.se/a2001");
        PaymentActivity payment = openInvoice(shadowOf(main).getNextStartedActivityForResult().intent);
        assertTrue(document(payment), document(payment).contains("Log in to Bokhandeln"));

        assertEquals("You are successfully authorized!", confirmWithPin(payment));
    }

    /** A file that the scanner saves is no longer held open by the process once saved. */
    @Test
    public void savedFileIsClosed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertTrue(CFile.Save(activity, "saved.dat", "saved".getBytes()));
        String path = activity.getFileStreamPath("saved.dat").getCanonicalPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(path, fd.getCanonicalPath());
        }
    }

    /** The authorization's answer comes after the user has left the screen. */
    @Test
    public void authorizationAnsweredAfterLeaving() throws Exception {
        activatedUser("0701230004", true);
        Intent intent = new Intent(context(), PaymentActivity.class)
                .putExtra(PaymentUtil.PaymentConfig.IS_AUTHORIZATION_KEY, true)
                .putExtra(PaymentUtil.PaymentConfig.QR_CODE, "http://seqr.se/a2001");
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class, intent).setup();
        waitFor("authorization document", () -> shadowOf((android.webkit.WebView) controller.get()
                .findViewById(R.id.invoice_webview)).getLastLoadDataWithBaseURL() != null);
        PaymentInvoiceFragment invoice = (PaymentInvoiceFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(PaymentInvoiceFragment.class.getName());
        controller.pause().stop().destroy();
        invoice.onAuthorizationDone(AuthorizeResponse.getDefaultInstance());
    }
}
