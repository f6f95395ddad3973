/*
 * Robolectric tests of the invoice account step of registration, run against a broker from
 * AppHarness after a phone has been registered and activated. Each screen is built from the intent
 * the previous one started, so extras pass along as they do in the app. The first test follows
 * Continue to the choice list, taps the first row and checks the done fragment's texts. The second
 * stops the choice list while the broker's answer arrives and checks it shows on return. It then
 * fails the PIN three times, so that a new letter application opens the block screen.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.account.AccountCreditorDoneFragment;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The registration flow's invoice account step that activation opens, by letter. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationInvoiceAccountTest {

    /**
     * The Robolectric application, used to read strings and shared preferences as the app's own
     * code does.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** After activation, Continue lists the letter choice; the letter application is accepted. */
    @Test
    public void invoiceAccountByLetterAfterActivation() throws Exception {
        // The rest of the test acts as this activated phone; the second test uses a different
        // number on its own broker.
        AppHarness.registerAndActivate(AppHarness.startBroker(), "0701270001", "198112189876");
        // Stores the terms as accepted, the state the welcome screen's Continue leaves behind
        // (RegistrationTest checks that flag there), because this test enters the flow after that
        // screen.
        PreferenceUtil.saveEulaAccepted(context);
        // isDirect false is the extra that activation puts on this screen
        // (RegistrationTest.codeActivates asserts it), so the step is entered as it is after
        // activation.
        RegistrationInvoiceAccountActitvity step = Robolectric.buildActivity(RegistrationInvoiceAccountActitvity.class,
                new Intent(context, RegistrationInvoiceAccountActitvity.class).putExtra("isDirect", false)).setup().get();
        step.findViewById(R.id.button_continue).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call sees
        // only newer starts.
        Intent next = shadowOf(step).getNextStartedActivity();
        assertEquals(RegistrationInvoiceAccountChoiceListActivity.class.getName(), next.getComponent().getClassName());

        // The choice list is built from the intent Continue started, so it gets the same extras
        // the step passed on.
        RegistrationInvoiceAccountChoiceListActivity choices =
                Robolectric.buildActivity(RegistrationInvoiceAccountChoiceListActivity.class, next).setup().get();
        ListView list = (ListView) choices.findViewById(R.id.invoice_account_list);
        // Builds row 0 straight from the adapter, so the check does not depend on the list having
        // laid out its children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(context.getString(R.string.id_type_registered_residence),
                ((TextView) row.findViewById(R.id.account_label)).getText().toString());
        // Position 0 and id 0 send the tap to the list's item listener as a touch on the first row
        // would.
        list.performItemClick(row, 0, 0);

        // The done fragment is added under its class name as tag only once the broker has
        // answered, so the test waits instead of checking at once.
        waitFor("done screen", () -> choices.getSupportFragmentManager()
                .findFragmentByTag(AccountCreditorDoneFragment.class.getName()) != null);
        Fragment done = choices.getSupportFragmentManager().findFragmentByTag(AccountCreditorDoneFragment.class.getName());
        assertEquals(context.getString(R.string.payment_account_done_accepted_title),
                ((TextView) done.getView().findViewById(R.id.header_text)).getText().toString());
        String body = ((TextView) done.getView().findViewById(R.id.body_text)).getText().toString();
        // The body is passed as the failure message so a mismatch shows the real text; only the
        // prefix with the granted limit of 10000.00 SEK is checked.
        assertTrue(body, body.startsWith("Collector Faktura is ready to use\n\nYour credit limit is 10000.00 SEK."));
    }

    /** Taps the letter choice on a new choice list. */
    private ActivityController<RegistrationInvoiceAccountChoiceListActivity> applyByLetter() {
        // Returns the controller rather than the activity so that a caller can drive the lifecycle
        // (pause, stop, start, resume) around the pending application.
        ActivityController<RegistrationInvoiceAccountChoiceListActivity> controller = Robolectric.buildActivity(
                RegistrationInvoiceAccountChoiceListActivity.class,
                new Intent(context, RegistrationInvoiceAccountChoiceListActivity.class).putExtra("isDirect", false)).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.invoice_account_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return controller;
    }

    /**
     * The answer that comes while the app is in the background shows on return; once
     * the PIN is blocked the application opens the block screen.
     */
    @Test
    public void letterAnswerInBackgroundAndBlocked() throws Exception {
        // The client is kept so the test can later send PIN checks as this same phone.
        IServerConnection client = AppHarness.registerAndActivate(AppHarness.startBroker(), "0701270002", "198112189876");
        ActivityController<RegistrationInvoiceAccountChoiceListActivity> controller = applyByLetter();
        // Pause comes before stop, in Android's lifecycle order, which moves the screen to the
        // background before the answer arrives.
        controller.pause().stop();
        // The stored add status turning to "paymentAccountDone" proves the answer was handled
        // while the screen was stopped.
        waitFor("granted", () -> "paymentAccountDone".equals(context.getSharedPreferences(PreferenceUtil.ACCES_PREF, 0)
                .getString(PreferenceUtil.AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS, null)));
        // Start then resume brings the screen back, and only now does the test expect the done
        // fragment.
        controller.start().resume();
        waitFor("done screen", () -> controller.get().getSupportFragmentManager()
                .findFragmentByTag(AccountCreditorDoneFragment.class.getName()) != null);

        // Three refused checks with the wrong PIN "9999"; each waits for onVerifyPinFailed before
        // the next is sent, so the calls never overlap.
        for (int i = 0; i < 3; i++) {
            AppHarness.Answer answer = new AppHarness.Answer();
            client.verifyPin(context, "9999", AppHarness.callback(IServerConnection.VerifyPinCallback.class, answer));
            answer.await("onVerifyPinFailed");
        }
        // A fresh letter application after the block; the app answers it by starting the block
        // screen.
        RegistrationInvoiceAccountChoiceListActivity choices = applyByLetter().get();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        waitFor("block screen", () -> shadowOf(choices).peekNextStartedActivity() != null);
        assertEquals(FailedPinBlockActivity.class.getName(),
                shadowOf(choices).getNextStartedActivity().getComponent().getClassName());
    }
}
