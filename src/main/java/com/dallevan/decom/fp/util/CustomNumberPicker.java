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

/**
 * Wraps a NumberPicker in a bottom-aligned dialog. The list comes from a string array or an
 * inclusive integer range, and the chosen entry is copied back into a text view when the dialog
 * closes.
 */
public class CustomNumberPicker {

    final NumberPicker numberPicker;
    final String[] data;
    private Dialog alertDialog;
    private String selectedValue;

    /**
     * Class to load values to the number picker, receives activity and textview.
     *
     * @param activity
     * @param numberPickerTextView
     * @param data
     * @param range
     * @param title
     */
    public CustomNumberPicker(Activity activity, final TextView numberPickerTextView, String[] data, int[] range, String title) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.liveMeasurementsDialogTheme);
        View view = activity.getLayoutInflater().inflate(R.layout.number_picker_container, null, false);
        numberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        TextView titleTextView = (TextView) view.findViewById(R.id.picker_title);

        titleTextView.setText(title);

        // A non-null data array is used as is, and range is then ignored. Otherwise range is
        // inclusive at both ends: {1, 5} gives "1", "2", "3", "4", "5".
        if (data != null) {
            this.data = data;
        } else {
            int count = 0;
            for (int i = range[0]; i <= range[1]; i++) {
                count++;
            }
            int element = range[0];
            this.data = new String[count];
            for (int i = 0; i < count; i++, element++) {
                this.data[i] = String.valueOf(element);
            }
        }

        // Blocks focus on the picker's inner edit field, so values can only be scrolled, not
        // typed.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Indices 0..length-1 map one-to-one onto the entries, so the picker value is always an
        // index into data.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(this.data.length - 1);
        numberPicker.setDisplayedValues(this.data);

        builder.setView(view);

        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (numberPickerTextView != null) {
                    // When the dialog opens, the text view must hold an integer. The round trip
                    // through Integer drops leading zeros, so "07" matches the entry "7".
                    String selectedVal = String.valueOf(Integer.valueOf(numberPickerTextView.getText().toString()));
                    numberPicker.setValue(Arrays.asList(CustomNumberPicker.this.data).indexOf(selectedVal));
                }
            }
        });
        // Every dismissal writes the current entry back, including a touch outside the dialog.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                if (numberPickerTextView != null) {
                    numberPickerTextView.setText(Arrays.asList(CustomNumberPicker.this.data).get(numberPicker.getValue()));
                }
            }
        });
        // The window exists only after create(), so gravity is set here rather than on the
        // builder.
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * function to get the selected value of the number picker
     *
     * @return the selected value of the number picker
     */
    public String getSelectedValue() {
        return Arrays.asList(data).get(numberPicker.getValue());
    }

    /**
     * function to set the value to the number picker element
     *
     * @param selectedValue
     */
    public void setSelectedValue(String selectedValue) {
        // The value must match an entry exactly, with no trimming or number parsing.
        numberPicker.setValue(Arrays.asList(data).indexOf(selectedValue));
    }

    /**
     * function to show the dialog
     */
    public void show() {
        this.alertDialog.show();
    }

    /**
     * function to get the alertDialog element
     *
     * @return the info of the alertDialog
     */
    public Dialog getAlertDialog() {
        return this.alertDialog;
    }
}
