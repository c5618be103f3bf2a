package com.dallevan.decom.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * This class provides helper functions for the entire application
 *
 */
public class Util {

    /**
     * Check if a string value is a number (optional sign and decimal part)
     *
     * @param num
     * @return
     */
    public static boolean isNumeric(String num) {
        // Needs at least one digit after an optional point: "5", "-.5" and "+3.14" match; "5.", ""
        // and exponents do not.
        return (num != null && num.matches("[-+]?\\d*\\.?\\d+"));
    }

    /**
     * Check if a string value can be parsed as a number in the default locale
     *
     * @param num
     * @return
     */
    public static boolean isValueNumeric(String num) {
        try {
            if(num==null) {
                return false;
            }

            // Locale dependent, e.g. "1,5" parses in a comma-decimal locale. NumberFormat.parse
            // accepts a leading numeric prefix, so "12abc" also counts; only text that does not
            // start with a number fails.
            NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
            Number number = formatter.parse(num);
            double d = number.doubleValue();

        } catch (ParseException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Convert DP values to PX values
     *
     * @param context
     * @param dpValue - int
     * @return
     */
    public static int convertDpToPx (Context context, int dpValue) {
        Resources r = context.getResources();
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3dp at density 1.5 gives
        // 4.5 + 0.5 = 5.
        return (int) (dpValue * r.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Return the date formatted as
     *
     * "yyMMddHHmmss"
     * @param date
     * @return
     */
    public static String getFormattedTime(Date date) {
        java.text.SimpleDateFormat sdf = null;
        // A fixed-width, 24-hour clock in the default time zone, so values within one century sort
        // as text in time order.
        sdf = new SimpleDateFormat("yyMMddHHmmss");
        String time = sdf.format(date);
        return time;
    }

    /**
     * Logs the bytes as hex values
     *
     * @param val
     * @param tag
     */
    public static void printBytes(byte[] val, String tag) {
        String msg = "";
        for(int i = 0; i < val.length; i++) {
            // Each byte is shown as two uppercase hex digits; %X on a Byte uses the unsigned
            // value, so -1 prints FF.
            msg += "[" + i + "]= " + String.format("%02X", (Byte) val[i]) + "  ";
        }
        Log.d("print: " + tag, msg);
    }

    /**
     * Logs the array contents
     *
     * @param val
     * @param tag
     */
    public static void printString(String[] val, String tag) {
        String msg = "";
        for(int i = 0; i < val.length; i++) {
            msg += "[" + i + "]= " + val[i] + "  ";
        }
        Log.d("print: " + tag, msg);
    }

    public static Uri loadImage(SimpleDraweeView gifview, int image_id) {
        Uri uri =
                new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(image_id))
                        .build();
        // A "res" scheme URI with the resource id as its path makes the view load from app
        // resources.
        gifview.setImageURI(uri);
        return uri;
    }


    public static String implode(String[] keys, String glue) {
        // A null or empty array gives null, not an empty string.
        if (keys == null || keys.length == 0) {
            return null;
        }

        //string output

        StringBuilder outPut = new StringBuilder();

        //loop the array and add them to the string output
        String currentGlue = "";
        for (String key : keys) {
            outPut.append(currentGlue);
            outPut.append(key);
            // Glue goes only between keys, e.g. {"a","b","c"} with "," gives "a,b,c".
            currentGlue = glue;
        }
        return outPut.toString();
    }


    public static String addDegreeSymbolToUnit(String unit) {

        // Prefixes the unit, e.g. "C" becomes "°C".
        String degreeSymbol = "\u00B0";

        return degreeSymbol + unit;
    }

    /**
     * Natural-order string comparator
     */
    public static Comparator<String> comparator = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            int ia = 0, ib = 0;
            int nza = 0, nzb = 0;
            char ca, cb;
            int result;

            while (true) {
                // only count the number of zeroes leading the last number compared
                nza = nzb = 0;

                ca = charAt(a, ia);
                cb = charAt(b, ib);

                // skip over leading spaces or zeros
                while (Character.isSpaceChar(ca) || ca == '0') {
                    if (ca == '0') {
                        nza++;
                    } else {
                        // only count consecutive zeroes
                        nza = 0;
                    }

                    ca = charAt(a, ++ia);
                }

                while (Character.isSpaceChar(cb) || cb == '0') {
                    if (cb == '0') {
                        nzb++;
                    } else {
                        // only count consecutive zeroes
                        nzb = 0;
                    }

                    cb = charAt(b, ++ib);
                }

                // process run of digits
                if (Character.isDigit(ca) && Character.isDigit(cb)) {
                    // Compares the digit runs from here onward; only a nonzero result decides the
                    // order.
                    if ((result = compareRight(a.substring(ia), b.substring(ib))) != 0) {
                        return result;
                    }
                }

                // charAt returns char 0 past the end, so both at 0 means both strings are used up.
                if (ca == 0 && cb == 0) {
                    // The strings compare the same.
                    return nza - nzb;
                }

                if (ca < cb) {
                    return -1;
                } else if (ca > cb) {
                    return +1;
                }

                // Characters are equal, so both strings step forward together.
                ++ia;
                ++ib;
            }
        }


        int compareRight(String a, String b) {
            int bias = 0;
            int ia = 0;
            int ib = 0;
            char ca, cb;

            // The longest run of digits wins.  That aside, the greatest
            // value wins, but we can't know that it will until we've scanned
            // both numbers to know that they have the same magnitude, so we
            // remember it in BIAS.
            while (true) {
                ca = charAt(a, ia);
                cb = charAt(b, ib);

                // The longer digit run wins, e.g. "123" beats "45"; for equal lengths the first
                // differing digit, held in bias, decides, e.g. "42" before "47".
                if (!Character.isDigit(ca) && !Character.isDigit(cb)) {
                    return bias;
                } else if (!Character.isDigit(ca)) {
                    return -1;
                } else if (!Character.isDigit(cb)) {
                    return +1;
                } else if (ca == 0 && cb == 0) {
                    return bias;
                } else if (bias == 0) {
                    if (ca < cb) {
                        bias = -1;
                    } else if (ca > cb) {
                        bias = +1;
                    }
                }

                ++ia;
                ++ib;
            }
        }

        char charAt(String str, int i) {
            if(i >= str.length()) {
                return (char) 0;
            } else {
                return str.charAt(i);
            }
        }
    };

}
