package com.sytevel.mpayment.qr.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.security.CommSecurity;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;
import com.sytevel.stub.broker.Broker;
import com.sytevel.stub.broker.BrokerServer;

import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the stand-in broker, the app pointed at it, waiting on the main looper,
 * and callbacks that record the answer they get.
 */
public final class AppHarness {

    /** The address of this machine that the broker listens on and the app is pointed at. */
    public static final String HOST = System.getProperty("broker.host", "127.0.0.1");
    /**
     * The PIN that registerAndActivate submits with every registration.
     */
    public static final String PIN = "1234";

    private AppHarness() {
    }

    /** Starts the broker with fresh state and points the app at it, over plain HTTP. */
    public static Broker startBroker() throws Exception {
        Broker broker = BrokerServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The database singleton outlives a test; the next test gets a fresh one.
        SQLManager.sharedManager(context).closeDatabaseConnection();
        PreferenceUtil.setActiveServerInPreference(context, HOST);
        PreferenceUtil.setUseSSL(false, context);
        // Reset comes last, after the server and SSL preferences are written, so the next
        // getClient builds its client from them.
        ConnectionClientFactory.reset();
        return broker;
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 30000 ms. A condition already true on entry returns after one idle pass.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper; the sleep gives background threads time to
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs tasks posted just before the condition turned true, such as a callback's
        // runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first call a callback got: the method's name and its arguments. */
    public static class Answer {
        /**
         * Volatile because the callback thread writes these fields while the test thread reads
         * them in waitFor.
         */
        public volatile String method;
        public volatile Object[] args;

        public Object arg(int index) {
            return args[index];
        }

        /** Waits for the call and checks that it is the named one. */
        public Answer await(String expectedMethod) {
            waitFor(expectedMethod, () -> method != null);
            assertEquals(expectedMethod + " " + java.util.Arrays.toString(args), expectedMethod, method);
            return this;
        }
    }

    /** A callback of the given interface that records its first call in the answer. */
    @SuppressWarnings("unchecked")
    public static <T> T callback(Class<T> type, final Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // equals compares identity; hashCode and toString are answered by the Answer
                // object.
                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(answer, args);
            }
            // Only the first call is kept; any later call is ignored and goes unseen.
            if (answer.method == null) {
                // args is written before method, so a reader that sees method set also sees args.
                answer.args = args;
                answer.method = method.getName();
            }
            // Fits only void callback methods: for a primitive return type the proxy throws
            // NullPointerException on null.
            return null;
        });
    }

    /**
     * Registers and activates the phone through the app's own client, as the registration screens
     * do: key pair and certificate, submitRegistration, the code from the "SMS", activation.
     */
    public static IServerConnection registerAndActivate(Broker broker, String phone) throws Exception {
        return registerAndActivate(broker, phone, null);
    }

    /** The same, with the person number given at registration. */
    public static IServerConnection registerAndActivate(Broker broker, String phone, String personNo) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        X509Certificate certificate = CommSecurity.generateKeyPair(context);
        // Stored before the reset so the client built next uses this certificate.
        PreferenceUtil.setClientCertificate(certificate.getEncoded());
        ConnectionClientFactory.reset();
        IServerConnection client = ConnectionClientFactory.getClient(context);
        Answer registered = new Answer();
        client.submitRegistration(phone, PIN, personNo, true, certificate.getEncoded(), context,
                callback(IServerConnection.RegistrationCallback.class, registered));
        registered.await("onRegistrationDone");
        Answer activated = new Answer();
        // Takes the code from the broker directly instead of from a message to the phone.
        client.activateRegistration(broker.activationCode(phone), context,
                callback(IServerConnection.ActivationCallback.class, activated));
        activated.await("onActivationDone");
        // Stores the status as RegistrationActivationFragment.onActivationDone would, because this
        // path skips that screen.
        SharedPreferences.Editor editor = context.getSharedPreferences(PreferenceUtil.ACCES_PREF, Context.MODE_PRIVATE).edit();
        editor.putString(PreferenceUtil.AccessControlPreference.REGISTRATION_STATUS, PreferenceUtil.STATUS_ACTIVATED);
        editor.commit();
        return client;
    }
}
