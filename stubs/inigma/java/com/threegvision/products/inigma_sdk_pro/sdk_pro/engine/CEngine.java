/*
 * Stand-in for the i-nigma SDK Pro scanning engine
 * (com.threegvision.products.inigma_sdk_pro.sdk_pro.engine.CEngine), whose library is not part of
 * this project. It has only the members that ui/scanning/inigma/SDK calls. Frames are decoded with
 * ZXing (com.google.zxing:core). The licence check stays in force: this engine accepts no licence,
 * so Start and DecodeSymbol refuse, and the licence request goes to the stand-in server at the
 * app's configured host, which always refuses it.
 */
package com.threegvision.products.inigma_sdk_pro.sdk_pro.engine;

import android.content.Context;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;

public class CEngine {

	/**
	 * Receives the result of each DecodeSymbol call: an engine symbol type (1 is QR), a mode and
	 * the content, or type 0 and null content when the frame held no symbol.
	 */
	public interface Observer {
		void OnDecodingResults(int type, int mode, byte[] content);
	}

	static final int LICENSE_NOT_VALID = 0;

	static final int FLAG_QR = 0x0001;
	static final int TYPE_QR = 1;

	static final String LICENSE_REQUEST_PATH = "/inigma/license";

	Context context;
	Observer observer;
	int flags = 0;
	boolean started = false;

	public CEngine(Context context, Observer observer) {
		this.context = context;
		this.observer = observer;
	}

	/**
	 * No licence is accepted, whatever the data.
	 */
	public boolean SetLicense(byte[] licensedata) {
		return false;
	}

	/**
	 * 0 not valid, 1 temporarily valid, 2 valid; always 0, since no licence is accepted.
	 */
	public int CheckLicense() {
		return LICENSE_NOT_VALID;
	}

	public void RevokeLicense() {
	}

	/**
	 * The URL of the licence request, on the app's configured host.
	 */
	public String GetLicenseRequestData() {
		return CommonUtil.getFullUrl(context, LICENSE_REQUEST_PATH + "?app=" + context.getPackageName(), false);
	}

	/**
	 * Refuses to start without a valid licence.
	 */
	public boolean Start(int decodeFlags) {
		if (CheckLicense() == LICENSE_NOT_VALID)
			return false;

		flags = decodeFlags;
		started = true;
		return true;
	}

	public void Stop() {
		started = false;
	}

	public void Destroy() {
		Stop();
		observer = null;
	}

	/**
	 * The 2 of 5 parameters have no use here, since only QR is decoded.
	 */
	public void SetParameters(int param, int value) {
	}

	/**
	 * Decodes the luminance plane (the first width * height bytes of an NV21/NV16 frame) and
	 * reports to the observer. Returns false, rejecting the frame, when the engine is not started
	 * or the frame is too short.
	 */
	public boolean DecodeSymbol(byte[] framedata, int width, int height) {
		if (!started || observer == null || framedata == null || width <= 0 || height <= 0
				|| framedata.length < width * height)
			return false;

		if ((flags & FLAG_QR) != 0) {
			try {
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(framedata, width, height, 0, 0, width, height, false);
				Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
				observer.OnDecodingResults(TYPE_QR, 0, result.getText().getBytes());
				return true;
			} catch (ReaderException e) {
				// no symbol in this frame
			}
		}

		observer.OnDecodingResults(0, 0, null);
		return true;
	}
}
