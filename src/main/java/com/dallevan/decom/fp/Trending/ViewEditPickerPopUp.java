/*
 * Shows a modal text-edit dialog for entering a new name and hands its widgets back to the caller.
 * showEditPickerDialog must run first: it builds the dialog and assigns the fields the getters
 * return, so before it the getters give null and dismiss throws NullPointerException. Each button
 * dismisses by default, and a caller may replace the yes and no handlers after showing.
 */
package com.dallevan.decom.fp.Trending;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dallevan.decom.fp.R;

public class ViewEditPickerPopUp {
    TextView btnYes;
    TextView btnNo;
    TextView txtTitle;
    TextView btnClose;
    TextView txtSubtitle;
    EditText txtMessage;
    String prevOption;
    Dialog dialog;

    public void showEditPickerDialog(Activity activity, String title, String subTitle,
                                     String prevText, String yesText, String noText) {
        dialog = new Dialog(activity, R.style.optClampMeterDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back and outside taps do not close it; only the buttons do.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.edit_add_picker_pop_up);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        txtTitle = dialog.findViewById(R.id.txt_preset_dialog_title);
        txtSubtitle = dialog.findViewById(R.id.txt_preset_dialog_subtitle);
        txtMessage = dialog.findViewById(R.id.preset_edit_text);
        txtMessage.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        btnYes = dialog.findViewById(R.id.btn_preset_yes_dialog);
        btnNo = dialog.findViewById(R.id.btn_preset_no_dialog);
        btnClose = dialog.findViewById(R.id.preset_close_btn);
        txtTitle.setText(title);
        txtSubtitle.setText(subTitle);
        // An empty prevText leaves the field blank and prevOption null, so any non-empty text
        // enables yes.
        if (!prevText.equals("")){
            txtMessage.setText(prevText);
            this.prevOption = prevText;
        }

        // Attached after the prefill, so setting prevText does not fire it and the yes button
        // keeps its layout look until the first edit.
        txtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Yes is enabled only for non-empty text that differs from the prefilled value.
                if (!editable.toString().equals("") && (prevOption == null || !editable.toString().equals(prevOption))){
                    btnYes.setTextColor(activity.getResources().getColor(R.color.white));
                    btnYes.setBackground(activity.getResources().getDrawable(R.drawable.blue_full_selected_btn));
                    btnYes.setEnabled(true);
                }
                else {
                    btnYes.setTextColor(activity.getResources().getColor(R.color.light_gray_3));
                    btnYes.setBackground(activity.getResources().getDrawable(R.drawable.default_pop_up_btn));
                    btnYes.setEnabled(false);
                }
            }
        });


        // Empty labels keep the layout's own button text.
        if (!yesText.equals("")) {
            btnYes.setText(yesText);
        }

        if (!noText.equals("")) {
            btnNo.setText(noText);
        }

        // Default handlers; a caller that sets its own listener on yes or no replaces these.
        btnYes.setOnClickListener((View v) -> dialog.dismiss());
        btnNo.setOnClickListener((View v) -> dialog.dismiss());
        btnClose.setOnClickListener((View v) -> dialog.dismiss());
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
    public TextView getNoButton(){
        return btnNo;
    }
    public EditText getTxtMessage(){
        return txtMessage;
    }

    public TextView getYesButton(){
        return btnYes;
    }
}
