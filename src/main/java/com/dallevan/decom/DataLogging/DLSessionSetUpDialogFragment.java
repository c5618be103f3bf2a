/*
 * Collects the settings for a new logging session in a non-cancelable dialog: start time, duration
 * in days, hours and minutes, and a sampling interval. Each text field opens a picker that writes
 * its choice back into that field. Continue copies the values into the DataLogging object owned by
 * initialDLFragment and opens DLSessionToolsDialogFragment with references to both dialogs.
 * initialDLFragment must be set before the dialog is shown, because onCreateDialog reads its
 * default interval.
 */
package com.dallevan.decom.DataLogging;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;
import com.dallevan.decom.util.CustomNumberPicker;
import com.dallevan.decom.util.CustomTimePicker;

public class DLSessionSetUpDialogFragment extends DialogFragment {

    String LOG_TAG = "DataSessionDialogF LOG -- ";

    // CLASS VARIABLES
    public static final int MAX_DURATION = 7;

    //region Variables
    MeasurementsViewActivity activity;
    TextView btnContinue;
    ImageView btnBack;

    TextView txtStartTime;
    TextView txtDurationDays;
    TextView txtDurationHours;
    TextView txtDurationMinutes;
    TextView txtIntervalMinutes;

    /**
     * Back-reference set by the caller before show; it holds the shared DataLogging object that
     * this screen fills in.
     */
    public DLInitialDialogFragment initialDLFragment;
    private Context context;
    /**
     * Interval choices from the last time the interval picker was opened, computed from the
     * duration at that moment.
     */
    String[] customData;

    //endregion

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.data_logging_new_session_pop_up, null, false);
        dialogBuilder.setCancelable(false);
        setCancelable(false);

        activity = (MeasurementsViewActivity) getActivity();
        context = getActivity();
        btnContinue = (TextView) dialogLayout.findViewById(R.id.data_logging_btn_continue);
        btnBack = (ImageView) dialogLayout.findViewById(R.id.data_logging_session_back);
        txtStartTime = (TextView) dialogLayout.findViewById(R.id.data_logging_txt_start_time);
        txtDurationDays = (TextView) dialogLayout.findViewById(R.id.ds_txt_duration_days);
        txtDurationHours = (TextView) dialogLayout.findViewById(R.id.ds_txt_duration_hours);
        txtDurationMinutes = (TextView) dialogLayout.findViewById(R.id.ds_txt_duration_minutes);
        txtIntervalMinutes = (TextView) dialogLayout.findViewById(R.id.ds_txt_interval_minutes);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLSessionToolsDialogFragment dataSessionSetUp = new DLSessionToolsDialogFragment();
                if (!dataSessionSetUp.isAdded()) {
                    // Writes every setting before showing the next dialog. The duration is stored
                    // as the combined total from the three fields, the interval text is converted
                    // to seconds, and process 0 marks a new session.
                    initialDLFragment.objDataLogging.setStartTime(txtStartTime.getText().toString());
                    initialDLFragment.objDataLogging.setDuration(getTotalDuration());
                    initialDLFragment.objDataLogging.setInterval(DataLogging.getIntervalInSeconds(txtIntervalMinutes.getText().toString()));
                    initialDLFragment.objDataLogging.setDLProcess(0);
                    dataSessionSetUp.initialDLFragment = initialDLFragment;
                    dataSessionSetUp.setupValuesDLFragment = DLSessionSetUpDialogFragment.this;
                    dataSessionSetUp.show(((FragmentActivity) context).getSupportFragmentManager(), "dataSessionSetUpScreen");
                }
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        txtStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               CustomTimePicker customTimePicker = new CustomTimePicker(getActivity(), (TextView) v, getResources().getString(R.string.data_logging_start_time));
               customTimePicker.show();
            }
        });
        txtDurationDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String durationTitle = getResources().getString(R.string.data_session_duration_days);
                // The day picker gets the pair 0 and MAX_DURATION - 1, which is 6. With hours up
                // to 23 and minutes up to 59, the longest duration is 6 days 23 hours 59 minutes,
                // just under the 7-day limit.
                CustomNumberPicker customNumberPicker = new CustomNumberPicker(getActivity(), (TextView) v, null, new int[] {0, MAX_DURATION - 1}, durationTitle);
                customNumberPicker.show();
            }
        });
        txtDurationHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String durationTitle = getResources().getString(R.string.data_session_duration_hours);
                CustomNumberPicker customNumberPicker = new CustomNumberPicker(getActivity(), (TextView) v, null, new int[] {0, 23}, durationTitle);
                customNumberPicker.show();
            }
        });
        txtDurationMinutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String durationTitle = getResources().getString(R.string.data_session_duration_minutes);
                CustomNumberPicker customNumberPicker = new CustomNumberPicker(getActivity(), (TextView) v, null, new int[] {0, 59}, durationTitle);
                customNumberPicker.show();
            }
        });
        // Watches all three duration fields, so any picker change re-checks whether the chosen
        // interval still fits the duration.
        addOnChangeListener(txtDurationDays);
        addOnChangeListener(txtDurationHours);
        addOnChangeListener(txtDurationMinutes);
        txtIntervalMinutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The interval choices depend on the current total duration, so they are rebuilt
                // each time the picker opens, not once at creation.
                customData = initialDLFragment.objDataLogging.getIntervalRange(getTotalDuration());
                String durationTitle = getResources().getString(R.string.data_session_interval_minutes);
                CustomNumberPicker customNumberPicker = new CustomNumberPicker(getActivity(), (TextView) v, customData, null, durationTitle);
                customNumberPicker.show();
            }
        });
        // Starts the interval at the default from DataLogging, which needs initialDLFragment
        // already assigned.
        txtIntervalMinutes.setText(initialDLFragment.objDataLogging.getDefaultInterval());
        if(dialogLayout.getParent() !=null){
            ((ViewGroup)dialogLayout.getParent()).removeView(dialogLayout);
        }
        dialogBuilder.setView(dialogLayout);

        return dialogBuilder.create();
    }

    //Adds OnChange Listener
    public void addOnChangeListener(TextView txt){
        txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once the total duration reaches 2880 (two days, counted in minutes), an interval
                // of 1 is replaced with the default interval. Other intervals are left as they
                // are.
                if ((getTotalDuration() >= 2880) && (Integer.valueOf(txtIntervalMinutes.getText().toString()) == 1)) {
                    txtIntervalMinutes.setText(initialDLFragment.objDataLogging.getDefaultInterval());
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    //Get Total Duration
    public int getTotalDuration() {
        // Combines the three duration fields through DataLogging.getDurationInMinutes. This value
        // feeds the continue button, the interval range and the 2880 check.
        return DataLogging.getDurationInMinutes(txtDurationDays.getText().toString(), txtDurationHours.getText().toString(), txtDurationMinutes.getText().toString());
    }

}
