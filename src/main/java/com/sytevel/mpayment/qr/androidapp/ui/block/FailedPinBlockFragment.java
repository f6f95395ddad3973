/*
 * Shows a blocked screen whose button clears the user's registration and returns to MainActivity,
 * with an optional alert on top that cannot be cancelled. startBlockedFragment is the entry point:
 * it sets the "showAlert" argument to true, places the fragment over the activity's content area
 * and adds it to the back stack. onCreate keeps the arguments bundle and onCreateView reads the
 * flag from it, so arguments must be set before the fragment is added.
 */
package com.sytevel.mpayment.qr.androidapp.ui.block;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

public class FailedPinBlockFragment extends SherlockFragment {
  private Bundle bundle;
  private boolean showAlertMessgge;
  private Button reregisterButton;

  private static final Logger logger = Logger.getLogger(FailedPinBlockFragment.class);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onCreateView reads this bundle without a null check, so the fragment needs arguments;
    // startBlockedFragment always sets them.
    this.bundle = getArguments();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.registration_blocked_layout, container, false);

    this.showAlertMessgge = bundle.getBoolean("showAlert", false);
    this.reregisterButton = (Button)view.findViewById(R.id.button_continue);
    
    reregisterButton.setOnClickListener(registerObserver());

    // onCreateView runs again whenever the view is recreated, so the alert is shown again each
    // time while the flag is true.
    if (this.showAlertMessgge)
      showBlockedAlert();

    return view;
  }
  
  /**
   * On click this clears the registration through PreferenceUtil, finishes the host activity and
   * starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes any activities above an
   * existing MainActivity in the task.
   */
  private View.OnClickListener registerObserver() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getSherlockActivity().runOnUiThread(new Runnable() {
          public void run() {
            reregisterButton.setClickable(true);
            reregisterButton.setSelected(false);
            
            PreferenceUtil.deRegisterUser(getSherlockActivity(), false);
            getSherlockActivity().finish();
            Intent intent = new Intent(getSherlockActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getSherlockActivity().startActivity(intent);
          }
        });
      }
    };
  }
  
  /**
   * setCancelable(false) makes the back key and outside taps ignore the dialog; only the OK
   * button, which dismisses it by default, closes it.
   */
  private void showBlockedAlert() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
    AlertDialog alertBox = builder.create();
    
    // The cast needs the string resource to have no styling, since getText returns a CharSequence.
    String warningMessage = (String)getText(R.string.device_blocked_text);
    alertBox.setMessage(warningMessage);
    alertBox.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {             
            return;
        } 
    });
    alertBox.setCancelable(false);
    alertBox.show();
  }
  
  public static void startBlockedFragment(Bundle bundle, SherlockFragmentActivity sActivity) {
    FragmentTransaction ft = sActivity.getSupportFragmentManager().beginTransaction();
    Fragment newFragment = new FailedPinBlockFragment();
    
    // This writes into the caller's own bundle, so the caller sees "showAlert" set to true
    // afterwards.
    bundle.putBoolean("showAlert", true);
    newFragment.setArguments(bundle);
    
    // Replacing android.R.id.content covers the whole activity content, not a container in its
    // layout. The class-name tag lets findFragmentByTag find the fragment.
    ft.replace(android.R.id.content, newFragment, FailedPinBlockFragment.class.getName());
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    // FailedPinBlockActivity ignores back presses, so there this entry is never popped by the back
    // key.
    ft.addToBackStack(null);
    // A caller's server reply can come after its state is saved, so the commit allows state loss.
    ft.commitAllowingStateLoss();
    
    ActionBar actionBar = sActivity.getSupportActionBar();
    actionBar.setDisplayShowHomeEnabled(true);
  }
}
