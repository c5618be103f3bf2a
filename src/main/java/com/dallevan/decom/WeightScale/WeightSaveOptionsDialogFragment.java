/*
 * Asks, in a dialog that cannot be dismissed by back press or outside touch, whether to save a
 * measurement, and reports the answer as a local broadcast. onCreateDialog inflates a three-button
 * layout and sets the title. Save and Don't Save each dismiss the dialog and then send their own
 * action intent, while Cancel only dismisses and broadcasts nothing. Receivers must be registered
 * with LocalBroadcastManager under those exact action strings. onPause closes the dialog if it is
 * still showing.
 */
package com.dallevan.decom.WeightScale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;

public class WeightSaveOptionsDialogFragment extends DialogFragment {

    MeasurementsViewActivity activity;
    private Context context;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(getActivity(),R.style.optClampMeterDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.weight_scale_save_options_pop_up_style, null,false);
        // The builder flag covers the AlertDialog, but the DialogFragment applies its own
        // cancelable setting to its dialog, so both are set.
        alertdialogbuilder.setCancelable(false);
        setCancelable(false);

        // The cast throws ClassCastException if the host is any other activity type.
        activity = (MeasurementsViewActivity)getActivity();
        // The activity context is kept so the click handlers can reach LocalBroadcastManager after
        // the dialog closes.
        context = getActivity();

        TextView btn_save = (TextView) dialoglayout.findViewById(R.id.btn_weight_scale_opt_save);
        TextView btn_dont_save = (TextView) dialoglayout.findViewById(R.id.btn_weight_scale_opt_dont_save);
        TextView btn_cancel = (TextView) dialoglayout.findViewById(R.id.btn_weight_scale_opt_cancel);

        TextView title_txt = (TextView)dialoglayout.findViewById(R.id.txt_weight_scale_save_dialog_title);
        title_txt.setText(context.getString(R.string.lbl_weight_scale_title_save_opt));

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the broadcast goes out, so the choice is reported
                // only once per tap.
                getDialog().dismiss();
                Intent intent = new Intent("EventSaveMeasurementOnBackFromWeightScale");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        btn_dont_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                Intent intent = new Intent("EventDoNotSaveMeasurementOnBackFromWeightScale");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel sends no broadcast, so receivers cannot tell it apart from the dialog
                // never being shown.
                getDialog().dismiss();
            }
        });

        // A view inflated with a null root has no parent, so this removal only runs if the view
        // was already attached somewhere.
        if (dialoglayout.getParent() != null) {
            ((ViewGroup) dialoglayout.getParent()).removeView(dialoglayout);
        }
        alertdialogbuilder.setView(dialoglayout);
        AlertDialog alertDialog = alertdialogbuilder.create();
        return alertDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("dismissReportPopUp","yes");
        // getDialog can be null here if no dialog was created, so it is checked before isShowing.
        if (getDialog() != null && getDialog().isShowing()) {
            getDialog().dismiss();
        }
    }
}
