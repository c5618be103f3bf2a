/*
 * Binds a mixed list of EvacuationLog and TightnessLog entries, using view type 0 or 1 to pick the
 * layout and the binding path. Unlogged evacuation rows run a live chronometer, and all rebinds
 * share one start base. Logged rows show their stored time and offer delete and expand/collapse.
 * The fragment supplies isSMAN, isReport and the delete target. setChronometerRunning(false) lets
 * the next live bind capture a fresh start time.
 */
package com.dallevan.decom.fp.EvacuationMode;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.util.Util;

import java.util.List;

public class MicronsLogAdapter extends RecyclerView.Adapter<MicronsLogAdapter.MyViewHolder> {

    private List<Object> loggedValues;
    private Context context;
    EvacuationModeFragment evacuationModeFragment;
    private boolean isChronometerRunning = false;
    /**
     * elapsedRealtime base taken at the first live bind and reused, so rebinding the live row does
     * not restart its timer.
     */
    private long chronometerInitialValue;

    public MicronsLogAdapter(Context context, List<Object> loggedValues, EvacuationModeFragment evacuationModeFragment) {
        this.loggedValues = loggedValues;
        this.context = context;
        this.evacuationModeFragment = evacuationModeFragment;
    }

    @Override
    public int getItemViewType(int position) {

        // The type codes here must match the cases in onCreateViewHolder and the branch in
        // onBindViewHolder.
        if (loggedValues.get(position) instanceof EvacuationLog) return 0;
        if (loggedValues.get(position) instanceof TightnessLog) return 1;

        return -1;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public Chronometer timeChronometer;

        public MyViewHolder(View view) {
            super(view);
            this.view = view;
            // Both layouts must contain R.id.time_microns, since one holder class serves both row
            // types.
            timeChronometer = view.findViewById(R.id.time_microns);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.context = parent.getContext();

        MyViewHolder viewHolder = null;

        switch (viewType) {
            case 0:
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View viewElement = layoutInflater.inflate(R.layout.list_evacuation_row, parent, false);
                viewHolder = new MyViewHolder(viewElement);
                break;

            case 1:
                layoutInflater = LayoutInflater.from(parent.getContext());
                viewElement = layoutInflater.inflate(R.layout.tightness_log, parent, false);
                viewHolder = new MyViewHolder(viewElement);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int position) {
        if (getItemViewType(position) == 0) {
            MicronsLogCell micronsLogCell = new MicronsLogCell(viewHolder.view, context);
            EvacuationLog evacuationLog = (EvacuationLog) loggedValues.get(position);
            // Set before updateCell, which formats the readings with this flag.
            micronsLogCell.setSMAN(evacuationModeFragment.isSMAN);

            // Sets the log's logged flag from its end reading; binding runs on the UI thread, so
            // runOnUiThread executes this at once and the check below sees the updated flag.
            micronsLogCell.updateCell(evacuationLog, evacuationModeFragment.isReport);

            if (!evacuationLog.getLogged()) {
                // Only the first live bind captures the base; later binds reuse it until
                // setChronometerRunning(false).
                if (!isChronometerRunning) {
                    this.chronometerInitialValue = SystemClock.elapsedRealtime();
                }
                viewHolder.timeChronometer.setBase(this.chronometerInitialValue);
                viewHolder.timeChronometer.start();
                isChronometerRunning = true;
                // Each tick formats the time elapsed since the base and keeps the raw millisecond
                // count in the chronometer's tag.
                viewHolder.timeChronometer.setOnChronometerTickListener(chronometer -> {
                    long elapsedRealTime = SystemClock.elapsedRealtime() - chronometer.getBase();
                    chronometer.setText(Util.formattedChronometerValue(elapsedRealTime));
                    chronometer.setTag(elapsedRealTime);
                });
            } else {
                // Logged rows need a non-null time, in milliseconds.
                long stopTime = evacuationLog.getTime().longValue();
                viewHolder.timeChronometer.stop();
                // Stops the chronometer and drops its tick listener, because a recycled holder may
                // have been the live row and would otherwise overwrite the fixed text.
                viewHolder.timeChronometer.setOnChronometerTickListener(null);
                viewHolder.timeChronometer.setText(Util.formattedChronometerValue(stopTime));

                // The delete index is the adapter position at bind time.
                micronsLogCell.setCallbackForDeleteButton(evacuationModeFragment, "deleteMicronsLog:", position);
                micronsLogCell.toggle(evacuationLog.getIsExpanded());
                micronsLogCell.toggleContainer.setOnClickListener((view) -> {
                    // Flips the flag on the model, not the view, so the expanded state survives
                    // recycling.
                    evacuationLog.setIsExpanded(!evacuationLog.getIsExpanded());
                    micronsLogCell.toggle(evacuationLog.getIsExpanded());
                });
            }

        } else {
            // Any non-zero type is treated as a TightnessLog.
            TightnessLog tightnessLog = (TightnessLog) loggedValues.get(position);
            TightnessLogCell tightnessLogCell = new TightnessLogCell(viewHolder.view, context, tightnessLog.getStartValues(), tightnessLog.getStopValues());
            long stopTime = tightnessLog.getTime().longValue();
            viewHolder.timeChronometer.setText(Util.formattedChronometerValue(stopTime));
            tightnessLogCell.setCallbackForDeleteButton(evacuationModeFragment, "deleteMicronsLog:", position);
            tightnessLogCell.updateCell(tightnessLog);
            tightnessLogCell.toggle(tightnessLog.getIsExpanded());
            tightnessLogCell.toggleContainer.setOnClickListener((view) -> {
                tightnessLog.setIsExpanded(!tightnessLog.getIsExpanded());
                tightnessLogCell.toggle(tightnessLog.getIsExpanded());
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.loggedValues.size();
    }

    /**
     * Passing false makes the next live bind take a new start time.
     */
    public void setChronometerRunning(boolean running) {
        isChronometerRunning = running;
    }
}
