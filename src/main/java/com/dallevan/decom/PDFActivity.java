/*
 * Downloads a PDF described by a JSON argument, saves it under the app's files directory, renders
 * it with MuPDF and lets the user share it. onCreate reads a four-element string array extra
 * (title, JSON with url and headers, file name, subject), builds the connection and starts
 * DownloadPDFTask off the main thread. onPostExecute then either shows an error dialog or displays
 * the file and enables sharing. The static FILE_NAME links the download, the share target and the
 * deletion in onDestroy. Every error dialog's button finishes the activity.
 */
package com.dallevan.decom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.artifex.mupdfdemo.FilePicker;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

public class PDFActivity extends Activity {
    public static final String EXTRA_PDF_ARGS = "com.dallevan.decom.fp.pdf_args";
    public static final String TAG = "PDFActivity";
    public static final String REQUEST_URL = "url";
    public static final String REQUEST_HEADERS = "headers";
    /**
     * Static, and overwritten by each onCreate that passes a name. When the name element is null,
     * the previous value is kept.
     */
    public static String FILE_NAME = "preview.pdf";
    private LinearLayout mPDFLayout;
    private ImageButton sharePdf;
    private FrameLayout progressBarContainer;
    /**
     * The background task sets this on an HTTP error body or an IO failure. A non-null value makes
     * onPostExecute show it instead of the file.
     */
    private String pdfError = null;

    /**
     * Set by displayPDFFile. The share button is enabled only after a successful display, so this
     * path is set before any click.
     */
    String shareFilePath;
    String subject;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        progressBarContainer = findViewById(R.id.container_spinner);
        progressBarContainer.setVisibility(View.VISIBLE);

        sharePdf = findViewById(R.id.share_pdf_button);
        sharePdf.setEnabled(false);

        context = this;

        // The array needs at least four elements. Elements 2 and 3 fall back to the current file
        // name and to the title when null.
        String[] pdfArgs = getIntent().getStringArrayExtra(EXTRA_PDF_ARGS);
        String title = pdfArgs[0];
        String string = pdfArgs[1];
        FILE_NAME = pdfArgs[2] != null ? pdfArgs[2] : FILE_NAME;
        this.subject = pdfArgs[3] != null ? pdfArgs[3] : title;

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        mPDFLayout = findViewById(R.id.pdf_layout);
        toolbarTitle.setText(title);

        // A malformed JSON argument or URL is only logged, and no download starts.
        try {
            HttpURLConnection con = createConnection(string);
            new DownloadPDFTask(con).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sharePdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Grants the receiving app read access to the content URI that FileProvider builds
                // for the "com.dallevan.decom.fp" authority.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                File sharedFile = new File(shareFilePath);
                if (sharedFile.exists()) {
                    shareIntent.setType("application/pdf");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.dallevan.decom.fp", sharedFile));
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    // The chooser is started only if some app can handle ACTION_SEND with this
                    // type.
                    if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(Intent.createChooser(shareIntent, subject));
                    }
                }
            }
        });
    }

    /**
     * Expects JSON such as {"url": "...", "headers": {"Accept": "application/pdf"}}. getJSONObject
     * throws if "headers" is absent, and each header entry becomes a request property.
     * openConnection does not contact the server yet; the task does.
     */
    protected HttpURLConnection createConnection(String args) throws Exception {
        JSONObject jsonObjectArgs = new JSONObject(args);
         URL toURL = new URL(jsonObjectArgs.getString(REQUEST_URL));
        JSONObject headers = jsonObjectArgs.getJSONObject(REQUEST_HEADERS);
        Iterator<String> headerKeys = headers.keys();
        HttpURLConnection request;
        request = (HttpURLConnection) toURL.openConnection();
        while (headerKeys.hasNext()) {
            String key = headerKeys.next();
            request.setRequestProperty(key, headers.getString(key));
        }
        return request;
    }

    /**
     * Returns "success" or an error text; a null file gives "errorNoFile". getMessage may itself
     * be null, in which case the exception's own description is returned.
     */
    protected String displayPDFFile(File file) {
        if (file == null) {
            return "errorNoFile";
        }
        // The path is recorded before rendering so the share button can find the file. The
        // file-picker callback is left empty.
        shareFilePath = file.getAbsolutePath();
        try {
            MuPDFCore core = new MuPDFCore(this, file.getAbsolutePath());
            MuPDFReaderView reader = new MuPDFReaderView(this);
            reader.setAdapter(new MuPDFPageAdapter(this, new FilePicker.FilePickerSupport() {
                @Override
                public void performPickFor(FilePicker filePicker) {
                }
            }, core));
            mPDFLayout.addView(reader);
            return "success";
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    public void onBackPressed(View view) {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Deletes the file under the current static FILE_NAME and ignores the delete result.
            File oldFile = resolveFileInFilesDir(FILE_NAME);
            oldFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Comparing canonical paths rejects names that escape the files directory, for example
     * "../x.pdf". The appended separator also rejects a sibling directory that shares the prefix,
     * such as "files2".
     */
    private File resolveFileInFilesDir(String name) throws IOException {
        File base = getFilesDir();
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    public void createAlertError(String error) {
        final Dialog dialog = new Dialog(context, R.style.optClampMeterDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.default_alert_pop_up_style);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView linkTitle = dialog.findViewById(R.id.txt_default_dialog_title);
        TextView linkSubtitle = dialog.findViewById(R.id.txt_default_dialog_subtitle);
        TextView linkMessage = dialog.findViewById(R.id.txt_default_dialog_msg);
        TextView okButton = dialog.findViewById(R.id.btn_default_ok_dialog);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PDFActivity.this.finish();
            }
        });

        // toUpperCase here uses the default locale.
        linkTitle.setText(getResources().getString(R.string.lbl_error_preview).toUpperCase());
        linkSubtitle.setText("Error:" + error + "\n");

        dialog.show();
    }

    private class DownloadPDFTask extends AsyncTask<Void, Void, Void> {
        private HttpURLConnection connection;
        private File file;
        private InputStream in = null;
        private FileOutputStream out;

        public DownloadPDFTask(HttpURLConnection con) {
            connection = con;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // getResponseCode sends the request. getErrorStream returns non-null only for an
                // error status that has a body. On null, the body is read as the PDF, and an error
                // status without a body makes getInputStream throw an IOException that is caught
                // below.
                connection.getResponseCode();
                InputStream iStream = connection.getErrorStream();
                if (iStream == null) {
                    in = connection.getInputStream();
                    file = resolveFileInFilesDir(FILE_NAME);
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int read;
                    // read returns -1 at end of stream, which ends the copy loop.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    out.close();
                } else {
                    BufferedReader br;
                    br = new BufferedReader(new InputStreamReader(iStream));
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    // Builds text such as "404 Not Found" followed by a newline and the body lines
                    // joined without separators.
                    pdfError = connection.getResponseCode() + " " + connection.getResponseMessage() + "\n" + sb.toString();
                    return null;
                }
            } catch (MalformedURLException urlErr) {
                urlErr.printStackTrace();
                pdfError = urlErr.toString();
            } catch (IOException e) {
                e.printStackTrace();
                pdfError = e.toString();
            } finally {
                try {
                    if (out != null) out.close();
                } catch (IOException ignored) {
                }
                try {
                    if (in != null) in.close();
                } catch (IOException ignored) {
                }
                connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressBarContainer.setVisibility(View.GONE);
            if (pdfError != null) {
                createAlertError(pdfError);
            } else {
                String errorMsg = displayPDFFile(file);
                // The reference comparison matches on success because displayPDFFile returns the
                // same string literal, and Java interns literals.
                if (errorMsg != "success") {
                    createAlertError(errorMsg);
                } else {
                    sharePdf.setEnabled(true);
                }
            }
        }
    }
}
