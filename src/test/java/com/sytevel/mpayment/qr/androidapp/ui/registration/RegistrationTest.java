/*
 * Robolectric tests of the first run: the welcome screen in MainActivity with its country list and
 * terms, the PIN and phone registration screen, and the activation screen, all against a broker
 * from AppHarness. The helpers chain these screens. acceptTerms returns the registration intent,
 * register fills that screen and returns the activation intent, and started waits for each started
 * intent and consumes it. Every screen is then built from the intent the one before it launched.
 * Two further tests cover the welcome fragment's server list parsing and ImageLoader loading an
 * icon again after a failed fetch, using a local HttpServer.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.shared.image.ImageLoader;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;
import com.sytevel.stub.broker.Broker;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Registration from the launcher: country and terms, PIN and phone, activation. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A new process holds no certificate yet (it lives in memory only). */
    @Before
    public void newProcess() {
        // Runs before each test, so that pinAndPhoneRegister can assert that no certificate exists
        // until registration is submitted.
        PreferenceUtil.clearRegistrationData();
    }

    /**
     * Returns null when no alert has been shown yet; String.valueOf turns a null message into
     * "null" instead of throwing.
     */
    private static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Idles the main looper after the click so that UI changes posted by the click (such as the
     * form's next page) are in place before the next lookup.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the text; nothing is submitted until a click.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits until the activity starts the named one and returns its intent. */
    private static Intent started(final Activity activity, Class<?> expected) {
        // Peeking while waiting leaves the intent queued; getNextStartedActivity then removes it,
        // so each call only sees later starts.
        AppHarness.waitFor(expected.getSimpleName(), () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The welcome screen with the terms accepted: the intent of the registration screen. */
    private Intent acceptTerms() {
        // The spinner turns visible only after the country list has loaded, so the checkbox and
        // Continue are used only after that.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Spinner spinner = (Spinner) main.findViewById(R.id.spinner);
        AppHarness.waitFor("country list", () -> spinner.getVisibility() == View.VISIBLE);
        ((CheckBox) main.findViewById(R.id.agree_checkbox)).setChecked(true);
        click(main, R.id.button_continue);
        return started(main, RegistrationActivity.class);
    }

    /** PIN and phone on the registration screen: the intent of the activation screen. */
    private Intent register(Intent registration, String phone) {
        // Two Next clicks: the first, after the PIN, reveals the phone and person number fields
        // (pinAndPhoneRegister shows phone_field is absent before that), and the second submits.
        Activity activity = Robolectric.buildActivity(RegistrationActivity.class, registration).setup().get();
        type(activity, R.id.pin_field, AppHarness.PIN);
        type(activity, R.id.pin_confirm_field, AppHarness.PIN);
        click(activity, R.id.button_next);
        type(activity, R.id.phone_field, phone);
        type(activity, R.id.person_no_field, "198112189876");
        click(activity, R.id.button_next);
        return started(activity, RegistrationActivationActitvity.class);
    }

    /** The welcome screen lists the broker's countries; Continue needs the terms. */
    @Test
    public void welcomeListsCountriesAndNeedsTerms() throws Exception {
        // The broker serves the country list and icon that the welcome screen fetches.
        AppHarness.startBroker();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Spinner spinner = (Spinner) main.findViewById(R.id.spinner);
        AppHarness.waitFor("country list", () -> spinner.getVisibility() == View.VISIBLE);
        // The broker offers exactly one country, and it is the selected row.
        assertEquals(1, spinner.getAdapter().getCount());
        View row = spinner.getSelectedView();
        assertEquals("Sverige", ((TextView) row.findViewById(R.id.country_name)).getText().toString());
        final ImageView icon = (ImageView) row.findViewById(R.id.icon);
        // The icon arrives after the row is shown, so the test waits for a drawable.
        AppHarness.waitFor("country icon", () -> icon.getDrawable() != null);

        main.findViewById(R.id.agree_link_text).performClick();
        Intent terms = shadowOf(main).getNextStartedActivity();
        // The terms link starts a view intent whose data ends with HOST plus "/terms/".
        assertTrue(terms.getDataString(), terms.getDataString().endsWith(AppHarness.HOST + "/terms/"));

        // Without the checkbox, Continue shows the agree alert and starts nothing, so the queue
        // below is empty.
        main.findViewById(R.id.button_continue).performClick();
        assertEquals(context.getString(R.string.agree_to_continue_text), latestAlertMessage());
        assertNull(shadowOf(main).getNextStartedActivity());

        ((CheckBox) main.findViewById(R.id.agree_checkbox)).setChecked(true);
        main.findViewById(R.id.button_continue).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        // Accepting stores the terms flag, HOST as both the selected country host and the active
        // server, and "SSN" as the person id type.
        assertTrue(PreferenceUtil.isEulaAccepted(context));
        assertEquals(AppHarness.HOST, PreferenceUtil.getSelectedCountryHostName(context));
        assertEquals(AppHarness.HOST, PreferenceUtil.getActiveServerFromPreference(context));
        assertEquals("SSN", PreferenceUtil.getPersonIdType(context));
    }

    /** PIN twice, phone and person number; Continue registers with a new key pair. */
    @Test
    public void pinAndPhoneRegister() throws Exception {
        Broker broker = AppHarness.startBroker();
        Activity activity = Robolectric.buildActivity(RegistrationActivity.class, acceptTerms()).setup().get();
        // "1234" against "1243" fails on the mismatch; "123" below fails on length, and the phone
        // field is still not inflated.
        type(activity, R.id.pin_field, "1234");
        type(activity, R.id.pin_confirm_field, "1243");
        click(activity, R.id.button_next);
        assertEquals(context.getString(R.string.pin_selector_mismatch_error), latestAlertMessage());
        type(activity, R.id.pin_field, "123");
        type(activity, R.id.pin_confirm_field, "123");
        click(activity, R.id.button_next);
        assertEquals(context.getString(R.string.pin_length_error), latestAlertMessage());
        assertNull(activity.findViewById(R.id.phone_field));

        type(activity, R.id.pin_field, AppHarness.PIN);
        type(activity, R.id.pin_confirm_field, AppHarness.PIN);
        click(activity, R.id.button_next);
        // A valid PIN leads to the second page, where the person number field is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.person_no_field).getVisibility());
        // "12345" is rejected as a phone number before anything is sent, so no certificate exists
        // yet.
        type(activity, R.id.phone_field, "12345");
        click(activity, R.id.button_next);
        assertEquals(context.getString(R.string.android_invalid_phone_sugg), latestAlertMessage());
        assertNull(PreferenceUtil.getClientCertificate());

        // With valid input, registration stores the certificate, the broker issues a code, and the
        // status becomes registered.
        type(activity, R.id.phone_field, "0701234560");
        type(activity, R.id.person_no_field, "198112189876");
        click(activity, R.id.button_next);
        started(activity, RegistrationActivationActitvity.class);
        assertNotNull(PreferenceUtil.getClientCertificate());
        assertNotNull(broker.activationCode("0701234560"));
        assertEquals(PreferenceUtil.STATUS_REGISTERED, context.getSharedPreferences(PreferenceUtil.ACCES_PREF, 0)
                .getString(PreferenceUtil.AccessControlPreference.REGISTRATION_STATUS, null));
    }

    /** A wrong code shows the broker's message; the right one activates. */
    @Test
    public void codeActivates() throws Exception {
        Broker broker = AppHarness.startBroker();
        Intent activation = register(acceptTerms(), "0701234561");
        Activity activity = Robolectric.buildActivity(RegistrationActivationActitvity.class, activation).setup().get();
        String code = broker.activationCode("0701234561");
        // Changes only the first digit so the code is always wrong: "123456" becomes "923456", and
        // "923456" becomes "123456".
        type(activity, R.id.activation_code_field, code.charAt(0) == '9' ? "1" + code.substring(1) : "9" + code.substring(1));
        click(activity, R.id.button_next);
        // The broker's message arrives asynchronously, so the test waits for that exact text.
        AppHarness.waitFor("error", () -> "Wrong activation code".equals(latestAlertMessage()));

        type(activity, R.id.activation_code_field, code);
        click(activity, R.id.button_next);
        // The right code starts the invoice step and finishes the activation screen.
        Intent accounts = started(activity, RegistrationInvoiceAccountActitvity.class);
        assertTrue(activity.isFinishing());
        assertEquals(PreferenceUtil.STATUS_ACTIVATED, context.getSharedPreferences(PreferenceUtil.ACCES_PREF, 0)
                .getString(PreferenceUtil.AccessControlPreference.REGISTRATION_STATUS, null));
        // The default passed is true, so reading false proves the extra was set explicitly.
        assertEquals(false, accounts.getBooleanExtra("isDirect", true));
    }

    /** A server list that is not a JSON object counts as a failed fetch. */
    @Test
    public void serverListThatIsNoObjectFails() throws Exception {
        // The broker lets the welcome fragment load, and the fragment is then found in
        // android.R.id.content.
        AppHarness.startBroker();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Spinner spinner = (Spinner) main.findViewById(R.id.spinner);
        AppHarness.waitFor("country list", () -> spinner.getVisibility() == View.VISIBLE);
        RegistrationWelcomeFragment welcome = (RegistrationWelcomeFragment) main.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // Both a JSON array and JSON null are rejected with false.
        assertFalse(welcome.parseJSONResponse("[]"));
        assertFalse(welcome.parseJSONResponse("null"));
    }

    /** The welcome screen's country icons come through ImageLoader: an icon that failed to load loads again. */
    @Test
    public void failedIconLoadsAgain() throws Exception {
        AppHarness.startBroker();
        byte[] png;
        // Reads a real icon from the broker, so the local server can answer with valid PNG bytes.
        try (InputStream in = new URL("http://" + AppHarness.HOST + "/p/SE.png").openStream()) {
            png = in.readAllBytes();
        }
        // Counts requests, so the test can tell that the second load really went out to the server
        // again.
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes any free port, which is read back when the URI is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(AppHarness.HOST, 0), 0);
        server.createContext("/", exchange -> {
            // The first request finds no icon yet.
            if (requests.getAndIncrement() == 0) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
            }
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://" + AppHarness.HOST + ":" + server.getAddress().getPort() + "/icon.png";
            // The ImageView is given an activity context.
            ImageView icon = new ImageView(Robolectric.buildActivity(Activity.class).setup().get());
            int[] done = new int[] { 0 };
            // The callback records progress; 100 marks the end of the load even when it failed,
            // and the view is left without a drawable.
            ImageLoader.getInstance().loadImage(uri, icon, 0, 0, null, true, (result, progress) -> done[0] = progress);
            AppHarness.waitFor("failed load", () -> done[0] == 100);
            assertNull(icon.getDrawable());

            // The same URI loads again instead of keeping the failure, so a second request is made
            // and the icon appears.
            ImageLoader.getInstance().loadImage(uri, icon, null);
            AppHarness.waitFor("icon", () -> icon.getDrawable() != null);
            assertEquals(2, requests.get());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
