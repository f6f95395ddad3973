/*
 * Robolectric test in which a phone already activated on the AppHarness broker registers again
 * with a fresh key pair, as the registration screens would, up to the activation code. Entering
 * the broker's code on the activation screen then starts two activities, the invoice step and the
 * restore information screen, and the test accepts either order. OK on the information screen must
 * finish it and leave the receiving account status stored as cancelled.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.callback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.AppHarness.Answer;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.security.CommSecurity;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;
import com.sytevel.stub.broker.Broker;

import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A phone registered again is told that its accounts can be restored later. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRestoreAccountsActivityTest {

    /**
     * The Robolectric application, used for key generation, the client and shared preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void activationOfKnownPhoneShowsRestoreInformation() throws Exception {
        // The broker is kept so the test can read the activation code it issues.
        Broker broker = AppHarness.startBroker();
        AppHarness.registerAndActivate(broker, "0707777777");
        // The phone registers again, as the registration screens do, up to the activation code.
        X509Certificate certificate = CommSecurity.generateKeyPair(context);
        // The new certificate is stored first, then the factory is reset before getClient, so the
        // second registration goes through a client obtained after the change.
        PreferenceUtil.setClientCertificate(certificate.getEncoded());
        ConnectionClientFactory.reset();
        Answer registered = new Answer();
        ConnectionClientFactory.getClient(context).submitRegistration("0707777777", AppHarness.PIN, null, true,
                certificate.getEncoded(), context, callback(IServerConnection.RegistrationCallback.class, registered));
        // Waiting for onRegistrationDone ensures the broker holds a new code before the activation
        // screen is built.
        registered.await("onRegistrationDone");

        // Built without an intent of its own, as no extras are needed here.
        Activity activation = Robolectric.buildActivity(RegistrationActivationActitvity.class).setup().get();
        ((EditText) activation.findViewById(R.id.activation_code_field)).setText(broker.activationCode("0707777777"));
        activation.findViewById(R.id.button_next).performClick();
        // The activation screen finishes itself once both starts are queued, so finishing is what
        // the test waits for.
        AppHarness.waitFor("account steps", activation::isFinishing);
        // The two intents come back in the order they were started.
        Intent first = shadowOf(activation).getNextStartedActivity();
        Intent second = shadowOf(activation).getNextStartedActivity();
        // The joined class names serve as the failure message, showing both starts when the
        // invoice step is missing.
        String started = first.getComponent().getClassName() + " " + second.getComponent().getClassName();
        assertTrue(started, started.contains(RegistrationInvoiceAccountActitvity.class.getName()));
        // Picks whichever of the two is the information screen, since the order is not fixed.
        Intent information = first.getComponent().getClassName().equals(RegistrationRestoreAccountsActivity.class.getName())
                ? first : second;
        assertEquals(RegistrationRestoreAccountsActivity.class.getName(), information.getComponent().getClassName());

        Activity restore = Robolectric.buildActivity(RegistrationRestoreAccountsActivity.class, information).setup().get();
        restore.findViewById(R.id.button_ok).performClick();
        // Runs the work posted by OK on the main looper before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(restore.isFinishing());
        // The access preferences file is read by its literal name here;
        // "receivingAccountCancelled" is the status OK must store.
        assertEquals("receivingAccountCancelled", context.getSharedPreferences("accessPrefFile", 0)
                .getString(PreferenceUtil.AccessControlPreference.RECEIVER_ACCOUNT_ADD_STATUS, null));
    }
}
