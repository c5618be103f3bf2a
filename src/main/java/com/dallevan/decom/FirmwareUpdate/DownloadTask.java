/*
 * Downloads a firmware file over HTTP into the app's internal files directory while showing a
 * dialog that the back key and outside taps cannot dismiss, then tracks the over-the-air update
 * that follows through local broadcasts. Constructing a DownloadTask starts the background
 * download at once and registers three receivers for the update's begin, progress and end events.
 * These receivers write into the dialog view that the download's onPreExecute inflates. A finished
 * download is announced with a "SIKToolDownloadEnded" broadcast carrying the tool; a failed one is
 * only logged.
 */
package com.dallevan.decom.FirmwareUpdate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DownloadTask {

    private static final String TAG = "DownloadTask";
    private Context context;
    private String downloadUrl = "", downloadFileName = "";
    private Dialog progressDialog;
    /**
     * Sent along in the download-ended broadcast and read by the end receiver for its name, serial
     * number and available version.
     */
    public SIKTool tool;
    private String progressDialogTitle;
    /**
     * Inflated in onPreExecute and shared by all three receivers, which look up their text views
     * and buttons in it on every event.
     */
    private View toolManagerView;

    public DownloadTask(Context context, String downloadUrl, String downloadFileName, String progressDialogTitle, SIKTool tool) {
        this.context = context;

        this.tool = tool;
        this.downloadUrl = downloadUrl;
        this.progressDialogTitle = progressDialogTitle;
        this.downloadFileName = downloadFileName;

        // execute() runs onPreExecute on the calling thread before returning, so when this is
        // called on the main thread, as AsyncTask requires, the dialog and toolManagerView exist
        // before the receivers below can fire.
        new DownloadingTask().execute();

        // These action strings must match exactly what the update code sends, or the dialog never
        // leaves its download state.
        LocalBroadcastManager.getInstance(context).registerReceiver(updateBegun, new IntentFilter("SIKToolOTABegan"));
        LocalBroadcastManager.getInstance(context).registerReceiver(updateProgress, new IntentFilter("SIKToolOTAProgress"));
        LocalBroadcastManager.getInstance(context).registerReceiver(updateEnded, new IntentFilter("SIKToolOTAEnded"));
    }

    /**
     * Called both by the cancel button and by the end receiver, so later events can no longer
     * touch the dialog view.
     */
    public void unregisterReceiversDownloadTask() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateBegun);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateProgress);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateEnded);
    }

    private BroadcastReceiver updateBegun = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TextView progressTitle = toolManagerView.findViewById(R.id.txt_firmware_pd_title);
            TextView progressPercentage = toolManagerView.findViewById(R.id.txt_firmware_pd_percentage);
            // The Handler is bound to the looper of the thread running onReceive, so the text
            // change happens on a later pass of that same thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    progressTitle.setText("Updating...");
                    progressPercentage.setText("0%");
                }
            });
        }
    };

    private BroadcastReceiver updateProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TextView progressPercentage = toolManagerView.findViewById(R.id.txt_firmware_pd_percentage);
            Bundle bundle = intent.getExtras();
            // Multiplying by 100 before the division keeps precision in integer math: package 3 of
            // total 8 gives 300 / 8 = 37%. A missing "total" key reads as 0, which the guard below
            // turns into 0%.
            int packageProgress = 100 * bundle.getInt("package");
            int total = bundle.getInt("total");
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    int percentage = total > 0 ? packageProgress / total : 0;
                    progressPercentage.setText(String.format(Locale.ENGLISH, "%d%%", percentage ));
                }
            });
        }
    };

    private BroadcastReceiver updateEnded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            TextView progressTitle = toolManagerView.findViewById(R.id.txt_firmware_pd_title);
            TextView progressPercentage = toolManagerView.findViewById(R.id.txt_firmware_pd_percentage);
            TextView progressState = toolManagerView.findViewById(R.id.txt_firmware_pd_state);
            Button cancelButton = toolManagerView.findViewById(R.id.btn_cancel);
            Button okButton = toolManagerView.findViewById(R.id.btn_ok);
            // The name is resolved before posting; for an index outside 0 to 5 and 7 getToolName
            // gives null.
            final String toolName = getToolName(tool, context);

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    cancelButton.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                    progressTitle.setText(context.getString(R.string.firmware_title_updated));
                    progressPercentage.setVisibility(View.GONE);

                    String toolState = String.format( context.getString(R.string.firmware_success_info),
                            toolName,
                            tool.getSerialNumber(),
                            tool.getVersionAvailable());

                    progressState.setText(toolState);
                    progressState.setVisibility(View.VISIBLE);

                    // Unregistering here ends the session, so no further begin or progress event
                    // can overwrite the final success text.
                    unregisterReceiversDownloadTask();
                }
            });
        }
    };

    /**
     * Maps the tool's index to a display string; indexes 6 and anything unlisted fall to the
     * default and return null.
     */
    private static String getToolName(SIKTool sikTool, Context context)
    {
        String toolName = null;
        switch (sikTool.getIndex())
        {
            case 0:
                toolName = context.getString(R.string.tool_name_sman);
                break;
            case 1:
                toolName = context.getString(R.string.tool_name_pipe_clamp);
                break;
            case 2:
                toolName = context.getString(R.string.tool_name_pressure);
                break;
            case 3:
                toolName = context.getString(R.string.tool_name_psych);
                break;
            case 7:
                toolName = context.getString(R.string.tool_name_manometer);
                break;
            case 4:
                toolName = context.getString(R.string.tool_title_vacuum);
                break;
            case 5:
                toolName = context.getString(R.string.weight_scale_tool_name);
                break;
            default:
                break;
        }
        return toolName;
    }

    /**
     * The type parameters and the String result go unused; success reaches onPostExecute only
     * through whether outputFile is still set.
     */
    private class DownloadingTask extends AsyncTask<String, String, String> {

        File outputFile = null;
        TextView progressPercentage, progresstitle;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.optClampMeterDialogTheme);
            LayoutInflater inflater = LayoutInflater.from(context);
            toolManagerView = inflater.inflate(R.layout.firmware_progress_dialog_style, null, false);
            // Non-cancelable on both the builder and the created dialog, so only the cancel and OK
            // buttons can close it.
            alertDialogBuilder.setCancelable(false);

            progressPercentage = toolManagerView.findViewById(R.id.txt_firmware_pd_percentage);
            progresstitle = toolManagerView.findViewById(R.id.txt_firmware_pd_title);
            Button cancelButton = toolManagerView.findViewById(R.id.btn_cancel);
            Button okButton = toolManagerView.findViewById(R.id.btn_ok);
            progresstitle.setText(progressDialogTitle);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Receivers are removed before the cancellation broadcast, so any update event
                    // that still arrives cannot update a dismissed view.
                    unregisterReceiversDownloadTask();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SIKToolOTACancelled"));
                    progressDialog.dismiss();
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressDialog.dismiss();
                    // After a completed update, OK both closes the dialog and signals listeners
                    // through "onUpdateAvailableTapped".
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("onUpdateAvailableTapped"));
                }
            });

            alertDialogBuilder.setView(toolManagerView);
            progressDialog = alertDialogBuilder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // outputFile stays non-null only when the server answered HTTP OK and the whole
                // body was copied without an exception.
                if (outputFile != null) {
                    //onDownloadComplete
                    Intent genericDownloadIntent = new Intent("SIKToolDownloadEnded");
                    genericDownloadIntent.putExtra("tool", tool);

                    LocalBroadcastManager.getInstance(context).sendBroadcast(genericDownloadIntent);

                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                        }
                    }, 3000);

                    // On failure nothing is broadcast, so the dialog keeps its last percentage
                    // until the user taps cancel.
                    Log.e(TAG, "Download Failed");

                }
            } catch (Exception e) {
                e.printStackTrace();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 3000);

                Log.e(TAG, "Download Failed with Exception - " + e.getLocalizedMessage());

            }

            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // values[0] is the decimal percentage string built in doInBackground.
            Integer progressPercentageFromPublishProgress = Integer.parseInt(values[0]);
            progressPercentage.setText(progressPercentageFromPublishProgress + "%");
        }

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                URL url = new URL(downloadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                // getContentLength returns -1 when the server sends no length, in which case no
                // progress is published below.
                int fileLength = connection.getContentLength();

                // log and reject an unexpected HTTP status
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    connection.disconnect();
                    outputFile = null;
                    return null;
                }

                // download the file into the app's internal files directory
                outputFile = new File(context.getFilesDir(), downloadFileName);
                // FileOutputStream truncates an existing file, so a previous download with the
                // same name is overwritten rather than appended to.
                if (!outputFile.exists()) outputFile.createNewFile();

                try (FileOutputStream fos = new FileOutputStream(outputFile);
                     InputStream is = connection.getInputStream()) {

                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    int total = 0;

                    while ((len1 = is.read(buffer)) != -1) {
                        total += len1;
                        // Progress is published once per chunk of up to 1024 bytes. Widening to
                        // long before multiplying prevents int overflow on large files: 30,000,000
                        // bytes times 100 would exceed the int range. For 512 of 2048 bytes the
                        // result is 25.
                        if (fileLength > 0) publishProgress("" + (int) ((long) total * 100 / fileLength));
                        fos.write(buffer, 0, len1);
                    }
                } finally {
                    // The streams are closed by try-with-resources, then the connection is
                    // released whether the copy succeeded or threw.
                    connection.disconnect();
                }

            } catch (Exception e) {
                // Any failure, from a malformed URL to a read error midway, clears outputFile so
                // onPostExecute treats the download as failed even if a partial file was written.
                e.printStackTrace();
                outputFile = null;
                Log.e(TAG, "Download Error Exception " + e.getMessage());
            }

            // Always null; onPostExecute ignores this value and checks outputFile instead.
            return null;
        }
    }
}
