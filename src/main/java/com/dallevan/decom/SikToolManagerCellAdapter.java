/*
 * Builds the rows of the tool manager list by inflating a new tool_manager_cell view for each
 * position and binding a ToolManagerCell to it. Connected tools come from the hosting
 * MeasurementsViewActivity's toolsManager by position. When no connected tool is found there, the
 * row falls back to the dialog fragment's disconnectedTools list, using an index shifted past the
 * connected rows. The context must be a MeasurementsViewActivity, because getView casts it on
 * every call.
 */
package com.dallevan.decom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dallevan.decom.FPD.SIKTool;

import java.util.List;

public class SikToolManagerCellAdapter extends ArrayAdapter<ToolManagerCell> {
    private final Context context;
    private final List<ToolManagerCell> sikTools;
    ToolManagerDialogFragment toolManagerDialogFragment;

    public SikToolManagerCellAdapter(Context context, List<ToolManagerCell> sikTools, ToolManagerDialogFragment fragment) {
        super(context, -1, sikTools);
        this.context = context;
        this.sikTools = sikTools;
        this.toolManagerDialogFragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated on every call; convertView is not used, so no row state carries
        // over between positions.
        View rowView = inflater.inflate(R.layout.tool_manager_cell, parent, false);
        Integer index = ((MeasurementsViewActivity) context).toolsManager.getConnectedToolsCount();
        // Rows after the connected tools map onto the disconnected tools list
        if (index > 0) {
            // Shifts the list position past the connected rows, e.g. 3 connected tools and
            // position 4 give disconnected index 1.
            index = position - index;
            // Clamps to the last disconnected entry, e.g. 1 connected, 2 disconnected and position
            // 5 give min(4, 1) = 1. With an empty list this yields -1, which the size checks below
            // reject.
            index = Math.min(index, toolManagerDialogFragment.disconnectedTools.size() - 1);
        } else {
            index = position;
        }

        ToolManagerCell toolCell = new ToolManagerCell(rowView, context);
        // The connected lookup uses the raw position, not the shifted index, so a non-null tool
        // here takes priority over the disconnected list.
        SIKTool tool = ((MeasurementsViewActivity) context).toolsManager.getToolWithIndex(position);

        if(tool != null )
        {
            toolCell.setTool(tool );
        } else  if(toolManagerDialogFragment.disconnectedTools.size() > 0 && toolManagerDialogFragment.disconnectedTools.size() > index) {
            if(toolManagerDialogFragment.disconnectedTools.get(index) != null )
                toolCell.setDisconnectedTool(toolManagerDialogFragment.disconnectedTools.get(index));
        }
        return rowView;
    }
}
