/*
 * Builds one newly inflated tool_manager_cell row per position. It first asks the activity's
 * toolsManager for a SIKTool at that position. When none is returned, it falls back to the dialog
 * fragment's disconnectedTools list, offset past the number of connected tools. A row that matches
 * neither stays as inflated.
 */
package com.dallevan.decom.fp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dallevan.decom.fp.FPD.SIKTool;

import java.util.List;

public class SikToolManagerCellAdapter extends ArrayAdapter<ToolManagerCell> {
    private final Context context;
    private final List<ToolManagerCell> sikTools;
    ToolManagerDialogFragment toolManagerDialogFragment;

    public SikToolManagerCellAdapter(Context context, List<ToolManagerCell> sikTools, ToolManagerDialogFragment toolManagerDialogFragment) {
        super(context, -1, sikTools);
        this.context = context;
        this.sikTools = sikTools;
        this.toolManagerDialogFragment = toolManagerDialogFragment;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View sikToolCellView = inflater.inflate(R.layout.tool_manager_cell, parent, false);
        Integer index;
        // The adapter must be created with a MeasurementsViewActivity as its context, or this cast
        // throws ClassCastException.
        int connectedTools = ((MeasurementsViewActivity) context).toolsManager.getConnectedToolsCount();
        if (connectedTools > 0){
            // With 2 connected tools and 3 disconnected ones, position 3 maps to index 1, and
            // position 10 is capped at index 2, the last disconnected entry.
            index = Math.min(position - connectedTools, toolManagerDialogFragment.disconnectedTools.size() - 1);
        }
        else{
            // With no connected tools, positions map directly onto disconnectedTools and are not
            // capped.
            index = position;
        }
        ToolManagerCell sikToolCell = new ToolManagerCell(sikToolCellView, context);
        // A tool returned for this position takes priority over the disconnected list.
        SIKTool tool = ((MeasurementsViewActivity) context).toolsManager.getToolWithIndex(position);
        if (tool != null) {
            sikToolCell.setTool(tool);
        }else if (toolManagerDialogFragment.disconnectedTools.size() > 0){
        // This size check covers the uncapped index used when no tools are connected.
        if (toolManagerDialogFragment.disconnectedTools.size() > index) {
            if (toolManagerDialogFragment.disconnectedTools.get(index) != null) {
               
                    sikToolCell.setDisconnectedTool(toolManagerDialogFragment.disconnectedTools.get(index));
                }
            }
        }
        return sikToolCellView;
    }
}
