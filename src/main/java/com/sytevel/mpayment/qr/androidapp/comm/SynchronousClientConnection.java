package com.sytevel.mpayment.qr.androidapp.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.protobuf.ByteString;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.PBAmount;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.Parameter;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.ParameterList;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.StoredSecurity;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.TerminalStatisticEntry;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.AccountInformation;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.ActivateRegistrationRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.ApplyForAccountRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.AuthorizeRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.CreateSelfAuthorizationRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.CreateTransferNotificationRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.DeregisterRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetAuthorizationRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetInvoiceBriefRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetNewAccountChoicesRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetReceiptListRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.LookupReceiverRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.OffersListResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayInvoiceRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.QuerySelfAuthorizationRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.RemoveAccountRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.SetReceiveAccountRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.SubmitRegistrationRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.TransferRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.TransferResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.UploadLogsRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.VerifyPINRequest;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.AccountObject;
import com.sytevel.mpayment.qr.androidapp.model.StatisticsObject;
import com.sytevel.mpayment.qr.androidapp.security.CommSecurity;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;
import com.sytevel.mpayment.qr.androidapp.utils.StatisticsUtil;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.spongycastle.cms.CMSException;

/**
 * Owns one communication thread, created and started in the constructor and ended by stop(). Every
 * request from this instance goes through that thread. The handlers declared here decide what the
 * caller hears and which preferences, database rows and statistics rows change.
 */
public class SynchronousClientConnection implements IServerConnection {

    private final Logger logger = Logger.getLogger(SynchronousClientConnection.class);

    /**
     * Retry timeouts passed with each request to the communication thread's queue, one per
     * operation. Registration submit uses 15000, most payment steps use 2000, and deregistration,
     * account application, self-authorization creation and account removal use 30000.
     * uploadStatistics passes 0 instead of a constant.
     */
    private static final long REGISTRATION_RETRY_TIMEOUT = 15000;
    private static final long REGESTRATION_ACK_TIMEOUT = 3000;
    private static final long ACTIVATION_RETRY_TIMEOUT = 3000;
    private static final long GET_AUTHORIZATION_RETRY_TIMEOUT = 2000;
    private static final long DO_AUTHORIZE_RETRY_TIMEOUT = 2000;
    private static final long GET_INVOICE_BRIEF_RETRY_TIMEOUT = 2000;
    private static final long PAY_INVOICE_RETRY_TIMEOUT = 2000;
    private static final long LOOKUP_RECEIVER_TIMEOUT = 2000;
    private static final long TRANSFER_RETRY_TIMEOUT = 2000;
    private static final long CREATE_TRANFSER_NOTIFICATION_TIMEOUT = 3000;
    private static final long GET_ACCOUNT_STATUS_TIMEOUT = 5000;
    private static final long GET_ACCOUNT_CHOICES_TIMEOUT = 5000;
    /**
     * Some of these constants are int rather than long. queueRequest takes a long, so they widen
     * without any change in value.
     */
    private static final int GET_RECEIPTS_RETRY_TIMEOUT = 5000;
    private static final long DEREGISTER_USER_TIMEOUT = 30000;
    private static final int APPLY_ACCOUNT_RETRY_TIMEOUT = 30000;
    /**
     * Number of the server's AccessBlocked result code. Every onException handler except the one
     * in submitRegistration reports a CMSException under this code. The caller therefore sees it
     * as the same error number the server would send for a blocked access.
     */
    private static final int ACCESS_BLOCKED_CODE = PayerResponse.ResultCode.AccessBlocked.getNumber();
    /**
     * Minimum gap between two offers checks, in milliseconds, because checkIfOffersEnabled
     * compares it with differences of System.currentTimeMillis(). It equals 60000.
     */
    private static final long NEXT_CHECK_OFFERSENABLED_TIME_MS = 60*1000; // don't check for more than one check per minute
    private static final int OFFERS_RETRY_TIMEOUT = 5000;

    private static final int CREATE_SELF_AUTH_RETRY_TIMEOUT = 30000;
    private static final int QUERY_SELF_AUTH_RETRY_TIMEOUT = 5000;

    private static final int REMOVE_ACCOUNT_TIMEOUT = 30000;
    private static final int SET_ACCOUNT_TIMEOUT = 2000;

    /**
     * The one worker that carries out the queued requests. queueRequest, cancelOngoingRequests and
     * stop all act on it.
     */
    private SynchronousClientConnectionThread communicationThread;

    private String terminalVersion;
    private String terminalFingerprint;
    /**
     * Overwritten by every call to createBasicRequest with the app locale. It holds only the
     * language of the most recent request built.
     */
    private String localeName;

    public SynchronousClientConnection(String serverIp, int serverPort, boolean sslEnabled, String terminalVersion,
                                       String terminalFingerprint, boolean encryptedTrafficUsed,
                                       PrivateKey clientKey, X509Certificate serverCertificate) {
        // The thread is started before terminalVersion and terminalFingerprint are assigned. Those
        // fields are read only in createBasicRequest, which runs when an operation method is
        // called on the finished instance.
        this.communicationThread = new SynchronousClientConnectionThread(serverIp, serverPort, sslEnabled, encryptedTrafficUsed,
                clientKey, serverCertificate);
        this.communicationThread.start();
        this.terminalVersion = terminalVersion;
        this.terminalFingerprint = terminalFingerprint;
    }

    /**
     * Registers the device with the server. The request carries the phone number, an optional
     * person number, the client certificate wrapped as an "X509" StoredSecurity and the PIN
     * wrapped as a "PASSWORD" StoredSecurity, and it is signed with the same PIN. On success the
     * server's terminal id is stored, and every request built afterwards carries it.
     */
    @Override
    public void submitRegistration(final String phoneNo, final String pinCode, final String personNo,
                                   final boolean expectAcknowledge, byte[] clientCertificate,
                                   final Context context,
                                   final RegistrationCallback registrationCallback) {
        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.submitRegistration,context);
        SubmitRegistrationRequest.Builder submitRegistrationRequest = SubmitRegistrationRequest.newBuilder();
        submitRegistrationRequest.setPhoneNo(phoneNo);
        // The person number is optional. When it is null the field is simply left unset on the
        // sub-request.
        if (personNo != null) {
            submitRegistrationRequest.setPersonNo(personNo);
        }
        StoredSecurity clientCertificateEncoded = StoredSecurity.newBuilder().
                setSecurityTypeId("X509").setSecurityData(ByteString.copyFrom(clientCertificate)).build();
        // The PIN bytes come from String.getBytes(), so they are encoded with the platform default
        // charset.
        StoredSecurity pinEncoded = StoredSecurity.newBuilder().
                setSecurityTypeId("PASSWORD").setSecurityData(ByteString.copyFrom(pinCode.getBytes())).build();
        submitRegistrationRequest.setClientCert(clientCertificateEncoded);
        submitRegistrationRequest.setPinBlock(pinEncoded);
        submitRegistrationRequest.setExpectAcknowledge(expectAcknowledge);
        request.setSubmitRegistrationRequest(submitRegistrationRequest);
        // Taken before queueing, so each statistics row below covers queueing, retries and the
        // server round trip together.
        final long startTime= System.currentTimeMillis();
        // addSignature receives the PIN here, as it does in doAuthorize, payInvoice, transfer,
        // applyForAccounts, removeAccount and verifyPin. The other operations pass null.
        queueRequest(CommSecurity.addSignature(context, request, pinCode), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                long currentTime = System.currentTimeMillis();
                String termId = resp.getSubmitRegistrationResponse().getTermId();
                // A missing or empty terminal id is only logged as fatal. The value is still
                // written to preferences below and the caller is still told that registration
                // succeeded.
                if(termId == null || termId.length()<=0)
                {
                    SynchronousClientConnection.this.logger.fatal("The terminalId is not sent on the registration response - termId=" + termId);
                }
                SharedPreferences settings = context.getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Committed synchronously before the callback runs. Any request the callback
                // starts therefore already gets the new terminal id from createBasicRequest.
                editor.putString("termId", resp.getSubmitRegistrationResponse().getTermId());
                editor.commit();
                registrationCallback.onRegistrationDone(resp.getSubmitRegistrationResponse());
                String statusString = StatisticsUtil.REGISTRATION_SUBMIT_DONE_ID;
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }

            public void onFail(PayerResponse resp) {
                long currentTime = System.currentTimeMillis();
                PayerResponse.ResultCode errorCode = resp.getResultCode();
                // RegistrationInProgress is not passed on as an error. Even in that case the
                // statistics row below is still written, with that code's name after the error id.
                if (resp.getResultCode() != PayerResponse.ResultCode.RegistrationInProgress) {
                    registrationCallback.onRegistrationError(errorCode.getNumber(), resp.getResultMessage());
                }
                // Failure rows join the error id and the result code's enum name with "|". For
                // example, a response code named Failed would give REGISTRATION_SUBMIT_ERROR_ID +
                // "|Failed". Exception rows use "ConnectionError" in that place.
                String statusString = StatisticsUtil.REGISTRATION_SUBMIT_ERROR_ID + "|" + errorCode.name();
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }

            public void onException(Throwable e) {
                long currentTime = System.currentTimeMillis();
                // Here every exception, a CMSException included, is reported as
                // SERVER_CONNECTION_ERROR. The other operations map a CMSException to
                // ACCESS_BLOCKED_CODE.
                registrationCallback.onRegistrationError(SERVER_CONNECTION_ERROR, e.getMessage());
                String statusString = StatisticsUtil.REGISTRATION_SUBMIT_ERROR_ID + "|"
                        + "ConnectionError";
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);

            }
        }, REGISTRATION_RETRY_TIMEOUT);
    }

    /**
     * Acknowledges a registration with a request that has no sub-message and no PIN. The server
     * can only tell which registration is meant from the terminal id that createBasicRequest adds,
     * so this only makes sense after submitRegistration has stored that id.
     */
    @Override
    public void acknowledgeRegistration(final Context context,
                                        final AcknowledgeRegistrationCallback acknowledgeRegistrationCallback) {
        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.acknowledgeRegistration, context);
        final long startTime = System.currentTimeMillis();
        queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                long currentTime=System.currentTimeMillis();
                acknowledgeRegistrationCallback.onAcknowledgeReceived();
                String statusString = StatisticsUtil.ACK_REGISTRATION_DONE_ID;
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }

            public void onFail(PayerResponse resp) {
                long currentTime=System.currentTimeMillis();
                PayerResponse.ResultCode errorCode = resp.getResultCode();
                acknowledgeRegistrationCallback.onAcknowledgeError(errorCode.getNumber(), resp.getResultMessage());
                // Failures are recorded under the activation error id; no separate acknowledge
                // error id is used.
                String statusString = StatisticsUtil.REGISTRATION_ACTIVATION_ERROR_ID + "|" + errorCode.name();
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }

            public void onException(Throwable e) {
                long currentTime=System.currentTimeMillis();
                // A CMSException is reported to the caller as ACCESS_BLOCKED_CODE, and any other
                // exception as a connection error. The statistics row says "ConnectionError" in
                // both cases.
                if (e instanceof CMSException) {
                    acknowledgeRegistrationCallback.onAcknowledgeError(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    acknowledgeRegistrationCallback.onAcknowledgeError(SERVER_CONNECTION_ERROR, e.getMessage());

                }
                String statusString = StatisticsUtil.REGISTRATION_ACTIVATION_ERROR_ID + "|"
                        +"ConnectionError";
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }
        }, REGESTRATION_ACK_TIMEOUT);
    }

    /**
     * Sends the activation code the user entered. On success it first runs checkIfOffersEnabled,
     * which may queue a getOffersList request, and then hands the activation response to the
     * caller.
     */
    @Override
    public void activateRegistration(String activationCode, final Context context,
                                     final ActivationCallback activationCallback) {
        logger.debug("requesting for activation");

        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.activationRegistration, context);
        ActivateRegistrationRequest.Builder activateUserRequest = ActivateRegistrationRequest.newBuilder();
        activateUserRequest.setActivationCode(activationCode);
        request.setActivationRegistrationRequest(activateUserRequest);
        final long startTime= System.currentTimeMillis();
        queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                // The offers check runs before the caller is told activation succeeded. It is
                // rate-limited and skipped entirely once offers are enabled, so calling it here
                // costs nothing when offers are already on.
                checkIfOffersEnabled(context);
                long currentTime=System.currentTimeMillis();
                activationCallback.onActivationDone(resp.getActivateRegistrationResponse());
                String statusString = StatisticsUtil.REGISTRATION_ACTIVATION_DONE_ID;
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null, context);
            }

            public void onFail(PayerResponse resp) {
                long currentTime=System.currentTimeMillis();
                PayerResponse.ResultCode errorCode = resp.getResultCode();
                activationCallback.onActivationError(errorCode.getNumber(), resp.getResultMessage());
                String statusString = StatisticsUtil.REGISTRATION_ACTIVATION_ERROR_ID+ "|"
                        + errorCode.name();
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }

            public void onException(Throwable e) {
                long currentTime=System.currentTimeMillis();
                if (e instanceof CMSException) {
                    activationCallback.onActivationError(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    activationCallback.onActivationError(SERVER_CONNECTION_ERROR, e.getMessage());
                }
                String statusString = StatisticsUtil.REGISTRATION_ACTIVATION_ERROR_ID + "|"
                        +"ConnectionError";
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }
        }, ACTIVATION_RETRY_TIMEOUT);
    }

    /**
     * Asks the server what authorization lies behind a scanned QR text. No PIN is used and the
     * request carries only the QR code.
     */
    @Override
    public void getAuthorizationInfo(String qrText, final Context context,
                                     final GetAuthorizationInfoCallback getAuthorizationCallback) {
        logger.debug("requesting to get Authorization information");

        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.getAuthorization, context);
        GetAuthorizationRequest.Builder getAuthorizationInfoRequest = GetAuthorizationRequest.newBuilder();
        getAuthorizationInfoRequest.setQrCode(qrText);
        request.setGetAuthorizationRequest(getAuthorizationInfoRequest);
        final long startTime = System.currentTimeMillis();
        queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                getAuthorizationCallback.onAuthorizationInfoReceive(resp.getGetAuthorizationResponse());
                String statusString = StatisticsUtil.GET_AUTH_STATUS_DONE_ID;
                long currentTime=System.currentTimeMillis();
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }

            public void onFail(PayerResponse resp) {
                PayerResponse.ResultCode errorCode = resp.getResultCode();
                getAuthorizationCallback.onAuthorizationInfoError(errorCode.getNumber(), resp.getResultMessage());
                // Failure and exception rows for this operation carry only the error id. The
                // result code name is not appended, unlike most other operations.
                String statusString = StatisticsUtil.GET_AUTH_STATUS_ERROR_ID;
                long currentTime=System.currentTimeMillis();
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }

            public void onException(Throwable e) {
                if (e instanceof CMSException) {
                    getAuthorizationCallback.onAuthorizationInfoError(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    getAuthorizationCallback.onAuthorizationInfoError(SERVER_CONNECTION_ERROR, e.getMessage());

                }
                String statusString = StatisticsUtil.GET_AUTH_STATUS_ERROR_ID;
                long currentTime=System.currentTimeMillis();
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }
        }, GET_AUTHORIZATION_RETRY_TIMEOUT);
    }

    /**
     * Confirms the authorization identified by oneTimeKey. The PIN does not go into the
     * AuthorizeRequest body; it is used only by addSignature.
     */
    @Override
    public void doAuthorize(String pin, final Context context, String oneTimeKey,
                            final DoAuthorizeCallback authorizeCallback) {
        // This log message is the same text as in getAuthorizationInfo, so logs alone do not tell
        // the two calls apart.
        logger.debug("requesting to get Authorization information");

        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.authorize, context);
        AuthorizeRequest.Builder authorizeRequest = AuthorizeRequest.newBuilder();
        authorizeRequest.setAuthorizationReference(oneTimeKey);
        request.setAuthorizeRequest(authorizeRequest);
        final long startTime = System.currentTimeMillis();
        queueRequest(CommSecurity.addSignature(context, request, pin), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                authorizeCallback.onAuthorizationDone(resp.getAuthorizeResponse());
                // Rows for this operation, like those of getAuthorizationInfo, carry only the done
                // or error id without a result code name.
                String statusCode = StatisticsUtil.DO_AUTHORIZATION_DONE_ID;
                long currentTime=System.currentTimeMillis();
                StatisticsUtil.addStatRow(statusCode, startTime, currentTime, null, null, null,
                        context);
            }

            public void onFail(PayerResponse resp) {
                PayerResponse.ResultCode errorCode = resp.getResultCode();
                authorizeCallback.onAuthorizationFailed(errorCode.getNumber(), resp.getResultMessage());
                String statusCode = StatisticsUtil.DO_AUTHORIZATION_ERROR_ID;
                long currentTime=System.currentTimeMillis();
                StatisticsUtil.addStatRow(statusCode, startTime, currentTime, null, null, null,
                        context);
            }

            public void onException(Throwable e) {
                if (e instanceof CMSException) {
                    authorizeCallback.onAuthorizationFailed(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    authorizeCallback.onAuthorizationFailed(SERVER_CONNECTION_ERROR, e.getMessage());

                }
                String statusCode = StatisticsUtil.DO_AUTHORIZATION_ERROR_ID;
                long currentTime=System.currentTimeMillis();
                StatisticsUtil.addStatRow(statusCode, startTime, currentTime, null, null, null,
                        context);
            }
        }, DO_AUTHORIZE_RETRY_TIMEOUT);
    }

    /**
     * Fetches a short form of the invoice behind a QR code. It also records the start of the QR
     * payment flow in preferences, and payInvoice later reads that time for its whole-process
     * statistics row.
     */
    @Override
    public void getInvoiceBrief(final String qrCode, final Context context,
                                final InvoiceCallback invoiceCallback) {
        logger.debug("Calling server to get invoice");

        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.getInvoiceBrief, context);
        GetInvoiceBriefRequest.Builder getInvoiceBriefRequest = GetInvoiceBriefRequest.newBuilder();
        getInvoiceBriefRequest.setQrCode(qrCode);
        request.setGetInvoiceBriefRequest(getInvoiceBriefRequest);
        final long startTime = System.currentTimeMillis();
        // Saved before the request is queued, so the time is stamped even if this lookup fails. A
        // later payInvoice then measures the whole process from the latest call here.
        PreferenceUtil.saveProcessStartTimeInPreference(context,
                PreferenceUtil.PaymentPreference.QR_PAYMENT_START_TIME, startTime);
        queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                long currentTime = System.currentTimeMillis();
                invoiceCallback.onInvoiceBriefReceive(resp.getGetInvoiceBriefResponse());
                String statusString = StatisticsUtil.GET_INVOICE_DONE_ID;
                // The success row carries the invoice reference from the response together with
                // the QR code. Failure and exception rows carry only the QR code.
                String invoiceString = resp.getGetInvoiceBriefResponse().getReference();
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, invoiceString,
                        qrCode, null, context);
            }

            public void onFail(PayerResponse resp) {
                long currentTime = System.currentTimeMillis();
                PayerResponse.ResultCode errorCode = resp.getResultCode();
                invoiceCallback.onInvoiceError(errorCode.getNumber(), resp.getResultMessage());
                String statusString = StatisticsUtil.GET_INVOICE_ERROR_ID+ "|"
                        + errorCode.name();
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, qrCode, null,
                        context);
            }

            public void onException(Throwable e) {
                long currentTime = System.currentTimeMillis();
                if (e instanceof CMSException) {
                    invoiceCallback.onInvoiceError(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    invoiceCallback.onInvoiceError(SERVER_CONNECTION_ERROR, e.getMessage());

                }
                String statusString = StatisticsUtil.GET_INVOICE_ERROR_ID+ "|" + "ConnectionError";
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, qrCode, null,
                        context);
            }
        }, GET_INVOICE_BRIEF_RETRY_TIMEOUT);
    }

    /**
     * Pays the invoice identified by reference and signs the request with the PIN. When a default
     * payment account exists, its id and type are sent so the server charges that account.
     */
    public void payInvoice(final String reference, final String pinCode, final Context context,
                           final PaymentCallback paymentCallback) {
        logger.debug("Requesting for payment to server");

        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.payInvoice, context);
        PayInvoiceRequest.Builder payRequest = PayInvoiceRequest.newBuilder();
        payRequest.setReference(reference);
        SQLManager sqlManager = SQLManager.sharedManager(context);
        String accountId = null;
        String accountTypeId = null;
        // Without a default payment account, neither account field is set on the request.
        if(sqlManager.hasDefaultPaymentAccount()) {
            Cursor accountCursor = null;
            try {
                accountCursor = sqlManager.getCurrentPaymentAccount();
                // Column values are read only when the cursor has a first row. The finally block
                // releases the cursor on every path, including an exception thrown from the lookup
                // itself.
                if (accountCursor != null && accountCursor.moveToFirst()) {
                    accountId = accountCursor.getString(accountCursor.getColumnIndex("account_id"));
                    accountTypeId = accountCursor.getString(accountCursor.getColumnIndex("account_type_id"));
                    accountCursor.close();
                }
                payRequest.setAccountId(accountId);
                payRequest.setAccountTypeId(accountTypeId);
            }
            finally {
                if(accountCursor != null) {
                    accountCursor.close();
                    accountCursor.deactivate();
                }
            }
        }
        request.setPayInvoiceRequest(payRequest);
        final long startTime=System.currentTimeMillis();
        queueRequest(CommSecurity.addSignature(context, request, pinCode), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                long currentTime=System.currentTimeMillis();
                paymentCallback.onPaymentDone(resp.getPayInvoiceResponse());
                // Offers are switched on the first time a payment response lists any offer. For
                // example, 0 featured plus 2 regular gives 2 > 0 and sets the flag. Nothing in
                // this class ever sets the flag back to false.
                if(!PreferenceUtil.isOffersEnabledInPreference(context))
                {
                    if(resp.getOffersListResponse().getFeaturedOfferCount()
                            + resp.getOffersListResponse().getOfferCount() > 0) {
                        PreferenceUtil.setOffersEnabledInPreference(context, true);
                    }
                }
                String status_code = StatisticsUtil.PAY_INVOICE_DONE_ID;
                // The ERS reference from the receipt is attached to both success rows, linking
                // each row to the server's receipt.
                String ersReference = resp.getPayInvoiceResponse().getPaymentDetails().getReceipt().getErsReference();
                StatisticsUtil.addStatRow(status_code, startTime, currentTime, reference, null,
                        ersReference, context);
                // The second row measures the whole QR flow from the time getInvoiceBrief stamped.
                // For example, an invoice brief started at 1000 and a payment started at 5000 and
                // finished at 5800 give one row from 5000 to 5800 and one from 1000 to 5800.
                status_code = "PAYMENT_PROCESS_COMPLETED";
                long processStartTime = PreferenceUtil.getProcessStartTimeFromPreference(context,
                        PreferenceUtil.PaymentPreference.QR_PAYMENT_START_TIME);
                StatisticsUtil.addStatRow(status_code, processStartTime, currentTime, reference,
                        null, ersReference, context);
            }

            public void onFail(PayerResponse resp) {
                long currentTime=System.currentTimeMillis();
                PayerResponse.ResultCode errorCode = resp.getResultCode();
                paymentCallback.onPaymentError(errorCode.getNumber(), resp.getResultMessage());
                String statusString = StatisticsUtil.PAY_INVOICE_ERROR_ID + "|" + errorCode.name();
                // The failure row still reads the receipt's ERS reference from the response's
                // payment details, the same way the success row does.
                String ersReference = resp.getPayInvoiceResponse().getPaymentDetails().getReceipt().getErsReference();
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, reference, null,
                        ersReference, context);
            }

            public void onException(Throwable e) {
                long currentTime=System.currentTimeMillis();
                if (e instanceof CMSException) {
                    paymentCallback.onPaymentError(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    paymentCallback.onPaymentError(SERVER_CONNECTION_ERROR, e.getMessage());
                }
                // Exception rows keep the invoice reference but have no ERS reference, because no
                // response exists to read it from.
                String statusString = StatisticsUtil.PAY_INVOICE_ERROR_ID+ "|" + "ConnectionError";
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, reference, null,
                        null, context);
            }
        }, PAY_INVOICE_RETRY_TIMEOUT);
    }

    /**
     * Looks up the receiver of a person-to-person transfer by phone number. It also stamps the
     * start time of the transfer flow, which transfer later uses for its whole-process statistics
     * row.
     */
    public void lookupReceiver(String receiverPhoneNumber, final Context context, final LookupReceiverCallback lookupReceiverCallback) {
        logger.debug("Requesting lookup receiver from server");

        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.lookupReceiver, context);
        LookupReceiverRequest.Builder lookupRequest = LookupReceiverRequest.newBuilder();
        lookupRequest.setReceiverPhoneNumber(receiverPhoneNumber);
        request.setLookupReceiverRequest(lookupRequest);
        final long startTime = System.currentTimeMillis();
        // Stamped before queueing, so a failed lookup still resets the start time of the transfer
        // flow.
        PreferenceUtil.saveProcessStartTimeInPreference(context,
                PreferenceUtil.PaymentPreference.P2P_TRANSFER_START_TIME, startTime);
        queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                long currentTime=System.currentTimeMillis();
                lookupReceiverCallback.onLookupDone(resp.getLookupReceiverResponse());
                String statusCode = StatisticsUtil.LOOKUP_RECEIVER_DONE_ID;
                StatisticsUtil.addStatRow(statusCode, startTime, currentTime, null, null, null,
                        context);
            }

            public void onFail(PayerResponse resp) {
                long currentTime=System.currentTimeMillis();
                PayerResponse.ResultCode errorCode = resp.getResultCode();
                lookupReceiverCallback.onLookupError(errorCode.getNumber(), resp.getResultMessage());
                String statusString = StatisticsUtil.LOOKUP_RECEIVER_ERROR_ID + "|" + errorCode.name();
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }

            public void onException(Throwable e) {
                long currentTime=System.currentTimeMillis();
                if (e instanceof CMSException) {
                    lookupReceiverCallback.onLookupError(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    lookupReceiverCallback.onLookupError(SERVER_CONNECTION_ERROR, e.getMessage());

                }
                String statusString = StatisticsUtil.LOOKUP_RECEIVER_ERROR_ID + "|" + "ConnectionError";
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }
        }, LOOKUP_RECEIVER_TIMEOUT);
    }

    /**
     * Sends a transfer of amount with a message to destinationMSISDN, with the destination id type
     * set to "SUBSCRIBERMSISDN", and signs it with the PIN. As in payInvoice, the current default
     * payment account is attached when one exists.
     */
    public void transfer(String destinationMSISDN, PBAmount amount, String message, String pinCode, final Context context, final TransferCallback transferCallback) {
        logger.debug("Requesting transfer from server");

        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.transfer,context);
        TransferRequest.Builder transferRequest = TransferRequest.newBuilder();
        transferRequest.setAmount(amount);
        transferRequest.setDestinationIdType("SUBSCRIBERMSISDN");
        transferRequest.setDestinationId(destinationMSISDN);
        transferRequest.setMessage(message);
        SQLManager sqlManager = SQLManager.sharedManager(context);
        String accountId = null;
        String accountTypeId = null;
        // The account lookup and cursor handling are the same as in payInvoice. Without a default
        // account, the account fields stay unset.
        if(sqlManager.hasDefaultPaymentAccount()) {
            Cursor accountCursor = null;
            try {
                accountCursor = sqlManager.getCurrentPaymentAccount();
                if (accountCursor != null && accountCursor.moveToFirst()) {
                    accountId = accountCursor.getString(accountCursor.getColumnIndex("account_id"));
                    accountTypeId = accountCursor.getString(accountCursor.getColumnIndex("account_type_id"));
                    accountCursor.close();
                }
                transferRequest.setAccountId(accountId);
                transferRequest.setAccountTypeId(accountTypeId);
            }
            finally {
                if(accountCursor != null) {
                    accountCursor.close();
                    accountCursor.deactivate();
                }
            }
        }
        request.setTransferRequest(transferRequest);
        final long startTime=System.currentTimeMillis();
        queueRequest(CommSecurity.addSignature(context, request, pinCode), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                long currentTime=System.currentTimeMillis();
                TransferResponse transferResponse = resp.getTransferResponse();
                transferCallback.onTransferDone(transferResponse);
                // Transfer responses can enable offers in the same way as payment responses, when
                // their offer counts add up to more than zero.
                if(!PreferenceUtil.isOffersEnabledInPreference(context))
                {
                    if(resp.getOffersListResponse().getFeaturedOfferCount()
                            + resp.getOffersListResponse().getOfferCount() > 0) {
                        PreferenceUtil.setOffersEnabledInPreference(context, true);
                    }
                }
                // The invoice reference recorded in both rows comes from the transfer's own
                // payment details. The transfer request itself carries no reference.
                String reference = transferResponse.getPaymentDetails().getInvoice().getReference();
                String statusCode = StatisticsUtil.P2P_TRANSFER_DONE_ID;
                String ersReference = transferResponse.getPaymentDetails().getReceipt().getErsReference();
                StatisticsUtil.addStatRow(statusCode, startTime, currentTime, reference, null, ersReference,
                        context);
                // Measured from the start time that lookupReceiver stamped. A transfer made
                // without a lookup first uses whatever time was stored there before.
                statusCode = "TRANSFER_PROCESS_COMPLETED";
                long processStartTime = PreferenceUtil.getProcessStartTimeFromPreference(context,
                        PreferenceUtil.PaymentPreference.P2P_TRANSFER_START_TIME);
                StatisticsUtil.addStatRow(statusCode, processStartTime, currentTime, reference,
                        null,ersReference, context);
            }

            public void onFail(PayerResponse resp) {
                long currentTime=System.currentTimeMillis();
                PayerResponse.ResultCode errorCode = resp.getResultCode();
                transferCallback.onTransferError(errorCode.getNumber(), resp.getResultMessage());
                String statusString = StatisticsUtil.P2P_TRANSFER_ERROR_ID + "|" + errorCode.name();
                // Failure and exception rows for a transfer carry no references at all, only the
                // error id and the timings.
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }

            public void onException(Throwable e) {
                long currentTime=System.currentTimeMillis();
                if (e instanceof CMSException) {
                    transferCallback.onTransferError(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    transferCallback.onTransferError(SERVER_CONNECTION_ERROR, e.getMessage());

                }
                String statusString = StatisticsUtil.P2P_TRANSFER_ERROR_ID + "|" + "ConnectionError";
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }
        }, TRANSFER_RETRY_TIMEOUT);
    }

    /**
     * Asks the server to create a transfer notification addressed to a phone number, with a
     * message. The request is not signed with a PIN.
     */
    @Override
    public void createTransferNotification(String phone, String message, String amount, final Context context, final CreateTransferNotificationCallback createTransferNotificationCallback) {
        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.createTransferNotification, context);
        CreateTransferNotificationRequest.Builder createTransferNotificationRequest = CreateTransferNotificationRequest.newBuilder();
        createTransferNotificationRequest.setPhoneNo(phone);
        createTransferNotificationRequest.setMessage(message);
        request.setCreateTransferNotificationRequest(createTransferNotificationRequest);
        final long startTime= System.currentTimeMillis();
        queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                long currentTime=System.currentTimeMillis();
                createTransferNotificationCallback.onTransferNotificationDone(resp.getCreateTransferNotificationResponse());
                String statusCode = StatisticsUtil.CREATE_TRANSER_NOTICATION_DONE_ID;
                StatisticsUtil.addStatRow(statusCode, startTime, currentTime, null, null, null,
                        context);
            }

            public void onFail(PayerResponse resp) {
                long currentTime=System.currentTimeMillis();
                PayerResponse.ResultCode errorCode = resp.getResultCode();
                createTransferNotificationCallback.onTransferNotificationFailed(errorCode.getNumber(), resp.getResultMessage());
                String statusString = StatisticsUtil.CREATE_TRANSER_NOTICATION_ERROR_ID + "|" + errorCode.name();
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }

            public void onException(Throwable e) {
                long currentTime=System.currentTimeMillis();
                if (e instanceof CMSException) {
                    createTransferNotificationCallback.onTransferNotificationFailed(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    createTransferNotificationCallback.onTransferNotificationFailed(SERVER_CONNECTION_ERROR, e.getMessage());

                }
                String statusString = StatisticsUtil.CREATE_TRANSER_NOTICATION_ERROR_ID + "|" + "ConnectionError";
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }
        }, CREATE_TRANFSER_NOTIFICATION_TIMEOUT);
    }

    /**
     * Requests a window of receipts: offset and maxCount are passed through as given, showPending
     * chooses whether pending receipts are included, and deepList is always false. The signature
     * is made without a PIN.
     */
    @Override
    public void getReceiptList(final int offset, final int maxCount, String pinCode, boolean showPending, final Context context, final ReceiptListCallback receiptCallback) {
        logger.debug("Requesting for getting receipts list");

        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.getReceiptList, context);
        GetReceiptListRequest.Builder receiptListRequest = GetReceiptListRequest.newBuilder();
        receiptListRequest.setOffset(offset);
        receiptListRequest.setMaxCount(maxCount);
        receiptListRequest.setShowPending(showPending);
        receiptListRequest.setDeepList(false);
        request.setGetReceiptListRequest(receiptListRequest);
        final long startTime= System.currentTimeMillis();
        queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                long currentTime=System.currentTimeMillis();
                receiptCallback.onReceiptListReceive(resp.getGetReceiptListResponse());
                String statusCode = StatisticsUtil.GET_RECEIPT_DONE_ID;
                StatisticsUtil.addStatRow(statusCode, startTime, currentTime, null, null, null,
                        context);
            }

            public void onFail(PayerResponse resp) {
                long currentTime=System.currentTimeMillis();
                PayerResponse.ResultCode errorCode = resp.getResultCode();
                receiptCallback.onReceiptListError(errorCode.getNumber(), resp.getResultMessage());
                String statusString = StatisticsUtil.GET_RECEIPT_ERROR_ID + "|" + errorCode.name();
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }

            public void onException(Throwable e) {
                long currentTime=System.currentTimeMillis();
                if (e instanceof CMSException) {
                    receiptCallback.onReceiptListError(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    receiptCallback.onReceiptListError(SERVER_CONNECTION_ERROR, e.getMessage());

                }
                String statusString = StatisticsUtil.GET_RECEIPT_ERROR_ID + "|" + "ConnectionError";
                StatisticsUtil.addStatRow(statusString, startTime, currentTime, null, null, null,
                        context);
            }
        }, GET_RECEIPTS_RETRY_TIMEOUT);
    }

    /**
     * Fetches the account status. On success it brings local state in line with the response
     * before the caller sees it: the offers check runs, the person-info preference follows the
     * response, and the saved account list is rewritten to match the response. No statistics rows
     * are written for this operation.
     */
    public void getAccountStatus(final Context context, final GetAccountStatusCallback getAccountStatusCallback) {
        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.status, context);
        queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                checkIfOffersEnabled(context);
                SharedPreferences settings = context.getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
                // The default of true means a missing preference reads as "stored". The preference
                // is written only when the response carries the field and its value differs from
                // the stored one.
                boolean hasPersonInfoPref = settings.getBoolean("hasPersonInfoStored", true);
                if (resp.getStatusResponse().hasHasPersonInfoStored()) {
                    boolean hasPersonInfo = resp.getStatusResponse().getHasPersonInfoStored();
                    if(hasPersonInfo != hasPersonInfoPref)
                    {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("hasPersonInfoStored", hasPersonInfo);
                        editor.commit();
                    }
                }

                SQLManager sqlManager = SQLManager.sharedManager(context);
                List<AccountObject> savedAccounts = sqlManager.getAccountList();
                logger.debug("Saved account number: " + savedAccounts.size());
                // Ids of all locally saved accounts. After the response ids are removed from this
                // set, whatever remains is deleted.
                Set<String> accountIds = new HashSet<>();
                for (AccountObject accObj : savedAccounts) {
                    String accountId = accObj.getAccountId();
                    logger.debug(accountId);
                    accountIds.add(accountId);
                }
                //First update the account list based on response, then delete unused accounts
                Set<String> accountIdsInResp = new HashSet<>();
                // Each account in the response is passed to addAccountInfo and its id is
                // remembered. Saved accounts not returned are then deleted. Example: saved {A, B,
                // C} and response {B, D} give add calls for B and D and deletes for A and C. An
                // empty response list deletes every saved account.
                Iterator<AccountInformation> accountIterator = resp.getStatusResponse().
                        getAccountInformationList().iterator();
                if (accountIterator.hasNext()) {
                    while (accountIterator.hasNext()) {
                        AccountInformation accountInfo = accountIterator.next();
                        sqlManager.addAccountInfo(accountInfo);
                        accountIdsInResp.add(accountInfo.getAccountId());
                    }
                }
                accountIds.removeAll(accountIdsInResp);
                for (String accountId : accountIds) {
                    logger.debug("To delete: " + accountId);
                    sqlManager.deleteAccount(accountId);
                }
                logger.debug(accountIds.toString());
                // The callback runs only after the add and delete calls above, so it follows the
                // local account changes.
                getAccountStatusCallback.onStatusReceive(resp.getStatusResponse());
            }

            // A failed or thrown status call leaves the saved accounts and preferences untouched.
            public void onFail(PayerResponse resp) {
                PayerResponse.ResultCode errorCode = resp.getResultCode();
                getAccountStatusCallback.onStatusError(errorCode.getNumber(), resp.getResultMessage());
            }

            public void onException(Throwable e) {
                if (e instanceof CMSException) {
                    getAccountStatusCallback.onStatusError(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    getAccountStatusCallback.onStatusError(SERVER_CONNECTION_ERROR, e.getMessage());

                }
            }
        }, GET_ACCOUNT_STATUS_TIMEOUT);
    }

    /**
     * Queues a getOffersList request at most once per NEXT_CHECK_OFFERSENABLED_TIME_MS, and only
     * while offers are not yet enabled. The flag itself is set by getOffersList's own success
     * handler when the list is not empty.
     */
    private void checkIfOffersEnabled(Context context) {
        if(PreferenceUtil.isOffersEnabledInPreference(context))
            return;
        long currentTime = System.currentTimeMillis();
        long lastCheckTime = PreferenceUtil.getLastCheckOffersEnabledTime(context);
        // Example: with the last check at 100000 and now 130000, the gap of 30000 is below 60000,
        // so the check is skipped. At 170000 the gap is 70000, so the check runs.
        if(currentTime - lastCheckTime < NEXT_CHECK_OFFERSENABLED_TIME_MS) {
            logger.debug("*****checkIfOffersEnabled - skip due to " + (currentTime - lastCheckTime) +
                    "<" + NEXT_CHECK_OFFERSENABLED_TIME_MS + " threshold");
            return;
        }

        logger.debug("*****checkIfOffersEnabled - run");

        // The check time is saved before the request is queued. A request that fails or is still
        // pending therefore still blocks another check for a full minute.
        PreferenceUtil.setLastCheckOffersEnabledTime(context, currentTime);
        // Both callback methods do nothing. The only effect of this request is the flag update
        // inside getOffersList.
        getOffersList(context, new GetOffersListCallback() {
            @Override
            public void onGetOffersListFailed(int errorCode, String errorMessage) {

            }

            @Override
            public void onGetOffersListDone(OffersListResponse offersListResponse) {

            }
        });
    }

    /**
     * Asks the server which new accounts could be added, filtered by the paymentAccounts and
     * receivingAccounts flags. The signature uses no PIN and no statistics rows are written.
     */
    public void getNewAccountChoices(final Context context, boolean paymentAccounts, boolean receivingAccounts, final GetNewAccountsChoicesCallback accountsChoicesCallback) {
        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.getNewAccountChoices, context);
        GetNewAccountChoicesRequest.Builder newAccountRequest = GetNewAccountChoicesRequest.newBuilder();
        newAccountRequest.setPaymentAccounts(paymentAccounts);
        newAccountRequest.setReceiveAccounts(receivingAccounts);
        request.setGetNewAccountChoicesRequest(newAccountRequest);
        queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                accountsChoicesCallback.onNewAccountsReceive(resp.getGetNewAccountChoicesResponse());
            }

            public void onFail(PayerResponse resp) {
                PayerResponse.ResultCode errorCode = resp.getResultCode();
                accountsChoicesCallback.onNewAccountsError(errorCode.getNumber(), resp.getResultMessage());
            }

            public void onException(Throwable e) {
                if (e instanceof CMSException) {
                    accountsChoicesCallback.onNewAccountsError(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    accountsChoicesCallback.onNewAccountsError(SERVER_CONNECTION_ERROR, e.getMessage());

                }
            }
        }, GET_ACCOUNT_CHOICES_TIMEOUT);
    }

    /**
     * Deregisters the terminal, optionally asking the server to remove subscriber info as well. On
     * success it clears the stored terminal id, so requests built afterwards carry none until
     * submitRegistration stores a new one.
     */
    public void deRegisterUser(final Context context, final DeregisterCallback deregistrationcallback, boolean removeSubscriberInfo) {
        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.deRegister, context);
        DeregisterRequest.Builder deregisterRequest = DeregisterRequest.newBuilder();
        deregisterRequest.setRemoveSubscriberInfo(removeSubscriberInfo);
        request.setDeregisterRequest(deregisterRequest);
        queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                SharedPreferences settings = context.getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // In SharedPreferences, putting a null string removes the key, so
                // createBasicRequest no longer finds a terminal id.
                editor.putString("termId", null);
                editor.commit();
                deregistrationcallback.onDeregistrationDone();
            }

            public void onFail(PayerResponse resp) {
                int resultCode = resp.getResultCode().getNumber();
                // ReceiverNotFound is reported as a completed deregistration. This path, unlike
                // onSuccess, does not clear the stored terminal id.
                if(resultCode == PayerResponse.ResultCode.ReceiverNotFound.getNumber()) {
                    deregistrationcallback.onDeregistrationDone();
                }
                else {
                    deregistrationcallback.onDeregistrationError(resp.getResultCode().getNumber(), resp.getResultMessage());
                }
            }

            public void onException(Throwable e) {
                if (e instanceof CMSException) {
                    deregistrationcallback.onDeregistrationError(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    // Only this operation puts "Connection error: " in front of the exception
                    // message before passing it on.
                    deregistrationcallback.onDeregistrationError(SERVER_CONNECTION_ERROR, "Connection error: " + e.getMessage());

                }
            }
        }, DEREGISTER_USER_TIMEOUT);
    }

    /**
     * Applies for an account of accountType and passes parameterList as the application's
     * parameters. The request is signed with the PIN, and the 30000 retry timeout is among the
     * longest in this class.
     */
    public void applyForAccounts(String accountType, ParameterList parameterList, String pin, final Context context, final ApplyForAccountsCallback applyForAccountCallback) {
        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.applyForAccount, context);
        ApplyForAccountRequest.Builder builder = ApplyForAccountRequest.newBuilder();
        builder.setParameters(parameterList);
        builder.setAccountType(accountType);
        request.setApplyForAccountRequest(builder);
        queueRequest(CommSecurity.addSignature(context, request, pin), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                applyForAccountCallback.onAccountGranted(resp.getApplyForAccountResponse());
            }

            public void onFail(PayerResponse resp) {
                int resultCode = resp.getResultCode().getNumber();
                applyForAccountCallback.onAccountFailed(resultCode, resp.getResultMessage());
            }

            public void onException(Throwable e) {
                if (e instanceof CMSException) {
                    applyForAccountCallback.onAccountFailed(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    applyForAccountCallback.onAccountFailed(SERVER_CONNECTION_ERROR, e.getMessage());

                }
            }
        }, APPLY_ACCOUNT_RETRY_TIMEOUT);
    }

    /**
     * Creates a self-authorization of the given type and purpose that expires after
     * timeoutInSeconds. Parameters are copied one by one from parameterList, and each is logged. A
     * null list adds none.
     */
    @Override
    public void createSelfAuthorization(String type, String purpose, String mimeType, String document,
                                        int timeoutInSeconds, ParameterList parameterList, Context context,
                                        final CreateSelfAuthorizationCallback createSelfAuthorizationCallback) {
        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.createSelfAuthorization, context);
        CreateSelfAuthorizationRequest.Builder builder = CreateSelfAuthorizationRequest.newBuilder();
        builder.setType(type);
        builder.setPurpose(purpose);
        if (parameterList != null) {
            for(Parameter parameter: parameterList.getParameterList()) {
                builder.addParameter(parameter);
                logger.debug("Parameter: " + parameter.toString());
            }
        }
        builder.setTimeoutInSeconds(timeoutInSeconds);
        request.setCreateSelfAuthorizationRequest(builder);
        queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                createSelfAuthorizationCallback.onCreateSelfAuthorizationDone(resp.getCreateAuthorizationResponse());
            }

            public void onFail(PayerResponse resp) {
                createSelfAuthorizationCallback.onCreateSelfAuthorizationFailed(resp.getResultCode().getNumber(), resp.getResultMessage());
            }

            public void onException(Throwable e) {
                if (e instanceof CMSException) {
                    createSelfAuthorizationCallback.onCreateSelfAuthorizationFailed(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    createSelfAuthorizationCallback.onCreateSelfAuthorizationFailed(SERVER_CONNECTION_ERROR, e.getMessage());
                }
            }
        }, CREATE_SELF_AUTH_RETRY_TIMEOUT);
    }

    /**
     * Queries the self-authorization identified by authKey. On success the caller receives the
     * response's query-authorization part.
     */
    @Override
    public void querySelfAuthorization(String authKey, Context context, final QuerySelfAuthorizationCallback querySelfAuthorizationCallback) {
        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.querySelfAuthorization, context);
        QuerySelfAuthorizationRequest.Builder builder = QuerySelfAuthorizationRequest.newBuilder();
        builder.setAuthorizationKey(authKey);
        request.setQuerySelfAuthorizationRequest(builder);
        queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                querySelfAuthorizationCallback.onQuerySelfAuthorizationDone(resp.getQueryAuthorizationResponse());
            }

            public void onFail(PayerResponse resp) {
                querySelfAuthorizationCallback.onQuerySelfAuthorizationFailed(resp.getResultCode().getNumber(), resp.getResultMessage());
            }

            public void onException(Throwable e) {
                if (e instanceof CMSException) {
                    querySelfAuthorizationCallback.onQuerySelfAuthorizationFailed(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    querySelfAuthorizationCallback.onQuerySelfAuthorizationFailed(SERVER_CONNECTION_ERROR, e.getMessage());
                }
            }
        }, QUERY_SELF_AUTH_RETRY_TIMEOUT);
    }

    /**
     * Sets the account that will receive funds. The success callback also receives the accountId
     * given here, so the caller knows which account the response confirms.
     */
    public void setReceiveAccount(String accountId, String accountTypeId, Context context, final SetReceiveAccountCallback callback) {
        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.setReceiveAccount, context);
        SetReceiveAccountRequest.Builder setReceiveAccountRequest = SetReceiveAccountRequest.newBuilder();
        setReceiveAccountRequest.setReceiveAccountId(accountId);
        setReceiveAccountRequest.setReceiveAccountTypeId(accountTypeId);
        request.setSetReceiveAccountRequest(setReceiveAccountRequest);
        queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                callback.onSetReceiveAccountDone(resp, accountId);
            }

            public void onFail(PayerResponse resp) {
                callback.onSetReceiveAccountFailed(resp.getResultCode().getNumber(), resp.getResultMessage());
            }

            public void onException(Throwable e) {
                if (e instanceof CMSException) {
                    callback.onSetReceiveAccountFailed(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    callback.onSetReceiveAccountFailed(SERVER_CONNECTION_ERROR, e.getMessage());
                }
            }
        }, SET_ACCOUNT_TIMEOUT);
    }

    /**
     * Uploads up to 40 stored statistics rows in one request and deletes them once the server
     * accepts them. When there are no rows, no request is built or queued.
     */
    @Override
    public void uploadStatistics(final Context context) {
        logger.debug("Requesting for upload statistics");

        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.uploadLogs,context);
        UploadLogsRequest.Builder uploadLogsRequest = UploadLogsRequest.newBuilder();
        final List<StatisticsObject> statList = StatisticsUtil.getStatsWithLimit(context, 40L);
        // With a null or empty list the method returns without queueing anything, so no callback
        // ever runs.
        if((statList != null) && (statList.size() != 0)) {
            for (Iterator<StatisticsObject> iterator = statList.iterator(); iterator.hasNext(); ) {
                StatisticsObject so = iterator.next();
                TerminalStatisticEntry.Builder statisticsEntry = TerminalStatisticEntry.newBuilder();
                // Each stored row becomes one TerminalStatisticEntry. requestSequence is sent as
                // its decimal string, for example 17 becomes "17".
                statisticsEntry.setTimestamp(so.timeStamp);
                statisticsEntry.setId(so.id);
                statisticsEntry.setDuration(so.duration);
                statisticsEntry.setInvoiceReference(so.invoiceReference);
                statisticsEntry.setQrCode(so.qrCode);
                statisticsEntry.setDuration(so.duration);
                statisticsEntry.setRequestId(Long.toString(so.requestSequence));
                statisticsEntry.setErsReference(so.ersReference);
                uploadLogsRequest.addStatisticEntry(statisticsEntry);
            }
            request.setUploadLogsRequest(uploadLogsRequest);
            // Queued with a retry timeout of 0, while every other operation uses a named constant.
            queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
                public void onSuccess(PayerResponse resp) {
                    // Deletes by the timestamp of the list's last entry. For example, entries
                    // stamped 10, 20 and 30 pass 30 to deleteStatsForMaxTime.
                    if((statList != null) && (statList.size() != 0)) {
                        StatisticsObject so = statList.get(statList.size() - 1);
                        StatisticsUtil.deleteStatsForMaxTime(context, so.timeStamp);
                    }
                }

                // On failure or exception nothing is deleted, so the rows stay stored and can be
                // read again by the next upload.
                public void onFail(PayerResponse resp) {
                }

                public void onException(Throwable e) {
                }
            }, 0);
        }
    }

    /**
     * Fetches the offers list. If offers are not yet enabled and the list contains any offer, it
     * enables them, and then it hands the list to the caller. checkIfOffersEnabled calls this with
     * empty callbacks just for the flag.
     */
    @Override
    public void getOffersList(final Context context, final GetOffersListCallback callback) {
        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.getOffersList, context);
        queueRequest(CommSecurity.addSignature(context, request, null), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                // The flag test and set happen before the callback, so the caller already sees
                // offers enabled when it receives a non-empty list.
                if(!PreferenceUtil.isOffersEnabledInPreference(context))
                {
                    if(resp.getOffersListResponse().getFeaturedOfferCount()
                            + resp.getOffersListResponse().getOfferCount() > 0) {
                        PreferenceUtil.setOffersEnabledInPreference(context, true);
                    }
                }
                callback.onGetOffersListDone(resp.getOffersListResponse());
            }
            public void onFail(PayerResponse resp) {
                callback.onGetOffersListFailed(resp.getResultCode().getNumber(), resp.getResultMessage());
            }
            public void onException(Throwable e) {
                if (e instanceof CMSException) {
                    callback.onGetOffersListFailed(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    callback.onGetOffersListFailed(SERVER_CONNECTION_ERROR, e.getMessage());
                }
            }
        }, OFFERS_RETRY_TIMEOUT);
    }

    /**
     * Removes an account on the server and signs the request with the PIN. The local account store
     * is not touched here; getAccountStatus deletes saved accounts that the server no longer
     * lists.
     */
    @Override
    public void removeAccount(String accountId, String accountTypeId, String pinCode,
                              Context context, final RemoveAccountCallback callback) {
        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.removeAccount, context);
        RemoveAccountRequest.Builder removeAccountBuilder = RemoveAccountRequest.newBuilder();
        removeAccountBuilder.setAccountId(accountId);
        removeAccountBuilder.setAccountTypeId(accountTypeId);
        request.setRemoveAccountRequest(removeAccountBuilder);
        queueRequest(CommSecurity.addSignature(context, request, pinCode), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                callback.onRemoveAccountDone(resp);
            }

            public void onFail(PayerResponse resp) {
                callback.onRemoveAccountFailed(resp.getResultCode().getNumber(), resp.getResultMessage());
            }

            public void onException(Throwable e) {
                if (e instanceof CMSException) {
                    callback.onRemoveAccountFailed(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    callback.onRemoveAccountFailed(SERVER_CONNECTION_ERROR, e.getMessage());
                }
            }
        }, REMOVE_ACCOUNT_TIMEOUT);
    }

    /**
     * Checks the PIN by sending an empty VerifyPINRequest whose signature is made with that PIN.
     * It passes REMOVE_ACCOUNT_TIMEOUT, 30000, as its retry timeout.
     */
    @Override
    public void verifyPin(Context context, String pinCode, final VerifyPinCallback callback) {
        final PayerRequest.Builder request = createBasicRequest(PayerRequest.RequestType.verifyPIN, context);
        VerifyPINRequest.Builder builder = VerifyPINRequest.newBuilder();
        request.setVerifyPINRequest(builder);
        queueRequest(CommSecurity.addSignature(context, request, pinCode), new ResultCallback() {
            public void onSuccess(PayerResponse resp) {
                callback.onVerifyPinDone(resp);
            }

            public void onFail(PayerResponse resp) {
                callback.onVerifyPinFailed(resp.getResultCode().getNumber(), resp.getResultMessage());
            }

            public void onException(Throwable e) {
                if (e instanceof CMSException) {
                    callback.onVerifyPinFailed(SynchronousClientConnection.ACCESS_BLOCKED_CODE, e.getMessage());
                }
                else {
                    callback.onVerifyPinFailed(SERVER_CONNECTION_ERROR, e.getMessage());
                }
            }
        }, REMOVE_ACCOUNT_TIMEOUT);
    }

    /**
     * The one path to the communication thread. Every operation passes its signed request, its
     * handler and its retry timeout through here.
     */
    private void queueRequest(PayerRequest request, ResultCallback resultCallback, long retryTimeout) {
        communicationThread.queue(request, resultCallback, retryTimeout);
    }

    /**
     * Delegates to the thread. What happens to the callbacks of cancelled requests is decided
     * there.
     */
    @Override
    public void cancelOngoingRequests() {
        communicationThread.cancelOngoingRequests();
    }

    /**
     * Asks the thread to terminate and then waits for it with join. An interrupt during the wait
     * is only logged and not raised again, so stop can return before the thread has ended.
     */
    public void stop() {
        this.communicationThread.terminate();
        try {
            this.communicationThread.join();
        } catch (InterruptedException e) {
            this.logger.debug("waiting for communication thread interrupted!");
        }
    }

    /**
     * The outcome handler that every operation creates. onSuccess receives the response to read
     * the typed sub-response from, onFail receives a response whose result code and message are
     * passed on, and onException receives the error thrown while handling the request.
     */
    interface ResultCallback {
        void onSuccess(PayerResponse result);
        void onFail(PayerResponse result);
        void onException(Throwable e);
    }

    /**
     * Builds the header shared by every request: fingerprint, version, request type, the stored
     * terminal id when there is one, and the current time in milliseconds. requestId is always 0
     * and apiVersion always 1. The language is taken from the app locale each time, so a locale
     * change shows up in the next request.
     */
    private PayerRequest.Builder createBasicRequest(PayerRequest.RequestType type, Context context) {
        PayerRequest.Builder request = PayerRequest.newBuilder();
        request.setTerminalFingerprint(this.terminalFingerprint);
        request.setTerminalVersion(this.terminalVersion);
        request.setRequestType(type);
        SharedPreferences settings = context.getSharedPreferences("accessPrefFile", Context.MODE_PRIVATE);
        String termId = settings.getString("termId", null);
        // The terminal id is added only when one is stored. Requests sent before
        // submitRegistration succeeds, or after deRegisterUser clears it, go out without a
        // terminal id.
        if (termId != null) {
            request.setTerminalId(termId);
        }
        request.setTimestamp(new Date().getTime());
        request.setRequestId(0);
        request.setApiVersion(1);
        // The locale's toString() form is sent as the language, and it also replaces the shared
        // localeName field.
        localeName = CommonUtil.getAppLocale(context).toString();
        logger.debug("Local Name: " + localeName);
        request.setLanguage(localeName);
        return request;
    }
}
