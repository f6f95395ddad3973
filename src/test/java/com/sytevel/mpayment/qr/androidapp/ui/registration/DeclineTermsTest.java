package com.sytevel.mpayment.qr.androidapp.ui.registration;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.callback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.StatusResponse;
import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.AppHarness.Answer;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PrivacyAgreement;
import com.sytevel.stub.broker.Broker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Declining the terms (utils/PrivacyAgreement) deregisters and wipes the phone. */
@RunWith(RobolectricTestRunner.class)
public class DeclineTermsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static AlertDialog latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static PayerResponse.ResultCode status(Broker broker, String termId) {
        return broker.handle(PayerRequest.newBuilder().setRequestType(PayerRequest.RequestType.status)
                .setTerminalId(termId).build()).getResultCode();
    }

    @Test
    public void declineDeregistersAndWipes() throws Exception {
        Broker broker = AppHarness.startBroker();
        IServerConnection client = AppHarness.registerAndActivate(broker, "0701234580");
        Answer status = new Answer();
        client.getAccountStatus(context, callback(IServerConnection.GetAccountStatusCallback.class, status));
        SQLManager.sharedManager(context).addAccountList(
                ((StatusResponse) status.await("onStatusReceive").arg(0)).getAccountInformationList());
        assertTrue(SQLManager.sharedManager(context).getAccountList().size() > 0);
        String termId = PreferenceUtil.getTerminalId(context);
        assertEquals(PayerResponse.ResultCode.Success, status(broker, termId));

        // After activation the app goes on to the payment account step, which asks for the terms.
        Intent accounts = new Intent(context, RegistrationInvoiceAccountActitvity.class).putExtra("isDirect", false);
        Activity activity = Robolectric.buildActivity(RegistrationInvoiceAccountActitvity.class, accounts).setup().get();
        assertFalse(PreferenceUtil.isEulaAccepted(context));
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = latestAlert();
        assertEquals(context.getString(R.string.deregister_upon_privacy_alert_title),
                String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppHarness.waitFor("welcome", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(PayerResponse.ResultCode.Failed, status(broker, termId));
        assertNull(PreferenceUtil.getTerminalId(context));
        assertNull(context.getSharedPreferences(PreferenceUtil.ACCES_PREF, 0)
                .getString(PreferenceUtil.AccessControlPreference.REGISTRATION_STATUS, null));
        assertEquals(0, SQLManager.sharedManager(context).getAccountList().size());
        // back to the server that raw/config names
        assertEquals("127.0.0.1", PreferenceUtil.getActiveServerFromPreference(context));
        Activity welcome = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertNotNull(welcome.findViewById(R.id.agree_checkbox));
    }

    /** Deregistering without the terms dialog shown first still wipes and goes back to the start. */
    @Test
    public void deregisterWithoutTermsDialog() throws Exception {
        Broker broker = AppHarness.startBroker();
        AppHarness.registerAndActivate(broker, "0701234581");
        String termId = PreferenceUtil.getTerminalId(context);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new PrivacyAgreement().callForDeregistration(activity, true);

        AppHarness.waitFor("welcome", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PayerResponse.ResultCode.Failed, status(broker, termId));
        assertNull(PreferenceUtil.getTerminalId(context));
    }
}
