/*
 * Shows the first, non-cancelable data-logging dialog, which offers two paths: set up a new
 * session or get stored data. It creates the DataLogging object that holds the session state, and
 * hands itself to the next dialog as initialDLFragment so later screens can read and fill that
 * same object. The new-session path opens DLSessionSetUpDialogFragment. The get-data path clears
 * stored CSV readings and opens DLSessionToolsDialogFragment directly.
 */
package com.dallevan.decom.DataLogging;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dallevan.decom.DataLogging.CSVList.DLFile;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;

public class DLInitialDialogFragment extends DialogFragment {

    //region Variables
    TextView btnOkNewSession;
    TextView btnGetData;
    ImageView btnCloseDataLogging;
    MeasurementsViewActivity activity;
    DataLogging objDataLogging;
    DLSessionSetUpDialogFragment dLSessionSetUpDialogFragment;
    DLSessionToolsDialogFragment dataSessionSetUp;
    private Context context;
    //endregion

    public DLInitialDialogFragment() {

    }

    /**
     * Exposes the session state built in onCreateDialog; it is null until the dialog has been
     * created.
     */
    public DataLogging getObjDataLogging() {
        return objDataLogging;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.data_logging_pop_up, null, false);
        dialogBuilder.setCancelable(false);
        setCancelable(false);

        activity = (MeasurementsViewActivity) getActivity();
        context = getActivity();
        btnOkNewSession = (TextView) dialogLayout.findViewById(R.id.data_logging_btn_new_session);
        btnGetData = (TextView) dialogLayout.findViewById(R.id.data_logging_btn_get_data);
        btnCloseDataLogging = (ImageView) dialogLayout.findViewById(R.id.data_logging_close_pop_up);

        // A new DataLogging is built each time the dialog is created, so any session values from
        // an earlier dialog instance are not carried over.
        objDataLogging = new DataLogging();

        btnOkNewSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dLSessionSetUpDialogFragment = new DLSessionSetUpDialogFragment();
                if (!dLSessionSetUpDialogFragment.isAdded()) {
                    // Clears whatever an earlier session left in the holder before the set-up
                    // screen writes start time, duration and interval into it.
                    objDataLogging.resetData();
                    dLSessionSetUpDialogFragment.initialDLFragment = DLInitialDialogFragment.this;
                    dLSessionSetUpDialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "dataNewSessionScreen");
                }
            }
        });

        btnGetData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataSessionSetUp = new DLSessionToolsDialogFragment();
                if (!dataSessionSetUp.isAdded()) {
                    // Deletes the CSV readings stored under the app's files directory in
                    // csvReadings before a new download, then resets the holder and marks process
                    // 1 (the set-up path marks 0).
                    DLFile.removeAllDLFiles(context.getFilesDir() + "/csvReadings");
                    objDataLogging.resetData();
                    objDataLogging.setDLProcess(1);
                    dataSessionSetUp.initialDLFragment = DLInitialDialogFragment.this;
                    dataSessionSetUp.show(((FragmentActivity) context).getSupportFragmentManager(), "dataSessionSetUpScreenDownload");
                }
            }
        });

        btnCloseDataLogging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // A view can be attached to only one parent, so the layout is detached from any existing
        // parent before it becomes the dialog's content.
        if(dialogLayout.getParent() !=null){
            ((ViewGroup)dialogLayout.getParent()).removeView(dialogLayout);
        }
         dialogBuilder.setView(dialogLayout);
        return dialogBuilder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
