/*
 * Builds and shows a non-cancelable confirm dialog with a title, subtitle, message and yes/no
 * buttons, placed at a configurable window gravity. showConfirmDialog creates a fresh Dialog and
 * binds its views on each call, so the show/hide, dismiss, setCancelable and getter methods only
 * work after it has run. Both buttons merely dismiss by default; callers can attach their own
 * behavior through getYesButton and getNoButton.
 */
package com.dallevan.decom.fp;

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
    TextView btnYes;
    TextView btnNo;
    TextView txtTitle;
    TextView txtSubtitle;
    TextView txtMessage;
    /**
     * Read only inside showConfirmDialog, so setGravity must be called before showing to take
     * effect.
     */
    int   gravity = Gravity.BOTTOM;

    public void showTitle(){
        txtTitle.setVisibility(View.VISIBLE);
    }
    public void hideTitle(){
        txtTitle.setVisibility(View.GONE);
    }

    public void showSubtitle(){
        txtSubtitle.setVisibility(View.VISIBLE);
    }
    public void hideSubtitle(){
        txtSubtitle.setVisibility(View.GONE);
    }

    public void showMessage(){
        txtMessage.setVisibility(View.VISIBLE);
    }
    public void hideMessage(){
        txtMessage.setVisibility(View.GONE);
    }

    public void showConfirmDialog(Activity activity, String title, String subtitle, String message, String btnYesText, String btnNoText){

        // Create custom dialog object
        dialog = new Dialog(activity, R.style.optClampMeterDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.default_confirm_alert_pop_up_style);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        txtTitle = dialog.findViewById(R.id.txt_confirm_default_dialog_title);
        txtSubtitle = dialog.findViewById(R.id.txt_confirm_default_dialog_subtitle);
        txtMessage =dialog.findViewById(R.id.txt_confirm_default_dialog_msg);

        btnYes = dialog.findViewById(R.id.btn_confirm_default_yes_dialog);
        btnNo = dialog.findViewById(R.id.btn_confirm_default_no_dialog);

        txtTitle.setText(title);
        txtSubtitle.setText(subtitle);
        txtMessage.setText(message);

        // An empty string keeps the layout's default button label; a null text throws on equals.
        if(!btnYesText.equals("")){
            btnYes.setText(btnYesText);
        }

        if(!btnNoText.equals("")){
            btnNo.setText(btnNoText);
        }

        // These listeners only close the dialog; setting a new listener through getYesButton or
        // getNoButton after showing replaces them.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });



        dialog.getWindow().setGravity(gravity);
        dialog.show();
    }
    public void dismiss(){
        dialog.dismiss();
    }

    /**
     * Changes the dialog that is currently built; a later showConfirmDialog call makes it
     * non-cancelable again.
     */
    public void setCancelable(Boolean value){
        dialog.setCancelable(value);
    }

    public Dialog getConfirmDialog() { return dialog;}
    public TextView getNoButton() { return btnNo;}
    public TextView getYesButton() { return btnYes;}

    public void setGravity(int value){ gravity = value;}

}
