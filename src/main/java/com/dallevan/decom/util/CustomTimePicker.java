/*
 * Shows a bottom-anchored dialog with day, hour, minute and AM/PM wheels that reads and writes a
 * time in a TextView. When the dialog is shown, it parses the TextView text, or uses the current
 * clock time if the text is "00:00 AM", and moves each wheel to the matching label. When the
 * dialog is dismissed, it reads the selected labels back and writes them in the "h:mm AM" form
 * that it parses on the next show. loadPicker makes each wheel's value an index into its displayed
 * labels, and both listeners rely on that.
 */
package com.dallevan.decom.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dallevan.decom.R;

import java.util.Arrays;
import java.util.Calendar;

public class CustomTimePicker {

    /**
     * Built once in the constructor; show and getAlertDialog both use this same instance.
     */
    Dialog alertDialog;

    public Dialog getAlertDialog() {
        return alertDialog;
    }

    public CustomTimePicker(Activity mActivity, final TextView textView, String title) {

        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity, R.style.liveMeasurementsDialogTheme);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.time_picker_container, null, false);

        TextView picker_title = (TextView) dialogView.findViewById(R.id.picker_title);
        final NumberPicker pickerDay = (NumberPicker) dialogView.findViewById(R.id.picker_day);
        final NumberPicker pickerHours = (NumberPicker) dialogView.findViewById(R.id.picker_hours);
        final NumberPicker pickerMinutes = (NumberPicker) dialogView.findViewById(R.id.picker_minutes);
        final NumberPicker pickerAmPm = (NumberPicker) dialogView.findViewById(R.id.picker_am_pm);

        // The day wheel only ever holds "Today", and neither listener reads it, so the written
        // time carries no day.
        String[] initialValue = {"Today"};
        loadPicker(pickerDay, initialValue, null);
        // The range path creates range[1] labels counting up from range[0]: {1,12} gives "1" to
        // "12", and {0,60} gives "0" to "59".
        loadPicker(pickerHours, null, new int[]{1,12});
        loadPicker(pickerMinutes, null, new int[]{0,60});
        loadPicker(pickerAmPm, new String[]{"AM", "PM"}, null);

        picker_title.setText(title);

        adb.setView(dialogView);
        alertDialog = adb.create();
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                String hour;
                String minute;
                String timeIndicator;

                String value = textView.getText().toString();

                // "00:00 AM" counts as unset, so the wheels start at the current time; at 14:07
                // this yields hour "2", minute "7" and "PM".
                if (value.equals("00:00 AM")) {
                    Calendar date = Calendar.getInstance();
                    // Calendar.HOUR is 0 at twelve o'clock, the picker shows 12
                    int currentHour = date.get(Calendar.HOUR);
                    hour = String.valueOf(currentHour == 0 ? 12 : currentHour);
                    minute = String.valueOf(date.get(Calendar.MINUTE));
                    int indicator = date.get(Calendar.AM_PM);
                    timeIndicator = "AM";
                    if (indicator == 1) {
                        timeIndicator = "PM";
                    }
                } else {
                    value = textView.getText().toString();
                    // Expects the "h:mm AM" form that onDismiss writes. For "7:05 PM" it yields
                    // "7", then "5" (Integer.valueOf drops the leading zero so the value matches
                    // the unpadded minute labels), then "PM".
                    String[] timeParts = value.split(":");
                    hour = timeParts[0];
                    String[] minuteParts = timeParts[1].split(" ");
                    minute = String.valueOf(Integer.valueOf(minuteParts[0]));
                    timeIndicator = minuteParts[1];
                }

                // setValue takes an index, so each string is looked up in that wheel's labels;
                // indexOf returns -1 for a string with no matching label.
                pickerHours.setValue(Arrays.asList(pickerHours.getDisplayedValues()).indexOf(hour));
                pickerMinutes.setValue(Arrays.asList(pickerMinutes.getDisplayedValues()).indexOf(minute));
                pickerAmPm.setValue(Arrays.asList(pickerAmPm.getDisplayedValues()).indexOf(timeIndicator));
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String hours = (String) Arrays.asList(pickerHours.getDisplayedValues()).get(pickerHours.getValue());
                String minutes = (String) Arrays.asList(pickerMinutes.getDisplayedValues()).get(pickerMinutes.getValue());
                String amPm = (String) Arrays.asList(pickerAmPm.getDisplayedValues()).get(pickerAmPm.getValue());

                // Only the minutes are padded: "7", "5", "PM" becomes "7:05 PM", which the next
                // onShow can split on ":" and " ".
                textView.setText(String.format("%s:%s %s", hours, addZeros(minutes), amPm));
            }
        });

        // show the dialog at the bottom of the screen
        Window window = alertDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
    }

    public void show() {
        alertDialog.show();
    }

    public String addZeros(String value) {
        String result;

        // Pads one-character strings with a single "0", so "5" becomes "05" while "12" is
        // unchanged; an empty string becomes "0".
        if (value.length() < 2) {
            result = "0" + value;
        } else {
            result = value;
        }
        return result;
    }

    /**
     * Both branches set the range to 0 through length-1, so a wheel's value is an index into its
     * labels. Blocking descendant focus keeps the wheel's inner text field from taking focus, so
     * values can only be chosen by scrolling.
     */
    public void loadPicker (NumberPicker picker, String[] values, int[] range) {
        if (values != null) {
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            picker.setMinValue(0);
            picker.setMaxValue(values.length-1);
            picker.setDisplayedValues(values);
        } else {
            values = new String[range[1]];
            int counter = range[0];
            for (int i = 0; i < range[1]; ++i) {
                values[i] = String.valueOf(counter++);
            }
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            picker.setMinValue(0);
            picker.setMaxValue(values.length-1);
            picker.setDisplayedValues(values);
        }
    }
}
