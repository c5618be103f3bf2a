package com.dallevan.decom.fp.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.snackbar.Snackbar;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 *  static functions
 *
 */

public class Util {

    // compare function, comparing by number
    public static Comparator<String> comparator = new Comparator<String>() {

        @Override
        public int compare(String a, String b) {

            int ia = 0, ib = 0;
            int nza = 0, nzb = 0;
            char ca, cb;
            int result;

            // compare two strings
            while (true) {
                nza = nzb = 0;

                ca = charAt(a, ia);
                cb = charAt(b, ib);

                // ignore left
                while (Character.isSpaceChar(ca) || ca == '0') {
                    if (ca == '0') {
                        nza++;
                    } else {
                        // Only count consecutive zeroes.
                        nza = 0;
                    }

                    ca = charAt(a, ++ia);
                }

                while (Character.isSpaceChar(cb) || cb == '0') {
                    if (cb == '0') {
                        nzb++;
                    } else {
                        // Only count consecutive zeroes.
                        nzb = 0;
                    }

                    cb = charAt(b, ++ib);
                }

                // Process run of digits.
                if (Character.isDigit(ca) && Character.isDigit(cb)) {
                    // Equal digit runs return 0, and the outer loop then walks through them one
                    // character at a time.
                    if ((result = compareRight(a.substring(ia), b.substring(ib))) != 0) {
                        return result;
                    }
                }

                // charAt returns 0 past the end, so both strings have ended. As a tie-break, more
                // leading zeros sorts later: "a1" comes before "a01".
                if (ca == 0 && cb == 0) {

                    // The strings compare the same.
                    return nza - nzb;
                }

                if (ca < cb) {
                    return -1;
                } else if (ca > cb) {
                    return +1;
                }

                ++ia;
                ++ib;
            }
        }

        // A longer digit run is larger whatever its digits: "9" against "10" returns -1. At equal
        // length, the first differing digit, kept in bias, decides.
        int compareRight(String a, String b) {
            int bias = 0;
            int ia = 0;
            int ib = 0;

            // The longest run of digits wins.
            // That aside, the greatest value wins,
            // but we can't know that it will until we've scanned both numbers to know that they have the same magnitude,
            // so we remember it in BIAS.
            for (; ; ia++, ib++) {
                char ca = charAt(a, ia);
                char cb = charAt(b, ib);

                if (!Character.isDigit(ca)
                        && !Character.isDigit(cb)) {
                    return bias;
                } else if (!Character.isDigit(ca)) {
                    return -1;
                } else if (!Character.isDigit(cb)) {
                    return +1;
                } else if (ca == 0 && cb == 0) {
                    return bias;
                }

                if (bias == 0) {
                    if (ca < cb) {
                        bias = -1;
                    } else if (ca > cb) {
                        bias = +1;
                    }
                }
            }
        }

        // Uses 0 as an end-of-string marker, so a real '\0' in the input also reads as the end.
        char charAt(String s, int i) {
            if (i >= s.length()) {
                return 0;
            } else {
                return s.charAt(i);
            }
        }
    };

    /**
     * check if value is numeric
     *
     * @param value to validate
     * @return Return true if value is numeric
     */
    public static boolean isNumeric(String value) {
        // Needs at least one digit at the end: ".5" and "-3" pass, "5." and "" fail.
        return value != null && value.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * check if value is numeric
     *
     * @param value to validate numeric
     * @return Return true if value is numeric parsing according with the default locale
     */
    public static boolean isValueNumeric(String value) {

        if (value == null) {
            return false;
        }

        try {
            // Uses the default locale's separators. Parsing stops at the first character it cannot
            // read, so "12abc" counts as numeric.
            NumberFormat.getInstance(Locale.getDefault()).parse(value).doubleValue();
        } catch (ParseException nfe) {
            return false;
        }
        return true;
    }

    /**
     * convert value in dp to px
     *
     * @param context
     * @param dp      value to convert to px
     * @return value in px
     */
    public static int convertDpToPx(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, which becomes
        // 26.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * get formatted date time
     *
     * @param date to format
     * @return formatted date time string
     */
    public static String getFormattedTime(Date date) {
        // Two-digit year and 24-hour clock in the default time zone. The 12 digits sort in time
        // order within a century.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        return sdf.format(date);
    }

    /**
     * print byte array value to console
     *
     * @param bytes byte array content
     * @param flag  description
     */
    public static void printBytes(byte[] bytes, String flag) {
        String str = "";
        for (int i = 0; i < bytes.length; i++) {
            // For a byte argument, %02X prints two unsigned hex digits, so -1 appears as "FF".
            str += "[" + i + "]= " + String.format("%02X", bytes[i]) + "  ";
        }

        Log.d("print: " + flag, str);
    }

    /**
     * print String value to console
     *
     * @param strings
     * @param flag
     */
    public static void printString(String[] strings, String flag) {
        String str = "";
        for (int i = 0; i < strings.length; i++) {
            str += "[" + i + "]= " + strings[i] + "  ";
        }

        Log.d("print: " + flag, str);
    }

    /**
     * @param view  where the load image is going to take place
     * @param image resource id image to load
     * @return uri of the loaded resource
     */
    public static Uri loadImage(SimpleDraweeView view, int image) {
        Uri uri = new Uri.Builder()
                .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                .path(String.valueOf(image))
                .build();
        view.setImageURI(uri);
        return uri;
    }

    /**
     * @param strArray  array of String wants to join
     * @param delimiter is the char constant to join
     * @return join strings joined separated by delimiter
     */
    public static String implode(String[] strArray, String delimiter) {
        // Returns null, not an empty string, for a null or empty array.
        String join = null;
        if (strArray != null && strArray.length != 0) {
            StringBuilder out = new StringBuilder();
            String sep = "";
            for (String s : strArray) {
                // The delimiter goes only between elements, never before the first or after the
                // last.
                out.append(sep).append(s);
                sep = delimiter;
            }
            join = out.toString();
        }
        return join;
    }

    public static String addDegreeSymbolToUnit(String unit) {
        return "°" + unit;
    }

    public static int getDeviceType(MeasurementsViewActivity activity) {

        // Compute screen size
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Physical size in inches: pixels divided by dots per inch. A 1080x1920 screen at 420 dpi
        // is about 5.2 inches diagonally, giving 1.
        float screenWidth = dm.widthPixels / dm.xdpi;
        float screenHeight = dm.heightPixels / dm.ydpi;
        double size = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);

        // Tablet devices have 7 inches or more.
        return size >= 7 ? 2 : 1;
    }

    public static float parseFloatWithDefault(String value, float defaultValue) {
        try {
            // Only unparseable text falls back to the default.
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void showSnackBarMessage(View container, Context context, String message) {

        final Snackbar bar = Snackbar.make(container, message, Snackbar.LENGTH_LONG)
                .setBackgroundTint(context.getResources().getColor(R.color.black))
                .setTextColor(context.getResources().getColor(R.color.white));

        TextView textView = (TextView) bar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-BoldItalic.ttf"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        bar.getView().setBackground(ContextCompat.getDrawable(context, R.drawable.container_snackbar));
        bar.show();
    }

    public static void closeAnimationAction(View container, Context context, final Dialog dialog) {

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.trans_right_out);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The dialog is dismissed only after the slide-out ends, so the animation is seen
                // before the view goes.
                dialog.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(animation);
    }

    public static String formattedChronometerValue(long timerValue) {

        // Converts milliseconds to HH:MM:SS, with hours not capped at 24. 3,725,000 ms gives
        // "01:02:05".
        int hours = (int) (timerValue / (1000 * 60 * 60));
        int minutes = (int) (timerValue - (hours * 1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) (timerValue - (hours * 1000 * 60 * 60) - (minutes * 1000 * 60)) / (1000);

        String hoursString = (hours < 10) ? "0" + hours : hours + "";
        String minutesString = (minutes < 10) ? "0" + minutes : minutes + "";
        String secondsString = (seconds < 10) ? "0" + seconds : seconds + "";

        return hoursString + ":" + minutesString + ":" + secondsString;
    }

    public static boolean isOdd(int value) {
        // The low bit also works for negative values: -3 is odd, where -3 % 2 would give -1.
        return (value & 1) != 0;
    }

}
