/*
 * Lists SIKTools in a RecyclerView, one firmware_tool_cell per tool, and opens
 * FirmwareUpdateWizardFragment for a tool when its cell is tapped. The context is captured in
 * onCreateViewHolder and used later for binding and for showing the dialog, so it must be a
 * FragmentActivity. updateRecords swaps in a new list and redraws every row.
 */
package com.dallevan.decom.fp.FirmwareUpdate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.R;

import java.util.List;

public class FirmwareToolCellAdapter extends RecyclerView.Adapter<FirmwareToolCellAdapter.ViewHolder>{
    private List<SIKTool> mDataset;

    Context context;

    public FirmwareToolCellAdapter(List<SIKTool> toolList){
        this.mDataset = toolList;
    }

    public void updateRecords(List<SIKTool> toolList){
        this.mDataset = toolList;
        notifyDataSetChanged();
    }
    @Override
    public FirmwareToolCellAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.firmware_tool_cell, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull FirmwareToolCellAdapter.ViewHolder holder, int position) {
        // A fresh FirmwareToolCell is built on every bind. The click listener set below captures
        // it along with the tool, and replaces any listener left from the view's earlier position.
        FirmwareToolCell sikToolCellObj = new FirmwareToolCell(holder.cell, this.context);
        SIKTool tool = mDataset.get(position);
        // A null entry skips setSIKTool, so the cell's labels are not refreshed for it.
        if(tool != null){
            sikToolCellObj.setSIKTool(tool);
        }

        holder.cell.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FirmwareUpdateWizardFragment firmwareUpdateWizardFragment = new FirmwareUpdateWizardFragment();
                        // imageName was set during setSIKTool, since getToolName assigns it while
                        // the cell is filled.
                        firmwareUpdateWizardFragment.setImageName(sikToolCellObj.imageName);

                        firmwareUpdateWizardFragment.setSIKTool(tool);
                        firmwareUpdateWizardFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "");
                    }
                }
        );
    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View cell;
        public ViewHolder(View v) {
            super(v);
            v.setClickable(true);
            cell = v;

        }
    }

}
