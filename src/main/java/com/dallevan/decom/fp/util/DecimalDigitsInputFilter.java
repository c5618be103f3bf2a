/*
 * Restricts typed text to a decimal number with a limited count of digits before and after the
 * point, with an optional leading minus sign and an exclusive upper bound. Each edit first passes
 * through the digit key listener. The edit is then either rejected by returning "" or accepted,
 * sometimes with a decimal point appended once the integer part is full.
 */
package com.dallevan.decom.fp.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

import java.util.Locale;

public class DecimalDigitsInputFilter extends DigitsKeyListener {

    private String maxValue = "";
    private boolean hasSign = false;
    private int digitsBeforePoint;
    private int digitsAfterPoint;

    public DecimalDigitsInputFilter(int digitsBeforePoint, int digitsAfterPoint) {
        super(false, true);
        this.digitsBeforePoint = digitsBeforePoint;
        this.digitsAfterPoint = digitsAfterPoint;
    }

    public DecimalDigitsInputFilter(int digitsBeforePoint, int digitsAfterPoint, float maxValue, boolean allowNegative) {
        super(allowNegative, true);
        // One extra integer slot is reserved for the minus sign; filter gives it back when the
        // input is non-negative.
        this.digitsBeforePoint = digitsBeforePoint + (allowNegative ? 1 : 0);
        this.digitsAfterPoint = digitsAfterPoint;
        // The US locale forces a "." separator so that Float.parseFloat can read the value back; a
        // maximum of 100 becomes "100.0".
        this.maxValue = String.format(Locale.US, "%.1f", maxValue);
        hasSign = allowNegative;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // A null result means the listener kept the input unchanged; otherwise its reduced result
        // replaces the source.
        CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
        if (filtered != null) {
            source = filtered;
            start = 0;
            end = filtered.length();
        }

        int len = end - start;
        if (len == 0) {
            return source;
        }

        int destLen = dest.length();
        for (int i = 0; i < dstart; i++) {
            if (dest.charAt(i) == '.') {
                // When a point already sits before the cursor, this counts the digits after it
                // plus the new characters. With 2 decimals allowed and "12.3" typed, one more
                // digit gives 4-3+1=2 and is accepted, while a second one is refused.
                return (destLen - (i + 1) + len <= digitsAfterPoint) ? new SpannableStringBuilder(source, start, end) : "";
            }
        }
        for (int i = start; i < end; ++i) {
            if (source.charAt(i) == '.') {
                if ((destLen - dend) + (end - (i + 1)) > digitsAfterPoint) {
                    return "";
                }
                break;
            }
        }
        String inputNumber = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, destLen);
        boolean isPositiveNumber = this.hasSign && (Util.isNumeric(inputNumber) && Float.parseFloat(inputNumber) >= 0);
        // A complete value equal to or above the maximum is refused; partial text such as "-"
        // fails isNumeric, so the bound is not checked for it.
        if (!this.maxValue.isEmpty() && (Util.isNumeric(inputNumber) && Float.parseFloat(inputNumber) >= Float.parseFloat(this.maxValue))) {
            return "";
        }

        int digitsBeforePoint = this.digitsBeforePoint;
        if (isPositiveNumber) {
            digitsBeforePoint--;
        }

        if (dest.length() <= digitsBeforePoint) {
            // With 3 integer digits allowed and "12" already typed, entering "5" becomes "5.", so
            // the field reads "125.".
            if (dest.length() == digitsBeforePoint - 1 && source.toString().indexOf('.') < 0) {
                source = source + ".";
                end++;
            } else if (dest.length() == digitsBeforePoint && !source.equals(".")) {
                return "";
            }
            return new SpannableStringBuilder(source, start, end);
        }
        return new SpannableStringBuilder(source, start, end);
    }
}
