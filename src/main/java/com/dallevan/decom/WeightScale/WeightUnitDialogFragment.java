/*
 * Offers three weight-unit choices in a dialog that cannot be cancelled and broadcasts the chosen
 * unit code. The caller passes a boolean under the argument key "unit": true labels the buttons
 * for pounds, pounds and ounces, and ounces, while false labels them for kilograms, kilograms and
 * grams, and grams. Each button dismisses the dialog and sends an EventSetSelectedWeightUnit
 * broadcast whose "unit" extra is the code for its label. updateUI must run after the buttons are
 * found, because it writes their text, and before any click, because the clicks read
 * isStandardWeight.
 */
package com.dallevan.decom.WeightScale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;

public class WeightUnitDialogFragment extends DialogFragment {

    MeasurementsViewActivity activity;
    private Context context;
    /**
     * The unit codes sent in the "unit" extra are 0 to 2 for the standard units and 3 to 5 for the
     * metric ones, in the same button order.
     */
    Integer kWeightUnitLBSOnly = 0;
    Integer kWeightUnitLBSAndOZ = 1;
    Integer kWeightUnitOZOnly = 2;
    Integer kWeightUnitKGOnly = 3;
    Integer kWeightUnitKGAndGram= 4;
    Integer kWeightUnitGramOnly = 5;

    TextView btnLBS ;
    TextView btnLBSOZ;
    TextView btnOZ;
    /**
     * Null until updateUI runs; if it were still null, unboxing it in a click handler would throw.
     */
    Boolean isStandardWeight;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(getActivity(),R.style.optClampMeterDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.weight_scale_units_pop_up_style, null,false);
        alertdialogbuilder.setCancelable(false);
        setCancelable(false);
        activity = (MeasurementsViewActivity)getActivity();
        context = getActivity();

btnLBS = (TextView) dialoglayout.findViewById(R.id.btn_weight_scale_lbs);
btnLBSOZ = (TextView) dialoglayout.findViewById(R.id.btn_weight_scale_lbsoz);
btnOZ = (TextView) dialoglayout.findViewById(R.id.btn_weight_scale_oz);

        btnLBS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                // For example, with the argument true this button sends 0 (pounds only); with
                // false it sends 3 (kilograms only).
                Integer optValue = isStandardWeight ? kWeightUnitLBSOnly : kWeightUnitKGOnly;
                Intent intent = new Intent("EventSetSelectedWeightUnit");
                intent.putExtra("unit",optValue);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
        btnLBSOZ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                // With the argument true this sends 1; with false it sends 4, so the same button
                // covers both combined units.
                Integer optValue = isStandardWeight ? kWeightUnitLBSAndOZ : kWeightUnitKGAndGram;
                Intent intent = new Intent("EventSetSelectedWeightUnit");
                intent.putExtra("unit",optValue);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
        btnOZ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                // With the argument true this sends 2; with false it sends 5.
                Integer optValue = isStandardWeight ? kWeightUnitOZOnly : kWeightUnitGramOnly;
                Intent intent = new Intent("EventSetSelectedWeightUnit");
                intent.putExtra("unit",optValue);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        // If no argument bundle was set, getArguments returns null and this line throws; if the
        // bundle lacks the "unit" key, the result is false and metric labels are shown.
        Boolean isStandard = getArguments().getBoolean("unit");
       this.updateUI(isStandard);

        if (dialoglayout.getParent() != null) {
            ((ViewGroup) dialoglayout.getParent()).removeView(dialoglayout);
        }
        alertdialogbuilder.setView(dialoglayout);
        AlertDialog alertDialog = alertdialogbuilder.create();
        return alertDialog;
    }

    /**
     * Stores the flag the click handlers read and relabels all three buttons; calling it before
     * onCreateDialog throws because the buttons are still null.
     */
    public void updateUI(Boolean isStandem){
        this.isStandardWeight = isStandem;
        btnLBS.setText(getString(isStandem ? R.string.lbl_weight_scale_lbs : R.string.lbl_weight_scale_kg));
        btnLBSOZ.setText(getString(isStandem ? R.string.lbl_weight_scale_lbsoz : R.string.lbl_weight_scale_kgg));
        btnOZ.setText(getString(isStandem ? R.string.lbl_weight_scale_oz : R.string.lbl_weight_scale_g));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is closed on pause, so it does not reappear showing stale labels when the
        // host resumes.
        if (getDialog() != null && getDialog().isShowing()) {
            getDialog().dismiss();
        }
    }
}
