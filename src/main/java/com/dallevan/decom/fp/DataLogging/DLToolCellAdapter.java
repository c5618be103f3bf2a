package com.dallevan.decom.fp.DataLogging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.R;

import java.util.List;

/**
 * DLToolCellAdapter Class that extends from RecyclerView.
 *
 */
public class DLToolCellAdapter extends RecyclerView.Adapter<DLToolCellAdapter.ViewHolder> {

    /**
     * The list is held by reference, not copied. getItemCount reads it directly, so it must be
     * non-null whenever the RecyclerView is laid out.
     */
    private List<SIKTool> mDataset;
    Context context;
    DLToolCell sikToolCellObj;
    SIKTool tool;

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View cell;

        public ViewHolder(View v) {
            super(v);
            v.setClickable(true);
            cell = v;

        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public DLToolCellAdapter(List<SIKTool> myDataset) {
        mDataset = myDataset;

    }

    /**
     * This swaps the list reference and asks RecyclerView to rebind every row. Finer-grained
     * change notifications are not used.
     */
    public void updateRecords(List<SIKTool> myDataset) {
        mDataset = myDataset;
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Get the context
        context = parent.getContext();

        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.data_logging_tool_cell, parent, false);
        ViewHolder vh = new ViewHolder(v);

        return vh;

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element


        sikToolCellObj = new DLToolCell(holder.cell, context);

        // A null entry is skipped, so that row's views keep whatever they last showed.
        tool = mDataset.get(position);
        if (null != tool) {
            sikToolCellObj.setSIKTool(tool);
         }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
