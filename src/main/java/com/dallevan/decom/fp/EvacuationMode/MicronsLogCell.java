/*
 * Wraps one evacuation row view. It looks up child views and colours on construction, fills them
 * from an EvacuationLog with live or logged styling, and toggles the details section. Deletion is
 * confirmed in a dialog before the fragment's deleteMicronsLog runs with the stored index. The
 * context must be a MeasurementsViewActivity because it is cast. The adapter calls setSMAN and
 * setCallbackForDeleteButton, which formatting and deletion rely on.
 */
package com.dallevan.decom.fp.EvacuationMode;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.ViewConfirmDialog;

public class MicronsLogCell {
    String LOG_TAG = "MICRONS LOG CELL";
    View micronsLogView = null;
    Context context = null;
    MeasurementsViewActivity activity = null;

    //Colors
    int blackColor;
    int gray11Color;
    int gray6Color;

    //UI elements
    TextView iniMicrons;
    TextView endMicrons;
    TextView iniMicronsLabel;
    TextView endMicronsLabel;
    TextView timeMicronsLabel;
    LinearLayout micronsLogViewContainer;
    TextView timeTextView;
    TextView deleteButton;
    ImageView toggleContainer;
    TextView periodTitle;
    LinearLayout expandedView;

    //Delete callback
    String deleteCb = null;
    Integer index = null;
    private Boolean isSMAN;

    public MicronsLogCell(View micronsLogView, Context context) {
        this.micronsLogView = micronsLogView;
        this.context = context;
        // Throws ClassCastException if the context is not a MeasurementsViewActivity.
        activity = (MeasurementsViewActivity) context;
        this.inflateElements();
    }

    /**
     * Run once from the constructor. The delete button opens a confirmation dialog rather than
     * deleting directly.
     */
    public void inflateElements() {
        gray11Color = context.getResources().getColor(R.color.gray_11);
        gray6Color = context.getResources().getColor(R.color.gray_6);
        blackColor = context.getResources().getColor(R.color.k_black);

        iniMicrons = micronsLogView.findViewById(R.id.ini_microns);
        endMicrons = micronsLogView.findViewById(R.id.end_microns);
        iniMicronsLabel = micronsLogView.findViewById(R.id.ini_microns_label);
        endMicronsLabel = micronsLogView.findViewById(R.id.end_microns_label);
        timeMicronsLabel = micronsLogView.findViewById(R.id.time_microns_label);
        timeTextView = micronsLogView.findViewById(R.id.time_microns);
        micronsLogViewContainer = micronsLogView.findViewById(R.id.log_evacuation_row_container);
        deleteButton = micronsLogView.findViewById(R.id.delete_micron_log_btn);
        toggleContainer = micronsLogView.findViewById(R.id.iv_toggle_container);
        periodTitle = micronsLogView.findViewById(R.id.period_number);
        expandedView = micronsLogView.findViewById(R.id.microns_log_expanded_view);

        deleteButton.setOnClickListener(view -> {
            this.showConfirmationDeletePopUp();
        });
    }

    /**
     * When expanded, the arrow points up and the details are visible; when collapsed, the arrow
     * points down and the details are removed from layout.
     */
    public void toggle(boolean show) {
       if (show) {
           toggleContainer.setImageDrawable(activity.getResources().getDrawable(R.drawable.circle_arrow_up));
           expandedView.setVisibility(View.VISIBLE);
       } else {
           toggleContainer.setImageDrawable(activity.getResources().getDrawable(R.drawable.circle_arrow_down));
           expandedView.setVisibility(View.GONE);
       }
    }

    public void updateCell(EvacuationLog evacuationLog, Boolean isReport) {
        // Activity.runOnUiThread runs the block at once when already on the UI thread, which the
        // adapter relies on when it reads the logged flag right after.
        activity.runOnUiThread(() -> {
            // The logged state is derived from the end reading, overriding any value restored from
            // JSON.
            Boolean isLogged = evacuationLog.getEnd_microns() != null ? true : false;
            evacuationLog.setLogged(isLogged);

            String evacuationLogNumberStringValue = String.valueOf(evacuationLog.getEvacuationLogNumber());
            // For log number 3 this shows the period title text followed by " 3".
            this.periodTitle.setText(String.format("%s %s", context.getString(R.string.period_title), evacuationLogNumberStringValue));

            Double iniMicronsValue = evacuationLog.getIni_microns();
            // Uses the isSMAN field, so setSMAN must come first; a null end reading shows as
            // empty.
            iniMicrons.setText(evacuationLog.getFormattedMicronByUnit(iniMicronsValue, evacuationLog.getUnit(), isSMAN));

            Double endMicronsValue = evacuationLog.getEnd_microns();
            endMicrons.setText(evacuationLog.getFormattedMicronByUnit(endMicronsValue, evacuationLog.getUnit(), isSMAN));

            String unit = evacuationLog.getUnit();
            iniMicronsLabel.setText(activity.getCalculations().getUnitLabel(unit));
            endMicronsLabel.setText(activity.getCalculations().getUnitLabel(unit));

            // Report mode only hides delete and applies neither the live nor the logged style.
            if (isReport) {
                deleteButton.setVisibility(View.GONE);
            } else {
                if (evacuationLog.getLogged()) {
                    this.applyLoggedStyles();
                } else {
                    this.applyLiveStyles();
                    // A live row shows the stop label in place of the empty end reading.
                    endMicrons.setText(context.getString(R.string.stop_label));
                }
            }
        });
    }

    /**
     * Logged look: grey end reading and time, end reading enlarged to 36dp, delete and toggle
     * shown.
     */
    public void applyLoggedStyles() {
        deleteButton.setVisibility(View.VISIBLE);
        toggleContainer.setVisibility(View.VISIBLE);

        timeTextView.setTextColor(gray6Color);
        endMicrons.setTextColor(gray6Color);
        timeMicronsLabel.setTextColor(gray6Color);
        endMicronsLabel.setTextColor(gray6Color);

        endMicrons.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36.0f);
    }

    /**
     * Live look: details forced open, delete and toggle hidden, black values, end text at 16dp.
     */
    public void applyLiveStyles() {
        deleteButton.setVisibility(View.GONE);
        toggleContainer.setVisibility(View.GONE);
        expandedView.setVisibility(View.VISIBLE);

        timeTextView.setTextColor(blackColor);
        endMicrons.setTextColor(blackColor);
        timeMicronsLabel.setTextColor(gray11Color);
        endMicronsLabel.setTextColor(gray11Color);

        endMicrons.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
    }

    /**
     * Deletes only when a delegate was set; the index is the position stored by
     * setCallbackForDeleteButton.
     */
    void onDeleteTapped() {
        Object deleteDelegate = this.deleteDelegate;
        if (deleteDelegate != null) {
           ((EvacuationModeFragment) deleteDelegate).deleteMicronsLog(index);
        }
    }

    public void showConfirmationDeletePopUp() {
        ViewConfirmDialog confirmDialog = new ViewConfirmDialog();
        confirmDialog.setGravity(Gravity.BOTTOM);
        confirmDialog.showConfirmDialog(activity, context.getString(R.string.warning_pop_up_title), context.getString(R.string.lbl_delete_log_subtitle), context.getString(R.string.lbl_delete_log_message), "","");

        // Yes deletes and then dismisses; No only dismisses.
        confirmDialog.getYesButton().setOnClickListener((view) -> {
            this.onDeleteTapped();
            confirmDialog.dismiss();
        });

        confirmDialog.getNoButton().setOnClickListener((view) -> {
            confirmDialog.dismiss();
        });
    }

    //Region - DELEGATE
    Object deleteDelegate = null;

    /**
     * Stores the fragment and the row position that a confirmed delete will use.
     */
    public void setCallbackForDeleteButton(EvacuationModeFragment delegate,  String cb, Integer index) {
        deleteDelegate = delegate;
        deleteCb = cb;
        this.index = index;
    }

    //Region - SETTER
    public void setSMAN(Boolean isSMAN) {
        this.isSMAN = isSMAN;
    }
}
