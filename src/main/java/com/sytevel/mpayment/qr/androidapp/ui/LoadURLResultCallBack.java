/*
 * Callback that reports a loaded URL's status, response body and the URL.
 */
package com.sytevel.mpayment.qr.androidapp.ui;

public interface LoadURLResultCallBack {
	public void onResultReceived(int status, String body, String url);
}
