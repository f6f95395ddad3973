/*
 * Base for the app's activities that tracks, across all of them, whether the app is in the
 * foreground and shows a connectivity dialog for the state ConnectivityMgr reports. onStart and
 * onStop update shared static counters. When the last started activity stops, ConnectivityMgr is
 * paused and the dialog dismissed, and the next start resumes it and shows the current state.
 * While resumed, each activity is registered as an observer, so onConnectivityChanged goes to
 * showConnectivityStateDialog, which replaces any dialog with one chosen by state.
 */
package com.sytevel.mpayment.qr.androidapp.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectivityMgr;

/**
 * Counters are static so every activity of the app shares one foreground/background tally; onStart
 * increments started and onStop increments stopped.
 */
public abstract class BaseActivity extends SherlockFragmentActivity
    implements ConnectivityMgr.ConnectivityObserver {
    private static int started;
    private static int stopped;
    /**
     * Starts true so the very first onStart counts as entering the foreground and resumes
     * connectivity monitoring.
     */
    private static boolean isBackgrounded = true;    
    /**
     * Per-activity dialog; at most one is held, because each path that shows one dismisses the
     * previous one first.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared across activities: the last state passed to showConnectivityStateDialog, so an
     * activity started while the app is already in the foreground shows a dialog only when the
     * state differs from the one last handled.
     */
    private static int lastState = ConnectivityMgr.CONNECTIVITY_UNKNOWN;

    @Override
    protected void onStop() {
        super.onStop();
        stopped++;

        // Checked after the increment. With one activity open (started 1, stopped 0), pressing
        // Home stops it and gives 1 and 1, so the app enters the background. When one activity
        // opens another, the new one's onStart runs before the old one's onStop, giving 2 and 1,
        // so nothing happens.
        if (! isBackgrounded && isApplicationInBackground()) {
            isBackgrounded = true;
            onEnterBackground();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started++;
        // Registered in onStart and again in onResume, since onPause removes it; a paused but still
        // visible activity gets no connectivity callbacks until it resumes.
        ConnectivityMgr.getInstance().registerObserver(this);
        // Only the first start after the app was backgrounded resumes monitoring; later starts
        // just compare against the shared last state.
        if (isBackgrounded) {
            isBackgrounded = false;
            onEnterForeground();
        } else {
            if (ConnectivityMgr.getInstance().getConnectivityState() != lastState) {
                showConnectivityStateDialog(ConnectivityMgr.getInstance().getConnectivityState());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConnectivityMgr.getInstance().registerObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConnectivityMgr.getInstance().unregisterObserver(this);
    }

    public static boolean isApplicationInForeground() {
        return started > stopped;
    }

    public static boolean isApplicationInBackground() {
        // Equal counts mean no activity is started; starts always precede stops, so stopped never
        // exceeds started.
        return started == stopped;
    }

    void onEnterBackground() {
        ConnectivityMgr.getInstance().pause();
        // Any exception from dismissing is swallowed so that entering the background still
        // completes.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
        }
    }

    void onEnterForeground() {
        ConnectivityMgr.getInstance().resume();
        showConnectivityStateDialog(ConnectivityMgr.getInstance().getConnectivityState());
    }

    @Override
    public void onConnectivityChanged(int state) {
        showConnectivityStateDialog(state);
    }

    void showConnectivityStateDialog(int state) {
        // Recorded before the checks below, so a state counts as handled even when no dialog is
        // shown.
        lastState = state;
        if (!isFinishing() && ConnectivityMgr.getInstance().isEnabled()) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ex) {
            }
            switch (state) {
            case ConnectivityMgr.CONNECTIVITY_UNKNOWN:
            // No dialog for these states; the dismissal above is enough to clear an earlier
            // warning.
            case ConnectivityMgr.CONNECTIVITY_CONNECTED: {
            }
                break;
            case ConnectivityMgr.CONNECTIVITY_WIFI_WALLEDGARDEN:
            // Wi-Fi problems get a dialog with an extra button that opens the Wi-Fi settings
            // (showSettings true).
            case ConnectivityMgr.CONNECTIVITY_WIFI_DISCONNECTED: {
                progressDialog = createProgressDialog(getResources().getString(R.string.
                    connectivity_title), getResources().getString(R.string.disable_wifi_text), true);
                progressDialog.show();                
            }
                break;
            // Any other state value gets the generic connection error, without the settings
            // button.
            default: {
                progressDialog = createProgressDialog(getResources().getString(R.string.
                    connectivity_title), getResources().getString(R.string.
                    android_msg_connection_error), false);
                progressDialog.show();
            }
            }
           
        }
    }

    
    private ProgressDialog createProgressDialog(String title, String message, boolean showSettings) {
        ProgressDialog result = new ProgressDialog(BaseActivity.this);
        result.setTitle(title);
        result.setMessage(message);      
        // Back can cancel the dialog, but touching outside it cannot.
        result.setCanceledOnTouchOutside(false);
        result.setCancelable(true);
        if (showSettings) {
            result.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
                .getString(R.string.disable_wifi_button_title), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system Wi-Fi settings screen and shows a long toast over it.
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.
                            disable_wifi_toast_text, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
        }
        result.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
            .getString(R.string.android_button_dismiss), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        return result;
    }
}
