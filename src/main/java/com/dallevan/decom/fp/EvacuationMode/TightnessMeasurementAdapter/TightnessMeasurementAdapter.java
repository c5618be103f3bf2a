/*
 * A RecyclerView adapter that shows MeasurementValue items in measurement_cell rows and turns taps
 * into a local broadcast asking for a tool selection. In onBindViewHolder each item gets the row
 * view and draws itself through setCellView and updateCell. Unit visibility, text size and letter
 * spacing are then adjusted from the text the item wrote. Last, the holder receives the item,
 * context and log-in-progress flag that its onClick reads. The bind step reads resources from the
 * adapter's context, so the constructors that take a context are the ones usable with it.
 */
package com.dallevan.decom.fp.EvacuationMode.TightnessMeasurementAdapter;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.util.Util;

import java.util.List;

public class TightnessMeasurementAdapter extends RecyclerView.Adapter<TightnessMeasurementAdapter.MeasurementViewHolder> {

    private List<MeasurementValue> mDataset;
    Context context;
    /**
     * Copied into each holder at bind time, so setLogInProgress affects a row only once that row
     * is bound again.
     */
    boolean isLogInProgress;

    public TightnessMeasurementAdapter(List<MeasurementValue> measurementDataset) {
        mDataset = measurementDataset;
    }

    public TightnessMeasurementAdapter(List<MeasurementValue> measurementDataset, Context mcontext) {
        mDataset = measurementDataset;
        context = mcontext;
    }

    public TightnessMeasurementAdapter(List<MeasurementValue> measurementDataset, Context mcontext, boolean isLogInProgress) {
        mDataset = measurementDataset;
        context = mcontext;
        this.isLogInProgress = isLogInProgress;
    }


    public static class MeasurementViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View mView;
        public MeasurementValue measurementValue;
        public Context mContext;

        TextView serialNumber, valueTxt, unitTxt, nameTxt;
        /**
         * While true, taps on this row are ignored.
         */
        boolean isLogInProgress;

        public MeasurementViewHolder(View v) {
            super(v);
            mView = v;
            serialNumber = v.findViewById(R.id.serial_number);
            valueTxt = mView.findViewById(R.id.measure_level);
            unitTxt = mView.findViewById(R.id.unit_label);
            nameTxt = mView.findViewById(R.id.nameLabel);

            // Setup onclick listener
            mView.setOnClickListener(this);
            // The row and its serial-number label both send taps to the same onClick.
            serialNumber.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap acts only when the item can link a tool, no log is running, and the row is
            // still enabled. The row disables itself at once, so repeat taps are blocked.
            if(measurementValue.getCanLinkTool() && !this.isLogInProgress && this.mView.isEnabled()) {
                this.mView.setEnabled(false);

                if (measurementValue.getPrevSelection() != null) {
                    // The text after the first "-" is treated as the product code, e.g. "X-ABC"
                    // gives "ABC". A previous selection with no "-" has no second part, and
                    // indexing it throws. The context must be a MeasurementsViewActivity for the
                    // lookup.
                    String[] productCode = measurementValue.getPrevSelection().split("-");
                    Integer index = ((MeasurementsViewActivity) mContext).getIndexToolByProductCode(productCode[1]);
                    measurementValue.setToolIndex(index);

                }

                // The same item goes under both "measurement" and "measurementValue". A local
                // broadcast reaches only receivers in this app.
                Intent msg = new Intent("HGEventTightnessToolSelection");
                msg.putExtra("measurement", measurementValue);
                msg.putExtra("measurementValue", measurementValue);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(msg);
            }
        }

        public Context getmContext() {
            return mContext;
        }

        public MeasurementValue getMeasurementValue() {
            return measurementValue;
        }

        public void setmContext(Context mContext) {
            this.mContext = mContext;
        }

        public void setMeasurementValue(MeasurementValue measurementValue) {
            this.measurementValue = measurementValue;
        }

        public void setLogInProgress(boolean logInProgress) {
            this.isLogInProgress = logInProgress;
        }
    }


    @Override
    public MeasurementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.measurement_cell, parent, false);
        return new MeasurementViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final MeasurementViewHolder holder, final int position) {
        // The row view is handed to the item on every bind, so the item writes its current value
        // into this holder's text views. The checks below read that text.
        mDataset.get(position).setCellView(holder.mView);
        mDataset.get(position).updateCell();

        // Numeric text, "--" and "-" get a visible unit, no padding and 28dp text. Any other text
        // leaves these settings as they were.
        if(Util.isValueNumeric(holder.valueTxt.getText().toString())
                || holder.valueTxt.getText().toString().equals("--")
                || holder.valueTxt.getText().toString().equals("-") ) {

            holder.unitTxt.setVisibility(View.VISIBLE);
            holder.valueTxt.setPadding(0,0,0,0);
            holder.valueTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        }

        // The dash_sign string gets wider letter spacing, 0.1 instead of 0.02.
        if(holder.valueTxt.getText().toString().equals(context.getResources().getString(R.string.dash_sign))) {
            holder.valueTxt.setLetterSpacing(0.1f);
        } else {
            holder.valueTxt.setLetterSpacing(0.02f);
        }

        // These are set after updateCell. onClick reads all three, so a tap is handled with the
        // item and flag from the latest bind.
        holder.setMeasurementValue(mDataset.get(position));
        holder.setmContext(context);
        holder.setLogInProgress(isLogInProgress);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public void setLogInProgress(boolean logInProgress) {
        this.isLogInProgress = logInProgress;
    }
}
