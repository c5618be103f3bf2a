/*
 * Binds a shared list of MeasurementValue cells to a RecyclerView and turns taps on a cell into
 * trending actions. Each bind gives the measurement its recycled view and position, lets it update
 * the cell, fixes the row at 64dp and enlarges value-like text. A tap selects the measurement
 * while trending runs, broadcasts a link request for a cell without a tool, or opens a setup
 * dialog whose Done and Remove buttons edit the measurement and the fragment's connected-tool
 * list. Handlers reach the fragment through the activity's static instance.
 */
package com.dallevan.decom.fp.Trending;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.SIKToolsManager;
import com.dallevan.decom.fp.util.Util;

import java.util.ArrayList;
import java.util.List;

public class TrendingAdapter  extends RecyclerView.Adapter<TrendingAdapter.TrendingViewHolder> {

    /**
     * Static, so constructing a new adapter replaces the list that every instance reads.
     */
    private static List<MeasurementValue> mDataset;
    static Context context;

    MeasurementsViewActivity activity;

    /**
     * Removes every entry equal to the given tool from the trending fragment's connected-tool
     * list, and does nothing if that list is null.
     */
    public static void removeToolFromList(Tool tool){
        List<Tool> listToolsConnected = MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().getListToolsConnected();
        if (listToolsConnected == null)
            return;
        if (listToolsConnected.size()>0){

            for (int i=0 ; i < listToolsConnected.size();i++){
                if(listToolsConnected.get(i).equals(tool)){
                    // Decrementing after removal rechecks the element that shifted into the freed
                    // slot; with [A, A, B] and tool A, i goes 0, -1, 0, and the second A is
                    // removed too.
                    listToolsConnected.remove(i--);
                }
            }

        }
    }


    /**
     * Holds one cell's views plus the measurement and context set on each bind, which the click
     * handler acts on.
     */
    public static class TrendingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public View mView;
        public MeasurementValue measurementValue;

        TextView valueTxt;
        TextView nameTxt;
        TextView unitTxt;
        LinearLayout container;
        public Context mContext;

        public TrendingViewHolder(View v)
        {
            super(v);
            mView = v;

            valueTxt = mView.findViewById(R.id.measure_level);
            unitTxt = mView.findViewById(R.id.unit_label);
            nameTxt = mView.findViewById(R.id.nameLabel);
            container = (LinearLayout)mView.findViewById(R.id.m_cell_container);

            mView.setOnClickListener(this);
        }

        public Context getmContext() {
            return mContext;
        }

        public void setTrendingValue(MeasurementValue measurementValue) {
            this.measurementValue = measurementValue;
        }

        public void setmContext(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public void onClick(View view) {
            // While trending is running, a tap only selects the cell and makes this measurement's
            // unit the chart's main unit.
            if (MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().trending.isTrendingStarted == true)
            {
                MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().trending.selectCellsByMeasurement(measurementValue);
                MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().trending.updateTrendingMainUnit(true, measurementValue.unit);
            }
            else {
                // A cell with no serial number and neither kind of tool asks for a tool to be
                // linked through a local broadcast carrying the measurement.
                if (measurementValue.getSerialNumber().equals("") && measurementValue.getTool() == null && measurementValue.getLegacyTool() == null){
                    Intent intent = new Intent("LinkToolTrendingTapped");
                    intent.putExtra("cellValue", measurementValue);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                else if (measurementValue.getTool() == null && measurementValue.getLegacyTool() == null){
                    if (!measurementValue.getSerialNumber().equals("")){
                        Intent intent = new Intent("LinkToolTrendingTapped");
                        intent.putExtra("cellValue", measurementValue);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }
                else {

                    // A cell with a tool opens the setup dialog. The dialog is titled from the
                    // modern tool's device type when present, otherwise from the legacy tool.
                    final SelectTrendingSetupPopUp up = new SelectTrendingSetupPopUp();
                    if (measurementValue.getTool() != null)
                        up.showTrendingSetupDialog(MeasurementsViewActivity.getmInstanceActivity(), SIKToolsManager.getSikToolNameByCode(measurementValue.getTool().getDeviceType()), measurementValue.getTool(), measurementValue);
                    else
                        up.showTrendingSetupDialog(MeasurementsViewActivity.getmInstanceActivity(), SIKToolsManager.getLegacyToolNameByTool(measurementValue.getLegacyTool()), measurementValue.getLegacyTool(), measurementValue);
                    // Done copies the dialog's item code, label, line style and colour into the
                    // measurement, reselects it, redraws the cell and broadcasts that trending
                    // settings changed.
                    up.getDoneButton().setOnClickListener(v -> {
                        measurementValue.setName(up.itemCode);
                        measurementValue.setLabel((String) up.txtParameter.getText());
                        measurementValue.setShowLineType(true);
                        measurementValue.lineStyle = up.lineStyle;
                        measurementValue.lineColor = up.lineColor;
                        MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().trending.selectCellsByMeasurement(measurementValue);
                        MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().trending.updateTrendingMainUnit(true, measurementValue.unit);

                        measurementValue.updateCell();
                        Intent intentSettingUpdate = new Intent("TrendingDataSettingUpdated");
                        intentSettingUpdate.putExtra("isDataUpdated", true);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentSettingUpdate);
                        up.dismiss();
                    });
                    // Remove unlinks the cell's tool, modern first, else legacy, from the
                    // connected list and from related cells. It then resets the measurement to an
                    // empty, unselected state.
                    up.getRemoveButton().setOnClickListener(v -> {
                        Tool t = null;
                        if (measurementValue.getTool() != null)
                            t = measurementValue.getTool();
                        else
                            t = measurementValue.getLegacyTool();

                        TrendingAdapter.removeToolFromList(t);

                        measurementValue.setDecimalFormat("0.0");
                        measurementValue.setIsCellSelected(false);
                        measurementValue.setHasAnyRelation(false);
                        measurementValue.setLabel(null);
                        measurementValue.setName(null);
                        measurementValue.setShowLineType(false);
                        measurementValue.setUnit("");
                        measurementValue.resetMeasurementEmpty();
                        MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().trending.cellsRemoveRelationByTool(t);
                        // Once no tool is connected, the fragment gets a fresh empty list, hides
                        // the Y-axis unit label and disables its buttons.
                        if (MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().isAnyToolConnected() == false) {
                            MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().listToolsConnected = new ArrayList<Tool>();
                            MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().trending.unitTextYLabel.setVisibility(View.GONE);
                            MeasurementsViewActivity.getmInstanceActivity().getTrendingFragment().trending.setEnableButtons(false);
                        }
                        up.dismiss();
                    });
                }
            }
        }

    }

    @Override
    public TrendingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.measurement_cell, parent, false);
        return new TrendingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrendingViewHolder holder, int position) {

        // The measurement receives the recycled view, the link permission and its adapter position
        // before updateCell runs.
        mDataset.get(position).setCellView(holder.mView);

        mDataset.get(position).setCanLinkTool(true);

        mDataset.get(position).cellIndex = holder.getAdapterPosition();

        mDataset.get(position).updateCell();

        ViewGroup.LayoutParams params = holder.container.getLayoutParams();
        // 64dp converted to pixels for this screen, for example 128 px at density 2.0.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics());
        params.height = (int) pixels;
        holder.container.setLayoutParams(params);

        // The check reads the text after updateCell. Numbers, the "--" placeholder and the
        // break-line string show the unit with 28dp unpadded text; other text keeps whatever size
        // the recycled view had.
        if (Util.isValueNumeric(holder.valueTxt.getText().toString()) || holder.valueTxt.getText().toString().equals("--") || holder.valueTxt.getText().toString().equals(context.getResources().getString(R.string.trending_break_line))) {
            holder.unitTxt.setVisibility(View.VISIBLE);
            holder.valueTxt.setPadding(0, 0, 0, 0);
            holder.valueTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        }
        // Refreshing the holder here makes its click handler act on this position's measurement.
        holder.setTrendingValue(mDataset.get(position));
        holder.setmContext(context);

    }

    @Override
    public int getItemCount() {
        return mDataset != null ? mDataset.size() : 0;
    }

    /**
     * The context must be a MeasurementsViewActivity, or the cast throws ClassCastException; it
     * also replaces the shared static context.
     */
    public TrendingAdapter(List<MeasurementValue> myDataset, Context context)
    {
        mDataset = myDataset;
        this.context = context;
        activity = (MeasurementsViewActivity) context;
    }
}
