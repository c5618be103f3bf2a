/*
 * Binds a list of Tool objects into selectable rows for one MeasurementValue inside
 * ToolSelectionDialogFragment. Each bind wraps the row view in a new ToolSelectionCell and fills
 * it according to the tool's type: Device, SIKTool with index 5 or another SIKTool. It highlights
 * the row whose serial number matches the tool already assigned, then wires a tap to the
 * fragment's selectToolRow or confirmationAlertMicron. The adapter reads the fragment's
 * isStandardWeight, color, toolTitle and toolSide, and it writes toolSide, so binding order
 * affects later row titles. updateRecords replaces the whole dataset.
 */
package com.dallevan.decom.SelectionToolFilter;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.FPD.Device;
import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.FPD.Tool;
import com.dallevan.decom.MeasurementValue;
import com.dallevan.decom.R;

import java.util.List;

public class SelectionToolAdapter extends RecyclerView.Adapter<SelectionToolAdapter.MeasurementViewHolder> {
    private MeasurementValue measurementValue;
    /**
     * Positions index straight into this list; if it changes without a notify call, the rows go
     * out of step with it.
     */
    private List<Tool> mDataset;
    ToolSelectionDialogFragment toolSelectionDialogFragment;

    // Provide a suitable constructor (depends on the kind of dataset)
    public SelectionToolAdapter(List<Tool> dataset, ToolSelectionDialogFragment toolSelectionDialogFragment, MeasurementValue measurementValue) {
        mDataset = dataset;
        this.toolSelectionDialogFragment = toolSelectionDialogFragment;
        this.measurementValue = measurementValue;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MeasurementViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself.
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tool_selection_cell, parent, false);
        return new MeasurementViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MeasurementViewHolder holder, int position) {

        // A fresh wrapper is built on every bind, so state held in the cell lasts only for this
        // binding.
        final ToolSelectionCell cell = new ToolSelectionCell(holder.cell, toolSelectionDialogFragment.getContext());

        final Tool tool = mDataset.get(position);

        // The container index, number format and HTML-rendered unit come from the measurement and
        // are the same for every row.
        cell.containerIndex = this.measurementValue.containerIndex;
        cell.numberFormat = this.measurementValue.getDecimalFormat();
        cell.toolUnit.setText(Html.fromHtml(measurementValue.unit));

        // A Tool that is neither a Device nor a SIKTool skips both branches and gets only the
        // title, tag and click handler below.
        if (tool instanceof Device) {
            Device mitt = (Device) tool;
            cell.setLegacyTool(mitt, measurementValue.name);
            // select the border if a tool is already set
            if (this.measurementValue.getLegacyTool() != null && this.measurementValue.getLegacyTool().getSerialNumber().equals(mitt.getSerialNumber())) {
                cell.measurementCellView.setBackgroundResource(R.drawable.border_selected_tools);
            }
        } else if (tool instanceof SIKTool) {
            SIKTool sikTool = (SIKTool) tool;
            // SIKTools with index 5 take the scale setup, which depends on the fragment's
            // isStandardWeight flag.
            if (sikTool.getIndex() == 5) {
                cell.setRefrigerantScaleTool(sikTool, toolSelectionDialogFragment.isStandardWeight);
                // This clears the side on the fragment, so this row and any row bound after it get
                // a title at 296 with nothing after the space.
                toolSelectionDialogFragment.toolSide = "";

            } else {
                cell.setTool(sikTool, measurementValue.name);
                // The fragment receives the cell so it can adjust this row for the tool.
                toolSelectionDialogFragment.checkForPipeClamp(sikTool, cell);
            }
            // select the border if a tool is already set
            if (this.measurementValue.getTool() != null && tool.getSerialNumber().equals(this.measurementValue.getTool().getSerialNumber())) {
                cell.measurementCellView.setBackgroundResource(R.drawable.border_selected_tools);
            }
            // Only SIKTool rows get the heart check.
            cell.checkIfToolIsHearted();

        }

        // Every row in this adapter gets the same tag, built from the measurement name.
        cell.measurementCellView.setTag("selection_cell_" + this.measurementValue.name);

        cell.toolName.setTextColor(toolSelectionDialogFragment.color);

        // For "microns" the name comes from the cell's vacuum naming in black text, and the
        // highlight compares against measurementValue.getSerialNumber() rather than getTool().
        if (measurementValue.name.equals("microns")) {
            cell.toolName.setText(cell.getToolNameOnVacuumSelection(tool));
            cell.toolName.setTextColor(Color.BLACK);
            if (measurementValue.getSerialNumber().equals(tool.getSerialNumber())) {

                cell.measurementCellView.setBackgroundResource(R.drawable.border_selected_tools);
            }
        } else {
            // The title and side are joined by a space, so an empty side leaves a trailing space.
            cell.toolName.setText(toolSelectionDialogFragment.toolTitle + " " + toolSelectionDialogFragment.toolSide);

        }
            cell.measurementCellView.setOnClickListener(null);

            // The listener captures this binding's tool and cell, so a recycled row acts on the
            // tool now shown in it.
            cell.measurementCellView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A confirmation is shown only for "microns" when the tapped serial differs
                    // from the current one and getMicronLogs() is above zero. For example, with
                    // current serial A, a tap on B and 3 logs, confirmationAlertMicron runs; with
                    // 0 logs, or a tap on A itself, selectToolRow runs straight away.
                    if (measurementValue.name.equals("microns")){
                       if(!measurementValue.getSerialNumber().equals(tool.getSerialNumber())) {
                           if (toolSelectionDialogFragment.getMicronLogs() > 0) {
                               toolSelectionDialogFragment.confirmationAlertMicron(tool,cell);
                           } else {
                               toolSelectionDialogFragment.selectToolRow(tool, cell);
                           }
                       }else{
                           toolSelectionDialogFragment.selectToolRow(tool, cell);
                       }
                    }else{
                        toolSelectionDialogFragment.selectToolRow(tool, cell);
                    }
                }
            });

    }

    /**
     * Keeps the given list itself and rebinds every row.
     */
    public void updateRecords(List<Tool> newRecords) {
        mDataset = newRecords;
        notifyDataSetChanged();
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Holds only the root row view; the ToolSelectionCell wrapper is built at bind time.
     */
    public static class MeasurementViewHolder extends RecyclerView.ViewHolder {
        public View cell;

        public MeasurementViewHolder(View v) {
            super(v);
            cell = v;
        }
    }
}
