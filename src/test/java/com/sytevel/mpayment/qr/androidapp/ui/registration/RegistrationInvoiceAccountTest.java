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
import com.sytevel.mpayment.qr.androidapp.ui.account.AccountCreditorDoneFragment;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11 in the registration flow: the invoice account step that activation opens, by letter. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationInvoiceAccountTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** J11: after activation, Continue lists the letter choice; the letter application is accepted. */
    @Test
    public void invoiceAccountByLetterAfterActivation() throws Exception {
        AppHarness.registerAndActivate(AppHarness.startBroker(), "0701270001", "198112189876");
        PreferenceUtil.saveEulaAccepted(context);
        RegistrationInvoiceAccountActitvity step = Robolectric.buildActivity(RegistrationInvoiceAccountActitvity.class,
                new Intent(context, RegistrationInvoiceAccountActitvity.class).putExtra("isDirect", false)).setup().get();
        step.findViewById(R.id.button_continue).performClick();
        Intent next = shadowOf(step).getNextStartedActivity();
        assertEquals(RegistrationInvoiceAccountChoiceListActivity.class.getName(), next.getComponent().getClassName());

        RegistrationInvoiceAccountChoiceListActivity choices =
                Robolectric.buildActivity(RegistrationInvoiceAccountChoiceListActivity.class, next).setup().get();
        ListView list = (ListView) choices.findViewById(R.id.invoice_account_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(context.getString(R.string.id_type_registered_residence),
                ((TextView) row.findViewById(R.id.account_label)).getText().toString());
        list.performItemClick(row, 0, 0);

        waitFor("done screen", () -> choices.getSupportFragmentManager()
                .findFragmentByTag(AccountCreditorDoneFragment.class.getName()) != null);
        Fragment done = choices.getSupportFragmentManager().findFragmentByTag(AccountCreditorDoneFragment.class.getName());
        assertEquals(context.getString(R.string.payment_account_done_accepted_title),
                ((TextView) done.getView().findViewById(R.id.header_text)).getText().toString());
        String body = ((TextView) done.getView().findViewById(R.id.body_text)).getText().toString();
        assertTrue(body, body.startsWith("Collector Faktura is ready to use\n\nYour credit limit is 10000.00 SEK."));
    }
}
