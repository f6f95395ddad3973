/*
 * Tests restoring accounts when a phone registers a second time. withAccounts gives the first
 * registration its card and bank account, and registering the same number again gives a client
 * that hasCard checks. The restore page is driven as in the info test: its HTML is fetched from
 * the last loaded URL, and its links are handed to the WebView client. A cancelled first attempt
 * must restore nothing, while a second one follows the restore link and the done link.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.AccountInformation;
import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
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

/** Restoring the accounts a phone held on its earlier registration. */
@RunWith(RobolectricTestRunner.class)
public class AccountRestoreTest {

    /**
     * The \A delimiter makes next() return the whole body as one token, and finally closes the
     * stream even when the read throws; an empty body makes next() throw.
     */
    static String fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    /**
     * Queries the broker anew on each call, so it reflects the current registration's accounts.
     */
    private static boolean hasCard(IServerConnection client) {
        for (AccountInformation a : AccountManagerTest.status(client).getAccountInformationList()) {
            if (a.getAccountName().equals("Testbank Kort")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void restoresCardFromEarlierRegistration() throws Exception {
        Broker broker = AppHarness.startBroker();
        AccountManagerTest.withAccounts(broker, "0706666666");
        // Registers the same number again; the earlier registration's accounts are what the
        // restore button then offers.
        IServerConnection client = AppHarness.registerAndActivate(broker, "0706666666");
        AccountManagerActivity manager = AccountManagerTest.openAccountManager();
        View restoreButton = manager.findViewById(R.id.button_restore_account);
        assertEquals(View.VISIBLE, restoreButton.getVisibility());
        restoreButton.performClick();
        Intent intent = shadowOf(manager).getNextStartedActivity();
        assertEquals(AccountRestoreActivity.class.getName(), intent.getComponent().getClassName());

        // Cancel on the page closes it and restores nothing.
        AccountRestoreActivity cancelled = Robolectric.buildActivity(AccountRestoreActivity.class, intent).setup().get();
        WebView webView = (WebView) cancelled.findViewById(R.id.webview);
        // The client handles the cancel link itself, the activity finishes, and hasCard stays
        // false because nothing was restored.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "seqr-action://wizard/cancel"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
        assertFalse(hasCard(client));

        // A second activity is built from the same intent, since the first one has finished.
        AccountRestoreActivity restore = Robolectric.buildActivity(AccountRestoreActivity.class, intent).setup().get();
        webView = (WebView) restore.findViewById(R.id.webview);
        WebViewClient pageClient = shadowOf(webView).getWebViewClient();
        String page = fetch(shadowOf(webView).getLastLoadedUrl());
        // Finds the href of the anchor whose text names the card.
        Matcher link = Pattern.compile("href=\"([^\"]*)\">Restore Testbank Kort").matcher(page);
        assertTrue(page, link.find());
        // The href is relative, so the host is prefixed to get a full URL.
        String restoreLink = "http://" + AppHarness.HOST + link.group(1);
        // This ordinary http link is still claimed by the client, which then loads it into the
        // WebView itself, as the next check shows.
        assertTrue(pageClient.shouldOverrideUrlLoading(webView, restoreLink));
        assertEquals(restoreLink, shadowOf(webView).getLastLoadedUrl());
        // The shadow loads nothing, so the test fetches the link itself; the page returned
        // confirms the restore and offers the done link.
        page = fetch(restoreLink);
        assertTrue(page, page.contains("Testbank Kort") && page.contains("is restored"));
        assertTrue(page, page.contains("seqr-action://wizard/done"));
        // The done link closes the activity, after which the new registration lists the card.
        assertTrue(pageClient.shouldOverrideUrlLoading(webView, "seqr-action://wizard/done"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(restore.isFinishing());
        assertTrue(hasCard(client));
    }
}
