package com.dallevan.decom.fp.FPD;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FPUtils {
    /**
     * An empty format returns the plain Java string of the value, without rounding.
     */
    public static String formatDecimals(double d, String format, RoundingMode roundingMode) {

        if (format.isEmpty())
            return String.valueOf(d);

        // US symbols always give '.' as the separator, which the negative-zero checks rely on.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat(format, symbols);
        df.setRoundingMode(roundingMode);

        return df.format(d);
    }

    public static String formatDecimals(double d, String format) {

        // Example: -0.0004 with "0.000" rounds HALF_UP to "-0.000", which becomes "0.000".
        String formatted = formatDecimals(d, format, RoundingMode.HALF_UP);

        // Formatting may leave a negative sign for values very close to zero (e.g. -0.001).
        formatted = validateNegativeZero(formatted);

        return formatted;
    }

    /**
     * Only these four exact strings lose their sign; "-0.0000" is returned unchanged.
     */
    public static String validateNegativeZero(String formatted) {

        // Check values very close to zero (e.g. -0.001, -0.0001, etc.), formatting can cause
        // the negative sign to remain in these cases, when it should be removed (e.g. 0.000).
        if (formatted.equals("-0") ||
                formatted.equals("-0.0") ||
                formatted.equals("-0.00") ||
                formatted.equals("-0.000")) {

            formatted = formatted.replace("-", "");
        }

        return formatted;
    }
}
