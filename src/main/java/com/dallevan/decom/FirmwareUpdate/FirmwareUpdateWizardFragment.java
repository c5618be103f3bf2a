/*
 * Shows a two-step dialog that prepares the user for a tool firmware update, then asks the host
 * activity to start the download. The integer step drives both navigation buttons: continue moves
 * forward, back moves backward, and displayStepView shows the matching panel. Going back from step
 * 1 cancels, and continuing past step 2 closes the dialog and calls beginFirmwareDownload.
 * setSIKTool and setImageName must be called before showing. Both values are saved in the instance
 * state so a recreated dialog can rebuild its view.
 */
package com.dallevan.decom.FirmwareUpdate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;

public class FirmwareUpdateWizardFragment extends DialogFragment {

    MeasurementsViewActivity activity;
    SIKTool tool;
    private Context context;

    LinearLayout step1View;
    LinearLayout step2View;
    Button btnHowtoVideo;
    TextView btnOkContinueUpdate;
    TextView btnCancelUpdate;
    ImageButton firmwareWizardBackBtn;
    String imageName;
    ImageView toolImage;

    /**
     * Holds 1 or 2 while the dialog is open; back can drive it to 0 and continue to 3, and each of
     * those closes the dialog.
     */
    Integer step = 1;

    /**
     * Opens the how-to video through an ACTION_VIEW intent, which the system routes to an app that
     * can show it.
     */
    private View.OnClickListener helpListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent YouTubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/joOVgBRzyEA"));
            startActivity(YouTubeIntent);
        }
    };

    public void setImageName(String name) {
        imageName = name;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageName", imageName);
        // putSerializable requires SIKTool to be Serializable; step is not saved, so a recreated
        // dialog starts again at step 1.
        outState.putSerializable("tool", tool);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated wizard gets its tool and image back from onSaveInstanceState.
        if (savedInstanceState != null) {
            imageName = savedInstanceState.getString("imageName");
            tool = (SIKTool) savedInstanceState.getSerializable("tool");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View view = inflater.inflate(R.layout.firmware_update_wizard_pop_up, null, false);

        builder.setCancelable(false);
        // The host must be a MeasurementsViewActivity or this cast fails; the continue button
        // later calls into it.
        activity = (MeasurementsViewActivity) getActivity();
        context = getActivity();

        TextView txtTitle= view.findViewById(R.id.txt_instructions);
        firmwareWizardBackBtn = view.findViewById(R.id.firmware_wizard_back_button);
        toolImage = view.findViewById(R.id.iv_firmware_wizard_tool);
        step1View = view.findViewById(R.id.wizard_view_1);
        btnOkContinueUpdate = view.findViewById(R.id.firmware_wizard_btn_ok_continue);
        btnCancelUpdate = view.findViewById(R.id.firmware_wizard_btn_cancel);
        btnHowtoVideo = view.findViewById(R.id.firmware_wizard_video);
        btnHowtoVideo.setOnClickListener(helpListener);

        step2View = view.findViewById(R.id.wizard_view_2);

        // As in the list cell, a name with no matching drawable gives 0 and no background; tool
        // must already be set or restored, because the index check just below reads it.
        int id = this.context.getResources().getIdentifier(imageName, "drawable", this.context.getPackageName());
        toolImage.setBackgroundResource(id);

        // Tool index 4 is the vacuum gauge, which has its own instructions and no video
        if (tool.getIndex() == 4) {
            btnHowtoVideo.setVisibility(View.GONE);
            txtTitle.setText(R.string.firmware_update_instruction_mg44);
        }

        firmwareWizardBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From step 2 this returns to step 1 and redraws; from step 1 it reaches 0 and
                // leaves through the cancel handler.
                step--;
                if ( step == 0) {
                    btnCancelUpdate.callOnClick();
                } else {
                    displayStepView();
                }

            }
        });
        btnCancelUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog, then sends a local broadcast with a fixed action so receivers
                // inside the app can react to the popup going away.
                FirmwareUpdateWizardFragment.this.getDialog().dismiss();
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("HGRemoveFirmwareUpdatePopup")
                );
            }
        });

        btnOkContinueUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old value picks the branch: 1 advances to the second panel, and any other
                // value closes the dialog through the cancel handler, which also sends the
                // broadcast, before the download starts.
                Integer thisStep = step;
                step++;
                if (thisStep == 1) {
                    displayStepView();
                } else {

                    btnCancelUpdate.callOnClick();
                    activity.beginFirmwareDownload(tool);
                }
            }
        });

        // A view that already has a parent cannot be placed in another container, so it is
        // detached before being set into the dialog.
        if(view.getParent()!=null)
            ((ViewGroup)view.getParent()).removeView(view);


        builder.setView(view);

        return builder.create();
    }

    public void setSIKTool(SIKTool a_tool) {
        tool = a_tool;
    }

    public void displayStepView() {
        // Both panels are hidden first so that at most one shows; a step outside 1 and 2 leaves
        // both hidden.
        step1View.setVisibility(View.GONE);
        step2View.setVisibility(View.GONE);

        switch (step) {
            case 1:
                step1View.setVisibility(View.VISIBLE);
                // The continue label follows the panel, telling the user whether the next tap
                // advances or starts the update.
                btnOkContinueUpdate.setText(getString(R.string.firmware_ok_continue));
                break;
            case 2:
                step2View.setVisibility(View.VISIBLE);
                btnOkContinueUpdate.setText(getString(R.string.firmware_begin_update));
                break;
            default:
                break;
        }

    }
}
