/*
 * Drives the account info activity under Robolectric against a stub broker started by the harness.
 * Each test registers a terminal, opens the account manager and clicks the wallet row's edit icon,
 * then builds the info activity from the intent that click started. The page HTML is fetched over
 * HTTP from the URL the WebView was last asked to load. Its verify-PIN link is handed to the
 * WebView client as a click would be, which brings up the PIN dialog. Results are read back from
 * the last URL the shadow WebView loaded, where the activity answers the page with a javascript:
 * URL.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.AppHarness.Answer;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.stub.broker.Broker;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The account information page and its PIN check. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {

    /** The info page of the wallet, opened from its row in the account manager. */
    private static WebView openInfoPage(Broker broker, String phone) throws Exception {
        // Registration and activation must come first so the account manager has a wallet to list;
        // the returned client is not needed here.
        AppHarness.registerAndActivate(broker, phone);
        AccountManagerActivity manager = AccountManagerTest.openAccountManager();
        ListView paying = (ListView) manager.findViewById(R.id.paying_account_list);
        // The edit icon holder, not the row itself, is what starts the info activity.
        AccountManagerTest.row(paying, "SEQR Saldo").findViewById(R.id.edit_icon_holder).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so it is read only
        // once.
        Intent intent = shadowOf(manager).getNextStartedActivity();
        assertEquals(AccountInfoActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the whole create-to-resume sequence, so the WebView has been given its first
        // URL when this returns.
        AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class, intent).setup().get();
        return (WebView) info.findViewById(R.id.webview);
    }

    /** Fetches the page the WebView was asked to load and follows its "verifypin" link as the WebView would. */
    private static void followVerifyPinLink(WebView webView) throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        // The shadow WebView fetches nothing, so the test loads the page itself from the stub
        // broker's URL.
        InputStream in = new URL(shadow.getLastLoadedUrl()).openStream();
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token.
        String page = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        in.close();
        // Captures the full custom-scheme URL, query included, up to the closing quote of the
        // href.
        Matcher link = Pattern.compile("href=\"(seqr-action://wizard/verifypin[^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        // A true result means the client handled the custom-scheme URL itself instead of letting
        // the WebView navigate; handling it is what opens the PIN dialog.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
    }

    /**
     * No button is pressed after this in the tests, so setting the field's text is what makes the
     * dialog act on the PIN.
     */
    private static void typePin(String pin) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin_field)).setText(pin);
    }

    @Test
    public void verifyPinAnswersThePage() throws Exception {
        WebView webView = openInfoPage(AppHarness.startBroker(), "0705555555");
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().contains("authorizationKey="));
        followVerifyPinLink(webView);
        typePin(AppHarness.PIN);

        // The activity answers the page by loading a javascript: URL, so polling for that prefix
        // waits for the asynchronous broker reply.
        AppHarness.waitFor("page callback", () -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        String answer = shadowOf(webView).getLastLoadedUrl();
        // The script names the page callback by its dotted path, split at the dots, and passes it
        // a JSON result object.
        assertTrue(answer, answer.contains("\"Seamless.AccountInfo.pinVerified\".split('.')"));
        assertTrue(answer, answer.contains("{\"result\":\"SUCCESS\"}"));
    }

    @Test
    public void wrongPinShowsMessageAndCancelAnswersCanceled() throws Exception {
        WebView webView = openInfoPage(AppHarness.startBroker(), "0705555556");
        followVerifyPinLink(webView);
        // A wrong PIN makes the broker refuse it and the app show the attempts left in an alert;
        // "2 attempts left" shows this is the first refusal for this terminal.
        typePin("9999");
        AppHarness.waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Wrong PIN, 2 attempts left".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // Following the link again reopens the PIN dialog; this time it is closed with cancel, and
        // the page gets a CANCELED result instead of SUCCESS.
        followVerifyPinLink(webView);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        // Idling the main looper runs the posted work, so the answer has been loaded before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("{\"result\":\"CANCELED\"}"));
    }

    /**
     * A blocked terminal's answer to the PIN closes the loading dialog and opens the block screen;
     * back on the page, with no new page loaded, goes to the page's back script.
     */
    @Test
    public void blockedPinAndBackAfterPinLink() throws Exception {
        WebView webView = openInfoPage(AppHarness.startBroker(), "0705555557");
        // The WebView was inflated with the activity as its context, so the cast gives back the
        // info activity.
        AccountInfoActivity info = (AccountInfoActivity) webView.getContext();
        followVerifyPinLink(webView);
        IServerConnection client = ConnectionClientFactory.getClient(info);
        // Three wrong PINs, sent straight through the client and each awaited, use up the attempts
        // the previous test counts down from (one used, two left), so the terminal is blocked
        // before the dialog's PIN is sent.
        for (int i = 0; i < 3; i++) {
            Answer refused = new Answer();
            client.verifyPin(info, "9999", AppHarness.callback(IServerConnection.VerifyPinCallback.class, refused));
            refused.await("onVerifyPinFailed");
        }
        // Even the right PIN now gets the blocked answer.
        typePin(AppHarness.PIN);
        // Keeps the dialog shown after typing so the check below can see it was closed when the
        // block screen started.
        Dialog loading = ShadowDialog.getLatestDialog();
        // peek leaves the intent queued so the next line can still read it.
        AppHarness.waitFor("block screen", () -> shadowOf(info).peekNextStartedActivity() != null);
        assertEquals(FailedPinBlockActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertFalse(loading.isShowing());

        // With no new page loaded since the info page, back runs the page's back script instead of
        // closing the activity.
        info.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:Seamless.WebViews.containerBack()", shadowOf(webView).getLastLoadedUrl());
        assertFalse(info.isFinishing());
    }
}
