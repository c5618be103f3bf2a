/*
 * Shows a bottom-anchored dialog in which notes are typed and sent with the current tool values
 * through MeasurementsViewActivity. The host sets the measurement tab with setSelectedTab before
 * the dialog is built, and that tab picks the hint and icon. A local "onSaveFastMeasurements"
 * broadcast dismisses the dialog. On pause, the typed text is copied to activity.strNotesEmail. On
 * destroy, the receiver is unregistered and holdMeasurements(false) is called on the activity.
 */
package com.dallevan.decom.fp.SaveMeasurement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.IconTextView;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;

public class EmailDialogFragment extends DialogFragment {
    private Context context;
    MeasurementsViewActivity activity;
    EditText notesEmail;
    private int selectedTab;
    private ImageView selectedTabIcon;
    /**
     * Gravity.BOTTOM by default, applied to the dialog window in onCreateDialog.
     */
    int gravity = Gravity.BOTTOM;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.email_pop_up, null, false);
        activity = (MeasurementsViewActivity) getActivity();
        this.context = getActivity();
        // Registered here and unregistered in onDestroy, so each created dialog must reach
        // onDestroy to release the receiver.
        LocalBroadcastManager.getInstance(this.context).registerReceiver((onSaveFastMeasurements),
                new IntentFilter("onSaveFastMeasurements"));

        TextView btnSaveEmail = (TextView) view.findViewById(R.id.btn_save_email);
        this.selectedTabIcon = view.findViewById(R.id.selected_tab_icon);
        IconTextView btnCloseEmail = (IconTextView) view.findViewById(R.id.clean_iv_email);

        // The asset path must match the bundled font file exactly, or createFromAsset fails.
        Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fonts/Font Awesome 5 Pro-Light-300.otf");

        btnCloseEmail.setTypeface(font);

        notesEmail = view.findViewById(R.id.notes_email);
        notesEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
        notesEmail.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // Must run after notesEmail and selectedTabIcon are looked up, because it writes to both.
        customizeDialogBySelectedTab();

        // Sends the typed notes and then clears the stored copy in the activity, without
        // dismissing the dialog here.
        btnSaveEmail.setOnClickListener(view1 -> {
            activity.sendToolValuesAndEmailstoWebview(notesEmail.getText().toString());
            activity.strNotesEmail = "";
        });

        // Clears both the stored notes and the field before dismissing, so onPause saves an empty
        // string instead of the discarded text.
        btnCloseEmail.setOnClickListener(view12 -> {
            activity.strNotesEmail = "";
            notesEmail.setText("");
            getDialog().dismiss();
        });

        // Detaches the view from any previous parent, because a view can have only one parent when
        // handed to setView.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        builder.setView(view);

        Dialog dialog = builder.create();
        dialog.getWindow().setGravity(gravity);

        return dialog;
    }

    /**
     * A tab index matching no case keeps the layout's default hint and icon. The black tint is
     * still applied.
     */
    public void customizeDialogBySelectedTab() {

        int tabSelectedIconColor = getResources().getColor(R.color.k_black);
        switch (selectedTab) {
            case MeasurementsViewActivity.COMBUSTION_TAB_INDEX:
                notesEmail.setHint(this.context.getString(R.string.hint_notes_email_combustion));
                selectedTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_flamewalker));
                break;
            case MeasurementsViewActivity.ELECTRICAL_TAB_INDEX:
                notesEmail.setHint(this.context.getString(R.string.hint_notes_email_electrical));
                selectedTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_bolt));
                break;
            case MeasurementsViewActivity.TEET_TAB_INDEX:
                notesEmail.setHint(this.context.getString(R.string.hint_notes_email_refrigerants));
                selectedTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_temperature_low));
                break;
            case MeasurementsViewActivity.EVACUATION_TAB_INDEX:
                notesEmail.setHint(this.context.getString(R.string.hint_notes_email_evacuation));
                selectedTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_evacuation));
                break;
            case MeasurementsViewActivity.WEIGHT_SCALE_TAB_INDEX:
                notesEmail.setHint(this.context.getString(R.string.hint_notes_email_weight_scale));
                selectedTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_weight));
                break;
        }

        selectedTabIcon.setColorFilter(tabSelectedIconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Dismisses only a dialog that is currently showing, so a broadcast arriving before or after
     * display does nothing.
     */
    private BroadcastReceiver onSaveFastMeasurements = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getDialog() != null && getDialog().isShowing()) {
                getDialog().dismiss();
            }
        }
    };

    /**
     * Saves the current notes to the activity before dismissing, so the text survives the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        resetEmailForm();
        if (getDialog() != null && getDialog().isShowing()) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onSaveFastMeasurements);
        // Releases the measurement hold on the activity when the fragment goes away, however the
        // dialog was closed.
        activity.holdMeasurements(false);
        super.onDestroy();
    }

    public void resetEmailForm() {
        activity.strNotesEmail = notesEmail.getText().toString();
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

}
