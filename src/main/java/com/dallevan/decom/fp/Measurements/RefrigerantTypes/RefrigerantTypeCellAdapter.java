/*
 * Feeds a list of refrigerant-type strings into a RecyclerView and turns a tap on a row into a
 * selection on the fragment. One adapter type serves two lists: the recently-used strip, switched
 * on through setRecentlyUsedContainer, and the full list. In the full list, a tap first reorders
 * the shared recentlyUsedList. Both paths then hand the chosen text, dialog and measurement to
 * MeasurementsSideTab2.updateRefrigerantValueOnClick.
 */
package com.dallevan.decom.fp.Measurements.RefrigerantTypes;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsSideTab2;
import com.dallevan.decom.fp.R;

import java.util.List;

public class RefrigerantTypeCellAdapter extends RecyclerView.Adapter<RefrigerantTypeCellAdapter.ViewHolder> {
    private List<String> mDataset;
    Context context;
    MeasurementsSideTab2 fragment;
    Dialog dialog;
    private MeasurementValue rt_measurement;
    private List<String> recentlyUsedList;
    /**
     * Defaults to false in every constructor. Only setRecentlyUsedContainer turns on the
     * recently-used highlighting and click behaviour.
     */
    Boolean isRecentlyUsedContainer = false;


    public RefrigerantTypeCellAdapter(List<String> myDataset, Dialog dialog, MeasurementValue rt_measurement, MeasurementsSideTab2 fragment, List<String> recentlyUsedList) {
        this.fragment = fragment;
        this.dialog = dialog;
        mDataset = myDataset;
        this.rt_measurement = rt_measurement;
        this.isRecentlyUsedContainer = false;
        this.recentlyUsedList = recentlyUsedList;
    }

    /**
     * Leaves recentlyUsedList unassigned, so a tap that reaches the non-recent branch uses
     * whatever that field holds.
     */
    public RefrigerantTypeCellAdapter(List<String> myDataset, Dialog dialog, MeasurementValue rt_measurement, MeasurementsSideTab2 fragment) {
        this.fragment = fragment;
        this.dialog = dialog;
        mDataset = myDataset;
        this.rt_measurement = rt_measurement;
        this.isRecentlyUsedContainer = false;
    }

    /**
     * Sets only the dataset, leaving dialog, fragment and rt_measurement unassigned for the click
     * handler.
     */
    public RefrigerantTypeCellAdapter(List<String> myDataset) {
        this.isRecentlyUsedContainer = false;
        mDataset = myDataset;
    }

    /**
     * Replaces the list reference rather than copying it, then redraws every row.
     */
    public void updateRecords(List<String> newrecords) {
        mDataset = newrecords;
        notifyDataSetChanged();
    }

    @Override
    public RefrigerantTypeCellAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        // Kept in a field because onBindViewHolder and the click listener read resources through
        // it, so binding depends on a holder having been created first.
        context = parent.getContext();

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.refrigerant_type_cell, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RefrigerantTypeCellAdapter.ViewHolder holder, int position) {
        // Wraps the holder's view on every bind, which looks the label up again instead of caching
        // it in the ViewHolder.
        RefrigerantTypeCell viewHolder = new RefrigerantTypeCell(holder.cell, context);
        // Resets the background and colour on each bind, because a recycled row may still show the
        // blue highlight from its previous position.
        viewHolder.refrigerant_type_txt.setBackground(context.getResources().getDrawable(R.drawable.measurement_btn));
        viewHolder.refrigerant_type_txt.setText(mDataset.get(position));
        viewHolder.refrigerant_type_txt.setTextColor(context.getResources().getColor(R.color.gray_11));

        // Highlights a row only in the recently-used list, and only when the measurement's current
        // value equals the row text. A null value is skipped before equals is called.
        if(isRecentlyUsedContainer && rt_measurement.value != null && rt_measurement.value.equals(mDataset.get(position))) {
            viewHolder.refrigerant_type_txt.setBackground(context.getResources().getDrawable(R.drawable.blue_selected_btn));
            viewHolder.refrigerant_type_txt.setTextColor(context.getResources().getColor(R.color.blue_2));
        }

        holder.cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView refrigerantTypeTxt = (TextView) view.findViewById(R.id.refrigerant_type_txt);

                // An empty label ignores the tap, so no selection is sent.
                if (refrigerantTypeTxt.getText().toString().equals("")) {
                    return;
                }else if(isRecentlyUsedContainer) {
                    refrigerantTypeTxt.setBackground(context.getResources().getDrawable(R.drawable.blue_selected_btn));
                    refrigerantTypeTxt.setTextColor(context.getResources().getColor(R.color.blue_2));
                } else {

                    // Moves the tapped entry to the front. If the entry is already present, its
                    // old copy is removed; otherwise index 8 (the ninth entry) is dropped, so the
                    // list keeps its size. Example: with nine entries and the new value X, the
                    // ninth entry goes and X becomes entry 0. This branch expects at least nine
                    // entries.
                    if (recentlyUsedList.contains(refrigerantTypeTxt.getText().toString())) {
                        recentlyUsedList.remove(refrigerantTypeTxt.getText().toString());

                    } else {
                        recentlyUsedList.remove(8);
                    }
                    recentlyUsedList.add(0, refrigerantTypeTxt.getText().toString());
                }

                // Runs for both list types after any reordering, passing the visible text as the
                // new refrigerant value.
                fragment.updateRefrigerantValueOnClick(refrigerantTypeTxt.getText().toString(), dialog, rt_measurement);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public void setRecentlyUsedContainer(Boolean isRecentlyUsedContainer) {
        this.isRecentlyUsedContainer = isRecentlyUsedContainer;
    }

    /**
     * Marks the row view clickable so that the listener set in onBindViewHolder receives taps.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View cell;


        public ViewHolder(View v) {
            super(v);
            v.setClickable(true);
            cell = v;
        }
    }
}
