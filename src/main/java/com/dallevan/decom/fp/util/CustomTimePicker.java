/*
 * Builds a dialog anchored to the bottom of the screen with four wheel pickers: a single "Today"
 * entry, hours 1–12, minutes 0–59 and AM/PM. The dialog is bound to a text view that holds a time
 * such as "3:05 PM". When the dialog is shown, it reads that text to preset the wheels, and uses
 * the current clock time instead when the text is "00:00 AM". When the dialog is dismissed, it
 * writes the chosen wheels back to the same text view. Each wheel's value is an index into its
 * displayed-values array, so every preset and every read goes through that array.
 */
package com.dallevan.decom.fp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dallevan.decom.fp.R;

import java.util.Arrays;
import java.util.Calendar;

public class CustomTimePicker {

    /**
     * Created once in the constructor; show() and getAlertDialog() both use this same instance.
     */
    Dialog alertDialog;

    public CustomTimePicker(Activity activity, final TextView editText, String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.liveMeasurementsDialogTheme);
        View view = activity.getLayoutInflater().inflate(R.layout.time_picker_container, null, false);
        TextView titleTextView = (TextView) view.findViewById(R.id.picker_title);
        final NumberPicker dayNumberPicker = view.findViewById(R.id.picker_day);
        final NumberPicker hoursNumberPicker = view.findViewById(R.id.picker_hours);
        final NumberPicker minutesNumberPicker = view.findViewById(R.id.picker_minutes);
        final NumberPicker amPmNumberPicker = view.findViewById(R.id.picker_am_pm);

        String[] todayData = {"Today"};
        loadPicker(dayNumberPicker, todayData, null);
        // loadPicker takes its count from the second element, so this yields twelve entries, "1"
        // through "12".
        int[] hoursRange = {1, 12};
        loadPicker(hoursNumberPicker, null, hoursRange);
        // Sixty entries starting at 0, so "0" through "59", all without leading zeros.
        int[] minutesRange = {0, 60};
        loadPicker(minutesNumberPicker, null, minutesRange);
        String[] amPmData = {"AM", "PM"};
        loadPicker(amPmNumberPicker, amPmData, null);
        titleTextView.setText(title);
        builder.setView(view);


        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                String hoursValue;
                String minutesValue;
                String AmPmValue;
                // "00:00 AM" is treated as an unset time, so the wheels start at the current hour,
                // minute and half of the day.
                if (editText.getText().toString().equals("00:00 AM")) {
                    Calendar now = Calendar.getInstance();
                    hoursValue = String.valueOf(now.get(Calendar.HOUR));
                    minutesValue = String.valueOf(now.get(Calendar.MINUTE));
                    AmPmValue = now.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
                } else {
                    // Expects the form "h:mm AM": "3:05 PM" splits into "3" and "05 PM", and the
                    // second part then splits into "05" and "PM".
                    String[] timePicker = editText.getText().toString().split(":");
                    hoursValue = timePicker[0];
                    String[] minAmPm = timePicker[1].split(" ");
                    // Converting through Integer drops the leading zero, turning "05" into "5" so
                    // it matches the minute wheel's label. Hours get no such conversion and must
                    // already match "1"–"12" exactly.
                    minutesValue = String.valueOf(Integer.valueOf(minAmPm[0]));
                    AmPmValue = minAmPm[1];
                }
                // indexOf maps each text value back to a wheel position, because setValue takes an
                // index rather than a label.
                hoursNumberPicker.setValue(Arrays.asList(hoursNumberPicker.getDisplayedValues()).indexOf(hoursValue));
                minutesNumberPicker.setValue(Arrays.asList(minutesNumberPicker.getDisplayedValues()).indexOf(minutesValue));
                amPmNumberPicker.setValue(Arrays.asList(amPmNumberPicker.getDisplayedValues()).indexOf(AmPmValue));

            }
        });

        // Runs on every dismissal, including a tap outside the dialog, so the current wheel
        // positions are written back each time.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                String displayHoursValue = Arrays.asList(hoursNumberPicker.getDisplayedValues()).get(hoursNumberPicker.getValue());
                String displayMinutesValue = Arrays.asList(minutesNumberPicker.getDisplayedValues()).get(minutesNumberPicker.getValue());
                String displayAmPmValue = Arrays.asList(amPmNumberPicker.getDisplayedValues()).get(amPmNumberPicker.getValue());
                // Padding turns five minutes past three into "3:05 PM" rather than "3:5 PM", which
                // keeps the text in the form the show listener splits.
                displayMinutesValue = addZeros(displayMinutesValue);

                String displayTime = String.format("%s:%s %s", displayHoursValue, displayMinutesValue, displayAmPmValue);
                editText.setText(displayTime);
            }
        });

        alertDialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    public void show() {
        alertDialog.show();
    }

    /**
     * Prefixes one zero to any string shorter than two characters: "5" becomes "05", while "12" is
     * returned unchanged.
     */
    public String addZeros(String minutes) {
        if (minutes.length() < 2)
            return "0".concat(minutes);
        else
            return minutes;
    }

    /**
     * Fills the picker from data when it is given, otherwise from range, so at least one of the
     * two must be non-null.
     */
    public void loadPicker(NumberPicker numberPicker, String[] data, int[] range) {

        if (data == null) {

            // range[1] values counting up from range[0]
            data = new String[range[1]];
            int element = range[0];
            for (int i = 0; i < range[1]; i++, element++) {
                data[i] = String.valueOf(element);
            }
        }

        // Blocking descendant focus keeps the picker's inner editable field from taking focus and
        // bringing up the keyboard.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // With the minimum at 0 and the maximum at length minus one, each position indexes one
        // entry of data, and setDisplayedValues shows that entry in place of the number.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(data.length - 1);
        numberPicker.setDisplayedValues(data);

    }

    public Dialog getAlertDialog() {
        return alertDialog;
    }
}
