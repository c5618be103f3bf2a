/*
 * Shows a dialog for editing notes text, prefilled from the host activity's strNotesEmail. Saving
 * passes the text to sendToolValuesAndEmailstoWebview, clears the stored notes and sets
 * emailSaved. When the fragment pauses, unsaved text is copied back to the activity so it
 * reappears the next time the dialog opens. A local broadcast named "onSaveFastMeasurements"
 * dismisses the dialog. onDestroy unregisters that receiver and calls holdMeasurements(false) on
 * the activity.
 */
package com.dallevan.decom.SaveMeasurement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;

public class EmailDialogFragment extends DialogFragment {
    MeasurementsViewActivity activity;
    private Context context;
    /**
     * Once true, resetEmailForm stops copying text back, so the notes cleared on save stay empty;
     * nothing in this fragment sets it back to false.
     */
    private Boolean emailSaved = false;
    EditText notesEmail;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.email_pop_up, null, false);

        // The cast throws ClassCastException unless the host is a MeasurementsViewActivity.
        activity = (MeasurementsViewActivity) getActivity();
        context = getActivity();


        // The receiver is registered here and unregistered in onDestroy, which uses the context
        // stored above, so onCreateDialog must have run before the fragment is destroyed.
        LocalBroadcastManager.getInstance(context).registerReceiver(onSaveFastMeasurements, new IntentFilter("onSaveFastMeasurements"));

        TextView saveButton = view.findViewById(R.id.btn_save_email);
        ImageView cleanIcon = view.findViewById(R.id.clean_iv_email);
        notesEmail = view.findViewById(R.id.notes_email);

        // Restores text that an earlier pause saved without it being sent.
        notesEmail.setText(activity.strNotesEmail);

        cleanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notesEmail.setText("");
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending happens before the stored notes are cleared, and the flag is set last so
                // a later onPause does not write the sent text back. The dialog is left open here.
                activity.sendToolValuesAndEmailstoWebview(notesEmail.getText().toString());
                activity.strNotesEmail = "";
                emailSaved = true;
            }
        });
        // A view can have only one parent, so it is detached before it is handed to the builder.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        builder.setView(view);

        return builder.create();
    }

    // keeps the entered notes and closes the dialog when the fragment pauses
    @Override
    public void onPause() {
        super.onPause();
        resetEmailForm();
        if (getDialog() != null && getDialog().isShowing()) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onSaveFastMeasurements);
        activity.holdMeasurements(false);
        super.onDestroy();
    }

    /**
     * Reads notesEmail, so it needs onCreateDialog to have run first.
     */
    public void resetEmailForm(){
        if (!emailSaved) {
            activity.strNotesEmail = notesEmail.getText().toString();
        }
    }

    /**
     * Only dismisses a dialog that is showing, so a broadcast that arrives while hidden does
     * nothing.
     */
    private BroadcastReceiver onSaveFastMeasurements = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getDialog() != null && getDialog().isShowing()) {
                getDialog().dismiss();
            }
        }
    };
}
