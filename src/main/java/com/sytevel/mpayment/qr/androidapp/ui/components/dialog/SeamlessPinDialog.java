package com.sytevel.mpayment.qr.androidapp.ui.components.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.ui.registration.RegistrationPinFragment;

/**
 * PIN entry dialog. The PIN is handed on as soon as all of its digits are typed, without an OK
 * button; cancel or back report a cancelled result. One dialog can be shown again and again, and
 * every show starts with an empty field.
 */
public class SeamlessPinDialog extends Dialog {

	/**
	 * Gets exactly one result per show: cancelled true with a null PIN, or cancelled false with the
	 * typed PIN.
	 */
	public interface PinResultCallback {
		void onPinResult(boolean cancelled, String pin);
	}

	private PinResultCallback callback;
	private EditText pinField;

	public SeamlessPinDialog(Context context, PinResultCallback callback) {
		super(context);
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.seamless_pin_title);
		setContentView(R.layout.seamless_pin_dialog);
		// Only the cancel button or back end the dialog without a PIN; a touch outside does
		// nothing.
		setCanceledOnTouchOutside(false);

		pinField = (EditText) findViewById(R.id.pin_field);
		pinField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires only at exactly REGISTRATION_PIN_LENGTH characters.
				if (s.length() == RegistrationPinFragment.REGISTRATION_PIN_LENGTH) {
					String pin = s.toString();
					// dismiss rather than cancel, so the cancel listener does not add a second,
					// cancelled result.
					dismiss();
					callback.onPinResult(false, pin);
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.onPinResult(true, null);
			}
		});
	}

	@Override
	public void show() {
		super.show();
		// After super.show, because onCreate runs during the first show and pinField is null until
		// then. An empty field never reaches the PIN length, so clearing sends no result.
		pinField.setText("");
		pinField.requestFocus();
	}
}
