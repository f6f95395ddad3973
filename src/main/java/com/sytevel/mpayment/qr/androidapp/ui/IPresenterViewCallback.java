/*
 * Callback that receives either a typed result or an error code and message.
 */
package com.sytevel.mpayment.qr.androidapp.ui;

public interface IPresenterViewCallback<T> {
	void onSuccess(final T returnValue);
	void onFail(final int errorCode, final String errorMessage);
}
