/*
 * Shows a list of refrigerant-type names as rows, highlighting the row whose text matches the
 * current refrigerant measurement's value. Tapping a non-empty row highlights it and passes its
 * text, the dialog and that measurement to the fragment's updateRefrigerantValueOnClick.
 * updateRecords swaps the list and redraws every row.
 */
package com.dallevan.decom.Measurements.RefrigerantTypes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.MeasurementValue;
import com.dallevan.decom.MeasurementsSideTab2;
import com.dallevan.decom.R;

import java.util.List;

public class RefrigerantTypeCellAdapter extends RecyclerView.Adapter<RefrigerantTypeCellAdapter.ViewHolder>
{
    private List<String> mDataset;
    Context context;
    MeasurementsSideTab2 fragment;
    Dialog dialog;
    private MeasurementValue rt_measurement;

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public View cell;

        public ViewHolder(View v)
        {
            super(v);
            v.setClickable(true);

            cell = v;
        }
    }

    public RefrigerantTypeCellAdapter(List<String> dataSet, Dialog dialog, MeasurementValue refrigerantValue, MeasurementsSideTab2 fragmentRef)
    {
        this.fragment = fragmentRef;
        this.dialog = dialog;
        this.mDataset = dataSet;
        rt_measurement = refrigerantValue;
    }

    public RefrigerantTypeCellAdapter(List<String> dataSet)
    {
        this.mDataset = dataSet;
    }

    public void updateRecords(List<String> newDataset)
    {
        this.mDataset = newDataset;
        notifyDataSetChanged();
    }

    @Override
    public RefrigerantTypeCellAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Taken from the parent when a holder is created, and later used for the per-bind cell
        // wrapper.
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.refrigerant_type_cell, parent, false);
        RefrigerantTypeCellAdapter.ViewHolder vh = new RefrigerantTypeCellAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RefrigerantTypeCellAdapter.ViewHolder holder, int index)
    {
        RefrigerantTypeCell temp_cell = new RefrigerantTypeCell(holder.cell, context);
        // Rows are recycled, so the background is reset to white first; otherwise an earlier
        // highlight would stay on a row that no longer matches.
        temp_cell.refrigerant_type_txt.setBackgroundColor(Color.WHITE);
        temp_cell.refrigerant_type_txt.setText(mDataset.get(index));


        // highlight the rt_measurement.value
        if (rt_measurement.value.equals(mDataset.get(index))) {
            temp_cell.refrigerant_type_txt.setBackgroundColor(Color.rgb(250, 225, 137));
        }

        // A fresh listener is set on each bind, replacing the one from the holder's previous
        // position.
        holder.cell.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TextView text = (TextView)v.findViewById(R.id.refrigerant_type_txt);
                // Blank rows are ignored and do not reach the fragment.
                if (text.getText().toString().equals("")) {
                    return;
                }
                text.setBackgroundColor(Color.rgb(250, 225, 137));
                fragment.updateRefrigerantValueOnClick(text.getText().toString(), dialog, rt_measurement);
            }

        });
    }

    @Override
    public int getItemCount()
    {
        return mDataset.size();
    }
}
