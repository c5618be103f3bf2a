/*
 * Shows one logged-data file as an HTML report in a WebView. The caller passes "directory" and
 * "filename" extras, and DLCommands.generateHTMLFromLoggedData builds the report from their joined
 * path. A null report opens an error dialog whose dismissal finishes the activity. Otherwise the
 * page is loaded and the share button is wired to DLCSVListDialogFragment.shareNativePopUp for the
 * same path.
 */
package com.dallevan.decom.DataLogging.CSVList;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import com.dallevan.decom.FPD.DLCommands;
import com.dallevan.decom.R;

public class CSVViewActivity  extends Activity{

    WebView webView;
    /**
     * Holds this activity so the anonymous listeners below can pass it as the Activity or Context.
     */
    Activity activity;
    String path;
    ImageView shareCsvButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_csv);
        webView = (WebView) findViewById(R.id.webViewCsv);
        activity = this;
        shareCsvButton = (ImageView) findViewById(R.id.share_csv_button);
        Intent intent = this.getIntent();
        String directory = intent.getStringExtra("directory");
        String filename = intent.getStringExtra("filename");
        // The two extras are joined with no separator, so directory must end in "/":
        // "files/csvReadings/" plus "a.csv" gives "files/csvReadings/a.csv". A missing extra
        // becomes the text "null" in the path.
        String fullPath = directory+filename;
        path = fullPath;

        String htmlReport = DLCommands.generateHTMLFromLoggedData(fullPath);

        if (htmlReport == null){
            final Dialog dialog = new Dialog(activity, R.style.optClampMeterDialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog cannot be cancelled, so the OK button is the only way out, and its
            // dismissal finishes the activity instead of leaving an empty WebView.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.default_alert_pop_up_style);

            // A transparent window background lets the custom layout's own shape show instead of
            // the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView txtTitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_title);
            TextView txtSubtitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_subtitle);
            TextView txtMessage = (TextView) dialog.findViewById(R.id.txt_default_dialog_msg);
            TextView btnOk = (TextView) dialog.findViewById(R.id.btn_default_ok_dialog);

            txtTitle.setText(getResources().getString(R.string.data_session_error));
            txtSubtitle.setText(getResources().getString(R.string.dl_view_csv_error));
            txtMessage.setVisibility(View.GONE);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
            dialog.show();
        }else{
            // The report is Base64-encoded and loaded with the "base64" encoding, so characters
            // such as '#' or '%' in the HTML are not taken as URL syntax by loadData.
            webView.loadData(Base64.encodeToString(htmlReport.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING),
                    "text/html; charset=utf-8", "base64");
            // The share button is wired only when the report was built; on the error path it has
            // no listener.
            shareCsvButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DLCSVListDialogFragment.shareNativePopUp(path,activity);
                }
            });

        }
    }

    /**
     * Has the View-parameter signature used by layout click handlers and performs the normal back
     * navigation.
     */
    public void onBackPressed(View view) {
        super.onBackPressed();
    }


}
