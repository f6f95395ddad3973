/*
 * Defines the asynchronous client API for the payment server. Every request method returns void,
 * and every one except cancelOngoingRequests takes an Android Context. All except uploadStatistics
 * and cancelOngoingRequests also take a callback whose success method usually receives the
 * server's response message and whose failure method receives an int error code and a message.
 * SERVER_CONNECTION_ERROR is implicitly public, static and final, with the value -1.
 * ConnectionClientFactory supplies the implementation and calls cancelOngoingRequests when it
 * resets.
 */
package com.sytevel.mpayment.qr.androidapp.comm;

import android.content.Context;

import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.PBAmount;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.ParameterList;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.ActivateRegistrationResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.ApplyForAccountResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.AuthorizeResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.CreateSelfAuthorizationResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.CreateTransferNotificationResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetAuthorizationResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetInvoiceBriefResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetNewAccountChoicesResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetReceiptListResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.LookupReceiverResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.OffersListResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayInvoiceResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.QuerySelfAuthorizationResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.StatusResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.SubmitRegistrationResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.TransferResponse;

public interface IServerConnection
{
    //Client error codes
    static int SERVER_CONNECTION_ERROR = -1;

    /**
     * The client certificate is passed as its encoded bytes.
     */
    void submitRegistration(String phoneNo, String pinCode, String personNo, boolean expectAcknowledge, byte[]               clientCertificate,
                            Context context, RegistrationCallback callback);

    /**
     * Takes no request data besides the Context; success is signalled by onAcknowledgeReceived,
     * which carries no payload.
     */
    void acknowledgeRegistration(Context context, AcknowledgeRegistrationCallback callback);

    /**
     * activationCode is the only input, and the result arrives as an ActivateRegistrationResponse.
     */
    void activateRegistration(String activationCode, Context context, ActivationCallback callback);

    /**
     * qrText is passed as a plain string, and the details come back as a GetAuthorizationResponse.
     */
    void getAuthorizationInfo(String qrText, Context context, GetAuthorizationInfoCallback callback);

    /**
     * Here the Context sits between pin and oneTimeKey, while most methods put it just before the
     * callback, so check the argument order when calling.
     */
    void doAuthorize(String pin, Context context, String oneTimeKey, DoAuthorizeCallback callback);

    /**
     * The summary arrives as a GetInvoiceBriefResponse through InvoiceCallback, whose failure
     * method names its message userErrorMessage.
     */
    void getInvoiceBrief(String qrCode, Context context, InvoiceCallback callback);

    /**
     * The outcome comes back as a PayInvoiceResponse through PaymentCallback.
     */
    void payInvoice(String reference, String pinCode, Context context, PaymentCallback callback);

    /**
     * The result for receiverId arrives as a LookupReceiverResponse.
     */
    void lookupReceiver(String receiverId, Context context, LookupReceiverCallback callback);

    /**
     * amount is a PBAmount here, whereas createTransferNotification takes its amount as a String.
     */
    void transfer(String destinationMSISDN, PBAmount amount, String message, String pinCode, Context context, TransferCallback callback);

    void createTransferNotification(String phone, String message, String amount, Context context, CreateTransferNotificationCallback callback);

    /**
     * offset and maxCount page through the receipt list.
     */
    void getReceiptList(int offset, int maxCount, final String pinCode, final boolean showPending, Context context, ReceiptListCallback listener);

    /**
     * removeSubscriberInfo controls whether the subscriber information is removed together with the
     * user.
     */
    void deRegisterUser(Context context, DeregisterCallback listener, boolean removeSubscriberInfo);

    /**
     * The result is a StatusResponse, delivered to GetAccountStatusCallback.
     */
    void getAccountStatus(Context context, GetAccountStatusCallback listener);

    /**
     * Both flags are sent with the request, and the choices come back as a
     * GetNewAccountChoicesResponse.
     */
    void getNewAccountChoices(Context context, final boolean paymentAccounts, final boolean receivingAccounts, final GetNewAccountsChoicesCallback getNewAccountsChoicesCallback);

    /**
     * accountTypeId travels together with accountId, as it does in removeAccount.
     */
    void setReceiveAccount(String accountId, String accountTypeId, Context context, SetReceiveAccountCallback listener);

    /**
     * Besides the account type and its ParameterList, this request also takes a PIN.
     */
    void applyForAccounts(final String accountType, final ParameterList parameterList, final String pin, final Context context, final ApplyForAccountsCallback applyForAccountsCallback);

    /**
     * timeoutInSeconds is the lifetime of the self authorization, measured in seconds.
     */
    void createSelfAuthorization(String type, String purpose, String mimeType, String document, int timeoutInSeconds, ParameterList parameterList, Context context, CreateSelfAuthorizationCallback callback);

    /**
     * The status comes back as a QuerySelfAuthorizationResponse.
     */
    void querySelfAuthorization(String selfAuthId, Context context, QuerySelfAuthorizationCallback querySelfAuthorizationCallback);

    /**
     * No callback is passed, so callers get no signal of completion or failure.
     */
    void uploadStatistics(Context context);

    /**
     * Reports a plain PayerResponse, as setReceiveAccount and verifyPin also do.
     */
    void removeAccount(final String accountId, final String accountTypeId, final String pinCode, final Context context, final RemoveAccountCallback removeAccountCallback);

    void getOffersList(final Context context, final GetOffersListCallback offersListCallback);

    void verifyPin(final Context context, final String pinValue, final VerifyPinCallback verifyPinCallback);

    /**
     * ConnectionClientFactory.reset calls this before it drops the client.
     */
    void cancelOngoingRequests();

    /**
     * Each callback interface pairs one success method with one failure method, and the failure
     * method always gets an int code and a message.
     */
    interface RegistrationCallback
    {
        void onRegistrationDone(SubmitRegistrationResponse response);

        void onRegistrationError(int errorCode, String errorMessage);
    }

    interface ActivationCallback
    {
        void onActivationDone(ActivateRegistrationResponse activationResponse);

        void onActivationError(int errorCode, String errorMessage);
    }

    interface InvoiceCallback
    {
        void onInvoiceBriefReceive(GetInvoiceBriefResponse invoiceBrief);

        void onInvoiceError(int errorCode, String userErrorMessage);
    }

    interface PaymentCallback
    {
        void onPaymentDone(PayInvoiceResponse paidInvoiceInfo);

        void onPaymentError(int errorCode, String errorMessage);
    }

    interface LookupReceiverCallback
    {
        void onLookupDone(LookupReceiverResponse receiverInfo);

        void onLookupError(int errorCode, String errorMessage);
    }

    interface TransferCallback
    {
        void onTransferDone(TransferResponse response);

        void onTransferError(int errorCode, String errorMessage);
    }

    interface ReceiptListCallback
    {
        void onReceiptListReceive(GetReceiptListResponse response);

        void onReceiptListError(int errorCode, String errorMessage);
    }

    /**
     * Deregistration success carries no payload.
     */
    interface DeregisterCallback
    {
        void onDeregistrationDone();

        void onDeregistrationError(int errorCode, String errorMessage);
    }

    interface GetAccountStatusCallback
    {
        void onStatusReceive(StatusResponse response);

        void onStatusError(int errorCode, String errorMessage);
    }

    interface GetNewAccountsChoicesCallback
    {
        void onNewAccountsReceive(GetNewAccountChoicesResponse getNewAccountChoicesResponse);

        void onNewAccountsError(int errorCode, String errorMessage);
    }

    interface AcknowledgeRegistrationCallback
    {
        void onAcknowledgeReceived();

        void onAcknowledgeError(int errorCode, String errorMessage);
    }

    interface GetAuthorizationInfoCallback
    {
        void onAuthorizationInfoReceive(GetAuthorizationResponse getAuthorizationResponse);

        void onAuthorizationInfoError(int errorCode, String errorMessage);
    }

    /**
     * From here on, the failure methods end in Failed rather than Error.
     */
    interface DoAuthorizeCallback
    {
        void onAuthorizationDone(AuthorizeResponse authorizeResponse);

        void onAuthorizationFailed(int errorCode, String errorMessage);
    }

    interface CreateTransferNotificationCallback
    {
        void onTransferNotificationDone(CreateTransferNotificationResponse createTransferNotificationResponse);

        void onTransferNotificationFailed(int errorCode, String errorMessage);
    }

    /**
     * A granted account arrives as an ApplyForAccountResponse.
     */
    interface ApplyForAccountsCallback
    {
        void onAccountGranted(ApplyForAccountResponse applyForAccountResponse);

        void onAccountFailed(int errorCode, String errorMessage);
    }

    interface CreateSelfAuthorizationCallback
    {
        void onCreateSelfAuthorizationDone(CreateSelfAuthorizationResponse createSelfAuthorizationResponse);

        void onCreateSelfAuthorizationFailed(int errorCode, String errorMessage);
    }

    interface QuerySelfAuthorizationCallback
    {
        void onQuerySelfAuthorizationDone(QuerySelfAuthorizationResponse querySelfAuthorizationResponse);

        void onQuerySelfAuthorizationFailed(int errorCode, String errorMessage);
    }

    interface RemoveAccountCallback
    {
        void onRemoveAccountDone(PayerResponse payerResponse);

        void onRemoveAccountFailed(int errorCode, String errorMessage);
    }

    interface GetOffersListCallback
    {
        void onGetOffersListDone(OffersListResponse offersListResponse);

        void onGetOffersListFailed(int errorCode, String errorMessage);
    }

    /**
     * accountId is passed back so the caller can tell which receive account the response belongs
     * to.
     */
    interface SetReceiveAccountCallback
    {
        /**
         * The accountId given to setReceiveAccount comes back here next to the PayerResponse.
         */
        void onSetReceiveAccountDone(PayerResponse payerResponse, String accountId);

        void onSetReceiveAccountFailed(int errorCode, String errorMessage);
    }

    interface VerifyPinCallback
    {
        void onVerifyPinDone(PayerResponse payerResponse);

        void onVerifyPinFailed(int errorCode, String errorMessage);
    }
}
