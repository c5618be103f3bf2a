/*
 * Two-step confirmation dialog that starts a firmware update for one SIKTool. The caller sets the
 * tool and image name before showing it; both are saved in onSaveInstanceState and restored in
 * onCreateDialog. The step field decides which panel displayStepView shows. OK on step 1 moves to
 * step 2, and OK on step 2 closes the dialog and calls beginFirmwareDownload on the host activity.
 * Toolbar navigation goes back a step and cancels at step 0. Cancel dismisses the dialog and sends
 * the local broadcast "HGRemoveFirmwareUpdatePopup".
 */
package com.dallevan.decom.fp.FirmwareUpdate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;

public class FirmwareUpdateWizardFragment extends DialogFragment{
    String imageName;
    SIKTool tool;
    /**
     * Current wizard step: 1 and 2 select a panel, 0 is reached only by going back from step 1,
     * and 3 only after OK on step 2.
     */
    Integer step = 1;

    ImageButton firmwareWizardBackBtn;
    TextView btnCancelUpdate;
    TextView btnOkContinueUpdate;

    TextView btnHowtoVideo;

    RelativeLayout step2View;
    LinearLayout step1View;
    ImageView toolImage;
    private Context context;
    MeasurementsViewActivity activity;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageName", imageName);
        outState.putSerializable("tool", tool);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated wizard gets its tool and image back from onSaveInstanceState.
        if (savedInstanceState != null) {
            imageName = savedInstanceState.getString("imageName");
            tool = (SIKTool) savedInstanceState.getSerializable("tool");
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.selectionTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.firmware_update_wizard_pop_up, null, false);
        alertDialogBuilder.setCancelable(false);


        // The host must be a MeasurementsViewActivity, since OK on step 2 calls
        // beginFirmwareDownload on it.
        activity = (MeasurementsViewActivity) getActivity();
        context = getActivity();

        TextView instructionsText = dialogLayout.findViewById(R.id.txt_instructions);
        Toolbar tbAlgoSelector = dialogLayout.findViewById(R.id.toolbar);
        TextView title = dialogLayout.findViewById(R.id.title);

        toolImage = (ImageView) dialogLayout.findViewById(R.id.iv_firmware_wizard_tool);
        step1View = (LinearLayout) dialogLayout.findViewById(R.id.wizard_view_1);
        btnOkContinueUpdate = (TextView) dialogLayout.findViewById(R.id.firmware_wizard_btn_ok_continue);
        btnCancelUpdate = (TextView) dialogLayout.findViewById(R.id.firmware_wizard_btn_cancel);

        btnHowtoVideo = (TextView) dialogLayout.findViewById(R.id.firmware_wizard_video);

        btnHowtoVideo.setOnClickListener(helpListener);

        step2View = (RelativeLayout) dialogLayout.findViewById(R.id.wizard_view_2);
        title.setText(R.string.firmware_wizard_title);

        // getIdentifier returns 0 when no drawable matches the name.
        int drawableResourceId = context.getResources().getIdentifier(imageName,
                "drawable", context.getPackageName());
        toolImage.setImageResource(drawableResourceId);
        // Tool index 4 gets no how-to video button and has its own instruction text.
        if(tool.getIndex() == 4){
            btnHowtoVideo.setVisibility(View.GONE);
            instructionsText.setText(R.string.firmware_update_instruction_mg44);
        }

        tbAlgoSelector.setNavigationOnClickListener(v -> {

            // Going back from step 2 redisplays step 1; going back from step 1 reaches 0 and
            // cancels the whole wizard.
            step--;
            if(step == 0){
                btnCancelUpdate.callOnClick();
            }else{
                displayStepView();
            }


        });

        btnCancelUpdate.setOnClickListener(v -> {
            getDialog().dismiss();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("HGRemoveFirmwareUpdatePopup"));
        });

        btnOkContinueUpdate.setOnClickListener(v -> {
            // Postfix increment, so stepN keeps the old value. From step 1, stepN is 1 and step
            // becomes 2, so the step 2 panel is shown. From step 2, stepN is 2, so the dialog is
            // cancelled first and then the download starts.
            Integer stepN = step++;
            if(stepN == 1){
                displayStepView();
            }else{
                btnCancelUpdate.callOnClick();
                activity.beginFirmwareDownload(tool);
            }
        });


        // setView needs a view with no parent, so any existing parent is removed first.
        if (dialogLayout.getParent() != null) {
            ((ViewGroup) dialogLayout.getParent()).removeView(dialogLayout);
        }
        alertDialogBuilder.setView(dialogLayout);
        return alertDialogBuilder.create();
    }

    /**
     * Opens a fixed how-to video link with ACTION_VIEW. The field is initialized at construction,
     * before onCreateDialog attaches it to the video button.
     */
    private View.OnClickListener helpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/joOVgBRzyEA"));
            startActivity(videoIntent);
        }
    };
    /**
     * Hides both panels, then shows the one for step and relabels the OK button; a step other than
     * 1 or 2 leaves both hidden.
     */
    public void displayStepView(){
        step1View.setVisibility(View.GONE);
        step2View.setVisibility(View.GONE);
        switch(step){
            case 1:
                step1View.setVisibility(View.VISIBLE);
                btnOkContinueUpdate.setText(getString(R.string.firmware_ok_continue));
                break;
            case 2:
                step2View.setVisibility(View.VISIBLE);
                btnOkContinueUpdate.setText(getString(R.string.firmware_begin_update));
                break;
        }
    }

    /**
     * Both setters must run before show, since onCreateDialog reads tool.getIndex() and imageName
     * directly.
     */
    public void setImageName(String imageName){
        this.imageName = imageName;
    }
    public void setSIKTool(SIKTool tool){
        this.tool = tool;
    }
}
