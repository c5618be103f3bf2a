// Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.ValueFormatter (the library
// isn't served here): turns an axis value into its label; subclasses override getFormattedValue.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class ValueFormatter {
    private final DecimalFormat format = new DecimalFormat("0.##");

    public String getFormattedValue(float value) {
        return format.format(value);
    }
}
