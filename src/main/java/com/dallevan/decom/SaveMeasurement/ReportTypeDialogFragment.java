/*
 * Shows a dialog with the current date and time filled into two string resources, plus two buttons
 * that choose a report type. Either button passes "pre-test" or "post-test" to the host activity's
 * sendToolValuestoWebview and then dismisses the dialog. Pausing also dismisses it. On destroy,
 * holdMeasurements(false) is called on the host, which must be a MeasurementsViewActivity for the
 * cast to work.
 */
package com.dallevan.decom.SaveMeasurement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportTypeDialogFragment extends DialogFragment {
    MeasurementsViewActivity activity;
    private Context context;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.report_type_pop_up, null, false);

        activity = (MeasurementsViewActivity) getActivity();
        context = getActivity();

        TextView dateText = view.findViewById(R.id.txt_date_report_type);
        TextView timeText = view.findViewById(R.id.txt_time_report_type);

        TextView preworkButton = view.findViewById(R.id.btn_prework);
        TextView postworkButton = view.findViewById(R.id.btn_postwork);

        // One Date is used for both labels, so the date and the time come from the same instant.
        Date d = new Date();

        // The month has no leading zero, the day is padded to two digits and the year has four
        // digits.
        String pattern = "M/dd/yyyy";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        String date = simpleDateFormat.format(d.getTime());

        // Only the literal placeholder "00/00/0000" is replaced; if the resource lacks it, the
        // text is shown unchanged.
        dateText.setText(getString(R.string.date_report_type).replace("00/00/0000", date));

        // This is a 12-hour clock without a leading zero plus an AM/PM marker, so 14:05 becomes
        // "2:05 PM" in an English locale.
        pattern = "h:mm aaa";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String strTime = simpleDateFormat.format(d.getTime());

        // As with the date, only the literal "00:00 AM" placeholder is swapped.
        timeText.setText(getString(R.string.time_report_type).replace("00:00 AM", strTime));

        preworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    onSaveTap("pre-test");
            }
        });

        postworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveTap("post-test");
            }
        });


        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        builder.setView(view);

        return builder.create();
    }

    // closes the dialog when the fragment pauses
    @Override
    public void onPause() {
        super.onPause();
        if (getDialog() != null && getDialog().isShowing()) {
            getDialog().dismiss();
        }

    }

    /**
     * Sends first and then dismisses; getDialog() must not be null here, which holds while a
     * button in the shown dialog is being tapped.
     */
    public void onSaveTap(String reportType) {
        activity.sendToolValuestoWebview(reportType);
        getDialog().dismiss();
    }

    @Override
    public void onDestroy() {
        // Runs on every destroy, whether or not a report type was chosen.
        activity.holdMeasurements(false);
        super.onDestroy();
    }
}
