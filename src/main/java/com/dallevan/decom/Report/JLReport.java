package com.dallevan.decom.Report;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.dallevan.decom.R;
import com.dallevan.decom.Webapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Download, store  and handle  a JL  CSV Report
 */
public class JLReport {

    // Filename for the export.
    public static String FILE_NAME = "csvpreview.csv";

    // Intent requestCode for CSV Report
    public static final Integer CSV_REQUEST_CODE = 1;

    // CSV Reports Folder
    public static final String JL_REPORT_FOLDER = "csvReports";

    // Request Keys
    public static final String REQUEST_HEADERS = "headers";
    public static final String REQUEST_URL     = "url";

    // Context
    private Context context;


    private String LOG_TAG     = getClass().getName();
    private String request, reportName;

    public JLReport (Context context) {
        this.context = context;

    }

    /**
     * Set JSON Request to get the CSV File
     * @param jsonRequest Json object with the url and the headers to send
     */
    public void setRequest(String jsonRequest) {
        request = jsonRequest;
    }


    /**
     * Set the preview name for the file (default: csvpreview.csv)
     * @param reportName Filename
     */
    public void setReportName(String reportName) {
        this.reportName = reportName;

        // Keep the current file name if reportName is null
        FILE_NAME = (reportName == null) ? FILE_NAME : reportName;
    }


    public Context getContext() {
        return this.context;

    }

    public void setContext(Context context) {
        this.context = context;

    }


    /**
     * A null or malformed request, or a bad URL, is caught and printed, and no download starts.
     */
    public void getCSVFile() {
        try {
            (new DownloadCSVTask(createConnection(this.request))).execute();

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void cleanCSVReportFolder(Context context) {

        File file = new File(context.getFilesDir(),JLReport.JL_REPORT_FOLDER);

        //Remove if folder exists
        File files[] = file.listFiles();
        // A missing folder gives null, so there is nothing to delete. Only the folder's entries
        // are removed; the folder itself stays.
        if (files == null || files.length == 0) return;

        for (int i=0; i < files.length; i++)
        {
            files[i].delete();
        }

    }

    /**
     * Create the Connection
     * @param jsonRequest JSON Object request
     * @return HttpURLConnection
     * @throws Exception
     */
    protected HttpURLConnection createConnection(String jsonRequest) throws Exception {
        // Expects {"url": "...", "headers": {"Name": "value", ...}}. Both keys are required.
        JSONObject json = new JSONObject(jsonRequest);
        URL url = new URL(json.getString(REQUEST_URL));
        JSONObject headers = json.getJSONObject(REQUEST_HEADERS);
        Iterator<String> iterator = headers.keys();
        // openConnection does not connect yet. Headers must be set before the task calls
        // getInputStream.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String key;

        while(iterator.hasNext()) {
            key = iterator.next();

            connection.setRequestProperty(key,headers.getString(key));

        }

        return connection;
    }


    /**
     * share CSV using Native Android Pop-Up
     */
    public void shareNativePopUp() {

        // Adding CSV context
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/csv");

        // Title
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dl_csv_title));

        File mydir = new File(context.getFilesDir(),JL_REPORT_FOLDER);
        File csvFile;
        try {
            // The name resolves outside the reports folder, so nothing is shared.
            csvFile = reportFile(mydir);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // No file means nothing was downloaded, so no chooser is shown.
        if (csvFile.exists()) {
            sharingIntent.setType("text/csv");

            Log.d("directory",csvFile.toString());
            // This authority must match the FileProvider declared in the manifest, or
            // getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, "com.dallevan.decom.fp", csvFile);

            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dl_csv_title));

            // Verify that the intent will resolve to an activity
            if (sharingIntent.resolveActivity(context.getPackageManager()) != null) {

                ((Webapp) context).startActivityForResult(Intent.createChooser(sharingIntent, FILE_NAME), CSV_REQUEST_CODE);


            }

        }

    }


    /**
     * Resolve the report file inside the given folder
     * @param directory CSV Reports folder
     * @return File for FILE_NAME inside the folder
     * @throws IOException if the name does not resolve to a file inside the folder
     */
    private static File reportFile(File directory) throws IOException {
        // A name such as "../x.csv" resolves to the parent of csvReports and is rejected, while
        // "a.csv" passes. The trailing separator stops a sibling such as "csvReportsX" from
        // matching the prefix.
        File file = new File(directory+"/"+FILE_NAME);
        String base = directory.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Report file is outside the reports folder: " + FILE_NAME);
        }
        return file;
    }


    /**
     * Download the file CSV as an AsyncTask
     */
    private class DownloadCSVTask extends AsyncTask<Void, Void, Void> {

        private InputStream in;
        private FileOutputStream out;
        private HttpURLConnection connection;
        private File file;
        private boolean success = false;

        public DownloadCSVTask (HttpURLConnection connection) {
            this.connection = connection;

        }


        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Create the dir for CSV Reports (always the same folder)
                File directory = new File(context.getFilesDir(),JL_REPORT_FOLDER);
                // The return value is ignored, so an existing folder is fine.
                directory.mkdir();

                // Download CSV
                in = connection.getInputStream();
                file = reportFile(directory);
                out = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                int read;

                // read returns -1 at end of stream, which ends the loop.
                while((read = in.read(buffer)) > 0) {
                    out.write(buffer,0, read);


                }

                out.close();
                success = true;

            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                // Runs on success and on failure alike.
                try {
                    if (out != null) out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                connection.disconnect();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after every attempt, even a failed one. Only a completed
            // download is shared.
            if (success) {
                shareNativePopUp();
            }

        }


    }

}
