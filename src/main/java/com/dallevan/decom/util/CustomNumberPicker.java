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

/**
 * Dialog wrapping an android.widget.NumberPicker that writes the picked value into a TextView
 */

public class CustomNumberPicker {

    /**
     * Set in the constructor; show and getAlertDialog rely on it being there.
     */
    Dialog alertDialog;

    public Dialog getAlertDialog() {
        return alertDialog;
    }

    /**
     *
     * @param mActivity activity used to build the dialog
     * @param textView view holding the current value and receiving the picked one
     * @param values values to display, or null to build them from range
     * @param range initial and final values (inclusive), used when values is null
     * @param title dialog title
     */
    public CustomNumberPicker(Activity mActivity, final TextView textView, String[] values, int[] range, String title) {

        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity, R.style.liveMeasurementsDialogTheme);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.number_picker_container, null, false);

        final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.number_picker);

        TextView picker_title = (TextView) dialogView.findViewById(R.id.picker_title);
        picker_title.setText(title);

        // Used for initial and final values of range
        if (values == null) {
            // Counts range[1] - range[0] + 1 entries, e.g. {1,12} gives "1".."12", twelve entries;
            // range[0] above range[1] gives an empty array.
            int initial = range[0];
            int final_ = range[1];
            int count = 0;
            while (initial <= final_) {
                count++;
                initial++;
            }
            int counter = range[0];
            String[] tempArray = new String[count];
            for (int i = 0; i < tempArray.length; ++i) {
                tempArray[i] = String.valueOf(counter++);
            }
            values = tempArray;
        }

        // Keeps the picker's text field from taking focus, so a value can only be chosen from the
        // displayed list.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The picker value is an index into values, not the number shown.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(values.length-1);
        numberPicker.setDisplayedValues(values);

        adb.setView(dialogView);
        alertDialog = adb.create();
        alertDialog.setCanceledOnTouchOutside(true);

        // A final copy so the listeners can capture the array, whether passed in or built from
        // range.
        final String[] data = values;

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The TextView text must parse as an integer. The round trip drops leading zeros
                // and a '+', e.g. "07" becomes "7", to match the entries. indexOf gives -1 when
                // nothing matches.
                int value = Integer.valueOf(textView.getText().toString());
                String sValue_preFix = String.valueOf(value);
                numberPicker.setValue(Arrays.asList(data).indexOf(sValue_preFix));
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal, including a touch outside, writes the current entry back to the
                // TextView.
                String value = Arrays.asList(data).get(numberPicker.getValue());
                textView.setText(value);
            }
        });

        // show the dialog at the bottom of the screen
        Window window = alertDialog.getWindow();
        // Gravity is set on the window before show, so the dialog opens at the bottom.
        window.setGravity(Gravity.BOTTOM);
    }

    public void show() {
        alertDialog.show();
    }
}
