/*
 * Robolectric tests of SettingsActivity for a phone activated on the AppHarness broker. The
 * helpers tap a preference row the way a user would, type into the PIN dialog, and read a stored
 * switch value. The first test opens settings from the main menu, checks the version and the about
 * and support links, and then toggles the balance switch with the right PIN and with a wrong one.
 * The second blocks the PIN with three failed checks first, then expects the block screen and a
 * closed loading dialog.
 */
package com.sytevel.mpayment.qr.androidapp.ui.settings;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.PIN;
import static com.sytevel.mpayment.qr.androidapp.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.AppHarness.Answer;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.dialog.SeamlessPinDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings from the main menu: version, about and support links, balance switches behind the PIN. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Taps the settings row with the given key, as the user does. */
    private static void tap(SettingsActivity settings, String key) {
        // Finds the row whose adapter item is the very Preference object for the key (compared
        // with ==) and clicks it; a key with no row fails the test.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Asserts that the latest dialog is the PIN dialog; typing the PIN is all the input it gets.
     */
    private static void enterPin(SettingsActivity settings, String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SeamlessPinDialog);
        ((EditText) dialog.findViewById(R.id.pin_field)).setText(pin);
    }

    private static boolean stored(SettingsActivity settings, String key) {
        // The fallback is true, so a key that was never written reads as true and cannot make
        // assertFalse pass.
        return PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(key, true);
    }

    @Test
    public void settingsShowLinksAndGuardBalanceSwitchWithPin() throws Exception {
        AppHarness.registerAndActivate(AppHarness.startBroker(), "0701234574");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu.FIRST + 2 is the main menu item that starts settings here.
        shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 2);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // The version row shows "2.0" as its summary.
        assertEquals("2.0", settings.findPreference("versionPref").getSummary());
        tap(settings, "aboutSeqrPref");
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        tap(settings, "contactSupportPref");
        Intent support = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // The support link begins with the about link.
        assertTrue(support.getDataString().startsWith(about.getDataString()));

        // Right PIN: the switch stays off.
        CheckBoxPreference balance = (CheckBoxPreference) settings.findPreference("balanceAccountListPref");
        // The tap turns the switch on and asks for the PIN.
        tap(settings, "balanceAccountListPref");
        enterPin(settings, PIN);
        // Captured right after the PIN is typed, so the wait watches this loading dialog and not a
        // later one.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("PIN verified", () -> !loading.isShowing());
        assertFalse(balance.isChecked());
        assertFalse(stored(settings, "balanceAccountListPref"));

        // Wrong PIN: the switch goes back off and the error is shown.
        tap(settings, "balanceAccountListPref");
        // Before the PIN is entered the tap has already turned the switch on.
        assertTrue(balance.isChecked());
        enterPin(settings, "9999");
        // The alert is matched by its "Wrong PIN" prefix only.
        waitFor("PIN refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Wrong PIN"));
        assertFalse(balance.isChecked());
        assertFalse(stored(settings, "balanceAccountListPref"));
    }

    /** A blocked terminal's answer to the PIN closes the loading dialog and opens the block screen. */
    @Test
    public void blockedPinClosesLoadingDialog() throws Exception {
        // The client is kept so the test can send PIN checks directly as this phone.
        IServerConnection client = AppHarness.registerAndActivate(AppHarness.startBroker(), "0701234575");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Three refused checks in a row, each awaited before the next is sent, block the PIN.
        for (int i = 0; i < 3; i++) {
            Answer refused = new Answer();
            client.verifyPin(settings, "9999", AppHarness.callback(IServerConnection.VerifyPinCallback.class, refused));
            refused.await("onVerifyPinFailed");
        }
        tap(settings, "balanceAccountListPref");
        enterPin(settings, PIN);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The block screen is started from the PIN answer, and the loading dialog must be closed
        // by then.
        waitFor("block screen", () -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(FailedPinBlockActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(loading.isShowing());
    }
}
