/*
 * Formats chart axis values given in seconds as a whole number of minutes followed by a space and
 * the suffix in mText, which stays empty here.
 */
package com.dallevan.decom.Trending;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

public class CustomAxisValueFormatter extends ValueFormatter {

    private String mText = "";
    private DecimalFormat mFormat;

    public CustomAxisValueFormatter() {
        mFormat = new DecimalFormat("0");
    }

    @Override
    public String getFormattedValue(float value) {
        return makePretty(value) + mText;
    }

    // converts seconds to whole minutes
    private String makePretty(double number) {
        mFormat.format(number);
        // For 150 seconds, 150 / 60 = 2.5, which %.0f rounds to "3 ".
        return String.format("%.0f ", number / 60);
    }
}
