/*
 * Builds a non-cancelable confirm dialog with a transparent window, a title, subtitle, message and
 * two buttons, aligned by a chosen gravity. showConfirmDialog creates the Dialog and binds every
 * view, so the show/hide methods, button getters, dismiss and setCancelable need it to have run
 * first. Callers can replace the default dismiss-only button actions through the getters after
 * showing.
 */
package com.dallevan.decom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ViewConfirmDialog {
    Dialog dialog;
    TextView txtTitle;
    TextView txtSubtitle;
    TextView txtMessage;
    TextView btnYes;
    TextView btnNo;
    /**
     * Read only inside showConfirmDialog, so setGravity must be called before it to take effect.
     */
    int gravity = Gravity.BOTTOM;

    public Dialog getConfirmDialog() {
        return dialog;
    }
    public void showTitle() {
        txtTitle.setVisibility(View.VISIBLE);
    }
    public void hideTitle() {
        txtTitle.setVisibility(View.GONE);
    }
    public void showSubtitle() {
        txtSubtitle.setVisibility(View.VISIBLE);
    }
    public void hideSubtitle() {
        txtSubtitle.setVisibility(View.GONE);
    }
    public void showMessage() {
        txtMessage.setVisibility(View.VISIBLE);
    }
    public void hideMessage() {
        txtMessage.setVisibility(View.GONE);
    }
    public TextView getYesButton() {
        return btnYes;
    }
    public TextView getNoButton() {return btnNo;}

    /**
     * Takes effect on the next showConfirmDialog call, not on a dialog already showing.
     */
    public void setGravity(int value) {
        gravity = value;
    }
    public void showConfirmDialog(Activity activity, String title, String subtitle, String message, String yesLabel, String noLabel) {
        // Each call makes a new Dialog and rebinds all view fields to it.
        dialog = new Dialog(activity, R.style.optClampMeterDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.default_confirm_alert_pop_up_style);
        // The transparent window background means only the layout's own drawing is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        txtTitle = (TextView) dialog.findViewById(R.id.txt_confirm_default_dialog_title);
        txtSubtitle = (TextView) dialog.findViewById(R.id.txt_confirm_default_dialog_subtitle);
        txtMessage = (TextView) dialog.findViewById(R.id.txt_confirm_default_dialog_msg);
        btnYes = (TextView) dialog.findViewById(R.id.btn_confirm_default_yes_dialog);
        btnNo = (TextView) dialog.findViewById(R.id.btn_confirm_default_no_dialog);

        txtTitle.setText(title);
        txtSubtitle.setText(subtitle);
        txtMessage.setText(message);
        // An empty label keeps the layout's default button text. The labels must not be null,
        // since equals is called on them.
        if(!yesLabel.equals("")) {
            btnYes.setText(yesLabel);
        }
        if(!noLabel.equals("")) {
            btnNo.setText(noLabel);
        }

        // Both default listeners only dismiss the dialog.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().setGravity(gravity);
        dialog.show();
    }
    public void dismiss() { dialog.dismiss(); }
    /**
     * Applies to the current dialog, which showConfirmDialog made non-cancelable.
     */
    public void setCancelable(Boolean cancelability) { dialog.setCancelable(cancelability);}
}
