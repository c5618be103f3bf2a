/*
 * Binds one tightness log entry inside a given view: a title, two-column grids of start and stop
 * measurements, an expand/collapse icon, and a delete button that asks for confirmation first. The
 * constructor casts the context to MeasurementsViewActivity, so it only works when created with
 * that activity, and it calls inflateElements at once to look up views and attach a
 * TightnessMeasurementAdapter to each grid. Deleting goes from the button to
 * showConfirmationDeletePopUp, then on "yes" to onDeleteTapped and
 * EvacuationModeFragment.deleteMicronsLog. That last step runs only after
 * setCallbackForDeleteButton has stored the fragment and index.
 */
package com.dallevan.decom.fp.EvacuationMode;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.EvacuationMode.TightnessMeasurementAdapter.TightnessMeasurementAdapter;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.ViewConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class TightnessLogCell {

    TextView logTitle, timeTextView, deleteButton;
    RecyclerView recyclerViewStart, recyclerViewStop;
    LinearLayout tightnessLogViewContainer, expandedView;
    ImageView toggleContainer;
    Context context;
    /**
     * Null until setCallbackForDeleteButton provides it; it is passed unchanged to
     * deleteMicronsLog.
     */
    Integer index;
    MeasurementsViewActivity activity;

    /**
     * Held as Object but cast back to EvacuationModeFragment in onDeleteTapped, so only a fragment
     * of that type may be stored.
     */
    Object deleteDelegate;
    String deleteCb;

    View tightnessLogView;
    private Boolean isExpanded = true;

    public TightnessLogCell(View tightnessLogView, Context context, List<MeasurementValue> startValues, List<MeasurementValue> stopValues) {
        this.tightnessLogView = tightnessLogView;
        this.context = context;
        this.activity = (MeasurementsViewActivity) context;
        inflateElements(startValues, stopValues);
    }

    public void inflateElements (List<MeasurementValue> startValues, List<MeasurementValue> stopValues) {
        logTitle = tightnessLogView.findViewById(R.id.tightness_log_title);
        recyclerViewStart = tightnessLogView.findViewById(R.id.rv_tightness_start);
        recyclerViewStop = tightnessLogView.findViewById(R.id.rv_tightness_stop);
        tightnessLogViewContainer = tightnessLogView.findViewById(R.id.log_tightness_row_container);
        timeTextView = tightnessLogView.findViewById(R.id.time_microns);
        deleteButton = tightnessLogView.findViewById(R.id.delete_micron_log_btn);
        toggleContainer = tightnessLogView.findViewById(R.id.iv_toggle_container);
        expandedView = tightnessLogView.findViewById(R.id.microns_log_expanded_view);

        // Stop values are shown through fresh copies with name, label, unit and value, but no raw
        // value or tool. The start list is passed to its adapter as is, so the caller's own start
        // objects get bound to this grid's cell views.
        List<MeasurementValue> stopValuesClone = new ArrayList<>();

        for (MeasurementValue x : stopValues) {
            MeasurementValue localMeasurementValue = new MeasurementValue(context);
            localMeasurementValue.initMeasurementValues(x.getName(),
                    x.getLabel(),
                    x.getUnit(),
                    x.getValue(),
                    false);
            localMeasurementValue.setTightnessMeasurement(true);
            localMeasurementValue.setHold(true);
            stopValuesClone.add(localMeasurementValue);
        }

        // Each RecyclerView gets its own GridLayoutManager because a layout manager cannot be
        // attached to two RecyclerViews. The span count 2 gives two columns.
        RecyclerView.LayoutManager recyclerViewLayoutManager = new GridLayoutManager(context, 2);
        recyclerViewStart.setLayoutManager(recyclerViewLayoutManager);
        TightnessMeasurementAdapter mAdapter = new TightnessMeasurementAdapter(startValues, context);
        // With nested scrolling off, the grid does not scroll on its own inside the row's
        // container.
        recyclerViewStart.setNestedScrollingEnabled(false);
        recyclerViewStart.setAdapter(mAdapter);

        RecyclerView.LayoutManager recyclerViewLayoutManagerTwo = new GridLayoutManager(context, 2);
        recyclerViewStop.setLayoutManager(recyclerViewLayoutManagerTwo);
        TightnessMeasurementAdapter mAdapterTwo = new TightnessMeasurementAdapter(stopValuesClone, context);
        recyclerViewStop.setNestedScrollingEnabled(false);
        recyclerViewStop.setAdapter(mAdapterTwo);

        deleteButton.setOnClickListener(v -> {
            showConfirmationDeletePopUp();
        });
    }

    /**
     * Only sets the icon and the visibility of the expanded area from the argument. The cell's own
     * isExpanded field is not updated, so the caller keeps the state.
     */
    public void toggle(Boolean isExpanded) {
        if (isExpanded) {
            toggleContainer.setImageDrawable(activity.getResources().getDrawable(R.drawable.circle_arrow_up));
            expandedView.setVisibility(View.VISIBLE);
        } else {
            toggleContainer.setImageDrawable(activity.getResources().getDrawable(R.drawable.circle_arrow_down));
            // GONE removes the area from the layout, so the row collapses to its header.
            expandedView.setVisibility(View.GONE);
        }
    }

    public void updateCell(TightnessLog tightnessLog) {
        // Posted to the UI thread so callers on other threads can update the title. The number is
        // formatted as a decimal string, e.g. 3 becomes "3", and put into the tightness_log_title
        // format string.
        activity.runOnUiThread(() -> {
            String logNumberAsString = String.format("%d", tightnessLog.getTightnessLogNumber());
            logTitle.setText(String.format(context.getString(R.string.tightness_log_title), logNumberAsString));
        });
    }

    /**
     * Does nothing when no delegate has been set, so tapping "yes" before
     * setCallbackForDeleteButton only closes the dialog.
     */
    void onDeleteTapped() {
        // Call the delegate
        if (deleteDelegate != null) {
            EvacuationModeFragment d = (EvacuationModeFragment) deleteDelegate;
            d.deleteMicronsLog(this.index);
        }
    }

    public void showConfirmationDeletePopUp() {
        ViewConfirmDialog deleteLogDialog = new ViewConfirmDialog();
        deleteLogDialog.setGravity(Gravity.BOTTOM);
        deleteLogDialog.showConfirmDialog(activity,
                context.getString(R.string.warning_pop_up_title),
                context.getString(R.string.lbl_delete_log_subtitle),
                context.getString(R.string.lbl_delete_log_message),
                "",
                "");

        // The delete callback runs before the dialog is dismissed.
        deleteLogDialog.getYesButton().setOnClickListener(v -> {
            onDeleteTapped();
            deleteLogDialog.dismiss();
        });

        deleteLogDialog.getNoButton().setOnClickListener(v -> {
            deleteLogDialog.dismiss();
        });
    }

    /**
     * Must be called before the delete button can do anything. The index stored here is the one
     * later sent to deleteMicronsLog.
     */
    public void setCallbackForDeleteButton(EvacuationModeFragment fragment, String cb, Integer index) {
        deleteDelegate = fragment;
        deleteCb = cb;
        this.index = index;
    }
}
