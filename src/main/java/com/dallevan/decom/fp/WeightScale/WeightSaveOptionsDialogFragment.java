/*
 * Shows a non-cancelable three-button dialog that asks whether to save a weight scale measurement.
 * Save and Don't Save each dismiss the dialog and send a different action string through
 * LocalBroadcastManager, so whichever receiver listens for those actions decides what happens
 * next. Cancel only dismisses. The fragment also closes its dialog in onPause, which, like Cancel,
 * sends no broadcast.
 */
package com.dallevan.decom.fp.WeightScale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;

public class WeightSaveOptionsDialogFragment extends DialogFragment {

    MeasurementsViewActivity activity;
    private Context context;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);

        View layout = getActivity().getLayoutInflater().inflate(R.layout.weight_scale_save_options_pop_up_style, null, false);

        // Both the builder and the fragment are made non-cancelable; the fragment's flag is what
        // stops back presses from closing a DialogFragment's dialog, so one of the three buttons
        // must be used.
        builder.setCancelable(false);
        setCancelable(false);
        // The cast requires a MeasurementsViewActivity host; any other activity throws
        // ClassCastException here.
        activity = (MeasurementsViewActivity) getActivity();
        // Kept so the click handlers can reach LocalBroadcastManager after creation.
        context = getActivity();

        TextView btnSave = layout.findViewById(R.id.btn_weight_scale_opt_save);
        TextView btnDontSave = layout.findViewById(R.id.btn_weight_scale_opt_dont_save);
        TextView btnCancel = layout.findViewById(R.id.btn_weight_scale_opt_cancel);

        TextView txtTitle = layout.findViewById(R.id.txt_weight_scale_save_dialog_title);
        txtTitle.setText(context.getString(R.string.lbl_weight_scale_title_save_opt));

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // The action string is the only payload; receivers match on it exactly, so
                // renaming it breaks delivery.
                Intent intent = new Intent("EventSaveMeasurementOnBackFromWeightScale");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        btnDontSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                Intent intent = new Intent("EventDoNotSaveMeasurementOnBackFromWeightScale");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // The layout is inflated with no parent, so this normally finds none; it only guarantees
        // that setView gets a view with no parent.
        if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }

        builder.setView(layout);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("dismissReportPopUp", "yes");
        // The dialog closes whenever the fragment pauses, for example when the app goes to the
        // background, and no save or don't-save event is sent.
        if (getDialog() != null && getDialog().isShowing()) {
            getDialog().dismiss();
        }
    }

}
