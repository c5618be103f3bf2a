/*
 * Shows a list of TrendingValue readings in a RecyclerView, one clamp-meter cell per entry showing
 * its value and unit text. The two-argument constructor takes the Context from the given fragment.
 * Otherwise the Context is picked up from the parent view on the first onCreateViewHolder call.
 * Binding reads the entry at the bound position from the stored list, so the list must not change
 * size without the adapter being notified.
 */
package com.dallevan.decom.fp.Trending.charts.TrendingAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.Trending.charts.OldTrending.TrendingViewFragment;

import java.util.List;

public class ElectricalAdapter extends RecyclerView.Adapter<ElectricalAdapter.ViewHolder> {

    private List<TrendingValue> mDataset;
    Context context;

    /**
     * Finds the value and unit TextViews once for each inflated cell, so binding only has to set
     * their text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View mView;
        public Context mContext;
        public final TextView value;
        public final TextView unit;

        public ViewHolder(View v) {
            super(v);

            this.mView = v;

            value = (TextView) v.findViewById(R.id.trending_value_txt);
            unit = (TextView) this.mView.findViewById(R.id.trending_unit_textview);
        }

        public void setmContext(Context mContext) {
            this.mContext = mContext;
        }
    }


    /**
     * Keeps the caller's list reference rather than a copy, so later edits to that list show up
     * here.
     */
    public ElectricalAdapter(List<TrendingValue> dataset) {
        mDataset = dataset;
    }

    public ElectricalAdapter(List<TrendingValue> mDataset, TrendingViewFragment trending) {
        this.mDataset = mDataset;
        this.context = trending.getContext();
    }


    @Override
    public ElectricalAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // Fallback for the one-argument constructor, where context is still null. Every later cell
        // is then inflated with this first parent's Context.
        if (context == null) {
            context = parent.getContext();
        }
        View v = LayoutInflater.from(context)
                .inflate(R.layout.trending_value_cell_clampmeter, parent, false);


        ElectricalAdapter.ViewHolder vh = new ElectricalAdapter.ViewHolder(v);
        return vh;
    }



    @Override
    public void onBindViewHolder(final ElectricalAdapter.ViewHolder holder, final int position) {


        holder.setmContext(context);


        holder.value.setText(mDataset.get(position).getValue());
        holder.unit.setText(mDataset.get(position).getUnit());



    }


    @Override
    public int getItemCount() {
        // The row count tracks the shared list directly.
        return mDataset.size();
    }


}
