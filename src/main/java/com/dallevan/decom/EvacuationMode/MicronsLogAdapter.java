/*
 * Binds a list of EvacuationLog entries to recycler rows, handing each row's text, colours and
 * delete button to a fresh MicronsLogCell and driving the row's Chronometer itself. Readings still
 * in progress get a live timer. Finished ones show their stored time and get a delete callback.
 * All in-progress rows share one start time, kept in isChronometerRunning and
 * chronometerInitialValue. That start time is only re-taken after setChronometerRunning(false) has
 * been called.
 */
package com.dallevan.decom.EvacuationMode;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.R;

import java.util.List;

/*
    Microns Log Adapter for the Recycler View to populate Microns Log History (in the EvacuationModeFragment Class)
 */
public class MicronsLogAdapter extends RecyclerView.Adapter<MicronsLogAdapter.MyViewHolder> {
    EvacuationModeFragment evacuationModeFragment;
    /**
     * Held by reference as given to the constructor, so rows reflect the caller's list as it
     * stands at each bind.
     */
    private List<EvacuationLog> loggedValuesEvaluation;
    private Context context;
    /**
     * Once true, later binds of unlogged rows reuse chronometerInitialValue, so scrolling a row
     * away and back keeps its elapsed time instead of restarting at zero.
     */
    private boolean isChronometerRunning = false;
    private long chronometerInitialValue;


    public MicronsLogAdapter(Context context, List<EvacuationLog> loggedValuesEvaluation, EvacuationModeFragment evacuationModeFragment){
        this.loggedValuesEvaluation = loggedValuesEvaluation;
        this.context = context;
        this.evacuationModeFragment = evacuationModeFragment;
    }

    public void setChronometerRunning (boolean isRunning){
        this.isChronometerRunning = isRunning;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Replaces the constructor's context. MicronsLogCell casts this context to
        // MeasurementsViewActivity, so the list must live in that activity.
        this.context = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_evacuation_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        /*
            Instantiate a Microns Log Cell Object to handle the rendering of the view.
         */
        MicronsLogCell micronsLogCell = new MicronsLogCell(holder.view, context);
        final EvacuationLog currentLog = loggedValuesEvaluation.get(position);
        micronsLogCell.setSMAN(evacuationModeFragment.isSMAN);
        // Binding runs on the UI thread, so updateCell's runOnUiThread block runs at once. The
        // logged flag it derives from the end reading is therefore current when checked below.
        micronsLogCell.updateCell(currentLog, evacuationModeFragment.isReport);


        /*
            Start Chronometer if the microns log has not been finished.
            Formatted using the formattedChronometerValue function below.
         */
        if(currentLog.getLogged() == false){
            if(isChronometerRunning == false) {
                // Only the first unlogged bind after a reset takes a new base; every later bind
                // starts its chronometer from that same instant.
                chronometerInitialValue = SystemClock.elapsedRealtime();
            }
            holder.timeChronometer.setBase(chronometerInitialValue);
            holder.timeChronometer.start();
            isChronometerRunning = true;
            holder.timeChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // Elapsed time is measured against the base, so a base taken 65,000 ms ago
                    // shows "00:01:05".
                    long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                    chronometer.setText(formattedChronometerValue(elapsedMillis));
                    // The tag keeps the raw milliseconds on the view, so they can be read back
                    // without parsing the text.
                    chronometer.setTag(elapsedMillis);
                }
            });

        } else {
            // Holders are recycled, so a holder last bound to an unlogged row must be stopped and
            // lose its tick listener. Otherwise the ticking would overwrite the stored time
            // written below.
            holder.timeChronometer.stop();
            holder.timeChronometer.setOnChronometerTickListener(null);
            long remainingMillis = currentLog.getTime();
            holder.timeChronometer.setText(formattedChronometerValue(remainingMillis));
            // Only finished rows get a delete target. The position is captured now and is what the
            // fragment receives on confirmation.
            micronsLogCell.setCallbackForDeleteButton(evacuationModeFragment, "deleteMicronsLog:", position);
        }
    }

    @Override
    public int getItemCount() {
        return loggedValuesEvaluation.size();
    }

    /* Convert from milliseconds to properly formatted string chronometer value. */
    public String formattedChronometerValue (long milliseconds){
        // Splits the value into whole hours, minutes and seconds, dropping leftover milliseconds.
        // For 3,725,000 ms: 1 hour, then 125,000 ms gives 2 minutes, then 5,000 ms gives 5
        // seconds, so the result is "01:02:05". Each part under 10 gets a leading zero; 100 hours
        // or more prints all its digits.
        int hours = (int) (milliseconds / 3600000);
        milliseconds = milliseconds - (3600000 * hours);
        int minutes = (int) (milliseconds / 60000);
        milliseconds = milliseconds - ( 60000 * minutes);
        int seconds = (int) (milliseconds / 1000);
        String hourValue = "";
        String minuteValue = "";
        String secondValue = "";
        if(hours < 10){
            hourValue = "0" + hours;
        } else {
            hourValue = hours + "";
        }

        if(minutes < 10){
            minuteValue = "0" + minutes;
        } else {
            minuteValue = minutes + "";
        }

        if(seconds < 10){
            secondValue = "0" + seconds;
        }else{
            secondValue = seconds + "";
        }
        return hourValue + ":" + minuteValue + ":" + secondValue;
    }

    /**
     * Caches the row root for MicronsLogCell and the timer view that the adapter starts and stops.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public Chronometer timeChronometer;

        public MyViewHolder(View view) {
            super(view);
            this.view = view;
            this.timeChronometer = (Chronometer) view.findViewById(R.id.time_microns);
        }
    }
}
