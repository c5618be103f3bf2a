/*
 * Shows a list of strings as tappable cells in a RecyclerView. Each bind resets its cell to the
 * unselected look. A tap restyles the cell as selected and passes its text, the dialog and the
 * tapped text view to the fragment's refrigerant alert. The context is captured when view holders
 * are created and is reused for resources when binding.
 */
package com.dallevan.decom.fp.DataLogging.refrigerantType;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.DataLogging.DLSessionToolsDialogFragment;
import com.dallevan.decom.fp.R;

import java.util.List;

public class RefrigerantTypeCellAdapter extends RecyclerView.Adapter<RefrigerantTypeCellAdapter.ViewHolder> {

    Dialog dialog = null;
    private List<String> mDataset = null;
    Context context = null;
    DLSessionToolsDialogFragment fragment = null;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View cell;

        public ViewHolder(View v) {
            super(v);
            v.setClickable(true);
            this.cell = v;
        }
    }

    public RefrigerantTypeCellAdapter(List<String> myDataset, Dialog dialog, DLSessionToolsDialogFragment f) {
        this.fragment = f;
        this.dialog = dialog;
        this.mDataset = myDataset;
    }

    /**
     * Leaves fragment and dialog null; only the click listener set in onBindViewHolder reads them.
     */
    public RefrigerantTypeCellAdapter(List<String> myDataSet) {
        this.mDataset = myDataSet;
    }

    /**
     * Keeps the given list reference as the new data and redraws every row.
     */
    public void updateRecords(List<String> dataSet) {
        this.mDataset = dataSet;
        this.notifyDataSetChanged();
    }

    @Override
    public RefrigerantTypeCellAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stored for onBindViewHolder, which reads colours and drawables from it; RecyclerView
        // creates a holder before binding it, so the field is set by then.
        this.context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View newCell = layoutInflater.inflate(R.layout.refrigerant_type_cell, parent, false);

        RefrigerantTypeCellAdapter.ViewHolder viewHolder = new RefrigerantTypeCellAdapter.ViewHolder(newCell);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Background and colour are reset on every bind because a recycled view may still carry
        // the selected style from an earlier tap.
        RefrigerantTypeCell refrigerantTypeCell = new RefrigerantTypeCell(holder.cell, this.context);
        refrigerantTypeCell.refrigerant_type_txt.setBackground(this.context.getResources().getDrawable(R.drawable.measurement_btn));
        refrigerantTypeCell.refrigerant_type_txt.setText(this.mDataset.get(position));
        refrigerantTypeCell.refrigerant_type_txt.setTextColor(this.context.getResources().getColor(R.color.gray_11));

        holder.cell.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reads the text view from the tapped view v, so the text sent on is whatever that
                // cell shows at tap time, even after rebinding.
                TextView refrigerant_type_txt = v.findViewById(R.id.refrigerant_type_txt);
                refrigerant_type_txt.setBackground(context.getResources().getDrawable(R.drawable.blue_selected_btn));
                refrigerant_type_txt.setTextColor(context.getResources().getColor(R.color.blue_2));

                fragment.displayDataLoggingRefrigerantAlert(refrigerant_type_txt.getText().toString(), dialog, refrigerant_type_txt);
            }

        });

    }

    @Override
    public int getItemCount() {
        // Row count is the current list size, so the list must be non-null.
        return this.mDataset.size();
    }

}
