/*
 * Binds a list of TrendingValue items to RecyclerView cells, each showing a value and its unit in
 * the clamp-meter cell layout. RecyclerView calls onCreateViewHolder to inflate a cell and cache
 * its two text views in a ViewHolder. It then calls onBindViewHolder to fill those views from the
 * list entry at the given position, and getItemCount to learn how many cells exist. The list is
 * kept by reference, not copied, so the caller's later edits show up once the adapter is notified.
 */
package com.dallevan.decom.Trending.charts.TrendingAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.R;
import com.dallevan.decom.Trending.charts.TrendingViewFragment;

import java.util.List;

public class ElectricalAdapter extends RecyclerView.Adapter<ElectricalAdapter.ViewHolder> {
    private List<TrendingValue> mDataset;
    /**
     * Null when the list-only constructor is used; it is only handed to holders and never used for
     * inflating.
     */
    Context context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public Context mContext;
        public final TextView value;
        public final TextView unit;

        public void setmContext(Context mContext) {
            this.mContext = mContext;
        }

        public ViewHolder(View v) {
            super(v);
            mView = v;
            // Views are looked up once per inflated cell, so rebinding a recycled cell does no
            // tree search.
            this.value = (TextView) v.findViewById(R.id.trending_value_txt);
            this.unit = (TextView) mView.findViewById(R.id.trending_unit_textview);
        }
    }


    // Provide a suitable constructor (depends on the kind of dataset)
    public ElectricalAdapter(List<TrendingValue> myDataset) {
        mDataset = myDataset;
    }

    /**
     * Only this constructor sets context; onCreateViewHolder inflates cells from the parent's context.
     */
    public ElectricalAdapter(List<TrendingValue> myDataset, TrendingViewFragment trendingViewFragment) {
        mDataset = myDataset;
        context = trendingViewFragment.getContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.trending_value_cell_clampmeter, parent, false);

        return new ElectricalAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ElectricalAdapter.ViewHolder holder, final int position) {
        // Holders get the fragment's context, or null if the list-only constructor built this
        // adapter.
        holder.setmContext(context);
        holder.value.setText(mDataset.get(position).getValue());
        holder.unit.setText(mDataset.get(position).getUnit());
    }

    @Override
    public int getItemCount() {
        // The dataset must not be null, or this call throws.
        return mDataset.size();
    }
}
