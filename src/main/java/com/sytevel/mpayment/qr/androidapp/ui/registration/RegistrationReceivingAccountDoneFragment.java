/*
 * Final receiving-account screen. On creation it stores "receivingAccountDone" under
 * RECEIVER_ACCOUNT_ADD_STATUS in "accessPrefFile", and its button returns to MainActivity with
 * CLEAR_TOP. When this is the current fragment, the hosting activity finishes directly on Back.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil.AccessControlPreference;

public class RegistrationReceivingAccountDoneFragment extends SherlockFragment {
	private static final Logger logger = Logger
			.getLogger(RegistrationReceivingAccountDoneFragment.class);
	private Button nextButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.debug("OnCreate");
		super.onCreate(savedInstanceState);
		
		// Written in onCreate, so the status is set as soon as the fragment is created, before any
		// button press, and again whenever it is recreated.
		SharedPreferences settings = getSherlockActivity().
				getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();    	
    	// This value replaces the "receivingAccountCancelled" that the add screen's cancel path
    	// writes under the same key.
    	editor.putString(AccessControlPreference.RECEIVER_ACCOUNT_ADD_STATUS, "receivingAccountDone");
    	editor.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.registration_receiving_account_done_fragment,
				container, false);
		ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
		TextView bodyText = (TextView) view.findViewById(R.id.body_text);
		ThemeManager.getInstance().apply(bodyText, ThemeManager.THEME_STYLE_THIN_FONT);
		nextButton = (Button) view.findViewById(R.id.button_next);
		nextButton.setOnClickListener(okButtonObserver());

		return view;
	}

	private View.OnClickListener okButtonObserver() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CLEAR_TOP removes activities above an existing MainActivity in the task,
				// including this registration activity.
				Intent intent= new Intent(getSherlockActivity(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		};
	}
}
