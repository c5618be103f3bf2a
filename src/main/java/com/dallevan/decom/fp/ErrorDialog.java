package com.dallevan.decom.fp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * One-button popup that shows an error or a notice: a title, a message and a button that closes
 * it. The one-button sibling of ViewConfirmDialog.
 */
public class ErrorDialog {
    Dialog dialog;
    boolean showTitle = true;

    /**
     * Read only inside showDialog, so it must be called before showing.
     */
    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void showDialog(Context context, String title, String message, String buttonText) {
        dialog = new Dialog(context, R.style.optClampMeterDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.default_alert_pop_up_style);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txtTitle = dialog.findViewById(R.id.txt_default_dialog_title);
        TextView txtMessage = dialog.findViewById(R.id.txt_default_dialog_subtitle);
        TextView btnOk = dialog.findViewById(R.id.btn_default_ok_dialog);

        txtTitle.setText(title);
        txtTitle.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        txtMessage.setText(message);
        btnOk.setText(buttonText);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
