/*
 * Shows a non-cancelable progress dialog while data-logging tools are set up or downloaded, driven
 * entirely by local broadcasts. The caller sets the tool count and the process mode before showing
 * it. onCreateDialog registers four receivers, which share numTool, numPackage, total and the
 * widgets, and onDestroy unregisters them. Progress broadcasts move the bar, next-tool broadcasts
 * advance the "tool N of M" label, and the last package of the last tool closes the dialog. An
 * error flagged as the last tool closes it and shows an error popup instead.
 */
package com.dallevan.decom.DataLogging;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.Constants;
import com.dallevan.decom.DataLogging.CSVList.DLCSVListDialogFragment;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;

public class DLProgressDialogFragment extends DialogFragment {

    //region Variables
    MeasurementsViewActivity activity;
    private ProgressBar progressBarSetUp;
    private TextView btnCancelDownload;
    private TextView progressDialogTitle;
    private TextView progressPercentage;
    StringBuilder progressString;
    private Context context;
    /**
     * Number of tools expected in this run, set through setNumTools before showing; it feeds the
     * label and the final-dismiss check.
     */
    private int numTools = 0;
    /**
     * One-based index of the tool currently being handled. It is 0 only while the first label is
     * drawn in onCreateDialog.
     */
    private int numTool;
    Integer numPackage;
    Integer total;
    /**
     * Process mode; 1 turns on the download title and the cancel button.
     */
    private int dlProcess;

    public void setNumTools(int n) {
        numTools = n;
    }

    public void setDlProcess(int dlProcess) {
        this.dlProcess = dlProcess;
    }
    //endregion

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.data_logging_progress_dialog_style, null, false);
        activity = (MeasurementsViewActivity) getActivity();
        context = getActivity();
        // The receivers are registered against the activity context stored in context, which
        // unregisterReceiversInDLProgressDialogScreen uses again, so both calls reach the same
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(context).registerReceiver(SIKToolDLError, new IntentFilter("SIKToolDLError"));
        LocalBroadcastManager.getInstance(context).registerReceiver(SIKToolDLProgress, new IntentFilter("SIKToolDLProgress"));
        LocalBroadcastManager.getInstance(context).registerReceiver(SIKToolDLConnectingToNextTool, new IntentFilter(Constants.SIKToolDLConnectingToNextTool));
        LocalBroadcastManager.getInstance(context).registerReceiver(SIKToolDLProgressDownload, new IntentFilter("SIKToolDLProgressDownload"));
        progressPercentage = (TextView) dialogLayout.findViewById(R.id.txt_dl_percentage);
        progressDialogTitle = (TextView) dialogLayout.findViewById(R.id.txt_dl_title);
        progressBarSetUp = (ProgressBar)  dialogLayout.findViewById(R.id.dl_progress_bar);
        progressString = new StringBuilder();
        progressDialogTitle.setText(context.getString(R.string.data_session_setting_up_tool));
        numTool = 0;
        // The first label is drawn while numTool is still 0, so with 3 tools it reads "0", the
        // of-string, "3" and the tools string. The counter is then set to 1 for the first tool.
        progressPercentage.setText(getProgressValue());
        progressBarSetUp.setProgress(0);
        numTool = 1;

        // In download mode the title switches to the downloading text and a cancel button appears,
        // which is the only button that closes this dialog.
        if (dlProcess == 1) {
            TextView title = (TextView) dialogLayout.findViewById(R.id.txt_dl_title);
            title.setText(getActivity().getResources().getString(R.string.progress_dialog_downloading));
            btnCancelDownload = (TextView) dialogLayout.findViewById(R.id.dl_btn_cancel_dialog);
            btnCancelDownload.setVisibility(View.VISIBLE);
            btnCancelDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the running flag on the tools manager before dismissing and before
                    // asking the update manager to cancel the download.
                    activity.getToolsManager().setDLModeRunning(false);
                    getDialog().dismiss();
                    activity.getMVDelegate().getUpdateManager().sIKToolDLCancelDownload();
                }
            });
        }

        if (dialogLayout.getParent() !=null){
            ((ViewGroup)dialogLayout.getParent()).removeView(dialogLayout);
        }

        dialogBuilder.setView(dialogLayout);
        // With cancel turned off, back presses and outside taps cannot close the dialog. It closes
        // only through the cancel button or the receivers.
        setCancelable(false);
        return dialogBuilder.create();
    }

    //region SIKToolDLProgress

    private BroadcastReceiver SIKToolDLProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the current package number and the package total; the bar's maximum is reset
            // on every broadcast, so each broadcast can carry a different total.
            Bundle bundle = intent.getExtras();
            numPackage = bundle.getInt("package");
            total = bundle.getInt("total");
            // LocalBroadcastManager delivers on the main thread, so this Handler binds to the main
            // looper and the bar update runs on a later pass of it.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    progressBarSetUp.setMax(total);
                    progressBarSetUp.setProgress(numPackage);
                }
            });
        }
    };
    //endregion

    //region SIKToolDLError

    private BroadcastReceiver SIKToolDLError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String msg = bundle.getString("tools");
            Boolean lastTool = bundle.getBoolean("lastTool");
            // Declared final so the OK button's listener can read it after onReceive returns.
            final int dlMode = bundle.getInt("dlMode");
            // An empty tool list in the broadcast is replaced with the generic no-tools error
            // text.
            if (msg.isEmpty()) {
                msg = DLProgressDialogFragment.this.context.getString(R.string.progress_dialog_error_no_tools);
            }
            // Errors not flagged as the last tool change nothing here. For the last tool, the
            // progress dialog closes, the running flag is cleared and a separate error dialog
            // shows the tool message as its subtitle.
            if (lastTool) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                activity.getToolsManager().setDLModeRunning(false);
                final Dialog dialogDeviceNotFound = new Dialog(activity, R.style.optClampMeterDialogTheme);
                dialogDeviceNotFound.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogDeviceNotFound.setCancelable(false);
                dialogDeviceNotFound.setContentView(R.layout.default_alert_pop_up_style);
                dialogDeviceNotFound.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextView title = (TextView) dialogDeviceNotFound.findViewById(R.id.txt_default_dialog_title);
                TextView subtitle = (TextView) dialogDeviceNotFound.findViewById(R.id.txt_default_dialog_subtitle);
                TextView description = (TextView) dialogDeviceNotFound.findViewById(R.id.txt_default_dialog_msg);
                TextView okButton = (TextView) dialogDeviceNotFound.findViewById(R.id.btn_default_ok_dialog);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the error broadcast carried dlMode 1, OK opens the CSV list dialog;
                        // any exception from showing it is logged and the error dialog still
                        // closes.
                        if(dlMode == 1){
                            DLCSVListDialogFragment newFragment = new DLCSVListDialogFragment();
                            if (!newFragment.isAdded()) {
                                try {
                                    newFragment.show(activity.getSupportFragmentManager(), "dlCSVDialog");
                                } catch (Exception e) {
                                    Log.e("dlcsverror", e.getMessage());
                                }
                            }
                        }
                        dialogDeviceNotFound.dismiss();
                    }
                });
                title.setText(DLProgressDialogFragment.this.context.getResources().getString(R.string.data_session_error));
                subtitle.setText(msg);
                // The default popup layout has a message field that is hidden here, so only the
                // title and the tool message show.
                description.setVisibility(View.GONE);
                dialogDeviceNotFound.show();
            }

        }
    };
    //endregion

    //region SIKToolDLConnectingToNextTool

    private BroadcastReceiver SIKToolDLConnectingToNextTool = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    progressDialogTitle.setText(DLProgressDialogFragment.this.context.getString(R.string.progress_dialog_next_tool));
                    // Each next-tool broadcast advances the one-based index. With 3 tools, the
                    // first broadcast moves numTool from 1 to 2 and the label to "2 of 3".
                    numTool += 1;
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        public void run() {
                            progressPercentage.setText(getProgressValue());
                        }
                    });
                }
            });
        }
    };
    //endregion

    //region SIKToolDLProgressDownload

    private BroadcastReceiver SIKToolDLProgressDownload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The download receiver updates the widgets directly, without posting, and also shows
            // the "tool N of M" label.
            numPackage = bundle.getInt("package");
            total = bundle.getInt("total");
            progressDialogTitle.setText(DLProgressDialogFragment.this.context.getString(R.string.progress_dialog_downloading));
            progressBarSetUp.setMax(total);
            progressBarSetUp.setProgress(numPackage);
            progressPercentage.setVisibility(View.VISIBLE);
            progressPercentage.setText(getProgressValue());
            // intValue compares the two boxed numbers by value, not by reference. The dialog
            // closes only when the last package of the last tool arrives: with numTools 2, a
            // package 40 of 40 closes it only after one next-tool broadcast has raised numTool to
            // 2.
            if (numPackage.intValue() == total.intValue() && numTool == numTools) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        }
    };
    //endregion

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters every receiver so none can touch this fragment's widgets after it is
        // destroyed.
        unregisterReceiversInDLProgressDialogScreen();
    }

    //region UNREGISTER RECEIVERs IN DLProgressDialogFragment SCREEN

    /**
     * Function to unregister receivers
     */
    public void unregisterReceiversInDLProgressDialogScreen() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(SIKToolDLError);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(SIKToolDLProgress);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(SIKToolDLConnectingToNextTool);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(SIKToolDLProgressDownload);
    }
    //endregion

    public String getProgressValue() {
        // Reuses one StringBuilder, cleared first, for each label. The result is numTool, the
        // of-string, numTools and either the plural or the singular tool word, joined by single
        // spaces.
        progressString.setLength(0);
        progressString.append(Integer.toString(numTool));
        progressString.append(" ");
        progressString.append(context.getString(R.string.progress_dialog_downloading_of));
        progressString.append(" ");
        progressString.append(Integer.toString(numTools));
        progressString.append(" ");
        // The plural word is used only for more than one tool, so a count of 0 or 1 takes the
        // singular form.
        progressString.append(numTools > 1 ? context.getString(R.string.progress_dialog_downloading_tools) : context.getString(R.string.progress_dialog_downloading_tool));
        return progressString.toString();
    }
}
