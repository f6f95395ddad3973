/*
 * Keeps an EditText showing a locale-formatted currency amount while the user types. onTextChanged
 * rebuilds the raw typed string inputAmount from each edit and applies the filter, length and
 * decimal limits. afterTextChanged then replaces the whole field text with the formatted span of
 * that value and moves the cursor just past the last digit. isSelfEditing stops that rewrite from
 * feeding back into inputAmount, and callers read the result through getAmount, getFormatedAmount
 * or getInputAmount.
 */
package com.sytevel.mpayment.qr.androidapp.ui.components;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.utils.LocaleFormatter;

import java.util.Currency;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class AmountTextWatcher implements TextWatcher {
    private EditText owner;
    /**
     * True only while afterTextChanged rewrites the field; the nested watcher callbacks that
     * rewrite fires return early while it is set.
     */
    private boolean isSelfEditing = false;
    /**
     * Raw typed amount written with the locale decimal separator, for example "12,5". The field
     * text is always rebuilt from this string.
     */
    private String inputAmount = "";
    private float currencyRelativeScale = 0.7f;
    /**
     * Limit on the digits of the whole-number part; zero or negative disables it.
     */
    private int maxInputLength = -1;
    private int fractionDigits = -1;
    
    private static final Logger logger = Logger.getLogger(AmountTextWatcher.class);

    public AmountTextWatcher(EditText owner, boolean decimalsDisabled) {
        this.owner = owner;
        // With decimals disabled the amount accepts only whole numbers; otherwise fractionDigits
        // keeps its initial value.
        fractionDigits = (decimalsDisabled) ? 0 : fractionDigits;
        // Formats the still-empty input, so the field shows the zero amount with its currency
        // before anything is typed.
        String formattedAmount = LocaleFormatter.getInstance().formatDisplayAmount(LocaleFormatter.getInstance().localAmountDoubleValue(inputAmount), fractionDigits);
        Spannable span = LocaleFormatter.getInstance().formatInputSpannable(formattedAmount,
                currencyRelativeScale, LocaleFormatter.getInstance().getSystemCurrencyCode());
        owner.setText(span);
        owner.setSelection(1);
        owner.setSelection(getCursorPosition(formattedAmount, LocaleFormatter.getInstance().getSystemCurrencyCode()));
    }

    public AmountTextWatcher(EditText owner, int decimalDigit) {
        this.owner = owner;
        // Counts below 1 become 0: -2 gives whole numbers only, 2 allows two decimals.
        fractionDigits = (decimalDigit <= 0) ? 0 : decimalDigit;
        String formattedAmount = LocaleFormatter.getInstance().formatDisplayAmount(LocaleFormatter.getInstance().localAmountDoubleValue(inputAmount), fractionDigits);
        Spannable span = LocaleFormatter.getInstance().formatInputSpannable(formattedAmount,
                currencyRelativeScale, LocaleFormatter.getInstance().getSystemCurrencyCode());
        owner.setText(span);
        owner.setSelection(1);
        owner.setSelection(getCursorPosition(formattedAmount, LocaleFormatter.getInstance().getSystemCurrencyCode()));
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        if (isSelfEditing) {
            return;
        }
        isSelfEditing = true;
        String formattedAmount = null;
            formattedAmount = LocaleFormatter.getInstance().formatDisplayAmount(LocaleFormatter.getInstance().localAmountDoubleValue(inputAmount), fractionDigits);
            Spannable span = LocaleFormatter.getInstance().formatInputSpannable(formattedAmount,
                    currencyRelativeScale, LocaleFormatter.getInstance().getSystemCurrencyCode());
            // clear and append fire the watcher callbacks again; they return at once because
            // isSelfEditing is set.
            s.clear();
            s.append(span);
            owner.setSelection(getCursorPosition(formattedAmount,
                    LocaleFormatter.getInstance().getSystemCurrencyCode()));

        isSelfEditing = false;
    }

    private String formatInputAmountWithDecimal(String amount) {
        String inputAmountFormatted = "";
        if (inputAmount.length() > 0) {
            double inputAmountValue = Double.parseDouble(inputAmount);
            for (int i = 0; i < fractionDigits; i++) {
                inputAmountValue /= 10;
            }
            inputAmountFormatted = Double.toString(inputAmountValue);
        }
        return inputAmountFormatted;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (isSelfEditing) {
            return;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        char decimalSeparator = LocaleFormatter.getInstance().getDecimalSeparator();
        if (isSelfEditing) {
            return;
        }

        // Any deletion removes only the last character of inputAmount, wherever it happened in the
        // field, because the field is rebuilt and the cursor kept at the end: "125" with a
        // backspace becomes "12". A replacement removes one character and then appends the new
        // ones.
        if (before > 0 && (inputAmount.length() > 0)) {
            inputAmount = inputAmount.substring(0, inputAmount.length() - 1);
        }
        if (count > 0) {
            // Inserted characters are read from the new text at [start, start + count).
            inputAmount += s.subSequence(start, start + count);
        }
        // A typed '.' becomes the locale separator, so "1.5" turns into "1,5" where the separator
        // is a comma.
        inputAmount = inputAmount.replace('.', decimalSeparator);

        // A leading separator gets a zero in front: ",5" becomes "0,5".
        if (inputAmount.startsWith(Character.toString(decimalSeparator))){
            inputAmount = "0"+inputAmount;
        }

        inputAmount = LocaleFormatter.getInstance().filterInputAmount(inputAmount, fractionDigits);

        if (fractionDigits <= 0) {
            // Without decimals the raw string is cut to its first maxInputLength characters.
            if (maxInputLength > 0 && inputAmount.length() > maxInputLength) {
                inputAmount = inputAmount.substring(0, maxInputLength);
            }
        } else {
            // The whole-number length comes from the parsed value: "1234,5" gives 1234, four
            // digits, and one decimal. If either limit is exceeded, the last typed character is
            // dropped; with two decimals allowed, "3,456" becomes "3,45".
            long localAmountWholeValue = (long)LocaleFormatter.getInstance().localAmountDoubleValue(inputAmount);
            int wholeNumberLength = Long.toString(localAmountWholeValue).length();
            int decimalLength = 0;
            if (inputAmount.contains(Character.toString(decimalSeparator))) {
                decimalLength = inputAmount.substring(inputAmount.indexOf(decimalSeparator) + 1).length();
            }
            if ((maxInputLength > 0 && wholeNumberLength > maxInputLength) || decimalLength > fractionDigits) {
                inputAmount = inputAmount.substring(0, inputAmount.length() - 1);
            }
        }
    }

    /**
     * Splits the text at the currency symbol. With the symbol in front, the offset starts past it.
     * The offset adds the first digit's index, the length of inputAmount and the grouping
     * separators between the first and last digit. For "1.234 €" with "." as grouping: start 0,
     * inputAmount "1234" and one separator give 5, just after the "4". Empty text gives 0.
     */
    private int getCursorPosition(String text, String currency) {
        if (text.length() == 0) {
            return 0;
        }
        Currency systemCurrency = Currency.getInstance(currency);
        String[] parts = text.split(systemCurrency.getSymbol());
        int result = 0;
        int[] numStartEnd = new int[] { -1, -1 };
        if (parts.length == 1) {
            numStartEnd = getNumberStartEnd(parts[0]);
        } else if (parts.length == 2) {
            numStartEnd = getNumberStartEnd(parts[1]);
            result += systemCurrency.getSymbol().length();
        }
        int countGroupingSeparator = StringUtils.countMatches(
                text.substring(result + numStartEnd[0], result + numStartEnd[1]), Character
                        .toString(LocaleFormatter.getInstance().getGroupingSeparator()));
        result += inputAmount.length() + countGroupingSeparator + numStartEnd[0];
        return result;
    }

    public int getCursorPosition(String text) {
        return getCursorPosition(text, LocaleFormatter.getInstance().getSystemCurrencyCode());
    }

    /**
     * Returns the indexes of the first and last ASCII digit, or {-1, -1} when there are none.
     */
    private int[] getNumberStartEnd(String inputStr) {
        int start = -1;
        int end = -1;
        for (int i = 0; i < inputStr.length(); i++) {
            if (inputStr.charAt(i) >= '0' && inputStr.charAt(i) <= '9') {
                if (start == -1) {
                    start = i;
                    end = i;
                } else {
                    end = i;
                }
            }
        }
        return new int[] { start, end };
    }

    public double getAmount() {
        return LocaleFormatter.getInstance().localAmountDoubleValue(inputAmount);
    }

    /**
     * Uses the system currency code but the given locale and the watcher's fractionDigits.
     */
    public String getFormatedAmount(Locale locale) {
        double amountValue = LocaleFormatter.getInstance().localAmountDoubleValue(inputAmount);
        return LocaleFormatter.getInstance().formatAmount(amountValue,
                LocaleFormatter.getInstance().getSystemCurrencyCode(), locale, fractionDigits);
    }

    public String getInputAmount() {
        return inputAmount;
    }
    
    public int getMaxInputLength() {
        return maxInputLength;
    }

    /**
     * Takes effect only from the next edit; the current inputAmount is not cut.
     */
    public void setMaxInputLength(int maxLength) {
        maxInputLength = maxLength;
    }
}
