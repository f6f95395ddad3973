package com.sytevel.mpayment.qr.androidapp.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.PowerManager;

import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SyncFailedException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Utilities about the qr scan.
 */
public class PaymentUtil {

    static final Logger logger = Logger.getLogger(PaymentUtil.class);

    private static PowerManager.WakeLock wakeLock;

    /**
     * This flag makes acquireWakeLock and releaseWakeLockIfAcquired each act only once in turn. It
     * is not synchronized.
     */
    private static boolean isWakeLockAcquired = false;

    /* request status code */
    public static class RequestStatusCode {

        /**
         * Distinct request codes let onActivityResult tell the launched screens apart.
         */
        public static int QR_START_REQ_ID = 1;
        public static int QR_PAY_REQ_ID = 2;
        public static int QR_DONE_REQ_ID = 3;
        public static int P2P_START_REQ_ID = 4;
        public static int P2P_PAY_REQ_ID = 5;
        public static int P2P_DONE_REQ_ID = 6;
        public static int CONTACT_PICKER_REQ_ID = 7;
        public static int REGISTRATION_START_REQ_ID = 8;
        public static int REGISTRATION_SUBMIT_REQ_ID = 9;
        public static int REGISTRATION_DONE_REQ_ID = 10;
        public static int REGISTRATION_CANCELLED_REQ_ID = 11;
        public static int REGISTRATION_UNDONE_ID = 12;
        public static int ACTIVATION_CANCELLED_REQ_ID = 13;
        public static int PAYMENT_ACCOUNT_DONE_REQ_ID = 14;
        public static int PAYMENT_ACCOUNT_CANCELLED_REQ_ID = 15;
        public static int RECEIVING_ACCOUNT_DONE_REQ_ID = 16;
        public static int RECEIVING_ACCOUNT_CANCELLED_REQ_ID = 17;

    }

    public static class PaymentConfig {

        // Keys for the ERS parameters that should be stored into the intent
        public static String TERM_ID_KEY = "termId";
        public static String AMOUNT_KEY = "amount";
        public static String ISSUER_KEY = "issuer";
        public static String LOGO_URL_KEY = "logoUrl";
        public static String LOGO_FILE_KEY = "logoFile";
        public static String LOGO_NAME_KEY = "logoName";
        public static String INVOICE_REFERENCE_KEY = "invoiceReference";
        public static String TARGET_HTML_KEY = "html";
        public static String PAYMENT_DATE_KEY = "paymentDate";
        public static String IS_AUTHORIZATION_KEY = "isAutohrized";
        public static String DOC_TEXT_KEY = "document";
        public static String ERS_REFERENCE_KEY = "ersReference";
        public static String RECEIPT_URI_KEY = "requestUri";

        // Key for Grid and its members
        public static String IS_REGISTERED_KEY = "isRegistered";
        public static String RECEIVER_PHONE_KEY = "receiverPhone";
        public static String RECEIVER_NAME_KEY = "receiverName";
        public static String TRANSFER_MESSAGE_KEY = "message";
        public static String BACK_URL_KEY = "backURL";

        // Keys for retrieving information from the implicit intent for doing QR payment.
        public static String IS_LAUNCHED_FROM_URI_KEY = "isLaunchedFromUri";
        public static String QR_CODE = "qrCode";
        public static String P2P_DECIMALS_KEY = "p2pDecimals";
    }

    public static boolean isStatusPolling = false;

    /**
     * Method to validate string with given regular expression
     * 
     * @param expression
     *            is a regular expression
     * @param textToValidate
     *            is the textline to be validated
     * @return true if textline matches the expression
     */
    public static boolean isValidFormat(String expression, String textToValidate) {
        // matches() requires the whole string to fit the expression, not just a substring.
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(textToValidate);
        boolean isValidText = false;
        if (matcher.matches()) {
            isValidText = true;
        }
        return isValidText;
    }

    /**
     * Method to validate amount
     * 
     * @param amountText
     * 
     * @return true if the amount is a positive number without leading zero
     */
    public static boolean isValidPositiveAmount(String amountText) {
        logger.debug(amountText);
        boolean isPositveAmount = false;
        // A leading "0" is rejected before parsing. Decimals, other non-digits, or values outside
        // the long range yield false. "-5" passes the prefix check but yields false.
        if (amountText != null && !amountText.equals("") && !amountText.startsWith("0")) {
            try {
                long amount = Long.parseLong(amountText);

                if (amount > 0) {
                    isPositveAmount = true;
                }
            } catch (NumberFormatException e) {
                // not a whole number: isPositveAmount stays false
            }

        }

        return isPositveAmount;
    }

    /**
     * Remove any symbols from a string and return text containing only digits
     * 
     * @param text
     * @return
     */
    public static String removeNonDigits(String text) {
        int length = text.length();
        StringBuffer buffer = new StringBuffer(length);

        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (Character.isDigit(ch)) {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Convert time format to its aquivalent String representation
     * 
     * @param dateToParse
     * 
     * @return Time as a String Value
     */

    public static String parseDate(Date dateToParse) {
        // There are two spaces between date and time. The device's default time zone is used.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        return dateFormat.format(dateToParse);
    }

    /**
     * Get fully formed url from the ERS reseller id
     * 
     * @param issuerInfo
     *            possibly resellerid for testing
     * @param context
     *            of the main activity context
     * @return full logo url with Ers Ip address and resllerid
     */
    public static String getFullLogoUrl(PaymentBrokerBasics.PrincipalInfo issuerInfo, Context context) {
        String issuerId = issuerInfo.getId();
        // The reseller id is the text before the first "/", or the whole id when there is none.
        String[] split = issuerId.split("/");
        String resellerId = split[0];
        String activeServer = PreferenceUtil.getActiveServerFromPreference(context);

        // An empty stored server triggers the CommonUtil lookup.
        if (activeServer.equals("")) {
            activeServer = CommonUtil.retrieveActiveServer(context);
        }

        StringBuffer sb = new StringBuffer();
        sb.append("http://");
        sb.append(activeServer);
        sb.append("/r/");
        sb.append(resellerId);
        sb.append("/alogo.png");
        String fullUrl = sb.toString();
        logger.debug(fullUrl);
        return fullUrl;
    }

    /**
     * Get Complete name of the logo file from resellerid and extension
     * 
     * @param logoUrlFull
     *            This is the Full Url including resellerid and Ers Ip Address
     * @return complet file naem like resellerid.png eg. dev2.png
     */
    public static String getLogoFileNameToSave(String logoUrlFull) {
        String reslllerId = null;
        String[] split = logoUrlFull.split("/");
        // This takes the second-to-last path segment, so ".../r/dev2/alogo.png" gives "dev2.png".
        reslllerId = split[split.length - 2];
        String logoFileNameToSave = reslllerId.concat(".png");
        logger.debug("Logo File Name to save: " + logoFileNameToSave);
        return logoFileNameToSave;
    }

    /**
     * Method to store the Logo in internal storage if it is not there yet, downloading it from the Url or
     * falling back to the Assets
     * 
     * @param logoUrlFull
     *            Url will build using other methods to create right proper format
     * @param logoFileName
     *            The name which needs to be saved on the device internal storage
     * @param context
     *            Need the context to save the file.
     */
    public static void fetchAndStoreLogo(final String logoUrlFull, final String logoFileName, final Context context) {

        // An already stored logo is never fetched again.
        if (!context.getFileStreamPath(logoFileName).exists()) {

            try {
                logger.debug("Logo is being downloaded from Url");
                downloadFileFromUrl(logoUrlFull, logoFileName, context);
            } catch (IOException e) {
                try {
                    logger.debug("Logo is being loaded from Assets");
                    loadFileFromAssets(logoFileName, context);
                } catch (IOException e1) {
                    logger.debug("File: not found!");
                    // A download that broke off may have left part of the file behind.
                    context.deleteFile(logoFileName);
                }
            }
        }
    }

    /**
     * Method to download logo, convet it to appropriate inputStream and save on Android device Internal Storage, Logo
     * will be found on ERS in Url below http://Ip address/r/resllerid/alogo.png
     * 
     * @param fileUrlString
     *            This is the Full Url including resellerid and Ers Ip Address look getFullLogoUrl for more
     * @param context
     *            Need the context to save the file.
     */
    private static void downloadFileFromUrl(final String fileUrlString, final String outputFileName, final Context context) throws IOException {
        URL fileUrl = null;
        try {
            fileUrl = new URL(fileUrlString);
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setDoInput(true);
            conn.setUseCaches(true);
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            logger.debug("Output File name: " + outputFileName);
            saveFile(outputFileName, inputStream, context);
        } catch (IOException ioException) {
            throw ioException;
        }
    }

    /**
     * 
     * @param fileName
     *            This is the logo file that needs to be pull out from the assests, including the file type. eg
     *            resellerid.png
     * @param context
     *            Need the context to save the file.
     */
    private static void loadFileFromAssets(final String fileName, final Context context) throws IOException {
        try {
            InputStream inputStream = context.getAssets().open(fileName, AssetManager.ACCESS_UNKNOWN);
            saveFile(fileName, inputStream, context);
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Method to write an input stream to the internal storage of the Android Device
     * 
     * @param saveToFileName
     *            The Name of the output file that needs to be saved to device
     * @param logoInputStream
     *            The stream to be written, closed afterwards
     * @param context
     *            Need the context to save the file.
     */
    private static void saveFile(final String saveToFileName, final InputStream logoInputStream, final Context context) throws FileNotFoundException, IOException, SyncFailedException {

        // MODE_PRIVATE replaces any existing file with the same name.
        FileOutputStream output = context.openFileOutput(saveToFileName, Context.MODE_PRIVATE);

        int length;

        byte[] buffer = new byte[1024];

        try {
            while ((length = logoInputStream.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            output.flush();
            // sync forces the bytes to storage before the stream is closed.
            output.getFD().sync();
        } finally {
            output.close();
            logoInputStream.close();
        }
    }

    /**
     * Format the amount with two decimals and "," as decimal separator
     * 
     * @param amountToFormat
     * @return Formatted amount like 100,00
     */
    public static String formatAmountWithSwedishDecimalSeparator(String amountToFormat) {
        // The German locale gives a comma separator and dot grouping, so "1234.5" becomes
        // "1.234,50".
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMAN);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);

        double amount = Double.parseDouble(amountToFormat);
        return nf.format(amount);
    }

    /**
     * Format the String amount with the given currency
     * 
     * @param amountToFormat
     *            e.g String value "2000"
     * @param currencyCode
     *            Currency identification code received in SEQr Pay
     * @return Formatted amount in String like 2 000 SEK
     */
    public static String formatAmountWithCurrencyCode(String amountToFormat, String currencyCode) {
        // This formats in the device's default locale, not the app locale used by
        // formatAmountWithCurrency.
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        Currency currency = Currency.getInstance(currencyCode);
        nf.setCurrency(currency);
        double currencyAmmount = Double.parseDouble(amountToFormat);
        String formattedValue = nf.format(currencyAmmount);
        logger.debug("Formatted Amount: " + formattedValue);
        return formattedValue;
    }

    /**
     * Format the String amount with the given currency in the app locale
     * 
     * @param amountToFormat
     *            e.g String value "2000.00"
     * @param context
     *            Context of the Main Activity Calling
     * @param currencyCode
     *            ISO-4217 currency code
     * @return Formatted amount in String like 2 000,00 SEK
     */
    public static String formatAmountWithCurrency(String amountToFormat, Context context, String currencyCode) {
        double currencyAmmount = Double.parseDouble(amountToFormat);
        // The app locale decides the separators and symbol placement, independent of the device
        // default.
        NumberFormat nf = NumberFormat.getCurrencyInstance(CommonUtil.getAppLocale(context));
        Currency currency = Currency.getInstance(currencyCode);
        nf.setCurrency(currency);
        String currencyStr = nf.format(currencyAmmount);
        logger.debug(currencyStr);
        return currencyStr;
    }

    /*
     * Build a multi-line display string from the issuer address
     */

    public static String getIssuerAddress(PaymentBrokerBasics.Address address) {
        StringBuffer sb = new StringBuffer();
        String street = address.getStreet();
        String zip = address.getZip();
        String city = address.getCity();
        String country = address.getCountry();

        // Layout: the street on one line, then zip and city on one line, then the country. Missing
        // parts are simply left out.
        if (address.hasStreet()) {
            sb.append(street).append("\n");
        }
        if (address.hasZip()) {
            sb.append(zip).append(" ");
        }
        if (address.hasCity()) {
            sb.append(city).append("\n");
        }
        if (address.hasCountry()) {
            sb.append(country);
        }

        return sb.toString();
    }

    /**
     * Method to acquire wake loack to prevent phone going in sleep state
     * 
     * @param context
     *            calling from
     */
    public static void acquireWakeLock(Context context) {

        if (!isWakeLockAcquired) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The tag "SEQR" identifies this lock. A dim wake lock keeps the screen on, at low
            // brightness.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SEQR");
            wakeLock.acquire();
            isWakeLockAcquired = true;
            logger.debug("wakeLock is acquired");
        }

    }

    /**
     * Method to release the wakeLock if was acquired
     * 
     * @param context
     *            calling from
     */
    public static void releaseWakeLockIfAcquired(Context context) {

        if (isWakeLockAcquired) {
            // Release is done only after a matching acquire, so the lock is never released twice.
            wakeLock.release();
            isWakeLockAcquired = false;
            logger.debug("wakeLock is released");
        }

    }

    public static String formatPhoneNumber(String phoneNumeber) {
        // Numbers that already start with "0" or "+" are unchanged. "46701234567" becomes
        // "+46701234567".
        if (phoneNumeber.startsWith("0") || phoneNumeber.startsWith("+"))
            return phoneNumeber;
        else
            return "+".concat(phoneNumeber);
    }

    public static String generateNetworkErrorMessage(Context context) {
        // Error in getting status reply
        StringBuffer sb = new StringBuffer();
        sb.append(context.getText(R.string.android_msg_connection_error));

        return sb.toString();
    }

    /**
     * This static state is shared by every caller and held for the whole process.
     */
    public static Map<String, String> accountMap = new HashMap<String, String>();
    public static ArrayList<PaymentBrokerPayerMessages.AccountInformation> accountList = new ArrayList<PaymentBrokerPayerMessages.AccountInformation>();

    public static PaymentBrokerPayerMessages.AccountInformation selectedAccount;

    public static String selectedAccountId;

    public static String selectedAccountTypeId;

    public static String authorizationKey;

    public static String[] getAccounts() {

        ArrayList<String> accounts = new ArrayList<String>();

        for (PaymentBrokerPayerMessages.AccountInformation ai : accountList) {
            // Each entry is the account name followed by its balance value, separated by a space.
            accounts.add(ai.getAccountName() + " " + ai.getBalance().getValue().getValue());
        }
        return accounts.toArray(new String[0]);
    }

    public static String getSeqrSchemePrefix() {
        return "seqr";
    }

    public static String parseCurrency(String amountWithCurrency) {

        // The pattern collects letters and whitespace other than newlines. "2 000 SEK" gives "
        // SEK", spaces included.
        Pattern regexCurrency = Pattern.compile("[A-Za-z]|[^\\S\\n]", Pattern.COMMENTS);
        Matcher regexMatcher = regexCurrency.matcher(amountWithCurrency);
        StringBuilder sbCurrency = new StringBuilder();
        while (regexMatcher.find()) {
            sbCurrency.append(regexMatcher.group());
        }
        return sbCurrency.toString();
    }
}
