/*
 * Stand-in for the payment broker's payer service, the server side of
 * comm/SynchronousClientConnection. It keeps terminals, accounts, invoices, authorizations and
 * receipts in memory and computes every PayerResponse from them. Invoices, authorizations, account
 * choices, banks, offers and countries come from the data files in stubs/broker/. Where the real
 * service would send an SMS it prints the text.
 */
package com.sytevel.stub.broker;

import com.google.protobuf.ByteString;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.AdvertisementOffer;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.Invoice;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.PBAmount;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.PBBigDecimal;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.Parameter;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.ParameterList;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.PaymentDetails;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.PrincipalInfo;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics.Receipt;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.AccountChoice;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.AccountInformation;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.ActivateRegistrationResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.ApplyForAccountRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.ApplyForAccountResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.AuthorizeResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.CreateSelfAuthorizationRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.CreateSelfAuthorizationResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.CreateTransferNotificationResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetAuthorizationResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetInvoiceBriefResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetNewAccountChoicesRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetNewAccountChoicesResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetReceiptListRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.GetReceiptListResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.LookupReceiverResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.OffersListResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayInvoiceRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayInvoiceResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerRequest.RequestType;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.PayerResponse.ResultCode;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.QuerySelfAuthorizationResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.StatusResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.SubmitRegistrationRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.SubmitRegistrationResponse;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.TransferRequest;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.TransferResponse;
import com.sytevel.mpayment.qr.androidapp.security.CommSecurity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Broker {

    static final String REGISTERED = "registered";
    static final String ACTIVATED = "activated";
    static final String BLOCKED = "blocked";
    /** Deregistered, or replaced by a newer registration of the same phone. */
    static final String RETIRED = "retired";

    static final int MAX_WRONG_PINS = 3;

    static class Terminal {
        String termId;
        String phone;
        String personNo;
        String pin;
        X509Certificate cert;
        String status = REGISTERED;
        String activationCode;
        int wrongPins;
        String authorizationKey;
        List<Account> accounts = new ArrayList<Account>();
        String receiveAccountId;
        int statisticEntries;
    }

    static class Account {
        String id;
        String typeId;
        String name;
        String description = "";
        String logoUri;
        AccountInformation.AccountStatus status = AccountInformation.AccountStatus.Active;
        /** Null for accounts held outside the broker, which show no balance. */
        BigDecimal balance;
        String currency;
        boolean payment;
        boolean receive;
        boolean removable;
        boolean p2pAllowed;
        int p2pDecimals;
        BigDecimal p2pMin;
        BigDecimal p2pMax;
        String p2pPeriodType;
        BigDecimal p2pPeriodMax;
    }

    /** An invoice made from an invoice template each time its QR code is read. */
    static class OpenInvoice {
        String reference;
        JSONObject template;
        BigDecimal amount;
        boolean paid;
    }

    static class Authorization {
        String reference;
        JSONObject template;
        Terminal terminal;
        boolean used;
    }

    static class SelfAuthorization {
        String key;
        Terminal terminal;
        String purpose;
        long expires;
        boolean signed;
    }

    /** One payment or transfer; each party sees it as its own receipt. */
    static class ReceiptRecord {
        String ersReference;
        String invoiceReference;
        String payerPhone;
        String receiverPhone;
        String issuerId;
        String issuerName;
        BigDecimal amount;
        String currency;
        long date;
        Account account;
        String message;
        List<AdvertisementOffer> offers = new ArrayList<AdvertisementOffer>();
    }

    final String baseUrl;
    final String hostName;
    private final long startTime = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private int counter = 1000;

    private final JSONArray countries;
    private final JSONArray invoiceTemplates;
    private final JSONArray authorizationTemplates;
    private final JSONArray choices;
    private final JSONArray offers;
    private final Map<String, String> banks = new LinkedHashMap<String, String>();
    private final String phoneCountryCode;

    private final Map<String, Terminal> terminals = new LinkedHashMap<String, Terminal>();
    private final Map<String, OpenInvoice> invoices = new HashMap<String, OpenInvoice>();
    private final Map<String, Authorization> authorizations = new HashMap<String, Authorization>();
    private final Map<String, SelfAuthorization> selfAuthorizations = new HashMap<String, SelfAuthorization>();
    private final List<ReceiptRecord> receipts = new ArrayList<ReceiptRecord>();
    /** Accounts a phone held on earlier terminals or removed, by phone; the restore page offers them. */
    private final Map<String, List<Account>> restorable = new HashMap<String, List<Account>>();

    public Broker(File dir, String host, int httpPort) throws IOException {
        hostName = host;
        baseUrl = "http://" + host + (httpPort == 80 ? "" : ":" + httpPort);
        countries = (JSONArray) readJson(new File(dir, "countries.json")).get("server_list");
        JSONObject invoiceData = readJson(new File(dir, "invoices.json"));
        invoiceTemplates = (JSONArray) invoiceData.get("invoices");
        authorizationTemplates = (JSONArray) invoiceData.get("authorizations");
        choices = (JSONArray) readJson(new File(dir, "account-choices.json")).get("choices");
        offers = (JSONArray) readJson(new File(dir, "offers.json")).get("offers");
        for (String line : Files.readAllLines(new File(dir, "banks.txt").toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                String[] idAndName = line.split("\\s+", 2);
                banks.put(idAndName[0], idAndName[1]);
            }
        }
        phoneCountryCode = (String) ((JSONObject) countries.get(0)).get("phoneCountryCode");
    }

    private static JSONObject readJson(File file) throws IOException {
        Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        try {
            return (JSONObject) new JSONParser().parse(reader);
        } catch (ParseException e) {
            throw new IOException(file + ": " + e, e);
        } finally {
            reader.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The payer protocol

    public synchronized PayerResponse handle(PayerRequest request) {
        PayerResponse.Builder response;
        try {
            response = dispatch(request);
        } catch (Exception e) {
            response = fail(ResultCode.Failed, "Request failed: " + e.getMessage());
        }
        System.out.println("broker: " + request.getRequestType() + " from terminal "
                + (request.hasTerminalId() ? request.getTerminalId() : "-") + ": " + response.getResultCode()
                + (response.hasResultMessage() ? " (" + response.getResultMessage() + ")" : ""));
        return response.build();
    }

    /**
     * The certificate to encrypt the answer for: the one the terminal sent at registration, or null
     * while the broker holds none.
     */
    public synchronized X509Certificate certificateFor(PayerRequest request, PayerResponse response) {
        // A registration is answered for the certificate it sent, even from a terminal known before.
        String termId = request.getRequestType() != RequestType.submitRegistration ? request.getTerminalId()
                : response.getSubmitRegistrationResponse().getTermId();
        Terminal t = terminals.get(termId);
        return t != null ? t.cert : null;
    }

    private PayerResponse.Builder dispatch(PayerRequest request) throws Exception {
        RequestType type = request.getRequestType();
        if (type == RequestType.submitRegistration) {
            return submitRegistration(request.getSubmitRegistrationRequest());
        }
        Terminal t = terminals.get(request.getTerminalId());
        if (t == null || t.status.equals(RETIRED)) {
            // The terminal deregisters anyway when the broker does not know it.
            return fail(type == RequestType.deRegister ? ResultCode.ReceiverNotFound : ResultCode.Failed,
                    "Unknown terminal");
        }
        if (t.status.equals(BLOCKED)) {
            return fail(ResultCode.AccessBlocked, "Access is blocked after too many wrong PINs");
        }
        switch (type) {
            case acknowledgeRegistration:
                return ok();
            case activationRegistration:
                return activate(t, request.getActivationRegistrationRequest().getActivationCode());
            case deRegister:
                retire(t);
                if (request.getDeregisterRequest().getRemoveSubscriberInfo()) {
                    restorable.remove(t.phone);
                }
                return ok();
            case uploadLogs:
                t.statisticEntries += request.getUploadLogsRequest().getStatisticEntryCount();
                return ok();
            default:
                break;
        }
        if (!t.status.equals(ACTIVATED)) {
            return fail(ResultCode.Failed, "The terminal is not activated yet");
        }

        // PIN-carrying requests; removeAccount and applyForAccount are checked when a PIN is sent.
        boolean pinSent = "PASSWORD".equals(request.getSignatureType());
        if (type == RequestType.payInvoice || type == RequestType.authorize || type == RequestType.transfer
                || type == RequestType.verifyPIN
                || (pinSent && (type == RequestType.removeAccount || type == RequestType.applyForAccount))) {
            PayerResponse.Builder wrongPin = checkPin(t, pinSent ? request.getSignature() : null);
            if (wrongPin != null) {
                return wrongPin;
            }
        }

        switch (type) {
            case status:
                return status(t);
            case getAuthorization:
                return getAuthorization(t, request.getGetAuthorizationRequest().getQrCode());
            case authorize:
                return authorize(t, request.getAuthorizeRequest().getAuthorizationReference());
            case getInvoiceBrief:
                return getInvoiceBrief(request.getGetInvoiceBriefRequest().getQrCode());
            case payInvoice:
                return payInvoice(t, request.getPayInvoiceRequest());
            case lookupReceiver:
                return lookupReceiver(t, request.getLookupReceiverRequest().getReceiverPhoneNumber());
            case transfer:
                return transfer(t, request.getTransferRequest());
            case createTransferNotification:
                System.out.println("SMS to " + request.getCreateTransferNotificationRequest().getPhoneNo()
                        + " from +" + t.phone + ": " + request.getCreateTransferNotificationRequest().getMessage());
                return ok().setCreateTransferNotificationResponse(CreateTransferNotificationResponse.newBuilder());
            case getReceiptList:
                return getReceiptList(t, request.getGetReceiptListRequest());
            case getNewAccountChoices:
                return getNewAccountChoices(t, request.getGetNewAccountChoicesRequest());
            case setReceiveAccount: {
                Account a = account(t, request.getSetReceiveAccountRequest().getReceiveAccountId());
                if (a == null || !a.receive) {
                    return fail(ResultCode.Failed, "This account cannot receive payments");
                }
                t.receiveAccountId = a.id;
                return ok();
            }
            case applyForAccount:
                return applyForAccount(t, request.getApplyForAccountRequest());
            case createSelfAuthorization:
                return createSelfAuthorization(t, request.getCreateSelfAuthorizationRequest());
            case querySelfAuthorization:
                return querySelfAuthorization(t, request.getQuerySelfAuthorizationRequest().getAuthorizationKey());
            case removeAccount: {
                Account a = account(t, request.getRemoveAccountRequest().getAccountId());
                if (a == null || !a.removable) {
                    return fail(ResultCode.Failed, "This account cannot be removed");
                }
                t.accounts.remove(a);
                if (a.id.equals(t.receiveAccountId)) {
                    t.receiveAccountId = null;
                }
                restorable(t.phone).add(a);
                return ok();
            }
            case getOffersList:
                return ok().setOffersListResponse(offersList());
            case verifyPIN:
                return ok();
            default:
                return fail(ResultCode.Failed, "Unsupported request " + type);
        }
    }

    private PayerResponse.Builder checkPin(Terminal t, ByteString pin) {
        if (pin != null && pin.toStringUtf8().equals(t.pin)) {
            t.wrongPins = 0;
            return null;
        }
        t.wrongPins++;
        if (t.wrongPins >= MAX_WRONG_PINS) {
            t.status = BLOCKED;
            return fail(ResultCode.AccessBlocked, "Wrong PIN. Access is blocked");
        }
        return fail(ResultCode.Failed, "Wrong PIN, " + (MAX_WRONG_PINS - t.wrongPins) + " attempts left");
    }

    private PayerResponse.Builder submitRegistration(SubmitRegistrationRequest r) throws Exception {
        if (!r.hasPhoneNo() || !"X509".equals(r.getClientCert().getSecurityTypeId())
                || !"PASSWORD".equals(r.getPinBlock().getSecurityTypeId())) {
            return fail(ResultCode.Failed, "Phone number, certificate and PIN are needed");
        }
        Terminal t = new Terminal();
        t.termId = "T" + next();
        t.phone = normalizePhone(r.getPhoneNo());
        t.personNo = r.hasPersonNo() ? r.getPersonNo() : null;
        t.pin = r.getPinBlock().getSecurityData().toStringUtf8();
        t.cert = CommSecurity.readCertificate(new ByteArrayInputStream(r.getClientCert().getSecurityData().toByteArray()));
        t.activationCode = String.format("%06d", random.nextInt(1000000));
        for (Terminal old : terminals.values()) {
            if (old.phone.equals(t.phone) && !old.status.equals(RETIRED)) {
                retire(old);
            }
        }
        terminals.put(t.termId, t);
        System.out.println("SMS to +" + t.phone + ": your activation code is " + t.activationCode
                + " (terminal " + t.termId + ")");
        return ok().setSubmitRegistrationResponse(SubmitRegistrationResponse.newBuilder().setTermId(t.termId));
    }

    private PayerResponse.Builder activate(Terminal t, String code) {
        if (!t.activationCode.equals(code)) {
            return fail(ResultCode.Failed, "Wrong activation code");
        }
        if (t.status.equals(REGISTERED)) {
            t.status = ACTIVATED;
            t.authorizationKey = randomHex(16);
            for (Object c : choices) {
                if (Boolean.TRUE.equals(((JSONObject) c).get("openAtRegistration"))) {
                    addAccount(t, open((JSONObject) c));
                }
            }
        }
        return ok().setActivateRegistrationResponse(ActivateRegistrationResponse.newBuilder());
    }

    private void retire(Terminal t) {
        t.status = RETIRED;
        restorable(t.phone).addAll(t.accounts);
        t.accounts.clear();
        t.receiveAccountId = null;
    }

    private PayerResponse.Builder status(Terminal t) {
        StatusResponse.Builder status = StatusResponse.newBuilder()
                .setHasPersonInfoStored(t.personNo != null)
                .setAuthorizationKey(t.authorizationKey)
                .setRestoreChoicesUrl("/restore")
                .setRestoreAccountsPossible(!restorable(t.phone).isEmpty());
        for (Account a : t.accounts) {
            AccountInformation.Builder info = AccountInformation.newBuilder()
                    .setAccountId(a.id).setAccountTypeId(a.typeId).setAccountHolderId("+" + t.phone)
                    .setAccountName(a.name).setAccountStatus(a.status).setLogoUri(a.logoUri)
                    .setPaymentAllowed(a.payment).setReceiveAllowed(a.receive)
                    .setCurrentReceiveAccount(a.id.equals(t.receiveAccountId)).setRemovable(a.removable)
                    .setAccountDescription(a.description).setInformationURL(baseUrl + "/account/info")
                    .setP2PAllowed(a.p2pAllowed);
            if (a.balance != null) {
                info.setBalance(amount(a.balance, a.currency));
            }
            if (a.p2pAllowed) {
                info.setP2PDecimals(a.p2pDecimals).setP2PTransferMinAmount(decimal(a.p2pMin))
                        .setP2PTransferMaxAmount(decimal(a.p2pMax)).setP2PPeriodType(a.p2pPeriodType)
                        .setP2PPeriodMaxAmount(decimal(a.p2pPeriodMax));
            }
            status.addAccountInformation(info);
        }
        return ok().setStatusResponse(status);
    }

    private PayerResponse.Builder getAuthorization(Terminal t, String qrCode) {
        JSONObject template = byQrCode(authorizationTemplates, qrCode);
        if (template == null) {
            return fail(ResultCode.Failed, "This code is not an authorization request");
        }
        Authorization a = new Authorization();
        a.reference = randomHex(8);
        a.template = template;
        a.terminal = t;
        authorizations.put(a.reference, a);
        String document = "<html><body><h2>" + template.get("title") + "</h2><p>" + template.get("text")
                + "</p><p>Reference: " + a.reference + "</p></body></html>";
        return ok().setGetAuthorizationResponse(GetAuthorizationResponse.newBuilder()
                .setAuthorizationReference(a.reference).setDocument(document));
    }

    private PayerResponse.Builder authorize(Terminal t, String reference) {
        Authorization a = authorizations.get(reference);
        if (a == null || a.terminal != t || a.used) {
            return fail(ResultCode.Failed, "The authorization request is unknown or already answered");
        }
        a.used = true;
        String choiceId = (String) a.template.get("opensAccount");
        if (choiceId != null) {
            Account account = open(choice(choiceId));
            account.description = "Identified with BankID";
            addAccount(t, account);
        }
        return ok().setAuthorizeResponse(AuthorizeResponse.newBuilder());
    }

    private PayerResponse.Builder getInvoiceBrief(String qrCode) {
        JSONObject template = byQrCode(invoiceTemplates, qrCode);
        if (template == null) {
            return fail(ResultCode.Failed, "No invoice found for this code");
        }
        OpenInvoice invoice = new OpenInvoice();
        invoice.reference = "INV" + next();
        invoice.template = template;
        invoice.amount = BigDecimal.ZERO;
        StringBuilder html = new StringBuilder("<html><body><h3>" + template.get("issuerName") + "</h3><table>");
        for (Object o : (JSONArray) template.get("items")) {
            JSONObject item = (JSONObject) o;
            BigDecimal price = new BigDecimal((String) item.get("amount"));
            invoice.amount = invoice.amount.add(price);
            html.append("<tr><td>").append(item.get("text")).append("</td><td>").append(format(price)).append("</td></tr>");
        }
        html.append("<tr><td><b>Total</b></td><td><b>").append(format(invoice.amount)).append(' ')
                .append(template.get("currency")).append("</b></td></tr></table></body></html>");
        invoices.put(invoice.reference, invoice);
        GetInvoiceBriefResponse.Builder brief = GetInvoiceBriefResponse.newBuilder()
                .setReference(invoice.reference).setIssuerInfo(issuer(template))
                .setTotalAmount(amount(invoice.amount, (String) template.get("currency")))
                .setSpecificationHTML(html.toString());
        if (template.get("backURL") != null) {
            brief.setBackURL((String) template.get("backURL"));
        }
        return ok().setGetInvoiceBriefResponse(brief);
    }

    private PayerResponse.Builder payInvoice(Terminal t, PayInvoiceRequest r) {
        OpenInvoice invoice = invoices.get(r.getReference());
        if (invoice == null) {
            return fail(ResultCode.Failed, "Unknown invoice");
        }
        if (invoice.paid) {
            return fail(ResultCode.Failed, "The invoice is already paid");
        }
        String currency = (String) invoice.template.get("currency");
        Account account = payingAccount(t, r.hasAccountId() ? r.getAccountId() : null);
        String refusal = refusePayment(account, invoice.amount, currency);
        if (refusal != null) {
            return fail(ResultCode.Failed, refusal);
        }
        account.balance = account.balance.subtract(invoice.amount);
        invoice.paid = true;
        ReceiptRecord record = record(invoice.reference, t.phone, null, invoice.amount, currency, account);
        record.issuerId = (String) invoice.template.get("issuerId");
        record.issuerName = (String) invoice.template.get("issuerName");
        for (Object o : offers) {
            if (record.issuerId.equals(((JSONObject) o).get("issuerId"))) {
                record.offers.add(offer((JSONObject) o));
            }
        }
        return ok().setPayInvoiceResponse(PayInvoiceResponse.newBuilder().setPaymentDetails(details(record, t.phone)))
                .setOffersListResponse(offersList());
    }

    private PayerResponse.Builder lookupReceiver(Terminal t, String phoneNumber) {
        Terminal receiver = activeTerminal(normalizePhone(phoneNumber));
        if (receiver == null) {
            return fail(ResultCode.ReceiverNotFound, "No user is registered with " + phoneNumber);
        }
        return ok().setLookupReceiverResponse(LookupReceiverResponse.newBuilder()
                .setCanReceiveTransfers(receiver != t && account(receiver, receiver.receiveAccountId) != null));
    }

    private PayerResponse.Builder transfer(Terminal t, TransferRequest r) {
        Terminal receiver = "SUBSCRIBERMSISDN".equals(r.getDestinationIdType())
                ? activeTerminal(normalizePhone(r.getDestinationId())) : null;
        if (receiver == null) {
            return fail(ResultCode.ReceiverNotFound, "No user is registered with " + r.getDestinationId());
        }
        Account to = account(receiver, receiver.receiveAccountId);
        if (receiver == t || to == null) {
            return fail(ResultCode.Failed, "The receiver cannot receive transfers");
        }
        BigDecimal sum = new BigDecimal(r.getAmount().getValue().getValue());
        String currency = r.getAmount().getCurrency();
        Account from = payingAccount(t, r.hasAccountId() ? r.getAccountId() : null);
        String refusal = refusePayment(from, sum, currency);
        if (refusal == null && !from.p2pAllowed) {
            refusal = "Transfers are not allowed from " + from.name;
        }
        if (refusal == null && (sum.compareTo(from.p2pMin) < 0 || sum.compareTo(from.p2pMax) > 0)) {
            refusal = "A transfer must be between " + format(from.p2pMin) + " and " + format(from.p2pMax) + " " + currency;
        }
        if (refusal == null && periodTotal(from, t.phone).add(sum).compareTo(from.p2pPeriodMax) > 0) {
            refusal = "The transfer limit of " + format(from.p2pPeriodMax) + " " + currency + " for this "
                    + from.p2pPeriodType.toLowerCase() + " would be exceeded";
        }
        if (refusal != null) {
            return fail(ResultCode.Failed, refusal);
        }
        from.balance = from.balance.subtract(sum);
        if (to.balance != null) {
            to.balance = to.balance.add(sum);
        }
        ReceiptRecord record = record("P2P" + next(), t.phone, receiver.phone, sum, currency, from);
        record.message = r.getMessage();
        return ok().setTransferResponse(TransferResponse.newBuilder().setPaymentDetails(details(record, t.phone)))
                .setOffersListResponse(offersList());
    }

    private PayerResponse.Builder getReceiptList(Terminal t, GetReceiptListRequest r) {
        List<ReceiptRecord> own = new ArrayList<ReceiptRecord>();
        for (int i = receipts.size() - 1; i >= 0; i--) {
            ReceiptRecord record = receipts.get(i);
            if (t.phone.equals(record.payerPhone) || t.phone.equals(record.receiverPhone)) {
                own.add(record);
            }
        }
        GetReceiptListResponse.Builder list = GetReceiptListResponse.newBuilder()
                .setResultTruncated(own.size() > r.getOffset() + r.getMaxCount());
        for (int i = r.getOffset(); i < own.size() && i < r.getOffset() + r.getMaxCount(); i++) {
            list.addRows(details(own.get(i), t.phone));
        }
        return ok().setGetReceiptListResponse(list);
    }

    private PayerResponse.Builder getNewAccountChoices(Terminal t, GetNewAccountChoicesRequest r) {
        GetNewAccountChoicesResponse.Builder list = GetNewAccountChoicesResponse.newBuilder();
        for (Object o : choices) {
            JSONObject c = (JSONObject) o;
            boolean payment = Boolean.TRUE.equals(c.get("paymentChoice"));
            boolean receive = Boolean.TRUE.equals(c.get("receiveChoice"));
            if (!(payment && r.getPaymentAccounts()) && !(receive && r.getReceiveAccounts())) {
                continue;
            }
            ParameterList.Builder parameters = parameters((JSONObject) c.get("parameters"));
            if ("WEB".equals(c.get("wizardTypeId"))) {
                parameters.addParameter(Parameter.newBuilder().setId("wizard_url")
                        .setValue(baseUrl + "/wizard/" + c.get("choiceId") + "?auth=" + t.authorizationKey));
            }
            list.addAccountChoice(AccountChoice.newBuilder()
                    .setChoiceId((String) c.get("choiceId")).setLabel((String) c.get("label"))
                    .setDescription((String) c.get("description")).setLogoURL("/p/" + c.get("logoId") + ".png")
                    .setPaymentChoice(payment).setReceiveChoice(receive)
                    .setWizardTypeId((String) c.get("wizardTypeId")).setParameters(parameters)
                    .setLanguageStrings(parameters((JSONObject) c.get("languageStrings"))));
        }
        return ok().setGetNewAccountChoicesResponse(list);
    }

    private PayerResponse.Builder applyForAccount(Terminal t, ApplyForAccountRequest r) {
        Map<String, String> p = new HashMap<String, String>();
        for (Parameter parameter : r.getParameters().getParameterList()) {
            p.put(parameter.getId(), parameter.getValue());
        }
        if ("EXTERNAL_BANK".equals(r.getAccountType())) {
            String bank = banks.get(p.get("ACCOUNT_LOGO"));
            if (bank == null || p.get("ACCOUNT_ID") == null || p.get("ACCOUNT_ID").trim().length() == 0
                    || account(t, p.get("ACCOUNT_ID")) != null) {
                return fail(ResultCode.AccountApplicationDenied, "The bank account cannot be added");
            }
            Account a = new Account();
            a.id = p.get("ACCOUNT_ID");
            a.typeId = r.getAccountType();
            a.name = bank;
            a.description = p.containsKey("ACCOUNT_DESCRIPTION") ? p.get("ACCOUNT_DESCRIPTION") : "";
            a.logoUri = "/p/" + p.get("ACCOUNT_LOGO") + ".png";
            a.currency = (String) ((JSONObject) countries.get(0)).get("currency");
            a.receive = true;
            a.removable = true;
            t.accounts.add(a);
            t.receiveAccountId = a.id;
            return ok().setApplyForAccountResponse(ApplyForAccountResponse.newBuilder()
                    .setAccountInstructionHeader("Bank account added")
                    .setAccountInstructionText("Transfers to you are paid to " + bank + " account " + a.id + "."));
        }
        JSONObject choice = null;
        for (Object o : choices) {
            if (r.getAccountType().equals(((JSONObject) ((JSONObject) o).get("account")).get("typeId"))) {
                choice = (JSONObject) o;
            }
        }
        String authKey = p.get("AUTHORIZATION_REFERENCE");
        String personNo = p.containsKey("SUBSCRIBERID") ? p.get("SUBSCRIBERID") : t.personNo;
        SelfAuthorization identification = authKey != null ? selfAuthorizations.get(authKey) : null;
        String refusal = null;
        if (choice == null) {
            refusal = "Unknown account type " + r.getAccountType();
        } else if (authKey != null && (identification == null || identification.terminal != t || !identification.signed)) {
            refusal = "The identification with BankID is not completed";
        } else if (personNo == null) {
            refusal = "A person number is needed to apply for this account";
        } else {
            for (Account a : t.accounts) {
                if (a.typeId.equals(r.getAccountType())) {
                    refusal = "You already have this account";
                }
            }
        }
        if (refusal != null) {
            return fail(ResultCode.AccountApplicationDenied, refusal);
        }
        t.personNo = personNo;
        Account a = open(choice);
        if (p.containsKey("ACCOUNT_DESCRIPTION")) {
            a.description = p.get("ACCOUNT_DESCRIPTION");
        }
        if (p.containsKey("ACCOUNT_LOGO")) {
            a.logoUri = "/p/" + p.get("ACCOUNT_LOGO") + ".png";
        }
        addAccount(t, a);
        String text = "Your credit limit is " + format(a.balance) + " " + a.currency + ". "
                + (authKey != null ? "You identified yourself with Mobile BankID."
                : "A letter confirming the account is sent to the address registered for " + personNo + ".");
        return ok().setApplyForAccountResponse(ApplyForAccountResponse.newBuilder()
                .setAccountInstructionHeader(a.name + " is ready to use").setAccountInstructionText(text));
    }

    private PayerResponse.Builder createSelfAuthorization(Terminal t, CreateSelfAuthorizationRequest r) {
        SelfAuthorization s = new SelfAuthorization();
        s.key = randomHex(12);
        s.terminal = t;
        s.purpose = r.getPurpose();
        s.expires = System.currentTimeMillis() + (r.getTimeoutInSeconds() > 0 ? r.getTimeoutInSeconds() : 300) * 1000L;
        selfAuthorizations.put(s.key, s);
        return ok().setCreateAuthorizationResponse(CreateSelfAuthorizationResponse.newBuilder()
                .setAuthorizationKey(s.key).setAppLaunchURL(baseUrl + "/bankid/sign?autostarttoken=" + s.key));
    }

    private PayerResponse.Builder querySelfAuthorization(Terminal t, String key) {
        SelfAuthorization s = selfAuthorizations.get(key);
        if (s == null || s.terminal != t) {
            return fail(ResultCode.Failed, "Unknown identification");
        }
        if (!s.signed) {
            return fail(ResultCode.Failed, System.currentTimeMillis() > s.expires
                    ? "The identification has expired" : "The identification is not signed in the BankID app yet");
        }
        return ok().setQueryAuthorizationResponse(QuerySelfAuthorizationResponse.newBuilder());
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers of the protocol

    private static PayerResponse.Builder ok() {
        return PayerResponse.newBuilder().setResultCode(ResultCode.Success);
    }

    private static PayerResponse.Builder fail(ResultCode code, String message) {
        return PayerResponse.newBuilder().setResultCode(code).setResultMessage(message);
    }

    private int next() {
        return ++counter;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Digits with the country code: "+46 70-123 45 67", "0046701234567" and "0701234567" give "46701234567". */
    String normalizePhone(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        if (phone.trim().startsWith("+")) {
            return digits;
        }
        if (digits.startsWith("00")) {
            return digits.substring(2);
        }
        return digits.startsWith("0") ? phoneCountryCode + digits.substring(1) : digits;
    }

    private Terminal activeTerminal(String phone) {
        for (Terminal t : terminals.values()) {
            if (t.phone.equals(phone) && t.status.equals(ACTIVATED)) {
                return t;
            }
        }
        return null;
    }

    private List<Account> restorable(String phone) {
        List<Account> list = restorable.get(phone);
        if (list == null) {
            list = new ArrayList<Account>();
            restorable.put(phone, list);
        }
        return list;
    }

    private static Account account(Terminal t, String accountId) {
        for (Account a : t.accounts) {
            if (a.id.equals(accountId)) {
                return a;
            }
        }
        return null;
    }

    /** The account asked for, or else the first one that can pay. */
    private static Account payingAccount(Terminal t, String accountId) {
        if (accountId != null) {
            return account(t, accountId);
        }
        for (Account a : t.accounts) {
            if (a.payment) {
                return a;
            }
        }
        return null;
    }

    private static String refusePayment(Account a, BigDecimal sum, String currency) {
        if (a == null || !a.payment) {
            return "No payment account";
        }
        if (a.status != AccountInformation.AccountStatus.Active) {
            return a.name + " is not active yet";
        }
        if (!a.currency.equals(currency)) {
            return a.name + " pays in " + a.currency + " only";
        }
        if (sum.signum() <= 0) {
            return "The amount must be above zero";
        }
        return a.balance.compareTo(sum) < 0 ? "Insufficient funds on " + a.name : null;
    }

    /** What was sent from the account in the current day, week or month, by p2pPeriodType. */
    private BigDecimal periodTotal(Account a, String phone) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        if ("WEEK".equals(a.p2pPeriodType)) {
            start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
        } else if ("MONTH".equals(a.p2pPeriodType)) {
            start.set(Calendar.DAY_OF_MONTH, 1);
        }
        BigDecimal total = BigDecimal.ZERO;
        for (ReceiptRecord record : receipts) {
            if (record.account == a && phone.equals(record.payerPhone) && record.receiverPhone != null
                    && record.date >= start.getTimeInMillis()) {
                total = total.add(record.amount);
            }
        }
        return total;
    }

    private ReceiptRecord record(String invoiceReference, String payerPhone, String receiverPhone, BigDecimal sum,
                                 String currency, Account account) {
        ReceiptRecord record = new ReceiptRecord();
        record.ersReference = "ERS" + next();
        record.invoiceReference = invoiceReference;
        record.payerPhone = payerPhone;
        record.receiverPhone = receiverPhone;
        record.amount = sum;
        record.currency = currency;
        record.date = System.currentTimeMillis();
        record.account = account;
        receipts.add(record);
        return record;
    }

    /** The receipt as the terminal of the given phone sees it. */
    private PaymentDetails details(ReceiptRecord record, String phone) {
        PrincipalInfo payer = PrincipalInfo.newBuilder().setId("+" + record.payerPhone)
                .setPhoneNumber("+" + record.payerPhone).build();
        PrincipalInfo receiver = record.receiverPhone != null
                ? PrincipalInfo.newBuilder().setId("+" + record.receiverPhone).setPhoneNumber("+" + record.receiverPhone).build()
                : PrincipalInfo.newBuilder().setId(record.issuerId).setName(record.issuerName).build();
        Receipt.Builder receipt = Receipt.newBuilder().setErsReference(record.ersReference)
                .setPaymentDate(record.date).setReceiptUri("/receipt/" + record.ersReference)
                .setInvoiceReference(record.invoiceReference).setPayerInfo(payer).setReceiverInfo(receiver)
                .setIsReceived(!phone.equals(record.payerPhone));
        if (phone.equals(record.payerPhone)) {
            receipt.setPaymentAccountId(record.account.id).setPaymentAccountType(record.account.typeId);
        }
        return PaymentDetails.newBuilder().setReceipt(receipt)
                .setInvoice(Invoice.newBuilder().setReference(record.invoiceReference).setIssuerInfo(receiver)
                        .setTotalAmount(amount(record.amount, record.currency)))
                .addAllOffer(record.offers).build();
    }

    private static PrincipalInfo issuer(JSONObject template) {
        return PrincipalInfo.newBuilder().setId((String) template.get("issuerId"))
                .setName((String) template.get("issuerName")).build();
    }

    private static JSONObject byQrCode(JSONArray templates, String qrCode) {
        for (Object o : templates) {
            if (((String) ((JSONObject) o).get("qrCode")).equalsIgnoreCase(qrCode)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private JSONObject choice(String choiceId) {
        for (Object o : choices) {
            if (choiceId.equals(((JSONObject) o).get("choiceId"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** A new account made from the "account" part of an account choice. */
    private Account open(JSONObject choice) {
        JSONObject spec = (JSONObject) choice.get("account");
        Account a = new Account();
        a.id = "A" + next();
        a.typeId = (String) spec.get("typeId");
        a.name = (String) choice.get("label");
        a.description = (String) choice.get("description");
        a.logoUri = "/p/" + choice.get("logoId") + ".png";
        a.balance = new BigDecimal((String) spec.get("balance"));
        a.currency = (String) spec.get("currency");
        a.payment = Boolean.TRUE.equals(choice.get("paymentChoice"));
        a.receive = Boolean.TRUE.equals(choice.get("receiveChoice"));
        a.removable = !Boolean.FALSE.equals(choice.get("removable"));
        JSONObject p2p = (JSONObject) spec.get("p2p");
        if (p2p != null) {
            a.p2pAllowed = true;
            a.p2pDecimals = ((Number) p2p.get("decimals")).intValue();
            a.p2pMin = new BigDecimal((String) p2p.get("min"));
            a.p2pMax = new BigDecimal((String) p2p.get("max"));
            a.p2pPeriodType = (String) p2p.get("periodType");
            a.p2pPeriodMax = new BigDecimal((String) p2p.get("periodMax"));
        }
        return a;
    }

    private static void addAccount(Terminal t, Account a) {
        t.accounts.add(a);
        if (a.receive && t.receiveAccountId == null) {
            t.receiveAccountId = a.id;
        }
    }

    private static ParameterList.Builder parameters(JSONObject values) {
        ParameterList.Builder list = ParameterList.newBuilder();
        if (values != null) {
            for (Object key : values.keySet()) {
                list.addParameter(Parameter.newBuilder().setId((String) key).setValue(String.valueOf(values.get(key))));
            }
        }
        return list;
    }

    private OffersListResponse.Builder offersList() {
        OffersListResponse.Builder list = OffersListResponse.newBuilder();
        for (Object o : offers) {
            if (Boolean.TRUE.equals(((JSONObject) o).get("featured"))) {
                list.addFeaturedOffer(offer((JSONObject) o));
            } else {
                list.addOffer(offer((JSONObject) o));
            }
        }
        return list;
    }

    private AdvertisementOffer offer(JSONObject o) {
        return AdvertisementOffer.newBuilder().setId((String) o.get("id"))
                .setExpiryTime(startTime + ((Number) o.get("validDays")).longValue() * 24 * 3600 * 1000)
                .setTitle((String) o.get("title")).setDescription((String) o.get("description"))
                .setLink(baseUrl + "/offer/" + o.get("id")).setImageURL(baseUrl + "/p/" + o.get("imageId") + ".png")
                .setIconURL(baseUrl + "/p/" + o.get("iconId") + ".png").build();
    }

    private static PBBigDecimal decimal(BigDecimal value) {
        return PBBigDecimal.newBuilder().setValue(format(value)).build();
    }

    private static PBAmount amount(BigDecimal value, String currency) {
        return PBAmount.newBuilder().setCurrency(currency).setValue(decimal(value)).build();
    }

    static String format(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    // ---------------------------------------------------------------------------------------------
    // What the HTTP side shows; each page answers null when the key or the item is unknown.

    private Terminal byKey(String authorizationKey) {
        for (Terminal t : terminals.values()) {
            if (t.status.equals(ACTIVATED) && t.authorizationKey.equals(authorizationKey)) {
                return t;
            }
        }
        return null;
    }

    /** The app calls Seamless.WebViews.containerBack() on Back over a loaded page: it leaves as Cancel does. */
    private static final String BACK_SCRIPT = "<script>var Seamless={WebViews:{containerBack:function(){"
            + "location.href='seqr-action://wizard/cancel';}}};</script>";

    private static String page(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h2>" + title
                + "</h2>" + body + "</body></html>";
    }

    /** The statistic entries uploaded by the phone's terminals, as the service's log would count them. */
    public synchronized int statisticEntries(String phone) {
        int count = 0;
        for (Terminal t : terminals.values()) {
            if (t.phone.equals(normalizePhone(phone))) {
                count += t.statisticEntries;
            }
        }
        return count;
    }

    /** The activation code last sent by "SMS" to the phone, as the user would read it. */
    public synchronized String activationCode(String phone) {
        String code = null;
        for (Terminal t : terminals.values()) {
            if (t.phone.equals(normalizePhone(phone))) {
                code = t.activationCode;
            }
        }
        return code;
    }

    public synchronized String serverList() {
        JSONArray list = new JSONArray();
        for (Object o : countries) {
            JSONObject country = new JSONObject();
            country.putAll((JSONObject) o);
            country.put("hostname", hostName);
            country.put("iconURL", baseUrl + "/p/" + country.get("countryCode") + ".png");
            list.add(country);
        }
        JSONObject serverList = new JSONObject();
        serverList.put("server_list", list);
        return serverList.toJSONString();
    }

    public synchronized String termsPage() {
        StringBuilder names = new StringBuilder();
        for (Object o : countries) {
            names.append(names.length() > 0 ? ", " : "").append(((JSONObject) o).get("name"));
        }
        return page("Terms of use", "<p>The payment service is offered in " + names + ". Payments are made from "
                + "the accounts you add and confirmed with your PIN; three wrong PINs in a row block the app.</p>");
    }

    public synchronized String receiptPage(String ersReference, String authorizationKey) {
        Terminal t = byKey(authorizationKey);
        for (ReceiptRecord record : receipts) {
            if (t != null && record.ersReference.equals(ersReference)
                    && (t.phone.equals(record.payerPhone) || t.phone.equals(record.receiverPhone))) {
                String to = record.receiverPhone != null ? "+" + record.receiverPhone : record.issuerName;
                return page("Receipt " + record.ersReference, "<p>To: " + to + "<br>From: +" + record.payerPhone
                        + "<br>Amount: " + format(record.amount) + " " + record.currency
                        + "<br>Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(record.date))
                        + "<br>Reference: " + record.invoiceReference
                        + (record.message != null ? "<br>Message: " + record.message : "") + "</p>");
            }
        }
        return null;
    }

    public synchronized String accountInfoPage(String accountId, String authorizationKey) {
        Terminal t = byKey(authorizationKey);
        Account a = t != null ? account(t, accountId) : null;
        if (a == null) {
            return null;
        }
        return page(a.name, "<p>" + a.description + "<br>Account: " + a.id
                + (a.balance != null ? "<span id=\"balance\" hidden><br>Balance: " + format(a.balance) + " "
                + a.currency + "</span>" : "")
                + (a.p2pAllowed ? "<br>Transfers: " + format(a.p2pMin) + " - " + format(a.p2pMax) + " " + a.currency
                + ", at most " + format(a.p2pPeriodMax) + " per " + a.p2pPeriodType.toLowerCase() : "")
                + (a.id.equals(t.receiveAccountId) ? "<br>Receives your incoming payments" : "")
                + "</p><p><a href=\"seqr-action://wizard/verifypin?callback=Seamless.AccountInfo.pinVerified&context="
                + a.id + "\">Show details</a> <a href=\"seqr-action://wizard/done\">Done</a></p>" + BACK_SCRIPT
                // The app reports the PIN check here; the balance shows once it succeeded.
                + "<script>Seamless.AccountInfo={pinVerified:function(r){var b=document.getElementById('balance');"
                + "if(b&&r.result=='SUCCESS'){b.hidden=false;}}};</script>");
    }

    public synchronized String wizardPage(String choiceId, String authorizationKey, boolean add) {
        Terminal t = byKey(authorizationKey);
        JSONObject c = choice(choiceId);
        if (t == null || c == null || !"WEB".equals(c.get("wizardTypeId"))) {
            return null;
        }
        if (!add) {
            return page((String) c.get("label"), "<p>" + c.get("description") + "</p><p><a href=\"/wizard/" + choiceId
                    + "/add?auth=" + authorizationKey + "\">Add account</a> <a href=\"seqr://wizard/cancel/\">Cancel</a></p>");
        }
        Account a = open(c);
        addAccount(t, a);
        return page(a.name + " added", "<p>Account " + a.id + " with " + format(a.balance) + " " + a.currency
                + " is added to +" + t.phone + ".</p><p><a href=\"seqr://wizard/done/\">Done</a></p>");
    }

    public synchronized String restorePage(String authorizationKey, String accountId) {
        Terminal t = byKey(authorizationKey);
        if (t == null) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        for (Iterator<Account> it = restorable(t.phone).iterator(); it.hasNext(); ) {
            Account a = it.next();
            if (a.id.equals(accountId)) {
                it.remove();
                addAccount(t, a);
                body.append("<p>").append(a.name).append(" (").append(a.id).append(") is restored.</p>");
            } else {
                body.append("<p><a href=\"/restore?authorizationKey=").append(authorizationKey).append("&accountId=")
                        .append(a.id).append("\">Restore ").append(a.name).append(" (").append(a.id).append(")</a></p>");
            }
        }
        return page("Restore accounts", body + "<p><a href=\"seqr-action://wizard/done\">Done</a></p>" + BACK_SCRIPT);
    }

    /** The part of the BankID app: the user signs the identification. */
    public synchronized String signSelfAuthorization(String key) {
        SelfAuthorization s = selfAuthorizations.get(key);
        if (s == null || System.currentTimeMillis() > s.expires) {
            return null;
        }
        s.signed = true;
        return page("BankID", "<p>Signed for +" + s.terminal.phone + " (" + s.purpose + ").</p>");
    }

    public synchronized String offerPage(String offerId) {
        for (Object o : offers) {
            JSONObject offer = (JSONObject) o;
            if (offer.get("id").equals(offerId)) {
                return page((String) offer.get("title"), "<p><img src=\"/p/" + offer.get("imageId") + ".png\"></p><p>"
                        + offer.get("description") + "</p><p>Valid until " + new SimpleDateFormat("yyyy-MM-dd").format(
                        new Date(startTime + ((Number) offer.get("validDays")).longValue() * 24 * 3600 * 1000)) + "</p>");
            }
        }
        return null;
    }
}
