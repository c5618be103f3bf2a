/*
 * Downloads a firmware file over HTTP into app-private storage while showing a non-cancelable
 * progress dialog, then tracks the tool's over-the-air update in the same dialog through local
 * broadcasts. The constructor starts the background download and registers three receivers for the
 * update's began, progress and ended events. When the file is saved, onPostExecute broadcasts
 * "SIKToolDownloadEnded" with the tool so the update can start elsewhere; the receivers then
 * rewrite the dialog's title, percentage and message. The receivers are unregistered when the
 * update ends, or when the user presses cancel, which also broadcasts "SIKToolOTACancelled".
 */
package com.dallevan.decom.fp.FirmwareUpdate;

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
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DownloadTask {

    private static final String TAG = "DownloadTask";
    public SIKTool tool;
    private Context context;
    private String progressDialogTitle;
    private Dialog progressDialog;
    private String downloadUrl = "", downloadFileName = "";
    private View toolManagerView;

    public DownloadTask(Context context, String downloadUrl, String downloadFileName, String progressDialogTitle, SIKTool tool) {
        this.context = context;
        this.tool = tool;
        this.downloadUrl = downloadUrl;
        this.progressDialogTitle = progressDialogTitle;
        this.downloadFileName = downloadFileName;

        // execute() runs onPreExecute on the calling thread before it returns, so toolManagerView
        // exists before the receivers registered below can fire. As with any AsyncTask, this must
        // be called from the UI thread.
        new DownloadingTask().execute();

        // The receivers are registered on the context passed in and stay registered until
        // unregisterReceiversDownloadTask runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(updateBegun, new IntentFilter("SIKToolOTABegan"));
        LocalBroadcastManager.getInstance(context).registerReceiver(updateProgress, new IntentFilter("SIKToolOTAProgress"));
        LocalBroadcastManager.getInstance(context).registerReceiver(updateEnded, new IntentFilter("SIKToolOTAEnded"));
    }

    /**
     * Called by both the end receiver and the cancel button; a second call finds nothing left to
     * remove and simply returns.
     */
    public void unregisterReceiversDownloadTask(){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateBegun);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateProgress);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateEnded);
    }



    /**
     * Resets the dialog to the downloading title and 0% when the tool reports that the update has
     * started.
     */
    private BroadcastReceiver updateBegun = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final TextView progressTitle =  (TextView)toolManagerView.findViewById(R.id.txt_firmware_pd_title);
            final TextView progressPercentage =  (TextView)toolManagerView.findViewById(R.id.txt_firmware_pd_percentage);

            // LocalBroadcastManager calls onReceive on the main thread, so this Handler queues the
            // text changes on that thread.
            new Handler().post(new Runnable() {
                public void run() {

                    progressTitle.setText(DownloadTask.this.context.getString(R.string.firmware_downloading_firmware_title));
                    progressPercentage.setText("0%");
                }
            });
        }
    };

    private BroadcastReceiver updateProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final TextView progressPercentage =  (TextView)toolManagerView.findViewById(R.id.txt_firmware_pd_percentage);
            Bundle data = intent.getExtras();
            // Multiplying by 100 before the division keeps integer precision.
            final int packageProgress = data.getInt("package")*100;
            final int total = data.getInt("total");

            new Handler().post(new Runnable() {
                public void run() {

                    // For example, package 3 of total 12 gives 300/12 = 25; a total of 0 shows 0
                    // instead of dividing by zero.
                    int percentage = total > 0 ? packageProgress/total : 0;
                    progressPercentage.setText(String.format(Locale.ENGLISH, "%d%% %s", percentage , DownloadTask.this.context.getString(R.string.firmware_progress_label)));
                }
            });
        }
    };

    /**
     * On completion, swaps cancel for OK, hides the percentage and shows a success message with
     * the tool name, serial and available version. It then unregisters all three receivers, so
     * later events are ignored.
     */
    private BroadcastReceiver updateEnded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final TextView progressTitle =  (TextView)toolManagerView.findViewById(R.id.txt_firmware_pd_title);
            final TextView progressPercentage =  (TextView)toolManagerView.findViewById(R.id.txt_firmware_pd_percentage);
            final TextView messageLabel =  (TextView)toolManagerView.findViewById(R.id.txt_firmware_pd_message);
            final TextView cancelButton =  (TextView)toolManagerView.findViewById(R.id.btn_cancel);
            final TextView okButton =  (TextView)toolManagerView.findViewById(R.id.btn_ok);

            final String toolName = getToolName(tool, DownloadTask.this.context);

            new Handler().post(new Runnable() {
                public void run() {
                    cancelButton.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);

                    progressTitle.setText(DownloadTask.this.context.getString(R.string.firmware_title_updated));
                    progressPercentage.setVisibility(View.GONE);
                    messageLabel.setText(String.format(DownloadTask.this.context.getString(R.string.firmware_success_info), toolName, tool.getSerialNumber(), tool.getVersionAvailable()   ));

                    unregisterReceiversDownloadTask();
                }
            });
        }
    };

    /**
     * Maps the tool's index to a display-name resource; index 6, or any index outside 0 to 5 and
     * 7, leaves the name null.
     */
    private static String getToolName(SIKTool tool, Context context)
    {
        String toolName = null;

        switch (tool.getIndex())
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
            case 4:
                toolName = context.getString(R.string.tool_title_vacuum);
                break;
            case 5:
                toolName = context.getString(R.string.weight_scale_tool_name);
                break;
            case 7:
                toolName = context.getString(R.string.tool_name_manometer);
                break;
        }

        return toolName;
    }

    /**
     * onPreExecute builds and shows the dialog on the UI thread, and doInBackground writes the
     * file. onProgressUpdate shows the byte progress, and onPostExecute reports the result.
     * outputFile is set to null on failure, and onPostExecute checks it to decide success.
     */
    private class DownloadingTask extends AsyncTask<String, String, String> {
        TextView progressPercentage;
        TextView progresstitle;

        File outputFile = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.optClampMeterDialogTheme);
            LayoutInflater mInflater = LayoutInflater.from(context);
            // Shared with the outer receivers, which look up their views in this layout.
            toolManagerView = mInflater.inflate(R.layout.firmware_progress_dialog_style, null, false);

            builder.setCancelable(false);

            progressPercentage = (TextView) toolManagerView.findViewById(R.id.txt_firmware_pd_percentage);
            progresstitle = (TextView) toolManagerView.findViewById(R.id.txt_firmware_pd_title);
            TextView cancelButton =  (TextView)toolManagerView.findViewById(R.id.btn_cancel);
            TextView okButton =  (TextView)toolManagerView.findViewById(R.id.btn_ok);
            progresstitle.setText(progressDialogTitle);

            // Cancel stops listening, tells other code the update is cancelled and closes the
            // dialog; OK only closes it.
            cancelButton.setOnClickListener(view -> {
                unregisterReceiversDownloadTask();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SIKToolOTACancelled"));
                progressDialog.dismiss();
            });

            okButton.setOnClickListener(view -> {
                progressDialog.dismiss();
            });

            builder.setView(toolManagerView);

            progressDialog = builder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A null outputFile means doInBackground failed, and in that case only an error is
                // logged.
                if (outputFile != null) {

                    Intent message = new Intent("SIKToolDownloadEnded");
                    message.putExtra("tool", tool);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(message);

                }
                else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                        }
                    }, 3000);

                    Log.e(TAG, "Download Failed");

                }
            } catch (Exception e) {
                e.printStackTrace();

                new Handler().postDelayed(new Runnable() {
                    public void run() {

                    }
                }, 3000);
                Log.e(TAG, "Download Failed with Exception - " + e.getLocalizedMessage());

            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Progress arrives as the decimal string passed to publishProgress.
            Integer percentage = Integer.parseInt(progress[0]);

            progressPercentage.setText(percentage + "%");
        }

        @Override
        protected String doInBackground(String... arg0) {
            HttpURLConnection c = null;
            FileOutputStream fos = null;
            InputStream is = null;
            try {

                URL url = new URL(downloadUrl);


                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();

                // This is -1 when the server sends no length, and then no progress is published
                // below.
                int contentLength = c.getContentLength();

                // A non-200 status throws, and the catch below turns it into a failed download.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    String text = "Server returned HTTP " + c.getResponseCode()
                            + " " + c.getResponseMessage();
                    Log.e(TAG, text);
                    throw new IOException(text);
                }

                outputFile = new File(context.getFilesDir(), downloadFileName);
                if (!outputFile.exists()) {
                    outputFile.createNewFile();
                }
                // Opening the stream without append truncates an existing file of the same name,
                // so the download replaces it.
                fos = new FileOutputStream(outputFile);

                is = c.getInputStream();

                byte[] buffer = new byte[1024];

                int len1 = 0, digit = 0;

                while ((len1 = is.read(buffer)) != -1) {
                    digit += len1;
                    if (contentLength > 0) {
                        // The product is computed as a long so that large files don't overflow an
                        // int; for example, 512 of 2048 bytes gives 25.
                        publishProgress("" + (int) ((digit * 100L) / contentLength));
                    }
                    fos.write(buffer, 0, len1);

                }

                fos.close();
                is.close();

            } catch (Exception e) {
                e.printStackTrace();
                // Cleared so that onPostExecute treats the download as failed, even if a partial
                // file was written.
                outputFile = null;
                Log.e(TAG, "Download Error Exception " + e.getMessage());
            } finally {
                try { if (fos != null) fos.close(); } catch (Exception ignored) { }
                try { if (is != null) is.close(); } catch (Exception ignored) { }
                if (c != null) c.disconnect();
            }

            // The result string is not used; success is signalled through outputFile instead.
            return null;
        }
    }
}
