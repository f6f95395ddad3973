/*
 * Tests of AccountCreditorChoiceListActivity, reached through AccountAddTest's helpers as a fresh
 * user's collector application with a person number to give. They cover Mobile BankID with and
 * without the BankID package installed, and BankID on a computer through a scanned code, PIN
 * authorization and a waiting screen. They also cover a denied application and a blocked terminal.
 * Where the activity waits for the broker over several rounds, the tests drive Robolectric's main
 * looper by hand in time-limited loops.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.waitFor;
import static com.sytevel.mpayment.qr.androidapp.ui.account.AccountAddTest.context;
import static com.sytevel.mpayment.qr.androidapp.ui.account.AccountAddTest.doneScreen;
import static com.sytevel.mpayment.qr.androidapp.ui.account.AccountAddTest.fetch;
import static com.sytevel.mpayment.qr.androidapp.ui.account.AccountAddTest.tapRow;
import static com.sytevel.mpayment.qr.androidapp.ui.account.AccountAddTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.AppHarness.Answer;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.dialog.SeamlessPinDialog;
import com.sytevel.mpayment.qr.androidapp.ui.payment.PaymentActivity;
import com.sytevel.mpayment.qr.androidapp.ui.payment.PaymentScanFragmentTab;
import com.sytevel.mpayment.qr.androidapp.ui.scanning.ScannerView;
import com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma.SDK;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The identification choices for the collector invoice account, opened by the person number
 * screen's Next.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCreditorChoiceListActivityTest {

    /**
     * Runs the account manager, the collector terms and PIN, and the person number steps, then
     * checks the choices title.
     */
    private static ActivityController<AccountCreditorChoiceListActivity> choices(String phone) throws Exception {
        ActivityController<AccountCreditorChoiceListActivity> controller = AccountAddTest.creditorChoices(
                AccountAddTest.collectorAfterPin(AccountAddTest.accountManager(phone)));
        assertEquals("How do you want to identify yourself?", text(controller.get().getWindow().getDecorView(), R.id.title_invoice_options));
        return controller;
    }

    /**
     * Mobile BankID: without the BankID app, its message; with it, the app is opened on the
     * broker's launch URL, and back from it the identification is queried and the account granted.
     */
    @Test
    public void mobileBankId() throws Exception {
        ActivityController<AccountCreditorChoiceListActivity> controller = choices("0701250001");
        AccountCreditorChoiceListActivity activity = controller.get();

        // Without a package named com.bankid.bus the activity only shows an alert and starts
        // nothing.
        tapRow(activity, "Mobile BankID");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The BankID app is not installed.", shadowOf(alert).getTitle().toString());
        assertEquals("Install BankID or choose another method.", shadowOf(alert).getMessage().toString());

        // Registering the package in Robolectric's package manager is enough for the activity to
        // treat the BankID app as installed.
        PackageInfo bankId = new PackageInfo();
        bankId.packageName = "com.bankid.bus";
        shadowOf(context.getPackageManager()).installPackage(bankId);
        tapRow(activity, "Mobile BankID");
        waitFor("BankID app opened", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The for-result intent is aimed at that package and carries the broker's launch URL as
        // data.
        Intent app = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.bankid.bus", app.getPackage());
        String launchUrl = app.getDataString();
        assertTrue(launchUrl, launchUrl.startsWith("http://" + AppHarness.HOST + "/bankid/sign?autostarttoken="));

        fetch(launchUrl); // the BankID app's part: the user signs
        // Pause and resume model the return from the BankID app; the resume triggers the
        // identification query that leads to the grant.
        controller.pause().resume();
        View done = doneScreen(activity);
        assertEquals("Application accepted", text(done, R.id.header_text));
        assertTrue(text(done, R.id.body_text), text(done, R.id.body_text).endsWith("You identified yourself with Mobile BankID."));
    }

    /**
     * Desktop BankID: the scanner reads the code shown on the computer, the authorization is
     * confirmed with the PIN, and the waiting screen ends when the new account is listed.
     */
    @Test
    public void desktopBankIdByScanning() throws Exception {
        AccountCreditorChoiceListActivity activity = choices("0701250002").get();
        tapRow(activity, "BankID on a computer");
        // The tap adds a scanner fragment in scanner_fragment rather than starting an activity.
        waitFor("scanner", () -> activity.getSupportFragmentManager().findFragmentById(R.id.scanner_fragment) != null);
        assertEquals("Scan code", text(activity.getWindow().getDecorView(), R.id.scan_button));
        PaymentScanFragmentTab scanner = (PaymentScanFragmentTab) activity.getSupportFragmentManager()
                .findFragmentById(R.id.scanner_fragment);
        assertEquals("Identify with BankID", text(scanner.getView().findViewById(R.id.registration_bankid_cover_view), R.id.header_text));

        // The engine's part (its licence is refused here): the decoded code handed to the scanner view.
        Field scanning = PaymentScanFragmentTab.class.getDeclaredField("isAtScanningMode");
        scanning.setAccessible(true);
        scanning.setBoolean(scanner, true);
        ((ScannerView) scanner.getView().findViewById(R.id.previewLayout)).OnDecode(SDK.Observer.Type_QR,
                SDK.Observer.Mode_NOFUNC, "http://seqr.se/a2002".getBytes());
        // The decoded code leads to a PaymentActivity that shows the authorization document.
        waitFor("authorization opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), next.getComponent().getClassName());

        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, next).setup().get();
        // The document counts as shown once the invoice WebView has had data loaded with a base
        // URL.
        waitFor("document", () -> shadowOf((android.webkit.WebView) payment.findViewById(R.id.invoice_webview))
                .getLastLoadDataWithBaseURL() != null);
        payment.findViewById(R.id.button_next).performClick();
        waitFor("PIN dialog", () -> ShadowDialog.getLatestDialog() instanceof SeamlessPinDialog);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin_field)).setText(AppHarness.PIN);
        waitFor("waiting screen", () -> payment.getSupportFragmentManager()
                .findFragmentByTag(AccountBankIDDoneFragment.class.getName()) != null);
        assertEquals("Waiting for BankID", text(payment.getWindow().getDecorView(), R.id.wait_header_text));

        // The loop runs for up to 30 seconds of wall time. Each turn advances the main looper's
        // clock by 500 ms so delayed posts such as repeated queries run, then sleeps briefly for
        // background answers. The assertion fails the test when time runs out.
        long end = System.currentTimeMillis() + 30000;
        while (payment.getSupportFragmentManager().findFragmentByTag(AccountCreditorDoneFragment.class.getName()) == null) {
            assertTrue("timed out waiting for the done screen", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertEquals("Account added", text(doneScreen(payment), R.id.header_text));
        assertEquals("Your invoice account is ready to use.", text(doneScreen(payment), R.id.body_text));
    }

    /**
     * Mobile BankID denied (31, the account exists): a later resume neither queries nor applies
     * again. With the terminal blocked (71), the block screen opens.
     */
    @Test
    public void deniedMobileBankIdAndBlocked() throws Exception {
        // The first application, by letter, succeeds, so the account exists and the later BankID
        // application is denied.
        AccountCreditorChoiceListActivity first = choices("0701250003").get();
        tapRow(first, "Letter");
        assertEquals("Application accepted", text(doneScreen(first), R.id.header_text));

        // A second choices activity is built from the same intent, so the same application data is
        // offered again.
        ActivityController<AccountCreditorChoiceListActivity> controller = Robolectric.buildActivity(
                AccountCreditorChoiceListActivity.class, first.getIntent()).setup();
        AccountCreditorChoiceListActivity activity = controller.get();
        PackageInfo bankId = new PackageInfo();
        bankId.packageName = "com.bankid.bus";
        shadowOf(context.getPackageManager()).installPackage(bankId);
        tapRow(activity, "Mobile BankID");
        waitFor("BankID app opened", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        fetch(shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());
        controller.pause().resume();
        assertEquals("Application denied", text(doneScreen(activity), R.id.header_text));
        // The back stack after the denial is the reference; a further resume must not push any
        // screen.
        int screens = activity.getSupportFragmentManager().getBackStackEntryCount();
        controller.pause().resume();
        // For five seconds the looper is idled with short sleeps, so any query or application
        // triggered by the resume has time to land before the count is compared.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(screens, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Three PIN verifications with a wrong PIN, each awaited until its failure callback, leave
        // the terminal blocked.
        IServerConnection client = ConnectionClientFactory.getClient(context);
        for (int i = 0; i < 3; i++) {
            Answer refused = new Answer();
            client.verifyPin(context, "9999", AppHarness.callback(IServerConnection.VerifyPinCallback.class, refused));
            refused.await("onVerifyPinFailed");
        }
        // A fresh activity, whose setup-time starts are cleared so the next recorded start is the
        // one the tap causes.
        AccountCreditorChoiceListActivity blocked = Robolectric.buildActivity(
                AccountCreditorChoiceListActivity.class, first.getIntent()).setup().get();
        shadowOf(blocked).clearNextStartedActivities();
        // The letter application is answered with the block, and FailedPinBlockActivity must open.
        tapRow(blocked, "Letter");
        waitFor("block screen", () -> shadowOf(blocked).peekNextStartedActivity() != null);
        assertEquals(FailedPinBlockActivity.class.getName(),
                shadowOf(blocked).getNextStartedActivity().getComponent().getClassName());
    }
}
