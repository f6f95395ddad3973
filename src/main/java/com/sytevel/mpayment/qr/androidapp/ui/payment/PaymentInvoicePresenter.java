/*
 * Connects the invoice fragment to the server client. Each call method starts a request on the
 * client from ConnectionClientFactory and passes this presenter as the callback, so the answer
 * comes later through one of the four callback methods. Successful answers go straight to the
 * view. Both error callbacks go through fail, which logs the error and may replace the message.
 * The presenter keeps no request state, so onFail on its own does not tell the view which request
 * failed.
 */
package com.sytevel.mpayment.qr.androidapp.ui.payment;

import android.content.Context;

import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetAuthorizationResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetInvoiceBriefResponse;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;

/**
 * Fetches the invoice or the authorization document for a scanned code and answers the invoice
 * fragment: an invoice through onSuccess, an authorization through showAuthInvoice, and every
 * failure through onFail.
 */
public class PaymentInvoicePresenter implements IServerConnection.InvoiceCallback,
		IServerConnection.GetAuthorizationInfoCallback {
	private static final Logger logger = Logger.getLogger(PaymentInvoicePresenter.class);

	private PaymentInvoiceFragment view;
	/**
	 * Used to get the client, sent along with each request, and used to build the network-error
	 * text in fail.
	 */
	private Context context;

	public PaymentInvoicePresenter(PaymentInvoiceFragment view, Context context) {
		this.view = view;
		this.context = context;
	}

	public void callServerTogetInvoice(String qrCode) {
		// Returns at once, and the result arrives later in onInvoiceBriefReceive or
		// onInvoiceError.
		ConnectionClientFactory.getClient(context).getInvoiceBrief(qrCode, context, this);
	}

	public void callServerTogetAuthorizationInfo(String qrCode) {
		ConnectionClientFactory.getClient(context).getAuthorizationInfo(qrCode, context, this);
	}

	@Override
	public void onInvoiceBriefReceive(GetInvoiceBriefResponse invoiceBrief) {
		view.onSuccess(invoiceBrief);
	}

	@Override
	public void onInvoiceError(int errorCode, String userErrorMessage) {
		fail(errorCode, userErrorMessage);
	}

	@Override
	public void onAuthorizationInfoReceive(GetAuthorizationResponse getAuthorizationResponse) {
		view.showAuthInvoice(getAuthorizationResponse);
	}

	@Override
	public void onAuthorizationInfoError(int errorCode, String errorMessage) {
		fail(errorCode, errorMessage);
	}

	private void fail(int errorCode, String errorMessage) {
		logger.debug("Error " + errorCode + ": " + errorMessage);
		// For a connection failure the message is replaced by PaymentUtil's network-error text.
		// Every other code passes its message through unchanged, and the log line above keeps the
		// original message.
		if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR) {
			errorMessage = PaymentUtil.generateNetworkErrorMessage(context);
		}
		view.onFail(errorCode, errorMessage);
	}
}
