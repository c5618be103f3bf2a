/*
 * Previews a PDF given by file path and offers to share it. onCreate reads the title, file name,
 * subject and source path from the EXTRA_PDF_ARGS list, opens the source and runs ReadPdfTask.
 * That task copies the source into the cache directory under fileName on a background thread.
 * onPostExecute hides the spinner, then either shows the MuPDF reader and enables sharing, or
 * shows an error dialog that finishes the activity. Sharing sends the cached copy through a
 * content URI, and onDestroy deletes that copy.
 */
package com.dallevan.decom.fp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ReactNativeBlobUtil.Utils.FileProvider;
import com.artifex.mupdfdemo.FilePicker;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public class PDFActivity extends Activity {


    public static final String TAG = "PDFActivity";

    public static final String EXTRA_PDF_ARGS = "com.dallevan.decom.fp.pdf_args";

    /**
     * This name is used when none is passed in. fileName also names the cache file that onDestroy
     * deletes.
     */
    public static String FILE_NAME = "preview.pdf";


    private Toolbar toolbar;
    private LinearLayout mPDFLayout;
    private FrameLayout progressBarContainer;
    private ImageButton sharePdf;
    /**
     * The stream is opened in onCreate and handed to ReadPdfTask, which closes it after copying.
     */
    FileInputStream fis;

    Context context;


    String shareFilePath;
    /**
     * A non-null value means the source could not be opened: ReadPdfTask then skips the copy, and
     * onPostExecute shows this message.
     */
    private String pdfError = null;
    public String fileName = FILE_NAME;
    String subject;
    String receivedUri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);


        progressBarContainer = findViewById(R.id.container_spinner);
        // The spinner stays visible and sharing stays disabled until ReadPdfTask finishes and the
        // PDF is displayed.
        progressBarContainer.setVisibility(View.VISIBLE);

        sharePdf = findViewById(R.id.share_pdf_button);
        sharePdf.setEnabled(false);


        context = this;

        TextView titleView = findViewById(R.id.title);
        toolbar = findViewById(R.id.toolbar);

        // The list needs at least five entries, with indexes 0 to 4 read below. A missing extra or
        // a shorter list throws here.
        List<String> pdfArgs =  getIntent().getStringArrayListExtra(EXTRA_PDF_ARGS);

        String title = pdfArgs.get(0);
        String shareTitle = pdfArgs.get(1);


        // A null name falls back to FILE_NAME, and a null subject falls back to the title.
        fileName = pdfArgs.get(2) != null ?  pdfArgs.get(2): FILE_NAME;
        subject = pdfArgs.get(3) != null ? pdfArgs.get(3) : title;

        receivedUri = pdfArgs.get(4);

        // If the source file is missing, fis stays null and pdfError ends the preview in the
        // error popup.
        try {
            fis = new FileInputStream(receivedUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            pdfError = e.getMessage();
        }


        mPDFLayout = findViewById(R.id.pdf_layout);
        titleView.setText(title);

        try {

            // The task runs asynchronously, so the listeners below are set before the copy
            // finishes.
            ReadPdfTask readPdfTask = new ReadPdfTask(fis);
            readPdfTask.execute();
        } catch (Exception e) {
            e.printStackTrace();


        }

        sharePdf.setOnClickListener(v -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The cached copy is shared, not the source path. Before the copy exists, a click does
            // nothing.
            File file = new File(getCacheDir(),fileName);
            if(file.exists()){
                Uri contentUri = FileProvider.getUriForFile(context, "com.dallevan.decom.fp", file);
                share.setType("application/pdf");
                share.putExtra(Intent.EXTRA_STREAM, contentUri);
                share.putExtra(Intent.EXTRA_SUBJECT, subject);
                // The chooser opens only when some app can handle the share intent.
                if (share.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(Intent.createChooser(share, subject ));
                }
            }
        });

        toolbar.setNavigationOnClickListener(v -> {
            // Plain back navigation, without the transition that onBackPressed(View) plays.
            super.onBackPressed();
        });
    }

    private class ReadPdfTask extends AsyncTask<Void, Void, Void> {

        private FileOutputStream outputStream;
        private FileInputStream inputStream;
        private File file;

        public ReadPdfTask(FileInputStream inputStream){
            this.inputStream = inputStream;
        }

        @Override
        protected Void doInBackground(Void... voids) {


            // There is no source stream to copy, so the task returns and onPostExecute reports
            // pdfError.
            if (pdfError != null) {
                return null;
            }
            try {


                this.file = this.getTempFile(PDFActivity.this, fileName);

                // This overwrites any earlier cache file with the same name.
                this.outputStream = new FileOutputStream(this.file);

                int read = 0;

                byte[] bytes = new byte[1024];

                // read returns -1 at end of stream, and the > 0 test ends the loop there.
                while ((read = this.inputStream.read(bytes)) > 0) {

                    this.outputStream.write(bytes, 0, read);
                }

                this.outputStream.close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException i) {
                i.printStackTrace();
            } finally {
                // Both streams are closed whether or not the copy failed. outputStream is still
                // null if the cache file could not be opened.
                try {
                    this.inputStream.close();
                    if (this.outputStream != null) this.outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressBarContainer.setVisibility(View.GONE);
            if(pdfError != null){
                createAlertError(pdfError);
            }else{
                String errorMessage = displayPDFFile(this.file);

                // displayPDFFile returns the literal "success" when it works. Any other string is
                // a message for the error dialog.
                if (errorMessage != "success") {
                    createAlertError(errorMessage);
                } else {
                    sharePdf.setEnabled(true);
                }

            }



        }


        private File getTempFile(Context context, String url) {
            // The second argument is used only as a file name inside the cache directory.
            return new File(context.getCacheDir(), url);
        }


    }

    /**
     * Returns "success", "errorNoFile" when file is null, or the exception message, or its
     * description when the message is null.
     */
    protected String displayPDFFile(File file) {
        // When the copy never assigned a file, this returns "errorNoFile", and the caller shows it
        // as the error.
        if (file == null) {
            return "errorNoFile";
        }

        shareFilePath = file.getAbsolutePath();

        try {
            MuPDFCore core = new MuPDFCore(this, shareFilePath);
            MuPDFReaderView reader = new MuPDFReaderView(this);
            // The picker callback is empty, so picking a file from the reader does nothing.
            reader.setAdapter(new MuPDFPageAdapter(this, new FilePicker.FilePickerSupport() {
                @Override
                public void performPickFor(FilePicker picker) {

                }
            }, core));
            // Each successful call adds one more reader view to the layout.
            mPDFLayout.addView(reader);
        } catch (Exception e) {

            e.printStackTrace();
            // An exception with a null message is reported by its toString text, which starts with
            // the exception class name.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }

        return "success";
    }

    public void onBackPressed(View view) {
        super.onBackPressed();
        // Plays the trans_right animations on leaving, pairing with the trans_left ones used on
        // entry.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        File file = new File(getCacheDir(), fileName);
        // This removes the cached copy. If the file was never written, delete just returns false.
        file.delete();
    }


    public void createAlertError(String error) {

        final Dialog dialog = new Dialog(context, R.style.optClampMeterDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so OK is the only way out, and OK also finishes the
        // activity.
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.default_alert_pop_up_style);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_title);
        TextView txtSubTitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_subtitle);
        TextView txtmsg = (TextView) dialog.findViewById(R.id.txt_default_dialog_msg);
        TextView btnDGOK = (TextView) dialog.findViewById(R.id.btn_default_ok_dialog);

        btnDGOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PDFActivity.this.finish();
            }
        });

        txtTitle.setText(getResources().getString(R.string.lbl_error_preview).toUpperCase());
        // For example, a missing file gives the subtitle "Error:errorNoFile" followed by a
        // newline.
        txtSubTitle.setText("Error:" + error + "\n");
        dialog.show();

    }


}
