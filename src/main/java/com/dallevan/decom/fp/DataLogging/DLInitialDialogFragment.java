/*
 * Builds the non-cancelable start dialog for data logging, with one button to set up a new session
 * and one to download data already held by the tools. Each button creates the next dialog
 * fragment, calls resetData on the DataLogging object this fragment owns, and gives that fragment
 * a back-reference to this one so it can reach the shared DataLogging through getObjDataLogging.
 * The download path also deletes earlier CSV downloads and sets process 1 before showing the tools
 * dialog. The toolbar's navigation icon closes the dialog through the shared close-animation
 * helper.
 */
package com.dallevan.decom.fp.DataLogging;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dallevan.decom.fp.DataLogging.CSVList.DLFile;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.util.Util;

public class DLInitialDialogFragment extends DialogFragment {
    View dataLoggingView;
    DLSessionSetUpDialogFragment dLSessionSetUpDialogFragment;
    DLSessionToolsDialogFragment dataSessionSetUp;
    TextView btnOkNewSession;
    TextView btnGetData;
    Toolbar toolbar;
    DataLogging objDataLogging;
    MeasurementsViewActivity activity;

    private Context context;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.confirmationDialogTheme);
        dataLoggingView = getActivity().getLayoutInflater().inflate(R.layout.data_logging_pop_up, null, false);
        builder.setCancelable(false);
        // Both flags are set because the DialogFragment flag, not the builder's, is what decides
        // whether back presses and outside touches can dismiss the fragment.
        setCancelable(false);
        // The cast assumes the host is a MeasurementsViewActivity; any other host throws
        // ClassCastException here.
        activity = (MeasurementsViewActivity) getActivity();
        context = getActivity();
        btnOkNewSession = dataLoggingView.findViewById(R.id.data_logging_btn_new_session);
        btnGetData = dataLoggingView.findViewById(R.id.data_logging_btn_get_data);
        toolbar = dataLoggingView.findViewById(R.id.toolbar);

        TextView title = dataLoggingView.findViewById(R.id.title);
        title.setText(R.string.data_logging_bar_title);

        // Created fresh on each dialog creation, so child dialogs that read it through
        // getObjDataLogging see only this instance.
        objDataLogging = new DataLogging();

        btnOkNewSession.setOnClickListener(v -> {
            dLSessionSetUpDialogFragment = new DLSessionSetUpDialogFragment();
            // A newly created fragment is never added yet, so this check passes on every tap.
            if(!dLSessionSetUpDialogFragment.isAdded()){
                objDataLogging.resetData();
                // The back-reference lets the setup dialog reach this fragment and its DataLogging
                // object.
                dLSessionSetUpDialogFragment.initialDLFragment = DLInitialDialogFragment.this;
                dLSessionSetUpDialogFragment.show(((FragmentActivity)context).getSupportFragmentManager(), "dataNewSessionScreen");
            }
        });

        btnGetData.setOnClickListener(v -> {
            dataSessionSetUp = new DLSessionToolsDialogFragment();
            if(!dataSessionSetUp.isAdded()){
                //Delete all the downloaded CSV files
                DLFile.removeAllDLFiles(context.getFilesDir() + "/csvReadings");
                objDataLogging.resetData();
                // Process 1 marks the download flow; the new-session path leaves the value that
                // resetData produced.
                objDataLogging.setDLProcess(1);
                dataSessionSetUp.initialDLFragment = DLInitialDialogFragment.this;
                dataSessionSetUp.show(((FragmentActivity)context).getSupportFragmentManager(), "dataSessionSetUpScreenDownload");
            }
        });

        toolbar.setNavigationOnClickListener(v -> {
            Util.closeAnimationAction(dataLoggingView, context, getDialog());
        });

        // The view was inflated with no parent, so this guard only matters if it is already
        // attached somewhere; setView would otherwise throw IllegalStateException.
        if (dataLoggingView.getParent() != null) {
            ((ViewGroup) dataLoggingView.getParent()).removeView(dataLoggingView);
        }

        // The slide-in animation is attached before the view is given to the builder, so it plays
        // when the dialog first shows.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.trans_left_in);
        dataLoggingView.setAnimation(animation);
        builder.setView(dataLoggingView);
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns null until onCreateDialog has run.
     */
    public DataLogging getObjDataLogging() {
        return objDataLogging;
    }
}
