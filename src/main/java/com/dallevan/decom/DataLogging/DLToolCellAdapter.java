/*
 * Adapts the fragment's tool list to RecyclerView rows, wrapping each bound row in a DLToolCell
 * that fills it. The list is kept by reference, so callers change it and then call
 * notifyDataSetChanged, or swap it through updateRecords.
 */
package com.dallevan.decom.DataLogging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.R;

import java.util.List;

public class DLToolCellAdapter extends RecyclerView.Adapter<DLToolCellAdapter.ViewHolder>{
    private List<SIKTool> mDataset;
    Context context;
    DLToolCell sikToolCellObj;
    SIKTool tool;

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public View cell;
        public ViewHolder(View cell) {
            super(cell);
            cell.setClickable(true);
            this.cell = cell;
        }
    }

    public DLToolCellAdapter(List<SIKTool> myDataset) {
        this.mDataset = myDataset;
    }

    public void updateRecords(List<SIKTool> mDataset) {
        this.mDataset = mDataset;
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // The context captured here is reused by onBindViewHolder.
        this.context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.data_logging_tool_cell,parent,false);
        ViewHolder vh = new ViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A new cell wrapper is made on each bind and keeps no state between binds; a null entry
        // leaves the row showing what it held before.
        sikToolCellObj = new DLToolCell(holder.cell, this.context);
        tool = mDataset.get(position);

        if(tool != null) {
            sikToolCellObj.setSIKTool(tool);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
