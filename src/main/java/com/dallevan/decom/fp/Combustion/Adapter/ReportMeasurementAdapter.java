/*
 * Lists combustion results for a report as RecyclerView rows, each showing value and unit on one
 * line beside the measurement label. Hidden records keep their list position but collapse to zero
 * size. setStyles colours the text gray for held readings or receiver mode, blue for live values
 * and black otherwise. The context must be a MeasurementsViewActivity, since setStyles casts it.
 */
package com.dallevan.decom.fp.Combustion.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.Combustion.CombustionMeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;

import java.util.List;

public class ReportMeasurementAdapter extends RecyclerView.Adapter<ReportMeasurementAdapter.MeasurementViewHolder> {


    public static class MeasurementViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public CombustionMeasurementValue measurementValue;
        public Context mContext;

        public MeasurementViewHolder(View v) {
            super(v);
            mView = v;
        }

        public CombustionMeasurementValue getMeasurementValue() {
            return measurementValue;
        }

        public void setMeasurementValue(CombustionMeasurementValue measurementValue) {
            this.measurementValue = measurementValue;
        }
    }

    private List<CombustionMeasurementValue> mDataset;
    private Context context;

    public ReportMeasurementAdapter(List<CombustionMeasurementValue> reportMeasurementValues) {
        mDataset = reportMeasurementValues;
    }

    public ReportMeasurementAdapter(List<CombustionMeasurementValue> reportMeasurementValues, Context tContext) {
        this(reportMeasurementValues);
        context = tContext;
    }

    @Override
    public MeasurementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View mItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.combustion_measurement_cell_report_values, parent, false);
        MeasurementViewHolder vh = new MeasurementViewHolder(mItemView);
        return vh;

    }

    @Override
    public void onBindViewHolder(MeasurementViewHolder holder, int position) {
        final View v = holder.mView;
        final CombustionMeasurementValue record = mDataset.get(position);
        // Hidden rows get zero-size layout params as well as GONE so the RecyclerView leaves no
        // gap. The else branch restores full width and wrapped height because a recycled view may
        // still carry the zero size.
        if (record.isHidden()) {
            v.setVisibility(View.GONE);
            v.setLayoutParams(new RecyclerView.LayoutParams(0,0));

        } else {

            v.setVisibility(View.VISIBLE);
            v.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        }
        TextView unitValueLabel = (TextView) v.findViewById(R.id.combustion_measurement_value_unit);
        TextView label = (TextView) v.findViewById(R.id.combustion_measurement_label);
        String recordValue = record.getValue();
        // NA and NS readings print a dash in place of the stored value, still followed by the
        // unit.
        if (record.isNaVal() || record.isNsVal()) {
            recordValue = context.getResources().getString(R.string.dash_sign);
        }

        // The format resource takes the display value first and the unit second.
        unitValueLabel.setText(String.format(context.getResources().getString(R.string.combustion_label_unit_same_line_format), recordValue, record.getUnit()));
        label.setText(record.getLabel());

        setStyles(record, unitValueLabel);
    }

    // Return the size of your mDataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public void setStyles(CombustionMeasurementValue record, TextView unitValueLabel) {
        // Hold and receiver mode win over the live flag, so a held live reading shows gray rather
        // than blue.
        if (record.getIsHold() || ((MeasurementsViewActivity) context).getIsLiveLookInReceiverMode()) {
            unitValueLabel.setTextColor(context.getResources().getColor(R.color.gray_1));
        } else if (record.getLiveValue()) {//Live measurements are shown in blue, others in black
            unitValueLabel.setTextColor(context.getResources().getColor(R.color.blue_2));
        } else {
            unitValueLabel.setTextColor(context.getResources().getColor(R.color.k_black));
        }

    }

    public List<CombustionMeasurementValue> getmDataset() {
        return mDataset;
    }

    /**
     * Replaces the list reference only; the owner must notify the adapter before rows redraw from
     * the new list.
     */
    public void setmDataset(List<CombustionMeasurementValue> mDataset) {
        this.mDataset = mDataset;
    }
}
