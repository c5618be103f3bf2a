/*
 * Lets the user correct a pipe clamp's temperature reading by typing the true value. The dialog
 * shows the tool's reading, accepts only an entry within offsetRange of it, and asks for
 * confirmation. It then shifts the tool's calibration offset by the difference and reports the new
 * offset to the target fragment; cancelling, closing or opening the help video reports NaN
 * instead. Callers create it with newInstance, passing the reading as a string, and should call
 * setUnitLabel before the dialog is built so the range, scaling and unit text match. The target
 * fragment must implement JL3PCCalibrationDialogListener, and the retained instance keeps it in
 * tFragment across recreation.
 */
package com.dallevan.decom.JL3PCCalibration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dallevan.decom.FPD.TOOLS.PIPECLAMP;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;

public class JL3PCCalibrationDialogFragment extends DialogFragment {
    MeasurementsViewActivity activity;
    /**
     * Must be assigned by the caller before saving, since sendBackResult reads and writes its
     * calibration offset.
     */
    public PIPECLAMP tool;
    private EditText userValue;
    /**
     * Reading parsed from the toolValue argument; the accepted band is centred on it.
     */
    private float toolVal = 0;
    private View mView;
    /**
     * True when the unit label has no letter f; the entered difference is then scaled by 1.8
     * before it reaches the offset.
     */
    private boolean differentUnits;
    /**
     * Static, so one confirmation dialog is tracked across all instances of this fragment;
     * onDetach dismisses and clears it.
     */
    static Dialog confirmDialog;
    private String unitLabel;
    /**
     * Half-width of the accepted band: 6 by default and for labels containing f, 3 otherwise.
     */
    private int offsetRange = 6;
    private Fragment tFragment;
    private View.OnClickListener helpListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Dismissing and then calling onCancel directly reports NaN to the target before the
            // video opens.
            dismiss();
            onCancel(null);

            Intent YouTubeIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://youtu.be/li6aNwyRCSc"));
            startActivity(YouTubeIntent);
        }
    };



    public JL3PCCalibrationDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The reading arrives as a string; a non-empty value must parse as a float, because
     * updateValueFromTool parses it without catching errors.
     */
    public static JL3PCCalibrationDialogFragment newInstance(String val) {
        JL3PCCalibrationDialogFragment frag = new JL3PCCalibrationDialogFragment();
        Bundle args = new Bundle();
        args.putString("toolValue", val);
        frag.setArguments(args);

        return frag;
    }

    /*
     * This is a standard fragment override method
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.toolManagerDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        mView = inflater.inflate(R.layout.pipeclamp_calibration_popup, null, false);
        activity = ((MeasurementsViewActivity) getActivity());
        final Button saveButton = mView.findViewById(R.id.saveCalibration);

        userValue = mView.findViewById(R.id.userCalibrationValue);
        userValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String text = v.getText().toString();
                // An empty field leaves the save button as it was and consumes the action.
                if(text.isEmpty()) {
                    return true;
                }
                float enteredVal;
                try {
                    enteredVal = Float.parseFloat(text);
                } catch (NumberFormatException e) {
                    // NaN fails both comparisons below, so unparseable text counts as out of
                    // range.
                    enteredVal = Float.NaN;
                }

                // The band is inclusive: with toolVal 70 and range 6, entries from 64 to 76 enable
                // saving and 76.1 turns the text red; returning false lets the editor run its
                // default handling for the action.
                if (enteredVal <= toolVal + offsetRange && enteredVal >= toolVal - offsetRange) {
                    saveButton.setEnabled(true);
                    userValue.setTextColor(Color.BLACK);
                    return  true;
                } else {
                    userValue.setTextColor(Color.RED);

                    saveButton.setEnabled(false);
                    return false;
                }


            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is enabled only by the editor check, so a tap while it is disabled
                // does nothing.
                if (!saveButton.isEnabled()) {
                    return;
                }

                confirmDialog = displayConfirmationPopup();
                confirmDialog.show();
            }
        });


        // Saving stays off until an entry passes the range check in the editor listener.
        saveButton.setEnabled(false);
        //Help Button etc
        Button btnHelp = mView.findViewById(R.id.btn_jl3_help);
        Button btnHelpIcon = mView.findViewById(R.id.btn_jl3_help_icon);

        btnHelp.setOnClickListener(helpListener);
        btnHelpIcon.setOnClickListener(helpListener);

        Button closeButton = mView.findViewById(R.id.btn_jl3_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel fires this fragment's onCancel, which reports NaN to the target, before
                // the dialog is dismissed.
                getDialog().cancel();
                getDialog().dismiss();
            }
        });

        // Runs after mView is inflated, which updateValueFromTool needs in order to find its
        // label.
        if (getArguments() != null && !"".equals(getArguments().getString("toolValue"))) {
            String tValue = getArguments().getString("toolValue");
            updateValueFromTool(tValue);
        }
        if(mView.getParent()!=null)
            ((ViewGroup)mView.getParent()).removeView(mView);


        builder.setView(mView);
        // The instance survives configuration changes, which keeps fields such as tFragment, tool
        // and toolVal.
        setRetainInstance(true);
        final TextView textView = mView.findViewById(R.id.txt_pipe_clamp_description);
        String temp85Text = getString(R.string.description_input_known_temp_value);
        // The description text takes the current range, for example 3 for a label without f.
        temp85Text = String.format(temp85Text, offsetRange);
        textView.setText(temp85Text);

        return builder.create();
    }

    /*
     * Restores the target fragment saved in onSaveInstanceState.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (tFragment != null) {
            setTargetFragment(tFragment, -1);
        }
    }

    // Keeps a reference to the target fragment and clears it from the fragment state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the target fragment
        Fragment tFrag = getTargetFragment();
        if (tFrag != null) {
            tFragment = tFrag;
        }
        // Cleared here so the saved state does not record the target. onAttach or onStart sets it
        // again from tFragment.
        setTargetFragment(null, -1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Puts the target back if it is still cleared from onSaveInstanceState when the dialog
        // starts.
        if (tFragment != null && getTargetFragment() == null) {
            setTargetFragment(tFragment, -1);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismissing here keeps the static confirmation dialog from outliving the activity and
        // from being reused by a later instance.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    public void setUnitLabel(String unitLabelIn) {
        unitLabel = unitLabelIn;
        // For example "°F" keeps a range of 6 and no scaling, while "°C" has no f, so the range
        // becomes 3 and differences are scaled by 1.8; the label must not be null.
        differentUnits = !unitLabel.toLowerCase().contains("f");
        offsetRange = differentUnits ? 3 : 6;
    }

    public Dialog displayConfirmationPopup() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = null;

        inflater = getActivity().getLayoutInflater();

        final View view = inflater.inflate(R.layout.pipeclamp_calibration_confirm_popup, null);
        final Button confirmYesButton = ((Button) view.findViewById(R.id.btn_jl3confirmation_yes));
        confirmYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmationYesButtonTapped();
            }
        });

        final Button confirmNoButton = ((Button) view.findViewById(R.id.btn_jl3confirmation_no));
        confirmNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmationNoButtonTapped();
            }
        });

        builder.setView(view);
        // Only the Yes and No buttons close the confirmation.
        builder.setCancelable(false);
        Dialog confirmationPopup = builder.create();
        return confirmationPopup;
    }

    public void onConfirmationYesButtonTapped() {
        // The confirmation closes first; sendBackResult then applies the offset and dismisses the
        // main dialog.
        confirmDialog.dismiss();

        sendBackResult();
    }

    public void onConfirmationNoButtonTapped() {
        confirmDialog.dismiss();
    }

    public interface JL3PCCalibrationDialogListener {
        void onFinishJL3PCCalibrationDialog(float calValue);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The cast fails if the target does not implement the listener; a missing target is
        // skipped.
        JL3PCCalibrationDialogListener listener = (JL3PCCalibrationDialogListener) getTargetFragment();
        if (listener != null) {
            listener.onFinishJL3PCCalibrationDialog(Float.NaN);
        }
    }

    public void updateValueFromTool(String val) {
        toolVal = Float.parseFloat(val);
        TextView tvJL3ToolValue;
        tvJL3ToolValue = mView.findViewById(R.id.toolValue);
        // Shows the raw argument string with the unit, so unitLabel should be set before the
        // dialog is built.
        tvJL3ToolValue.setText(String.format("%s %s", val, unitLabel));
    }

    public void sendBackResult() {
        // Unlike onCancel, this path has no null check on the listener, so a target must be set
        // before saving.
        JL3PCCalibrationDialogListener listener = (JL3PCCalibrationDialogListener) getTargetFragment();
        float userVal;
        try {
            userVal = Float.parseFloat(userValue.getText().toString());
        } catch (NumberFormatException e) {
            userVal = Float.NaN;
        }
        // Re-checks the range because the text can change after the editor last enabled the
        // button; an out-of-range or unparseable value returns without touching the tool.
        if (!(userVal <= toolVal + offsetRange && userVal >= toolVal - offsetRange)) {
            return;
        }
        float toolCVal = tool.getCalibrationOffset();
        float newCVal;

        // A Celsius difference is scaled by 1.8 before it is applied to the offset
        if (toolVal > userVal) {
            // For a reading above the entry, for example toolVal 72 and userVal 70 with an F label
            // and offset 0.5, the offset drops to 0.5 - 2 = -1.5.
            newCVal = (float) (toolCVal - (toolVal - userVal) * (differentUnits ? 1.8 : 1.0));
        } else {
            // With a label without f, toolVal 20, userVal 22 and offset 0.5 give 0.5 + 2 × 1.8 =
            // 4.1.
            newCVal = (float) (toolCVal + (userVal - toolVal) * (differentUnits ? 1.8 : 1.0));
        }

        // The tool's offset is updated before the listener receives the new value.
        tool.setCalibrationOffset(newCVal);
        listener.onFinishJL3PCCalibrationDialog(newCVal);
        dismiss();
    }
}
