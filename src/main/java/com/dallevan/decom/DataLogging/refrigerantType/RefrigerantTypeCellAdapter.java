/*
 * Shows a list of refrigerant-type strings in a RecyclerView, one inflated row per string. Each
 * bind wraps the row in a RefrigerantTypeCell, sets its label and attaches a click handler. A tap
 * highlights the row and passes its text, the stored dialog and the text view to the fragment's
 * refrigerant alert. The dialog and fragment come only from the three-argument constructor.
 */
package com.dallevan.decom.DataLogging.refrigerantType;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.DataLogging.DLSessionToolsDialogFragment;
import com.dallevan.decom.R;

import java.util.List;

public class RefrigerantTypeCellAdapter extends RecyclerView.Adapter<RefrigerantTypeCellAdapter.ViewHolder> {
    private List<String> mDataset;
    Context context;
    Dialog dialog;
    DLSessionToolsDialogFragment fragment;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View cell;
        public ViewHolder(View view) {
            super(view);
            view.setClickable(true);
            this.cell = view;
        }
    }

    /**
     * Only this constructor sets the dialog and fragment that the click handler passes the tapped
     * text to.
     */
    public RefrigerantTypeCellAdapter(List<String> myDataset, Dialog dialog, DLSessionToolsDialogFragment fragment) {
        this.dialog = dialog;
        this.mDataset = myDataset;
        this.fragment = fragment;
    }

    public RefrigerantTypeCellAdapter(List<String> myDataset) {
        this.mDataset = myDataset;
    }

    /**
     * Swaps in the new list reference and redraws every row, since no finer change is reported.
     */
    public void updateRecords(List<String> data){
        mDataset = data;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        // Context is captured here from the parent and reused by onBindViewHolder, which
        // RecyclerView calls only after creating a holder.
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.refrigerant_type_cell, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Get element from your dataset at this position and replace the
        // contents of the view with that element

        RefrigerantTypeCell refrigerantTypeCell = new RefrigerantTypeCell(holder.cell, context);
        refrigerantTypeCell.refrigerant_type_txt.setText(mDataset.get(position));

        // The listener is set again on every bind because recycled holders get reused for other
        // positions.
        holder.cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView txt = (TextView) view.findViewById(R.id.refrigerant_type_txt);
                // The highlight marks the tapped row before the fragment's alert is shown.
                txt.setBackgroundColor(Color.rgb(250, 225, 137));
                fragment.displayDataLoggingRefrigerantAlert(txt.getText().toString(),dialog,txt);

            }
        });

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

}
