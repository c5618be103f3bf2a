/*
 * Labels chart axis values divided by 60 and rounded to whole numbers, blanking values below zero.
 */
package com.dallevan.decom.fp.Trending;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

public class CustomAxisValueFormatter extends ValueFormatter {

    private DecimalFormat mFormat;
    private String mText = "";

    public CustomAxisValueFormatter() {
        mFormat = new DecimalFormat("0");
    }

    @Override
    public String getFormattedValue(float value)
    {
        if((int)value < 0){
            return "";
        }
        return makePretty(value) + mText;
    }

    // Converts the axis value to whole minutes
    private String makePretty(double number) {
        mFormat.format(number);
        // For 150, 150/60 = 2.5 rounds half-up to "3 "; the trailing space separates the appended
        // suffix.
        return String.format("%.0f ",number/60);
    }
}
