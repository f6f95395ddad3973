package com.sytevel.mpayment.qr.androidapp.ui.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.ui.settings.SettingsActivity;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The third wrong PIN blocks the app; re-registering wipes the registration. */
@RunWith(RobolectricTestRunner.class)
public class FailedPinBlockTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Switches a balance setting, which asks for the PIN, and types a wrong one. */
    private static void wrongPin(SettingsActivity settings) {
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        ListView list = settings.getListView();
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        assertTrue(pinDialog.isShowing());
        ((EditText) pinDialog.findViewById(R.id.pin_field)).setText("9999");
        AppHarness.waitFor("the broker's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                || shadowOf(settings).peekNextStartedActivity() != null);
    }

    @Test
    public void thirdWrongPinBlocksUntilReRegistered() throws Exception {
        AppHarness.registerAndActivate(AppHarness.startBroker(), "0701234570");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(3);
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();

        wrongPin(settings);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong PIN, 2 attempts left", String.valueOf(shadowOf(error).getMessage()));
        wrongPin(settings);
        wrongPin(settings);
        Intent blockIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(FailedPinBlockActivity.class.getName(), blockIntent.getComponent().getClassName());

        FailedPinBlockActivity block = Robolectric.buildActivity(FailedPinBlockActivity.class, blockIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceUtil.isAccessBlocked(context));
        assertEquals(context.getString(R.string.device_blocked_text),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        block.onBackPressed();
        assertFalse(block.isFinishing());

        block.findViewById(R.id.button_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(block.isFinishing());
        Intent restart = shadowOf(block).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(PreferenceUtil.isAccessBlocked(context));
        assertNull(PreferenceUtil.getTerminalId(context));
        assertNull(context.getSharedPreferences(PreferenceUtil.ACCES_PREF, 0)
                .getString(PreferenceUtil.AccessControlPreference.REGISTRATION_STATUS, null));
        Activity welcome = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertNotNull(welcome.findViewById(R.id.agree_checkbox));
    }
}
