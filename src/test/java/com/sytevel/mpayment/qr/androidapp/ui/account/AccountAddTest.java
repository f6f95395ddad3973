/*
 * Tests for adding payment accounts from AccountManagerActivity, plus static helpers that
 * AccountCreditorChoiceListActivityTest reuses. accountManager creates an activated user and opens
 * the manager, addActivity presses its add button, and choiceList and tap pick a choice.
 * collectorAfterPin, creditorChoices and doneScreen then walk the collector invoice flow. The
 * helpers share the static managerController, which tests pause and resume so the manager reloads
 * its account lists. In the web wizard, fetch downloads pages from the local broker over HTTP in
 * the WebView's place, and its links are fed to the WebView's client.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.ApplyForAccountResponse;
import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.model.AccountChoiceType;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.dialog.SeamlessPinDialog;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;
import com.sytevel.stub.broker.Broker;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Adding a payment account from the account manager's add button. */
@RunWith(RobolectricTestRunner.class)
public class AccountAddTest {

    /**
     * Static so the other test class can import it alongside the helpers.
     */
    static final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set on each accountManager call, which overwrites it, so pause().resume() on it reloads the
     * manager opened most recently in the test.
     */
    static ActivityController<AccountManagerActivity> managerController;

    /** An activated user who accepted the terms, on the account manager opened from the main menu. */
    static AccountManagerActivity accountManager(String phone) throws Exception {
        // Each caller passes its own phone number for this registration.
        Broker broker = AppHarness.startBroker();
        AppHarness.registerAndActivate(broker, phone);
        // The terms are accepted before MainActivity is built, so the manager opens for a user
        // past the terms.
        PreferenceUtil.saveEulaAccepted(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting item Menu.FIRST + 1 makes MainActivity start the intent from which the next
        // step builds AccountManagerActivity.
        main.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(
                new RoboMenuItem(android.view.Menu.FIRST + 1)));
        // Shown before it resumes, so its options menu (refresh) exists when the local broker's
        // status answer comes back, as on a phone where the answer takes longer than the first frame.
        managerController = Robolectric.buildActivity(AccountManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).create().start().postCreate(null).visible().resume();
        // The add button's enabled state is the sign that the account status answer has arrived
        // and been applied.
        AccountManagerActivity manager = managerController.get();
        waitFor("account status", () -> manager.findViewById(R.id.button_add_account).isEnabled());
        return manager;
    }

    /** The add button: the choices from getNewAccountChoices in AccountAddActivity. */
    static AccountAddActivity addActivity(AccountManagerActivity manager) {
        // The click starts the next activity asynchronously: peek polls without consuming the
        // record, then get takes it.
        manager.findViewById(R.id.button_add_account).performClick();
        waitFor("AccountAddActivity", () -> shadowOf(manager).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(AccountAddActivity.class, shadowOf(manager).getNextStartedActivity()).setup().get();
    }

    /**
     * Every adapter item is cast to AccountChoiceType; any other item type throws
     * ClassCastException.
     */
    static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((AccountChoiceType) adapter.getItem(i)).getLabel());
        }
        return labels;
    }

    /**
     * A missing label gives position -1 and fails the assertion with the labels listed. The click
     * uses a freshly built row view, with the position also passed as the id.
     */
    static void tap(ListView list, String label) {
        int position = labels(list).indexOf(label);
        assertTrue(label + " in " + labels(list), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitFor("tap", () -> true);
    }

    /**
     * The choices fragment sits in android.R.id.content; once a tap has swapped in the web wizard,
     * this cast fails.
     */
    static ListView choiceList(AccountAddActivity add) {
        return ((SherlockListFragment) add.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
    }

    /** The names of the paying accounts the account manager lists. */
    static List<String> payingAccounts(AccountManagerActivity manager) {
        return accountNames(manager, R.id.paying_account_list);
    }

    /**
     * Items are read as Cursor rows; getColumnIndexOrThrow throws if the account_name column is
     * missing.
     */
    static List<String> accountNames(AccountManagerActivity manager, int listId) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = ((ListView) manager.findViewById(listId)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            names.add(c.getString(c.getColumnIndexOrThrow("account_name")));
        }
        return names;
    }

    /**
     * try-with-resources closes the stream, and the body is decoded as UTF-8.
     */
    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The paying choices, the web wizard opened on its page, the account added, "done" closes it. */
    @Test
    public void webWizardAddsCard() throws Exception {
        AccountManagerActivity manager = accountManager("0701240001");
        AccountAddActivity add = addActivity(manager);
        ListView list = choiceList(add);
        // The full list and its order are asserted, not only that the card choice is present.
        assertEquals("[SEQR Saldo, Testbank Kort, Collector Faktura]", labels(list).toString());

        // Tapping a web choice replaces the list in android.R.id.content with
        // AccountWebWizardFragment.
        tap(list, "Testbank Kort");
        AccountWebWizardFragment wizard = (AccountWebWizardFragment) add.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        WebView web = (WebView) wizard.getView().findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadedUrl();
        // The wizard's first page is on the local broker with an auth query parameter.
        assertTrue(page, page.startsWith("http://" + AppHarness.HOST + "/wizard/CARD?auth="));

        // The WebView's part: the page, then the add link on it, then the done link it leads to.
        String addLink = fetch(page).replaceAll("(?s).*href=\"(/wizard/CARD/add[^\"]*)\".*", "$1");
        // The client returns true for the add link, and it also loads that link itself, which the
        // next step reads back as the last loaded URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://" + AppHarness.HOST + addLink));
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("seqr://wizard/done/"));
        // The done link is handled by the app rather than loaded, and it finishes
        // AccountAddActivity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "seqr://wizard/done/"));
        assertTrue(add.isFinishing());

        // Pausing and resuming the manager is what makes it reread the accounts, now including the
        // card.
        managerController.pause().resume();
        waitFor("CARD listed", () -> payingAccounts(manager).contains("Testbank Kort"));
    }

    /** The web wizard: its cancel link goes back to the choices, its scan link opens the scan tab. */
    @Test
    public void webWizardCancelAndScanLinks() throws Exception {
        AccountAddActivity add = addActivity(accountManager("0701240003"));
        tap(choiceList(add), "Testbank Kort");
        // The wizard's WebView is found through the activity because its fragment fills the
        // content area.
        WebView web = (WebView) add.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "seqr://wizard/cancel/"));
        // The cancel link returns to the choices list rather than closing the activity.
        waitFor("choices again", () -> add.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof PaymentAccountListFragment);

        // A fresh tap opens a new wizard, and so a new WebView for the scan link.
        tap(choiceList(add), "Testbank Kort");
        WebView again = (WebView) add.findViewById(R.id.webview);
        assertTrue(shadowOf(again).getWebViewClient().shouldOverrideUrlLoading(again, "seqr://wizard/scan/"));
        // The scan link starts MainActivity with the selectedTab extra set to "scan".
        Intent main = shadowOf(add).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("scan", main.getStringExtra("selectedTab"));
    }

    /**
     * The view found by id must be a TextView, or the cast throws.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The collector choice: its terms screen and the PIN. */
    static CollectorAccountActivity collectorAfterPin(AccountManagerActivity manager) {
        // The collector choice does not use the web wizard; it starts CollectorAccountActivity.
        AccountAddActivity add = addActivity(manager);
        tap(choiceList(add), "Collector Faktura");
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(CollectorAccountActivity.class.getName(), next.getComponent().getClassName());
        CollectorAccountActivity collector = Robolectric.buildActivity(CollectorAccountActivity.class, next).setup().get();
        // The root view of the agree checkbox is the info screen that holds the header.
        View info = collector.findViewById(R.id.agree_checkbox).getRootView();
        assertEquals("Collector invoice account", text(info, R.id.header_text));

        ((CheckBox) collector.findViewById(R.id.agree_checkbox)).setChecked(true);
        // Continue is only tried once the terms checkbox is ticked, and it leads to the PIN
        // dialog.
        collector.findViewById(R.id.button_continue).performClick();
        waitFor("PIN dialog", () -> ShadowDialog.getLatestDialog() instanceof SeamlessPinDialog);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin_field)).setText(AppHarness.PIN);
        // Only the PIN text is entered; callers then wait for whichever screen follows.
        return collector;
    }

    /** The person number screen (the broker has none): Next opens the identification choices. */
    static ActivityController<AccountCreditorChoiceListActivity> creditorChoices(CollectorAccountActivity collector) {
        // Callers reach this screen only when the broker holds no person number for the user.
        waitFor("person number screen", () -> collector.getSupportFragmentManager()
                .findFragmentById(android.R.id.content) instanceof AccountCreditorPersonNrFragment);
        View personNr = collector.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals("Enter your person number to apply for the invoice account.", text(personNr, R.id.person_id_header));
        ((EditText) personNr.findViewById(R.id.person_no_field)).setText("198112189876");
        // Next starts AccountCreditorChoiceListActivity, and that start is taken from the
        // collector's record.
        personNr.findViewById(R.id.button_continue).performClick();
        Intent next = shadowOf(collector).getNextStartedActivity();
        // Without the clear, later reads of started activities on the collector would still find
        // this start.
        shadowOf(collector).clearNextStartedActivities(); // also the for-result record of this start
        assertEquals(AccountCreditorChoiceListActivity.class.getName(), next.getComponent().getClassName());
        // The controller is returned, not the activity, so callers can pause and resume it as when
        // returning from another app.
        return Robolectric.buildActivity(AccountCreditorChoiceListActivity.class, next).setup();
    }

    /**
     * Rows are built fresh from the adapter and matched on their label text; the first match is
     * clicked, and none throws AssertionError.
     */
    static void tapRow(AccountCreditorChoiceListActivity activity, String label) {
        ListView list = (ListView) activity.findViewById(R.id.invoice_account_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) row.findViewById(R.id.account_label)).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    /** Waits for the AccountCreditorDoneFragment that the activity shows; returns its view. */
    static View doneScreen(FragmentActivity activity) {
        // A one-element array lets the lambda store the fragment it found, since lambdas only
        // capture effectively final locals. The poll also waits for the view, because the fragment
        // can be found before its view exists.
        Fragment[] done = new Fragment[1];
        waitFor("done screen", () -> (done[0] = activity.getSupportFragmentManager()
                .findFragmentByTag(AccountCreditorDoneFragment.class.getName())) != null && done[0].getView() != null);
        return done[0].getView();
    }

    /**
     * The collector choice through the PIN; with a person number to give, its identification choices
     * and the letter there. Returns the done screen.
     */
    static View applyByLetter(AccountManagerActivity manager, boolean personNo) {
        // The done screen is looked for on the activity that showed it: the collector activity
        // when no person number is asked, the choices activity otherwise.
        FragmentActivity host = collectorAfterPin(manager);
        if (personNo) {
            AccountCreditorChoiceListActivity choices = creditorChoices((CollectorAccountActivity) host).get();
            tapRow(choices, "Letter");
            host = choices;
        }
        return doneScreen(host);
    }

    /** The invoice account by letter shows the broker's instructions; applying again is denied (31). */
    @Test
    public void invoiceAccountByLetter() throws Exception {
        // A user whose phone differs from every other test's, so the first application is a new
        // one.
        AccountManagerActivity manager = accountManager("0701240002");
        View done = applyByLetter(manager, true);
        assertEquals("Application accepted", text(done, R.id.header_text));
        assertTrue(text(done, R.id.body_text), text(done, R.id.body_text).startsWith("Collector Faktura is ready to use\n\n"
                + "Your credit limit is 10000.00 SEK. A letter confirming the account is sent"));
        // The manager reloads on resume and should then list the new invoice account.
        managerController.pause().resume();
        waitFor("Collector listed", () -> payingAccounts(manager).contains("Collector Faktura"));

        // The second run asks for no person number, so the done screen appears on the collector
        // activity and reports the denial.
        View denied = applyByLetter(manager, false);
        assertEquals("Application denied", text(denied, R.id.header_text));
        assertEquals("Your application was denied\n\nCollector could not grant you an invoice account.", text(denied, R.id.body_text));
        assertEquals("You already have this account", text(denied, R.id.error_text));
    }

    /**
     * A grant that arrives after the user left the person number or terms screen is still saved;
     * a web choice in the payment account screen swaps its list out.
     */
    @Test
    public void grantAfterLeavingIsSavedAndWebChoiceSwapsList() throws Exception {
        // The flow is driven by hand through the PIN so the controller and both fragments stay
        // reachable.
        AccountAddActivity add = addActivity(accountManager("0701240004"));
        tap(choiceList(add), "Collector Faktura");
        ActivityController<CollectorAccountActivity> controller = Robolectric.buildActivity(
                CollectorAccountActivity.class, shadowOf(add).getNextStartedActivity()).setup();
        CollectorAccountActivity collector = controller.get();
        // The terms fragment is kept so a grant can be delivered to it after its activity is
        // destroyed.
        Fragment info = collector.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBox) collector.findViewById(R.id.agree_checkbox)).setChecked(true);
        collector.findViewById(R.id.button_continue).performClick();
        waitFor("PIN dialog", () -> ShadowDialog.getLatestDialog() instanceof SeamlessPinDialog);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin_field)).setText(AppHarness.PIN);
        waitFor("person number screen", () -> collector.getSupportFragmentManager()
                .findFragmentById(android.R.id.content) instanceof AccountCreditorPersonNrFragment);
        AccountCreditorPersonNrFragment personNr = (AccountCreditorPersonNrFragment) collector
                .getSupportFragmentManager().findFragmentById(android.R.id.content);

        // The grant is built here and delivered by direct calls, which sets the timing: it arrives
        // after each screen is gone.
        ApplyForAccountResponse granted = ApplyForAccountResponse.newBuilder()
                .setAccountInstructionHeader("Collector Faktura is ready to use").build();
        // The add status is read from the preferences file named accessPrefFile.
        SharedPreferences access = RuntimeEnvironment.getApplication().getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
        collector.onBackPressed();
        // Back removes the person number screen; the grant is delivered only once it is detached.
        waitFor("terms screen", () -> !personNr.isAdded());
        personNr.onAccountGranted(granted);
        assertEquals("paymentAccountDone", access.getString(PreferenceUtil.AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS, null));

        // commit writes at once, so the next assertion shows that the terms fragment wrote the
        // status again.
        access.edit().remove(PreferenceUtil.AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS).commit();
        // The whole collector activity is destroyed before its terms fragment gets the grant.
        controller.pause().stop().destroy();
        ((AccountCreditorInfoFragment) info).onAccountGranted(granted);
        assertEquals("paymentAccountDone", access.getString(PreferenceUtil.AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS, null));

        // PaymentAccountActivity holds the choices list in registration_activity rather than in
        // the content area.
        PaymentAccountActivity payment = Robolectric.buildActivity(PaymentAccountActivity.class).setup().get();
        Fragment list = payment.getSupportFragmentManager().findFragmentById(R.id.registration_activity);
        tap(((SherlockListFragment) list).getListView(), "Testbank Kort");
        // The web choice replaces the list fragment in place, so the list is no longer added.
        assertFalse(list.isAdded());
        assertTrue(payment.getSupportFragmentManager().findFragmentById(R.id.registration_activity)
                instanceof AccountWebWizardFragment);
    }
}
