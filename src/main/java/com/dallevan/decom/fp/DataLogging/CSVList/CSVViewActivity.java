/*
 * Displays one logged CSV file as an HTML page in a WebView, with a button that shares the file.
 * The file path is built from the "directory" and "filename" extras, which
 * DLCSVListDialogFragment's show receiver fills in with the directory already ending in "/". When
 * DLCommands cannot produce HTML for the path, a non-cancelable error dialog appears instead, and
 * dismissing it finishes the activity. Leaving through the back key or onBackPressed(View) plays
 * the right-side transition, which pairs with the left-side one used on entry.
 */
package com.dallevan.decom.fp.DataLogging.CSVList;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import com.dallevan.decom.fp.FPD.DLCommands;
import com.dallevan.decom.fp.IconTextView;
import com.dallevan.decom.fp.R;

public class CSVViewActivity extends Activity {

    WebView webView;
    IconTextView shareCsvButton;
    String path;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides the screen in from the left; both exit paths play the matching right-side
        // animations.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        setContentView(R.layout.activity_webview_csv);
        webView = (WebView) findViewById(R.id.webViewCsv);
        // Kept so the anonymous click listener below can pass this activity as the Context for
        // shareNativePopUp.
        activity = this;
        shareCsvButton = (IconTextView) findViewById(R.id.share_csv_button);

        // get Intent data
        Intent i = getIntent();
        //file path
        path = i.getStringExtra("directory") + i.getStringExtra("filename");
        // A null result means the CSV could not be turned into HTML, and the else branch shows the
        // error dialog.
        String html = DLCommands.generateHTMLFromLoggedData(path);

        if (null != html){
            // Base64 encoding lets the WebView decode the bytes itself, so characters such as '#'
            // or '%' in the HTML are not read as URL syntax; the UTF-8 bytes match the charset
            // named in the MIME type.
            webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING),
                    "text/html; charset=utf-8", "base64");

            shareCsvButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Shares the full path; shareNativePopUp does nothing if the file no longer
                    // exists.
                    DLCSVListDialogFragment.shareNativePopUp(path, activity);
                }
            });
        } else {

            final Dialog dialog = new Dialog(activity, R.style.optClampMeterDialogTheme);
            // Include dialog.xml file
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back presses and outside touches do not cancel the dialog, so the OK button is the
            // only way out.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.default_alert_pop_up_style);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView title, subTitle, msg, ok;

            title = dialog.findViewById(R.id.txt_default_dialog_title);
            subTitle = dialog.findViewById(R.id.txt_default_dialog_subtitle);
            msg = dialog.findViewById(R.id.txt_default_dialog_msg);
            ok = dialog.findViewById(R.id.btn_default_ok_dialog);

            title.setText(getResources().getString(R.string.data_session_error));
            subTitle.setText(getResources().getString(R.string.dl_view_csv_error));
            msg.setVisibility(View.GONE);

            ok.setOnClickListener(v -> {
                dialog.dismiss();
            });

            // Any dismissal ends the activity, so the user never stays on an empty WebView.
            dialog.setOnDismissListener((dialog1) -> {
                finish();
            });

            dialog.show();
        }
    }

    /**
     * Takes a View, so it is a separate method and not the system's no-argument back callback; the
     * hardware back key is handled in onKeyDown.
     */
    public void onBackPressed(View view) {
        super.onBackPressed();

        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Override on key down
     * If the back button is pressed add animation transition to the left
     * @param keyCode Code of the button pressed
     * @param event Keyboard events
     * @return Processed keyboard event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the activity directly so the right-side transition can be applied right
        // after; every other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


}
