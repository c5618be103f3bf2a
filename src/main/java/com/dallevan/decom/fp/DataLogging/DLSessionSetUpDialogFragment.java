/*
 * Builds the non-cancelable dialog where a data-logging session's start time, duration and
 * sampling interval are chosen, then hands them to the next setup step. Each value sits in a text
 * view; tapping it shows a hidden container with a NumberPicker, and the container's button copies
 * the picked label back into the text view and hides it again. On continue, the texts are written
 * into the DataLogging object owned by initialDLFragment and validated; only when validation
 * yields a message does the dialog stay. Otherwise a DLSessionToolsDialogFragment opens.
 * initialDLFragment must be set before the dialog is created, because onCreateDialog reads it.
 */
package com.dallevan.decom.fp.DataLogging;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.util.Util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DLSessionSetUpDialogFragment extends DialogFragment {

    String LOG_TAG = "DataSessionDialogF LOG -- ";
    LinearLayout numberPickerContainerDays, numberPickerContainerHours, numberPickerContainerMinutes,
            numberPickerContainerInterval, numberPickerContainerTime;
    NumberPicker numberPickerDays, numberPickerHours, numberPickerMinutes, numberPickerInterval, pickerDay, pickerHours, pickerMinutes, pickerAmPm;
    Button btnPickerDays, btnPickerHours, btnPickerMinutes, btnPickerInterval, btnPickerTime;
    Toolbar toolbar;
    TextView btnContinue, txtDurationMinutes, txtDurationHours, txtDurationDays,
            txtIntervalMinutes, tvErrorMsg, txtStartTime;
    View dataSessionView;
    MeasurementsViewActivity activity;
    private Context context;
    /**
     * Interval labels for numberPickerInterval; a picker value is an index into this array. It is
     * filled once at creation from the duration texts as they stand then, and is not rebuilt when
     * the duration changes.
     */
    String[] customData;
    /**
     * Must be assigned by the caller before show(); onCreateDialog, the continue handler and the
     * duration watchers all reach objDataLogging through it.
     */
    public DLInitialDialogFragment initialDLFragment;
    public static final int MAX_DURATION = 7;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.confirmationDialogTheme);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        dataSessionView =inflater.inflate(R.layout.data_logging_new_session, null, false);

        // Both are needed: the builder flag covers the AlertDialog itself, while the fragment flag
        // stops back presses and outside touches from dismissing it, so it closes only through the
        // toolbar or continue.
        builder.setCancelable(false);
        setCancelable(false);

        activity = (MeasurementsViewActivity) getActivity();

        context = getActivity();

        btnContinue = (TextView) dataSessionView.findViewById(R.id.data_logging_btn_continue);
        toolbar = dataSessionView.findViewById(R.id.toolbar);
        tvErrorMsg = dataSessionView.findViewById(R.id.tv_error_msg);

        txtStartTime = (TextView) dataSessionView.findViewById(R.id.data_logging_txt_start_time);
        numberPickerContainerTime = dataSessionView.findViewById(R.id.number_picker_container_time);
        pickerDay = (NumberPicker) dataSessionView.findViewById(R.id.picker_day);
        pickerHours = (NumberPicker) dataSessionView.findViewById(R.id.picker_hours);
        pickerMinutes = (NumberPicker) dataSessionView.findViewById(R.id.picker_minutes);
        pickerAmPm = (NumberPicker) dataSessionView.findViewById(R.id.picker_am_pm);
        btnPickerTime = (Button) dataSessionView.findViewById(R.id.btn_number_picker_time);

        txtDurationDays = (TextView) dataSessionView.findViewById(R.id.ds_txt_duration_days);
        numberPickerContainerDays = dataSessionView.findViewById(R.id.number_picker_container_days);
        numberPickerDays = (NumberPicker) dataSessionView.findViewById(R.id.number_picker_days);
        btnPickerDays = (Button) dataSessionView.findViewById(R.id.btn_number_picker_days);

        txtDurationHours = (TextView) dataSessionView.findViewById(R.id.ds_txt_duration_hours);
        numberPickerContainerHours = dataSessionView.findViewById(R.id.number_picker_container_hours);
        numberPickerHours = (NumberPicker) dataSessionView.findViewById(R.id.number_picker_hours);
        btnPickerHours = (Button) dataSessionView.findViewById(R.id.btn_number_picker_hours);

        txtDurationMinutes = (TextView) dataSessionView.findViewById(R.id.ds_txt_duration_minutes);
        numberPickerContainerMinutes = dataSessionView.findViewById(R.id.number_picker_container_minutes);
        numberPickerMinutes = (NumberPicker) dataSessionView.findViewById(R.id.number_picker_minutes);
        btnPickerMinutes = (Button) dataSessionView.findViewById(R.id.btn_number_picker_minutes);

        txtIntervalMinutes = (TextView) dataSessionView.findViewById(R.id.ds_txt_interval_minutes);
        numberPickerContainerInterval = dataSessionView.findViewById(R.id.number_picker_container_interval);
        numberPickerInterval = (NumberPicker) dataSessionView.findViewById(R.id.number_picker_interval);
        btnPickerInterval = (Button) dataSessionView.findViewById(R.id.btn_number_picker_inteval);

        TextView txtTitle = dataSessionView.findViewById(R.id.title);
        txtTitle.setText(R.string.data_logging_bar_title);

        // The suggested start is now plus 3 minutes. For example, 11:58 PM becomes 12:01 AM;
        // Calendar.HOUR then reads 0, is passed as 12 and selects index 11, labelled "12".
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentTime);
        cal.add(Calendar.MINUTE, 3);

        // A single custom label with customValue -1; setPickerInformation never reads the null
        // range in that case.
        setPickerInformation(pickerDay, null, new String[]{getActivity().getResources().getString(R.string.today)}, -1);
        // Calendar.HOUR gives 0 to 11. setPickerInformation maps hour h to index h-1 on this
        // 1-based picker. An hour of 0 (twelve o'clock) is passed as 12.
        setPickerInformation(pickerHours, new int[]{1, 12}, null, cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
        setPickerInformation(pickerMinutes, new int[]{0, 59}, null, cal.get(Calendar.MINUTE));
        // AM_PM yields 0 or 1, which is already the index of "AM" or "PM", so the value is set
        // directly instead of through setPickerInformation.
        setPickerInformation(pickerAmPm, null, new String[]{"AM", "PM"}, -1);
        pickerAmPm.setValue(cal.get(Calendar.AM_PM));

        // "hh" pads the hour, so the first text reads like "03:07 PM"; the picker button below
        // pads only the minutes.
        String startTime = format.format(cal.getTime());
        txtStartTime.setText(startTime);

        // All three duration ranges start at 0, so a picker's index equals the number of days,
        // hours or minutes it shows.
        setPickerInformation(numberPickerDays, new int[]{0, 6}, null, -1);
        setPickerInformation(numberPickerHours, new int[]{0, 23}, null, -1);
        setPickerInformation(numberPickerMinutes, new int[]{0, 59}, null, -1);
        customData = initialDLFragment.objDataLogging.getIntervalRange(getTotalDuration());
        setPickerInformation(numberPickerInterval, null, customData, - 1);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are stored before validation, so a rejected attempt still leaves them
                // in objDataLogging.
                initialDLFragment.objDataLogging.setStartTime(txtStartTime.getText().toString());
                initialDLFragment.objDataLogging.setDuration(getTotalDuration());
                initialDLFragment.objDataLogging.setInterval(DataLogging.getIntervalInSeconds(txtIntervalMinutes.getText().toString()));
                initialDLFragment.objDataLogging.setDLProcess(0);

                // Each known key adds one line to the message. If the list holds only other keys,
                // errorMsg stays empty, nothing is shown, and the flow goes on to the next dialog.
                List<String> validations = initialDLFragment.objDataLogging.validateDataLoggingInitialSetUp();
                if(validations.size()> 0) {
                    String errorMsg = "";
                    if(validations.contains("duration"))
                        errorMsg += getActivity().getResources().getString(R.string.duration_validation_msg) + "\n";
                    if(validations.contains("interval"))
                        errorMsg += getActivity().getResources().getString(R.string.interval_validation_msg) + "\n";
                    if(validations.contains("interval-duration"))
                        errorMsg += getActivity().getResources().getString(R.string.interval_duration_validation_msg) + "\n";
                    if(!errorMsg.equals("")) {
                        tvErrorMsg.setVisibility(View.VISIBLE);
                        tvErrorMsg.setText(errorMsg);
                        return;
                    }
                } else {
                    tvErrorMsg.setVisibility(View.GONE);
                }

                DLSessionToolsDialogFragment objFragment = new DLSessionToolsDialogFragment();


                if (objFragment.isAdded())
                    return;


                // The next step gets the shared initial fragment and a reference back to this
                // dialog.
                objFragment.initialDLFragment = initialDLFragment;
                objFragment.setupValuesDLFragment = DLSessionSetUpDialogFragment.this;

                // context is the hosting activity taken in onCreateDialog, so the cast gives its
                // support fragment manager.
                objFragment.show( ((FragmentActivity) context).getSupportFragmentManager(), "dataSessionSetUpScreen");
            }
        });

        // user clicks on cancel the dialog and close it
        toolbar.setNavigationOnClickListener(v -> {
            Util.closeAnimationAction(dataSessionView, context, getDialog());
        });

        txtStartTime.setOnClickListener(v -> numberPickerContainerTime.setVisibility(View.VISIBLE));
        btnPickerTime.setOnClickListener(v -> {
            // Pickers hold indexes, so each label is looked up in the displayed values; hour index
            // 0 gives "1".
            String hh = Arrays.asList(pickerHours.getDisplayedValues()).get(pickerHours.getValue());
            String mm = Arrays.asList(pickerMinutes.getDisplayedValues()).get(pickerMinutes.getValue());
            String ampm = Arrays.asList(pickerAmPm.getDisplayedValues()).get(pickerAmPm.getValue());
            String time = String.format("%s:%s %s", hh, addZeros(mm), ampm);
            txtStartTime.setText(time);
            numberPickerContainerTime.setVisibility(View.GONE);
        });

        txtDurationDays.setOnClickListener(v -> numberPickerContainerDays.setVisibility(View.VISIBLE));
        btnPickerDays.setOnClickListener(v -> {
            // The days picker starts at 0, so its value is written as the count itself.
            txtDurationDays.setText(String.format("%d", numberPickerDays.getValue()));
            numberPickerContainerDays.setVisibility(View.GONE);
        });

        txtDurationHours.setOnClickListener(v -> numberPickerContainerHours.setVisibility(View.VISIBLE));
        btnPickerHours.setOnClickListener(v -> {
            txtDurationHours.setText(String.format("%d", numberPickerHours.getValue()));
            numberPickerContainerHours.setVisibility(View.GONE);
        });

        txtDurationMinutes.setOnClickListener(v -> numberPickerContainerMinutes.setVisibility(View.VISIBLE));
        btnPickerMinutes.setOnClickListener(v -> {
            txtDurationMinutes.setText(String.format("%d", numberPickerMinutes.getValue()));
            numberPickerContainerMinutes.setVisibility(View.GONE);
        });

        // Watching the three duration texts lets the interval be reset when a picked duration
        // reaches two days.
        addOnChangeListener(txtDurationDays);
        addOnChangeListener(txtDurationHours);
        addOnChangeListener(txtDurationMinutes);

        txtIntervalMinutes.setOnClickListener(v -> numberPickerContainerInterval.setVisibility(View.VISIBLE));
        btnPickerInterval.setOnClickListener(v -> {
            // The picker's index selects the label from customData, the same array that was given
            // to the picker.
            txtIntervalMinutes.setText(Arrays.asList(customData).get(numberPickerInterval.getValue()));
            numberPickerContainerInterval.setVisibility(View.GONE);
        });

        txtIntervalMinutes.setText(initialDLFragment.objDataLogging.getDefaultInterval());


        // A view that already has a parent cannot be added to the dialog, so it is detached first.
        if (dataSessionView.getParent() != null) {
            ViewGroup parentViewGroup = (ViewGroup) dataSessionView.getParent();
            parentViewGroup.removeView(dataSessionView);
        }
        dataSessionView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.trans_left_in));

        builder.setView(dataSessionView);

        return builder.create();
    }

    /**
     * Pads one-character minute labels: "5" becomes "05", "12" stays "12".
     */
    public String addZeros(String mm) {
       return (mm.length() < 2)? "0" + mm: mm;
    }

    /**
     * Fills a picker whose values are always indexes 0 to n-1, shown through labels. Without
     * custom labels they are built from the inclusive range, so {1, 12} gives "1" to "12".
     * customValue is a real value, not an index: for ranges starting at 1 it selects index
     * customValue-1, and for ranges starting at 0 it selects customValue. With custom labels,
     * customValue must be -1, since any other value makes the code read range[0] from the null
     * range.
     */
    public void setPickerInformation(NumberPicker numberPicker, int[] range, String[] customValues, int customValue) {
        String[] nums = customValues;
        if(nums == null) {
            // Counts range[1] - range[0] + 1 labels, for example 60 for {0, 59}.
            int count = 0;
            for(int i = range[0]; i <= range[1]; i++) {
                count++;
            }

            int startValue = range[0];
            nums = new String[count];
            for(int i = 0; i < nums.length; i++) {
                nums[i] = String.valueOf(startValue);
                startValue++;
            }
        }
        // Keeps the picker's inner text field from taking focus, so values change only by
        // scrolling.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The bounds are set before the labels so that the label array matches the range.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(nums.length - 1);
        numberPicker.setDisplayedValues(nums);

        if(customValue > 0 && range[0] == 1) {
            numberPicker.setValue(customValue-1);
        } else if (customValue > -1 && range[0] == 0) {
            numberPicker.setValue(customValue);
        }
    }

    public void addOnChangeListener (TextView txtDuration) {

        txtDuration.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // from 2880 minutes (two days) on, a 1-minute interval falls back to the default
                int totalDuration = getTotalDuration();
                if(totalDuration >= 2880
                        && Integer.valueOf(txtIntervalMinutes.getText().toString()) == 1) {
                    txtIntervalMinutes.setText(initialDLFragment.objDataLogging.getDefaultInterval());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Combines the three duration texts through DataLogging.getDurationInMinutes; the interval
     * options, the two-day check and the value saved on continue all use it.
     */
    public int getTotalDuration() {
        return DataLogging.getDurationInMinutes(
                txtDurationDays.getText().toString(),
                txtDurationHours.getText().toString(),
                txtDurationMinutes.getText().toString()
        );
    }

}
