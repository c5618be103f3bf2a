/*
 * Feeds a RecyclerView of selectable tools for one MeasurementValue inside a
 * ToolSelectionDialogFragment; each tool is either a legacy Device or a SIKTool.
 * onCreateViewHolder inflates the row and captures the Context that later binding and styling
 * depend on. onBindViewHolder wraps each row in a fresh ToolSelectionCell, fills in the name,
 * code, image and description, and decides whether the row shows the selected mark. A tap on the
 * mark hands the tool and its cell back to the dialog fragment, which performs the selection.
 * setType and updateRecords change the shared label and the list, and rows pick them up when they
 * are next bound.
 */
package com.dallevan.decom.fp.SelectionToolFilter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.IconTextView;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.SIKToolsManager;

import java.util.List;

public class SelectionToolAdapter extends RecyclerView.Adapter<SelectionToolAdapter.MeasurementViewHolder> {

    /**
     * Backing list that updateRecords replaces as a whole; the positions passed to
     * onBindViewHolder index into it.
     */
    private List<Tool> mDataset;
    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first row is created;
     * onBindViewHolder and checkUncheckStyles both dereference it.
     */
    Context context;

    ToolSelectionDialogFragment toolSelectionDialogFragment;
    /**
     * The measurement that is being given a tool; its name, serial number and line-type flag
     * decide how rows are marked and what a tap does.
     */
    private MeasurementValue measurementValue;
    /**
     * Text and color written to every row's type label, set through setType; until then the text
     * is null and the color is 0.
     */
    String type;
    int typeColor;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MeasurementViewHolder extends RecyclerView.ViewHolder {
        public View cell;
        public IconTextView itCheck;
        public TextView toolDescription;

        public MeasurementViewHolder(View web) {
            super(web);
            cell = web;
            this.itCheck = (IconTextView) web.findViewById(R.id.itv_check);
            this.toolDescription = (TextView)  web.findViewById(R.id.tool_selection_description);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public SelectionToolAdapter(List<Tool> myDataset, ToolSelectionDialogFragment dialogFragment, MeasurementValue measurementValue) {
        mDataset = myDataset;
        this.toolSelectionDialogFragment = dialogFragment;
        this.measurementValue = measurementValue;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MeasurementViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        context = parent.getContext();
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tool_selection_cell, parent, false);

        MeasurementViewHolder vh = new MeasurementViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MeasurementViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        ToolSelectionCell cell = new ToolSelectionCell(holder.cell,toolSelectionDialogFragment.getContext());
        final Tool tool = mDataset.get(position);
        final String[] toolName = {""};

        String toolDescription = "";
        Typeface fontAwesomeTypeface;
        // The font is loaded from assets on each bind and applied to the check icon so that the
        // glyphs set by checkUncheckStyles render.
        fontAwesomeTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/FontAwesome6_regular.ttf");
        holder.itCheck.setTypeface(fontAwesomeTypeface);
        // Rows are recycled, so the mark is reset to unchecked first; each condition below can
        // only set it to checked, never clear it.
        checkUncheckStyles(holder, 0);

        cell.containerIndex = measurementValue.containerIndex;
        cell.numberFormat = measurementValue.getDecimalFormat();

        if (tool instanceof Device) {
            // When the measurement has a name, setLegacyTool receives it as the measurement name,
            // and the cell passes it to SIKToolsManager to pick the image index; otherwise the
            // refined type from legacyToolName is used.
            cell.setLegacyTool((Device) tool, (measurementValue.name != null) ? measurementValue.name : cell.legacyToolName((Device) tool));
            if (measurementValue.getLegacyTool() != null && measurementValue.getLegacyTool().getSerialNumber().equals(((Device) tool).getSerialNumber())) {
                checkUncheckStyles(holder, 1);
            }
            toolName[0] = cell.legacyToolName((Device) tool);
            toolDescription = SIKToolsManager.getLegacyToolDescription((Device) tool, context);
        } else if (tool instanceof SIKTool) {
            SIKTool sikTool = ((SIKTool) tool);
            // Index 5 is routed to setRefrigerantScaleTool with the fragment's isStandardWeight
            // flag, and binding such a row also resets the fragment's toolSide to an empty string.
            if (sikTool.getIndex() == 5) {
                cell.setRefrigerantScaleTool((SIKTool) tool, toolSelectionDialogFragment.isStandardWeight);
                toolSelectionDialogFragment.toolSide = "";
            } else {
                cell.setTool((SIKTool) tool, (measurementValue.name != null) ? measurementValue.name : SIKToolsManager.getSikToolNameByCode(sikTool.getDeviceType()));
            }

            // A SIK row is marked when its serial equals the serial of the tool already stored on
            // the measurement.
            if (measurementValue.getTool() != null && tool.getSerialNumber().equals(measurementValue.getTool().getSerialNumber())) {
                    checkUncheckStyles(holder, 1);
            }
            cell.checkIfToolIsHearted();
            toolName[0] = SIKToolsManager.getSikToolNameByCode(sikTool.getDeviceType());
            toolDescription = SIKToolsManager.getSikToolDescriptionByCode(sikTool.getDeviceType(), context);

        }

        // For combustion measurements, the row is marked when the tool's serial matches the
        // measurement's own serial number.
        if (measurementValue.name != null && measurementValue.name.equals("combustion")) {
            if (measurementValue.getSerialNumber().equals(tool.getSerialNumber())) {
                checkUncheckStyles(holder, 1);
            }
        }

        cell.toolName.setTextColor(context.getResources().getColor(R.color.gray_11));
        cell.typeLabel.setText(type);
        cell.typeLabel.setTextColor(typeColor);

        // When the measurement has no name, or when the line type is shown, the fragment's
        // checkToolFromList decides the mark.
        if ((measurementValue.name == null || measurementValue.getShowLineType())) {
            if (toolSelectionDialogFragment.checkToolFromList(tool)) {
                checkUncheckStyles(holder, 1);
            }
        }

        //Micron Gauge, fullspec selection color
        if ((measurementValue.name != null && measurementValue.name.equals("microns"))
                && !measurementValue.getShowLineType()) {
                // In microns mode without the line type, the displayed name comes from
                // getToolNameOnVacuumSelection instead of toolName[0]. It is drawn in black,
                // overriding the gray set above.
                cell.toolName.setText(cell.getToolNameOnVacuumSelection(tool));
                cell.toolName.setTextColor(Color.BLACK);
                if (measurementValue.getSerialNumber().equals(tool.getSerialNumber())) {
                    checkUncheckStyles(holder, 1);
                }

        } else {
            cell.toolName.setText(toolName[0]);
        }

        holder.toolDescription.setText(toolDescription);

        holder.itCheck.setOnClickListener(null);
        holder.itCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every branch below sets newStatus to 1, so a tap always shows this row as
                // checked; this listener never unmarks other rows.
                int newStatus = 0;

                if ((measurementValue.name == null || measurementValue.getShowLineType())) {
                    newStatus = 1;
                    toolSelectionDialogFragment.selectTrendingToolRow(tool, cell);

                } else {
                    if (measurementValue.name.equals("microns")) {
                        // Switching a microns measurement to a different serial goes through
                        // confirmationAlertMicron when the fragment reports existing micron logs.
                        // Otherwise, or when the serial is unchanged, the row is selected
                        // directly.
                        if (!measurementValue.getSerialNumber().equals(tool.getSerialNumber())) {
                            newStatus = 1;
                            if (toolSelectionDialogFragment.hasMicronsLogs()) {
                                toolSelectionDialogFragment.confirmationAlertMicron(tool, cell);

                            } else {
                                toolSelectionDialogFragment.selectToolRow(tool, cell);

                            }
                        } else {
                            newStatus = 1;
                            toolSelectionDialogFragment.selectToolRow(tool, cell);

                        }
                    }else if(measurementValue.name.equals("tdb") || measurementValue.name.equals("tp")){
                        newStatus = 1;
                        toolSelectionDialogFragment.setTightnessToolMeasurement(tool, cell);
                    } else {
                        newStatus = 1;
                        toolSelectionDialogFragment.selectToolRow(tool, cell);

                    }
                }
                checkUncheckStyles(holder, newStatus);
            }
        });
    }

    /**
     * A status of 0 draws the unchecked glyph in gray, and any other value draws the checked glyph
     * in the highlight color; both read colors through the context field.
     */
    private void checkUncheckStyles(MeasurementViewHolder holder, Integer status) {
        if (status==0) {
            holder.itCheck.setTextColor(context.getResources().getColor(R.color.gray_11));
            holder.itCheck.setText("\uf111");
        }else {
            holder.itCheck.setTextColor(context.getResources().getColor(R.color.live_measurements_blue_cell));
            holder.itCheck.setText("\uf058");
        }
    }

    /**
     * Swaps the list reference without copying it and redraws every row.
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
     * Nothing is redrawn here, so rows already bound keep the old label until they are bound
     * again.
     */
    public void setType(String typeValue, int colorValue) {
        type = typeValue;
        typeColor = colorValue;
    }
}
