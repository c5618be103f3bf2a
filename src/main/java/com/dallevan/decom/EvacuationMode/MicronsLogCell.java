/*
 * Wraps one recycler row view. It looks up the row's child views, fills them from an
 * EvacuationLog, and wires the delete button to a yes/no dialog. The given context is cast to
 * MeasurementsViewActivity, which supplies runOnUiThread and the unit labels. setSMAN must be
 * called before updateCell because the flag feeds the reading format. A confirmed delete reaches
 * the fragment only after setCallbackForDeleteButton has stored it together with the row index.
 */
package com.dallevan.decom.EvacuationMode;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;

/*
    Class Implementation of a Microns Log Adapter Cell for the Recycler View
 */
public class MicronsLogCell {
    String LOG_TAG = "MICRONS LOG CELL";
    View micronsLogView;
    /**
     * Passed straight into the reading format; stays null if setSMAN is never called.
     */
    private Boolean isSMAN;
    Context context;
    LinearLayout micronsLogViewContainer;
    TextView iniMicrons;
    TextView endMicrons;
    TextView iniMicronsLabel;
    TextView endMicronsLabel;
    TextView timeTextView;
    ImageView deleteButton;
    /**
     * Stays null unless setCallbackForDeleteButton is called, so confirming a delete on such a row
     * does nothing.
     */
    Object deleteDelegate;
    String deleteCb;
    /**
     * Row position handed to the fragment's deleteMicronsLog when the user confirms.
     */
    Integer index;
    MeasurementsViewActivity activity;


    public void setSMAN(Boolean SMAN) {
        isSMAN = SMAN;
    }

    // Constructor class. Set parameters and inflate default micron log view layout.
    public MicronsLogCell(View micronsLogView, Context context){
        this.micronsLogView = micronsLogView;
        this.context = context;
        // Throws ClassCastException if the row was inflated from any other kind of context.
        this.activity = (MeasurementsViewActivity) context;
        inflateElements();
    }

    // Set all texts views fields and initialize delete button public method
    public void inflateElements () {
        this.iniMicrons = (TextView) micronsLogView.findViewById(R.id.ini_microns);
        this.endMicrons = (TextView) micronsLogView.findViewById(R.id.end_microns);
        this.iniMicronsLabel = (TextView) micronsLogView.findViewById(R.id.ini_microns_label);
        this.endMicronsLabel = (TextView) micronsLogView.findViewById(R.id.end_microns_label);
        // Same view the adapter drives as a Chronometer, accessed here through its TextView type.
        this.timeTextView = (TextView) micronsLogView.findViewById(R.id.time_microns);
        this.micronsLogViewContainer = (LinearLayout) micronsLogView.findViewById(R.id.log_evacuation_row_container);

        this.deleteButton = (ImageView) micronsLogView.findViewById(R.id.delete_micron_log_btn);
        // The adapter builds a new cell on every bind, and each one replaces the previous
        // listener. The dialog therefore always acts on the most recently bound cell's delegate
        // and index.
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmationDeletePopUp();
            }
        });
    }


    // Update cell values from the given log
    public void updateCell (final EvacuationLog evacuationLog, final Boolean isArchiveReport) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Writes back into the log: it counts as logged exactly when an end reading
                // exists. The adapter's timer choice depends on this.
                evacuationLog.setLogged(evacuationLog.getEnd_microns() != null);
                iniMicrons.setText(evacuationLog.getFormattedMicronByUnit(evacuationLog.getIni_microns(), evacuationLog.getUnit(), isSMAN));
                endMicrons.setText(evacuationLog.getFormattedMicronByUnit(evacuationLog.getEnd_microns(), evacuationLog.getUnit(), isSMAN));
                // INVISIBLE rather than GONE keeps the end column's space reserved while a reading
                // is still running.
                endMicrons.setVisibility((evacuationLog.getLogged() == true ? View.VISIBLE : View.INVISIBLE));
                endMicronsLabel.setVisibility((evacuationLog.getLogged() == true ? View.VISIBLE : View.INVISIBLE));
                iniMicronsLabel.setText(activity.getCalculations().getUnitLabel(evacuationLog.getUnit()));
                endMicronsLabel.setText(activity.getCalculations().getUnitLabel(evacuationLog.getUnit()));
                // Archive reports never offer deletion; live sessions offer it only for finished
                // readings.
                if (isArchiveReport){
                    deleteButton.setVisibility(View.INVISIBLE);
                } else {
                    deleteButton.setVisibility((evacuationLog.getLogged() == true ? View.VISIBLE : View.INVISIBLE));
                }
                // Finished rows use the micron_log colour and unfinished rows stay white, so a
                // running reading stands out.
                if (evacuationLog.getLogged()){
                    micronsLogViewContainer.setBackgroundColor(context.getResources().getColor(R.color.micron_log));
                } else {
                    micronsLogViewContainer.setBackgroundColor(Color.WHITE);
                }
            }
        });
    }

    // Set references to delete Delegate ( delete delegate must have specific delegate methods )
    public void setCallbackForDeleteButton (EvacuationModeFragment delegate, String selector, Integer index) {
        this.deleteDelegate = delegate;
        this.deleteCb = selector;
        this.index = index;
    }

    /**
     * Casts the stored delegate back to the fragment and passes the index recorded at bind time.
     */
    void onDeleteTapped () {
        if (deleteDelegate != null) {
            ((EvacuationModeFragment) deleteDelegate).deleteMicronsLog(this.index);
        }
    }

    /*
        Confirmation Pop Up to approve the deletion of the Microns Log Item
     */
    public void showConfirmationDeletePopUp() {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.optClampMeterDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.custom_confirmation_pop_up, null, false);
        final TextView noButton = view.findViewById(R.id.confirmation_btn_no);
        final TextView yesButton = view.findViewById(R.id.confirmation_btn_yes);
        TextView textView = view.findViewById(R.id.confirmation_text_dialog);
        textView.setText(context.getString(R.string.confirmation_delete_logged_values_micron));
        builder.setView(view);
        final AlertDialog alertDialogMoreMenu = builder.create();
        // With cancel disabled, back presses and outside taps do nothing; only the two buttons
        // close the dialog.
        alertDialogMoreMenu.setCancelable(false);
        alertDialogMoreMenu.show();
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogMoreMenu.dismiss();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete callback runs before the dialog is dismissed.
                onDeleteTapped();
                alertDialogMoreMenu.dismiss();
            }
        });
    }
}
