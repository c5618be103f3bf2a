/*
 * Shows a list of TrendingValue readings in a RecyclerView using micron cells, each with value,
 * unit and delta text. The two-argument constructor takes the Context from the given fragment.
 * Otherwise the first onCreateViewHolder call takes it from the parent view. Each bind reads the
 * three fields of the entry at the bound position, so the list must only change together with a
 * notify call to the adapter.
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

public class MicronAdapter extends RecyclerView.Adapter<MicronAdapter.ViewHolder> {

    private List<TrendingValue> mDataset;
    Context context;

    /**
     * Looks up the value, unit and delta TextViews once for each inflated micron cell, so binding
     * only sets text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View mView;
        public Context mContext;
        public final TextView value;
        public final TextView unit;
        public final TextView delta;

        public ViewHolder(View v) {
            super(v);

            this.mView = v;

            value = (TextView) v.findViewById(R.id.trending_value_txt);
            unit = (TextView) this.mView.findViewById(R.id.trending_unit_textview);
            delta = (TextView) this.mView.findViewById(R.id.trending_delta_microns);
        }

        public void setmContext(Context mContext) {
            this.mContext = mContext;
        }
    }


    /**
     * Stores the caller's list reference without copying it.
     */
    public MicronAdapter(List<TrendingValue> dataset) {
        mDataset = dataset;
    }

    public MicronAdapter(List<TrendingValue> mDataset, TrendingViewFragment trending) {
        this.mDataset = mDataset;
        this.context = trending.getContext();
    }


    @Override
    public MicronAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // Fallback for the one-argument constructor: the parent's Context becomes the adapter's
        // Context and is reused for all later cells.
        if (context == null) {
            context = parent.getContext();
        }
        View v = LayoutInflater.from(context)
                .inflate(R.layout.trending_value_cell_micron, parent, false);


        MicronAdapter.ViewHolder vh = new MicronAdapter.ViewHolder(v);
        return vh;
    }



    @Override
    public void onBindViewHolder(final MicronAdapter.ViewHolder holder, final int position) {


        holder.setmContext(context);


        holder.value.setText(mDataset.get(position).getValue());
        holder.unit.setText(mDataset.get(position).getUnit());
        // The delta field is what sets the micron cell apart from the clamp-meter cell, which
        // shows only value and unit.
        holder.delta.setText(mDataset.get(position).getDelta());


    }


    @Override
    public int getItemCount() {
        // The row count follows the stored list directly.
        return mDataset.size();
    }


}
