/*
 * Shows the progress of setting up or downloading data from one or more tools, driven entirely by
 * local broadcasts. onCreateDialog registers four receivers, and onDestroy unregisters them
 * through the same context. Callers should set dlProcess and numTools before the dialog is
 * created, because both are read while the view is being built. Progress and download broadcasts
 * update the percentage, a next-tool broadcast advances numTool, and the download receiver closes
 * the dialog on the last package of the last tool. An error broadcast flagged as the last tool
 * replaces this dialog with an error popup.
 */
package com.dallevan.decom.fp.DataLogging;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.Constants;
import com.dallevan.decom.fp.DataLogging.CSVList.DLCSVListDialogFragment;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;

public class DLProgressDialogFragment extends DialogFragment {
    private TextView toolProgress;
    private TextView progressPercentage;
    private TextView progressDialogTitle;
    private TextView btnCancelDownload;
    private ProgressBar progressBarSetUp;
    /**
     * Boxed counts from the latest progress broadcast; boxing is why the completion check compares
     * them with equals.
     */
    Integer numPackage;
    Integer total;
    private Context context;
    MeasurementsViewActivity activity;
    StringBuilder progressString;
    private int dlProcess;
    private int numTool;
    /**
     * Stays 0 unless setNumTools is called, which makes the text read "... of 0 tool".
     */
    private int numTools = 0;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        View view;
        builder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);
        view = getActivity().getLayoutInflater().inflate(R.layout.data_logging_progress_dialog_style, null, false);
        activity = (MeasurementsViewActivity) getActivity();
        context = getActivity();

        // Registered with the activity context kept in the context field, which
        // unregisterReceiversInDLProgressDialogScreen uses again.
        LocalBroadcastManager.getInstance(context).registerReceiver(SIKToolDLError,
                new IntentFilter("SIKToolDLError"));

        LocalBroadcastManager.getInstance(context).registerReceiver(SIKToolDLProgress,
                new IntentFilter("SIKToolDLProgress"));

        LocalBroadcastManager.getInstance(context).registerReceiver(SIKToolDLConnectingToNextTool,
                new IntentFilter(Constants.SIKToolDLConnectingToNextTool));

        LocalBroadcastManager.getInstance(context).registerReceiver(SIKToolDLProgressDownload,
                new IntentFilter("SIKToolDLProgressDownload"));

        toolProgress = view.findViewById(R.id.txt_dl_updated_tools);
        progressPercentage = view.findViewById(R.id.txt_dl_percentage);
        progressDialogTitle = view.findViewById(R.id.txt_dl_title);
        progressString = new StringBuilder();

        progressDialogTitle.setText(context.getString(R.string.data_session_setting_up_tool));

        // The first text is built with numTool 0, then numTool moves to 1 so later refreshes count
        // the current tool as the first one: with numTools 3 the line starts as "0 of 3 tools" and
        // the next download broadcast shows "1 of 3 tools".
        numTool = 0;
        toolProgress.setText(getProgressValue());
        numTool = 1;

        btnCancelDownload =  view.findViewById(R.id.dl_btn_cancel_dialog);
        btnCancelDownload.setVisibility(View.VISIBLE);

        // Clears the DL-running flag on the tools manager before dismissing and asking the update
        // manager to cancel the download.
        btnCancelDownload.setOnClickListener(v -> {
            activity.getToolsManager().setDLModeRunning(false);
            getDialog().dismiss();
            activity.getMVDelegate().getUpdateManager().sIKToolDLCancelDownload();
        });

        // Only process 1 changes the title to the downloading text; any other value keeps the
        // setting-up title set above.
        if(dlProcess == 1){
            TextView title = view.findViewById(R.id.txt_dl_title);
            title.setText(getActivity().getResources().getString(R.string.progress_dialog_downloading));
        }

        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        builder.setView(view);
        setCancelable(false);
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with registration in onCreateDialog, so no receiver keeps
        // updating the views of a destroyed fragment.
        unregisterReceiversInDLProgressDialogScreen();
    }

    public void unregisterReceiversInDLProgressDialogScreen() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(SIKToolDLError);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(SIKToolDLProgress);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(SIKToolDLConnectingToNextTool);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(SIKToolDLProgressDownload);
    }
    /**
     * Reads the counts from the extras, then posts the view update as a separate message on the
     * Handler of the receiving thread.
     */
    private BroadcastReceiver SIKToolDLProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            numPackage = bundle.getInt("package");
            total = bundle.getInt("total");

            Handler mainHandler = new Handler();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Integer division happens before the float conversion, so 7 of 9 gives 700 /
                    // 9 = 77, shown as "77 %"; a total of 0 throws ArithmeticException.
                    float percentage = numPackage * 100 / total;
                    String completeText = DLProgressDialogFragment.this.context.getString(R.string.dl_complete_setup);
                    progressDialogTitle.setText(DLProgressDialogFragment.this.context.getString(R.string.progress_dialog_downloading));
                    progressPercentage.setText(String.format("%.0f %% %s", percentage, completeText));
                }
            });
        }
    };

    /**
     * Reuses one StringBuilder to build "numTool of numTools tool(s)" from localized words, using
     * the plural word only when numTools is above 1, so 0 or 1 gets the singular.
     */
    public String getProgressValue() {
        progressString.setLength(0);
        progressString.append(numTool).append(" ")
                .append(context.getString(R.string.progress_dialog_downloading_of))
                .append(" ").append(numTools)
                .append(" ").append((numTools > 1) ? context.getString(R.string.progress_dialog_downloading_tools) : context.getString(R.string.progress_dialog_downloading_tool));
        return progressString.toString();
    }

    /**
     * Acts only when the broadcast flags the last tool; errors on earlier tools are otherwise
     * ignored by this dialog.
     */
    private BroadcastReceiver SIKToolDLError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            String tools = bundle.getString("tools");
            Boolean lastTool = bundle.getBoolean("lastTool");
            int dlMode = bundle.getInt("dlMode");

            // An empty tools string is replaced with the no-tools message, so the popup subtitle
            // is never blank.
            if(tools.isEmpty()) {
                tools = DLProgressDialogFragment.this.context.getString(R.string.progress_dialog_error_no_tools);
            }

            // Closes the progress dialog and clears the DL-running flag before showing a plain,
            // non-cancelable Dialog that uses the shared alert layout with a transparent window
            // background.
            if(lastTool) {
                if(getDialog() != null) {
                    getDialog().dismiss();
                }

                activity.getToolsManager().setDLModeRunning(false);
                Dialog dialog = new Dialog(activity, R.style.optClampMeterDialogTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.default_alert_pop_up_style);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView title = dialog.findViewById(R.id.txt_default_dialog_title);
                TextView subtitle = dialog.findViewById(R.id.txt_default_dialog_subtitle);
                TextView message = dialog.findViewById(R.id.txt_default_dialog_msg);
                TextView btnCancelDialog = dialog.findViewById(R.id.btn_default_ok_dialog);

                btnCancelDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In download mode (dlMode 1) the OK button opens the CSV list dialog
                        // before closing the popup; a failure to show it is logged, not rethrown.
                        if(dlMode == 1) {
                            DLCSVListDialogFragment dataCSVDialogFragment  = new DLCSVListDialogFragment();
                            if(!dataCSVDialogFragment.isAdded()){
                                try {
                                    dataCSVDialogFragment.show(activity.getSupportFragmentManager(), "dlCSVDialog");
                                } catch (Exception e) {
                                    Log.e("dlcsverror", e.getMessage());
                                }
                            }
                        }
                        dialog.dismiss();
                    }
                });

                title.setText(DLProgressDialogFragment.this.context.getResources().getString(R.string.data_session_error));
                subtitle.setText(tools);
                message.setVisibility(View.GONE);
                dialog.show();
            }
        }
    };

    /**
     * Sets the next-tool title and increments numTool, then posts a second runnable, so the "n of
     * m" text refreshes after the title, on a later message.
     */
    private BroadcastReceiver SIKToolDLConnectingToNextTool = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Handler mainHandler = new Handler();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialogTitle.setText(DLProgressDialogFragment.this.context.getString(R.string.progress_dialog_next_tool));
                    numTool++;
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            toolProgress.setText(getProgressValue());
                        }
                    });
                }
            });
        }
    };

    /**
     * Unlike the other progress receiver, this one updates the views directly inside onReceive,
     * with the same integer percentage as above, and also makes the tool-count line visible.
     */
    private BroadcastReceiver SIKToolDLProgressDownload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            numPackage = bundle.getInt("package");
            total = bundle.getInt("total");
            float percentage = numPackage * 100 / total;
            String completeText = DLProgressDialogFragment.this.context.getString(R.string.dl_complete_setup);
            progressDialogTitle.setText(DLProgressDialogFragment.this.context.getString(R.string.progress_dialog_downloading));
            progressPercentage.setText(String.format("%.0f %% %s", percentage, completeText));
            toolProgress.setVisibility(View.VISIBLE);
            toolProgress.setText(getProgressValue()); 

            // Closes the dialog only on the last package of the last tool: with numTools 2, the
            // dialog stays open until a next-tool broadcast has made numTool 2 and then package 50
            // of 50 arrives.
            if (numPackage.equals(total) && numTool == numTools && getDialog() != null) {
                getDialog().dismiss();
            }
        }
    };

    /**
     * Read only in onCreateDialog, so it has to be set before the dialog is shown.
     */
    public void setDlProcess(int dlProcess) {
        this.dlProcess = dlProcess;
    }

    /**
     * Read both when the view is built and on each later refresh of the tool count.
     */
    public void setNumTools(int numTools) {
        this.numTools = numTools;
    }
}
