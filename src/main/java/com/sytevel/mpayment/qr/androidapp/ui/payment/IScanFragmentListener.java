package com.sytevel.mpayment.qr.androidapp.ui.payment;

import android.os.Bundle;

/**
 * Implemented by every activity that hosts PaymentScanFragmentTab; the tab hands a scanned code on
 * with the QR code and the authorization flag in params.
 */
public interface IScanFragmentListener {
	/**
	 * Pay and authorize both get params in the same form.
	 */
	void onScanFragmentPay(Bundle params);

	void onScanFragmentAuthorize(Bundle params);
}
