/*
 * Shows a bottom-anchored dialog for choosing between a pre-work and a post-work report before the
 * tool values are sent. The host sets the measurement tab with setSelectedTab before the dialog is
 * built, and that tab picks the icon. The two radio-like buttons switch the reportType string,
 * which starts as pre_work. Save passes reportType to activity.sendToolValuestoWebview. On
 * destroy, holdMeasurements(false) is called on the activity.
 */
package com.dallevan.decom.fp.SaveMeasurement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;

public class ReportTypeDialogFragment extends DialogFragment {
    private Context context;
    MeasurementsViewActivity activity;
    TextView btnPrework;
    TextView btnPostwork;
    private ImageView selectedTabIcon;
    /**
     * Holds "pre_work" or "post_work". The dialog sets it to "pre_work" during creation, so save
     * always sends one of these two values.
     */
    private String reportType;
    private int selectedTab;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.reportTypeDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.report_type_pop_up, null, false);
        activity = (MeasurementsViewActivity) getActivity();
        this.context = getActivity();

        Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fonts/Font Awesome 5 Pro-Light-300.otf");

        selectedTabIcon = view.findViewById(R.id.selected_tab_icon);
        btnPrework = view.findViewById(R.id.btn_prework);
        btnPostwork = view.findViewById(R.id.btn_postwork);
        TextView btnSaveReportType = view.findViewById(R.id.btn_save_report_type);
        TextView btnCloseReportType = view.findViewById(R.id.btn_close_report_type);
        btnPrework.setTypeface(font);
        btnPostwork.setTypeface(font);
        btnCloseReportType.setTypeface(font);

        View reportTypeDialogSpace = view.findViewById(R.id.report_type_dialog_space);
        ViewGroup.LayoutParams layoutParams = reportTypeDialogSpace.getLayoutParams();
        // Sizes the spacer to 40% of the screen height; for example, a 2000-pixel-tall display
        // gives 800 pixels.
        layoutParams.height = (int) (this.context.getResources().getDisplayMetrics().heightPixels * 0.4);
        reportTypeDialogSpace.setLayoutParams(layoutParams);

        // Both calls must come after the findViewById lookups, because they write to the icon and
        // button views.
        setTabIcon();
        setPreWorkSelected();

        btnPrework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPreWorkSelected();
            }
        });
        btnPostwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPosWorkSelected();
            }
        });
        btnSaveReportType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveTap();
            }
        });
        btnCloseReportType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        // Detaches the view from any previous parent, because a view can have only one parent when
        // handed to setView.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        builder.setView(view);

        Dialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses on pause, so the dialog does not stay open while the host is in the
        // background.
        if (getDialog() != null && getDialog().isShowing()) {
            getDialog().dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the measurement hold on the activity, whether the dialog closed through save,
        // close or pause.
        activity.holdMeasurements(false);
        super.onDestroy();
    }

    /**
     * Sends the current choice, then dismisses, which leads on to onDestroy and releases the hold.
     */
    public void onSaveTap() {
        activity.sendToolValuestoWebview(reportType);
        getDialog().dismiss();
    }

    /**
     * Marks pre-work with the check icon in blue and post-work with the circle icon in gray.
     * setPosWorkSelected mirrors this, so exactly one button shows as checked.
     */
    public void setPreWorkSelected() {
        reportType = "pre_work";
        btnPrework.setText(getString(R.string.check_icon));
        btnPrework.setTextColor(getResources().getColor(R.color.live_measurements_blue_cell));
        btnPostwork.setText(getString(R.string.circle_icon));
        btnPostwork.setTextColor(getResources().getColor(R.color.gray_11));
    }

    public void setPosWorkSelected() {
        reportType = "post_work";
        btnPostwork.setText(getString(R.string.check_icon));
        btnPostwork.setTextColor(getResources().getColor(R.color.live_measurements_blue_cell));
        btnPrework.setText(getString(R.string.circle_icon));
        btnPrework.setTextColor(getResources().getColor(R.color.gray_11));
    }

    /**
     * A tab index matching no case keeps the layout's default icon. The black tint is still
     * applied.
     */
    public void setTabIcon() {
        switch (selectedTab) {
            case MeasurementsViewActivity.COMBUSTION_TAB_INDEX:
                selectedTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_flamewalker));
                break;
            case MeasurementsViewActivity.ELECTRICAL_TAB_INDEX:
                selectedTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_bolt));
                break;
            case MeasurementsViewActivity.TEET_TAB_INDEX:
                selectedTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_temperature_low));
                break;
            case MeasurementsViewActivity.EVACUATION_TAB_INDEX:
                selectedTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_evacuation));
                break;
            case MeasurementsViewActivity.WEIGHT_SCALE_TAB_INDEX:
                selectedTabIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_weight));
                break;
        }
        selectedTabIcon.setColorFilter(getResources().getColor(R.color.k_black), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Must be called before the dialog is created, because setTabIcon reads this value only during
     * onCreateDialog.
     */
    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

}
