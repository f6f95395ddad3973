package com.sytevel.mpayment.qr.androidapp.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;

import com.sytevel.mpayment.qr.androidapp.log.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Locale related helpers
 */
public class LocaleFormatter {

    private static final Logger logger = Logger.getLogger(LocaleFormatter.class);

    /** Singelton instance */
    private static LocaleFormatter instance = null;

    /** Context */
    private Context context;

    /** Show the ISO code instead of the currency symbol for currencies other than the default locale's */
    private boolean forceJellyBeanFormatting = false;

    /**
     * Private constructor
     * Initilize the singelton object
     */
    private LocaleFormatter(Context context) {
        // Kept so that date and time formatting and the currency preference can be read later.
        // getInstance returns null until initialize has been called.
        this.context = context;
    }

    /**
     * Return a string representing the word today
     * @return default to English "Today"
     */
    public String getTodayString() {
        String result = null;

        //Get the string from Android
        int id = Resources.getSystem().getIdentifier("today", "string", "android");
        // getIdentifier returns 0 when the platform has no such resource. In that case the current
        // date, formatted for the user, is used instead of the word.
        if (id != 0) {
            result = Resources.getSystem().getString(id);
        } else {
            //Fall back Locale formated date
            Calendar cal = Calendar.getInstance();
            result = formatDate(cal.getTimeInMillis());
        }

        // The English word is used only when the resource lookup produced null.
        return result != null ? result : "Today";
    }

    /**
     * Return a string representing the word yesterday
     * @return default to English "Yesterday"
     */
    public String getYesterdayString() {
        String result = null;

        //Get the string from Android
        int id = Resources.getSystem().getIdentifier("yesterday", "string", "android");
        if (id != 0) {
            result = Resources.getSystem().getString(id);
        } else {
            //Fall back Locale formated date
            Calendar cal = Calendar.getInstance();
            // Calendar.add handles month and year rollover, so on the first of a month this gives
            // the last day of the previous month.
            cal.add(Calendar.DATE, -1);
            result = formatDate(cal.getTimeInMillis());
        }

        return result != null ? result : "Yesterday";
    }

    /**
     * A string that cannot be parsed is returned unchanged, so callers may get the raw input back
     * instead of a formatted amount.
     */
    public String formatDisplayAmount(String amountStr) {
        double amount = 0.0d;
        try {
            amount = Double.parseDouble(amountStr);
        } catch (NumberFormatException e) {
            return amountStr;
        }
        return formatDisplayAmount(amount);
    }

    /**
     * Format decimal amount according to for example USD, or SEK.
     * Uses latest set system Locale and Currency
     */
    public String formatDisplayAmount(double amount) {
        // Passing -1 tells the private overload to use the currency's own default number of
        // fraction digits.
        return formatDisplayAmount(amount, getSystemCurrencyCode(), -1);
    }

    /**
     * Format decimal amount according to the system currency with the given number of fraction digits
     */
    public String formatDisplayAmount(double amount, int fractionDigits) {
        return formatDisplayAmount(amount, getSystemCurrencyCode(), fractionDigits);
    }

    /**
     * Format decimal amount according to the specified currency
     *
     * @param currencyCode ISO-4217 3-character code, eg. "EUR".
     */
    public String formatDisplayAmount(String amountStr, String currencyCode) {
        double amount = 0.0d;
        try {
            amount = Double.parseDouble(amountStr);
        } catch (NumberFormatException e) {
            return amountStr;
        }
        return formatDisplayAmount(amount, currencyCode, -1);
    }

    /**
     * Format decimal amount according to the system currency with the given number of fraction digits
     */
    public String formatDisplayAmount(String amountStr, int fractionDigits) {
        double amount = 0.0d;
        try {
            amount = Double.parseDouble(amountStr);
        } catch (NumberFormatException e) {
            return amountStr;
        }
        return formatDisplayAmount(amount, getSystemCurrencyCode(), fractionDigits);
    }

    /**
     * Format decimal amount the with language specific currency symbol and styling.
     */
    public String formatDisplayAmountWithStyling(String amountStr) {
        // Unlike the other String overloads, this one lets NumberFormatException propagate on bad
        // input.
        double amount = Double.parseDouble(amountStr);

        String formattedAmountWithCurrency = formatDisplayAmount(amount, getSystemCurrencyCode(), -1);

        Currency systemCurrency = Currency.getInstance(getSystemCurrencyCode());

        // Pattern.quote makes symbols such as "$" match literally. split drops trailing empty
        // strings, so "100 kr" gives ["100 "] (postfix) and "$100" gives ["", "100"] (prefix).
        String[] parts = formattedAmountWithCurrency.split(Pattern.quote(systemCurrency.getSymbol()));

        StringBuffer result = new StringBuffer();
        if (parts.length == 1) { //Currency is Postfix
            result.append("<div class=amount>");
            result.append(parts[0]);

            result.append("<span class=currency>");
            result.append(systemCurrency.getSymbol());
            result.append("</span>");

            result.append("</div>");
        } else if(parts.length == 2) { //Currency is Prefix
            result.append("<div class=currency>");
            // parts[0] is empty, or holds the minus sign of a negative amount ("-$100").
            result.append(parts[0]);
            result.append(systemCurrency.getSymbol());

            result.append("<span class=amount>");
            result.append(parts[1]);
            result.append("</span>");

            result.append("</div>");
        }
        // If the split yields more than two parts, neither branch runs and an empty string is
        // returned.
        return result.toString();
    }

    /**
     * Format decimal amount according to for example USD, or SEK.
     *
     * @param currencyCode ISO-4217 3-character code, eg. "EUR".
     */
    private String formatDisplayAmount(double amount, String currencyCode, int fractionDigits)
            throws IllegalArgumentException {

        // Currency.getInstance throws IllegalArgumentException for a code that is not ISO-4217.
        Currency systemCurrency = Currency.getInstance(currencyCode);

        //Check for overwritten fractionDigits value, if none is used default
        if (fractionDigits < 0) {
            // For example, this is 2 for EUR and 0 for JPY.
            fractionDigits = systemCurrency.getDefaultFractionDigits();
        }

        // The cast assumes the default locale's currency instance is a DecimalFormat.
        DecimalFormat format =
                (DecimalFormat)NumberFormat.getCurrencyInstance();
        format.setCurrency(systemCurrency);
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);

        //Use the ISO code as currency symbol when the currency differs from the default locale's
        if (forceJellyBeanFormatting && !Currency.getInstance(Locale.getDefault()).getCurrencyCode().equalsIgnoreCase(currencyCode)) {
            DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
            symbols.setCurrencySymbol(currencyCode);
            format.setDecimalFormatSymbols(symbols);
        }

        return format.format(amount);
    }

    /**
     * Format decimal amount e.g. 100 to "100,10"
     * using the German locale in stead of "100.10" using the US locale
     */
    public String formatAmount(double amount, String currencyCode, int fractionDigits)
            throws IllegalArgumentException {
        // Locale.GERMAN uses a comma as the decimal separator, so 100.1 with 2 digits becomes
        // "100,10".
        return formatAmount(amount, currencyCode, Locale.GERMAN, fractionDigits);
    }

    /**
     * Format decimal amount e.g. 100 to "100,10" for Swedish
     * or "100.10" for US
     */
    public String formatAmount(double amount, String currencyCode, Locale locale, int fractionDigits)
            throws IllegalArgumentException {
        NumberFormat nf = NumberFormat.getInstance(locale);

        // With zero or negative fractionDigits, the locale's default fraction handling stays in
        // effect.
        if (fractionDigits > 0) {
            nf.setMinimumFractionDigits(fractionDigits);
            nf.setMaximumFractionDigits(fractionDigits);
        }
        // With grouping turned off, 1234.5 is written "1234,5" rather than "1.234,5" in the German
        // locale.
        nf.setGroupingUsed(false);

        return nf.format(amount);
    }

    /**
     * @param currencyRelativeScale 1.0 means same size as the rest of the text, 0.5 is half, 2 is double the size.
     */
    public Spannable formatInputSpannable(String formattedAmount, float currencyRelativeScale, String currencyCode) {
        Spannable result = new SpannableString(formattedAmount);

        Currency systemCurrency = Currency.getInstance(currencyCode);

        // This uses the same prefix/postfix detection as formatDisplayAmountWithStyling. In the
        // postfix case the symbol is assumed to follow parts[0] directly, so "100 kr" styles
        // characters 4 to 6.
        String[] parts = formattedAmount.split(Pattern.quote(systemCurrency.getSymbol()));

        if (parts.length == 1) { //Currency is Postfix

            //apply proportional font size to currency symbol
            result.setSpan(
                    new RelativeSizeSpan(currencyRelativeScale),
                    parts[0].length(),
                    parts[0].length() + systemCurrency.getSymbol().length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else if(parts.length == 2) { //Currency is Prefix

            //apply proportional font size
            result.setSpan(
                    new RelativeSizeSpan(currencyRelativeScale),
                    0,
                    systemCurrency.getSymbol().length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return result;
    }

    /**
     * Convert a locale specific number string into a Double
     *
     * @return The current value in ISO format or 0.00 in case of an error
     */
    public double localAmountDoubleValue(String amount) {
        double result = 0.0d;
        // Null or empty input yields 0.0 without logging.
        if (amount == null || amount.length() == 0) {
            return result;
        }
        try {
            // This parses with the default locale. NumberFormat.parse stops at the first character
            // it cannot read, so a trailing suffix is ignored. Only input that is unreadable from
            // its start ends up as 0.0 with an error logged.
            result = NumberFormat.getInstance().parse(amount).doubleValue();
        } catch (ParseException e) {
            logger.error("Failed to parse local amount string to a double value", e);
        }
        return result;
    }

    /**
     * Filter the user input based on the number of decimals and
     * support for thousands grouping is currently disabled.
     *
     * @param input current input value
     * @return Filtered input for the text field
     */
    public String filterInputAmount(String input, int decimals) {
        //Input is empty by the user
        input = input.trim();
        // trim would throw on null input, so input must not be null. Blank input is returned empty
        // without parsing.
        if (input.length() == 0) {
            return input;
        }

        try {
            //Get the current locale settings
            NumberFormat nf = NumberFormat.getInstance();

            if (!(nf instanceof DecimalFormat)) {
                // For a locale whose NumberFormat is not a DecimalFormat, the parsed Number is
                // returned through toString, without any decimal filtering.
                return nf.parse(input).toString();
            }

            DecimalFormat df = ((DecimalFormat) nf);
            DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

            //Check of int values or decimal values
            if (decimals <= 0) {
                // When no decimals are allowed, every decimal separator is stripped. In a US
                // locale, "12.5" becomes "125".
                input = input.replaceAll(
                        "[" + dfs.getDecimalSeparator() + "]", "");
            }
            if (input.indexOf(dfs.getDecimalSeparator()) != -1) {
                // Keeping the separator visible means a value such as "5." survives reformatting
                // while the user is still typing.
                df.setDecimalSeparatorAlwaysShown(true);
                // These are the digits after the first decimal separator, with any further
                // separators removed.
                String numDecimal = input.substring(input.indexOf(
                            dfs.getDecimalSeparator()) + 1).replaceAll("[" +
                            dfs.getDecimalSeparator() + "]",
                            "");

                int numberOfDecimal = numDecimal.length();
                if (numberOfDecimal > decimals) {
                    // Only the last character is dropped, which assumes input grows by one
                    // character at a time. With decimals 2, "1.234" becomes "1.23".
                    input = input.substring(0, input.length() - 1);
                    df.setMinimumFractionDigits(decimals);
                } else {
                    df.setMinimumFractionDigits(numberOfDecimal);
                }
            }

            //Remove grouping separator entries
            input = input.replaceAll("[" + dfs.getGroupingSeparator() + "]", "");

            nf.setGroupingUsed(false);
            // parse is lenient. format then rounds to at most the allowed number of fraction
            // digits.
            nf.setMaximumFractionDigits(decimals);

            //Convert and popluate a decimal format for the given locale
            Number number = nf.parse(input);
            double d = number.doubleValue();

            //Forbids negative numbers
            if (d < 0.0d) {
                // A negative value is turned positive rather than rejected.
                d = d * -1;
            }

            //Display the value for formated
            String result = nf.format(d);

            // An empty string is returned when parsing fails, which clears the field.
            return result;
        } catch (ParseException pe) {
            //The input could not be parsed as an amount
            logger.error("Failed to parse the filter input value", pe);
        }

        //Happens if the parsing fails we clear the input screen
        return "";
    }

    /**
     * Return the DateFormat for Android system Locale
     */
    public String formatDate(long timeInMillis) {
        // This follows the date format chosen in the Android system settings, not only the locale.
        return DateFormat.getDateFormat(context).format(timeInMillis);
    }

    /**
     * Return the decimal separator for (current). This method always returns the system Locale separator.
     */
    public char getDecimalSeparator() {
        NumberFormat nf = NumberFormat.getInstance();
        // A ClassCastException is thrown if the default NumberFormat is not a DecimalFormat.
        DecimalFormat df = ((DecimalFormat) nf);
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

        return dfs.getDecimalSeparator();
    }

    /**
     * Return the grouping separator for (current). This method always returns the system Locale separator.
     */
    public char getGroupingSeparator() {
        NumberFormat nf = NumberFormat.getInstance();
        DecimalFormat df = ((DecimalFormat) nf);
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

        char groupingSeparator = dfs.getGroupingSeparator();
                logger.debug("GS: " + groupingSeparator);
        return groupingSeparator;
    }

    /**
     * Return the time in 24H or 12H/AM/PM format based on Android system locale
     */
    public String formatTime(long timeInMillis) {
        return DateFormat.getTimeFormat(context).format(timeInMillis);
    }

    /**
     * Get the selected account currency
     *
     * @return ISO-4217 3-character code, eg. "SEK".
     */
    public synchronized String getSystemCurrencyCode() {
        // The currency is read from preferences on each call, so a change made through
        // setSystemCurrencyCode is seen at once.
        return PreferenceUtil.getCurrrentAccountCurrency(context);
    }

    /**
     * Set currency by ISO-4217 3-character code, eg. "SEK".
     */
    public synchronized void setSystemCurrencyCode(String systemCurrencyCode) {
        PreferenceUtil.saveCurrrentAccountCurrency(systemCurrencyCode, context);
    }

    /**
     * Initialize the singelton instance
     */
    public static void initialize(Context context) {
        // Each call replaces any earlier instance. The method is not synchronized.
        instance = new LocaleFormatter(context);
    }

    /*
     * Get a single instance of the formatter
     */
    public static LocaleFormatter getInstance() {
        return instance;
    }

} // End of class
