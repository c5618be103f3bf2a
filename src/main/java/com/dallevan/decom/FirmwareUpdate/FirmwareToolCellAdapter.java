/*
 * Feeds a list of tools into a RecyclerView. Each row inflates the tool cell layout, and a fresh
 * FirmwareToolCell fills it at bind time. Tapping a row opens the firmware update wizard for that
 * tool, with the image name the cell chose. The parent's context is captured when a holder is
 * created and reused for binding and for showing the wizard.
 */
package com.dallevan.decom.FirmwareUpdate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.R;

import java.util.List;

public class FirmwareToolCellAdapter extends RecyclerView.Adapter<FirmwareToolCellAdapter.ViewHolder> {
    private List<SIKTool> mDataset;
    Context context;
    public FirmwareToolCellAdapter(List<SIKTool> myDataset) {
        mDataset = myDataset;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View cell;

        public ViewHolder(View cell_view) {
            super(cell_view);
            cell_view.setClickable(true);
            this.cell = cell_view;
        }
    }


    /**
     * Replaces the list reference and redraws every row; the adapter holds the list it is given
     * rather than a copy.
     */
    public void updateRecords(List<SIKTool> list) {
        mDataset = list;
        notifyDataSetChanged();
    }

    @Override
    public FirmwareToolCellAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        // Kept for onBindViewHolder, which RecyclerView calls only after a holder exists; the
        // click handler casts it to FragmentActivity, so the list must live in one.
        context = parent.getContext();
        View cellView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.firmware_tool_cell, parent, false);
        ViewHolder vh = new ViewHolder(cellView);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull FirmwareToolCellAdapter.ViewHolder holder,
                                 int position) {
        final FirmwareToolCell sikToolCellObj = new FirmwareToolCell(holder.cell, context);
        final SIKTool tool = mDataset.get(position);
        // A null entry leaves the recycled row showing whatever it held before, and tapping it
        // does nothing.
        if (tool != null) {
            sikToolCellObj.setSIKTool(tool);
        }

        holder.cell.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (tool == null) { return; }

                FirmwareUpdateWizardFragment myFragment = new FirmwareUpdateWizardFragment();
                // setSIKTool above already set imageName, so the wizard shows the same picture as
                // the row.
                myFragment.setImageName(sikToolCellObj.imageName);
                myFragment.setSIKTool(tool);
                myFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "");
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
