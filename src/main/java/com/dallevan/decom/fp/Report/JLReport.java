/*
 * Downloads a CSV report over HTTP into a private files subfolder and offers it through the system
 * share chooser. A caller sets the JSON request text, and optionally a file name, before calling
 * getCSVFile. That call builds the connection from the JSON and runs DownloadCSVTask off the UI
 * thread. The task streams the body into the resolved file, then calls shareNativePopUp on
 * success, which grants read access to the file through FileProvider. cleanCSVReportFolder empties
 * that same folder.
 */
package com.dallevan.decom.fp.Report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.dallevan.decom.fp.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

public class JLReport {
    public static final Integer CSV_REQUEST_CODE = 1;
    /**
     * Static and reassigned by setReportName, so the name is shared by every instance and persists
     * until it is changed again.
     */
    public static String FILE_NAME = "csvpreview.csv";
    public static final String JL_REPORT_FOLDER = "csvReports";
    public static final String REQUEST_HEADERS = "headers";
    public static final String REQUEST_URL = "url";
    private String request;
    private Context context;
    private String LOG_TAG = this.getClass().getName();
    private String reportName;


    public JLReport(Context context) {
        this.context = context;
    }

    /**
     * Needs setRequest first. Any parse or connection error is only printed, and no download
     * starts.
     */
    public void getCSVFile() {
        try {
            DownloadCSVTask task = new DownloadCSVTask(createConnection(request));
            task.execute();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Deletes the files directly inside the report folder. A missing folder returns null from
     * listFiles and is treated the same as an empty folder.
     */
    public static void cleanCSVReportFolder(Context context) {
        File directory = new File(context.getFilesDir(), JL_REPORT_FOLDER);

        File[] files = directory.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * Expects JSON with a string "url" and an object "headers". Each header key and value becomes
     * a request property, for example {"headers":{"Accept":"text/csv"}}. Opening the connection
     * here does not contact the server; the download starts when the task reads the input stream.
     */
    protected HttpURLConnection createConnection(String requestData) throws Exception {
        JSONObject request = new JSONObject(requestData);
        URL url = new URL(request.getString(REQUEST_URL));
        JSONObject headers = request.getJSONObject(REQUEST_HEADERS);
        Iterator<String> headerKeys = headers.keys();
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        while (headerKeys.hasNext()) {
            String headerKey = headerKeys.next();
            urlConnection.setRequestProperty(
                    headerKey,
                    headers.getString(headerKey)
            );
        }
        return urlConnection;


    }

    /**
     * Resolves the file with the same name check as the download and shares it only if it exists.
     */
    public void shareNativePopUp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/csv");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dl_csv_title));
        File file;
        try {
            file = resolveReportFile(new File(context.getFilesDir(), JL_REPORT_FOLDER), FILE_NAME);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (file.exists()) {
            shareIntent.setType("text/csv");
            Log.d("directory", file.toString());
            // The authority string has to match the FileProvider authority the app declares, or
            // getUriForFile throws.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.dallevan.decom.fp", file));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dl_csv_title));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(shareIntent, context.getString(R.string.dl_csv_title));
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        }
    }

    /**
     * Compares canonical paths so that a name cannot leave the folder. For example, "../other.csv"
     * resolves to the parent directory, no longer starts with "<folder>/", and throws.
     */
    private static File resolveReportFile(File directory, String name) throws IOException {
        File file = new File(directory, name);
        String base = directory.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid report file name: " + name);
        }
        return file;
    }

    public Context getContext() {
        return this.context;
    }

    public void setContext(Context context) {
        this.context = context;
    }


    public void setReportName(String name) {
        this.reportName = name;
        // A null name keeps the previous shared name, which starts as "csvpreview.csv".
        FILE_NAME = name == null ? FILE_NAME : name;

    }

    public void setRequest(String data) {
        this.request = data;
    }

    private class DownloadCSVTask extends AsyncTask<Void, Void, Void> {
        private HttpURLConnection connection;
        private InputStream in;
        private FileOutputStream out;
        private File file;
        private boolean failed;

        public DownloadCSVTask(HttpURLConnection connection) {
            this.connection = connection;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                File outputLocation = new File(context.getFilesDir(), JL_REPORT_FOLDER);
                // mkdir creates only the last folder level, and its result is ignored because an
                // existing folder is fine.
                outputLocation.mkdir();

                this.file = resolveReportFile(outputLocation, FILE_NAME);
                in = connection.getInputStream();
                out = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                int count;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                out.close();


            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                connection.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void t) {
            // Runs on the UI thread; a failed download shares nothing, and shareNativePopUp checks
            // that the file exists.
            if (!failed) {
                shareNativePopUp();
            }
        }

        private void closeQuietly(Closeable c) {
            if (c == null) {
                return;
            }
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
