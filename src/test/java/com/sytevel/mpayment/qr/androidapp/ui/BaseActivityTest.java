/*
 * Robolectric tests of behaviour shared by the app's screens. The first test checks that
 * MainActivity shows its connection dialog while the broker server is stopped and drops it once
 * the server is back. The second checks that statistics rows recorded during registration reach
 * the broker and are then deleted locally. The third checks that a crash handled by
 * ApplicationCrashExceptionHandler adds a crash row. The first two register and activate a user
 * against a broker started by AppHarness, then poll with waitFor because each effect arrives
 * asynchronously.
 */
package com.sytevel.mpayment.qr.androidapp.ui;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.TextView;

import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.model.StatisticsObject;
import com.sytevel.mpayment.qr.androidapp.model.exceptions.ApplicationCrashExceptionHandler;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.StatisticsUtil;
import com.sytevel.stub.broker.Broker;
import com.sytevel.stub.broker.BrokerServer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The connection dialog while the server is away, and the statistics upload. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Application context, shared by the SQLManager lookups and the Intents built here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The connection dialog of the given screen, if it shows one. */
    private static Dialog connectionDialog(MainActivity main) {
        // Only dialogs still showing count, because Robolectric also keeps dialogs that were shown
        // and later dismissed. The base-context check unwraps the ContextWrapper around the
        // dialog's context, so a ProgressDialog that belongs to another activity in the same run
        // is skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()
                    && ((ContextWrapper) dialog.getContext()).getBaseContext() == main) {
                return dialog;
            }
        }
        // Null means this screen shows no connection dialog now; the tests poll for this both
        // ways.
        return null;
    }

    @Test
    public void connectionDialogShowsWhileServerIsAway() throws Exception {
        // Registration and activation come before MainActivity is built, so the screen starts for
        // an activated user.
        AppHarness.registerAndActivate(AppHarness.startBroker(), "0701234576");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Stopping the server is the only trigger here, so the dialog appearing within waitFor
        // shows the screen reacts to losing the broker.
        BrokerServer.stop();
        waitFor("connection dialog", () -> connectionDialog(main) != null);
        // The text is read from the dialog's standard message view and compared with the
        // connection error resource.
        assertEquals(main.getString(R.string.android_msg_connection_error),
                ((TextView) connectionDialog(main).findViewById(android.R.id.message)).getText().toString());

        // Dismissal happens once the connection works again, asynchronously, hence the second poll
        // rather than an immediate check.
        BrokerServer.start();
        waitFor("dialog gone", () -> connectionDialog(main) == null);
    }

    @Test
    public void recordedStatisticsReachTheServer() throws Exception {
        // The broker handle is kept so the upload can be checked from the server side through
        // statisticEntries for this phone.
        Broker broker = AppHarness.startBroker();
        AppHarness.registerAndActivate(broker, "0701234577");
        // Registration and activation recorded their rows.
        List<StatisticsObject> recorded = SQLManager.sharedManager(context).getStatsWithLimit(0);
        assertTrue(recorded.size() > 0);
        // Uploads are at most once a minute per process; this test starts as a fresh process would.
        Field lastUpload = StatisticsUtil.class.getDeclaredField("lastUploadTimeMs");
        lastUpload.setAccessible(true);
        lastUpload.setLong(null, 0);

        // The receipts tab sends the statistics once its receipts are fetched.
        Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)
                .putExtra(AppSettings.SELECTED_TAB_KEY, "receipts")).setup();
        // At least, not exactly, because rows recorded after the snapshot, for example while the
        // receipts are fetched, may be sent in the same upload.
        waitFor("upload", () -> broker.statisticEntries("0701234577") >= recorded.size());
        // Any remaining row no newer than the snapshot's last row means an uploaded row is still
        // stored; for example, with a last snapshot timestamp of 1000, a row stamped 1000 keeps
        // the poll waiting and one stamped 1001 does not.
        waitFor("uploaded rows removed", () -> {
            for (StatisticsObject row : SQLManager.sharedManager(context).getStatsWithLimit(0)) {
                if (row.timeStamp <= recorded.get(recorded.size() - 1).timeStamp) {
                    return false;
                }
            }
            return true;
        });
        // Among them the registration's row, which has no invoice reference, QR code or ERS reference.
        assertEquals("REQUEST_COMPLETED:SubmitRegistrationRequest", recorded.get(0).id);
    }

    @Test
    public void crashWithoutCauseIsRecorded() {
        // A no-op default handler is installed only for this call and the previous one is restored
        // in finally, so whatever the crash handler does with the default handler stays inside
        // this test.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        try {
            // The exception is built without a cause, which is the case this test covers.
            new ApplicationCrashExceptionHandler(context).uncaughtException(Thread.currentThread(),
                    new IllegalStateException("crash"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        List<StatisticsObject> recorded = SQLManager.sharedManager(context).getStatsWithLimit(0);
        // The crash row is expected to be the last row read back, after any rows recorded earlier
        // in the process.
        assertEquals("APPLICATION_CRASH", recorded.get(recorded.size() - 1).id);
    }
}
