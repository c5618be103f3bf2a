/*
 * Binds a list of TrendingValue items to micron-layout cells that show a value, its unit and a
 * delta. onCreateViewHolder inflates a cell and caches its three text views in a ViewHolder.
 * onBindViewHolder copies getValue, getUnit and getDelta from the entry at the given position into
 * those views. The list is kept by reference, so getItemCount follows the caller's list.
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

public class MicronAdapter extends RecyclerView.Adapter<MicronAdapter.ViewHolder> {
    private List<TrendingValue> mDataset;
    Context context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public Context mContext;
        public final TextView value;
        public final TextView unit;
        /**
         * Present only in the micron layout; if that id were missing, findViewById would return
         * null and binding would throw.
         */
        public final TextView delta;

        public void setmContext(Context mContext) {
            this.mContext = mContext;
        }

        public ViewHolder(View v) {
            super(v);
            mView = v;
            this.value = (TextView) v.findViewById(R.id.trending_value_txt);
            this.unit = (TextView) mView.findViewById(R.id.trending_unit_textview);
            this.delta = (TextView) mView.findViewById(R.id.trending_delta_microns);
        }
    }


    // Provide a suitable constructor (depends on the kind of dataset)
    public MicronAdapter(List<TrendingValue> myDataset) {
        mDataset = myDataset;
    }

    /**
     * Only this constructor sets context; onCreateViewHolder inflates cells from the parent's context.
     */
    public MicronAdapter(List<TrendingValue> myDataset, TrendingViewFragment trendingViewFragment) {
        mDataset = myDataset;
        // Only this constructor sets context; with the list-only constructor, holders receive
        // null.
        context = trendingViewFragment.getContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.trending_value_cell_micron, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The holder's context is not used for inflation or binding here.
        holder.setmContext(context);
        holder.value.setText(mDataset.get(position).getValue());
        holder.unit.setText(mDataset.get(position).getUnit());
        // The delta is shown exactly as the entry supplies it, with no formatting in this adapter.
        holder.delta.setText(mDataset.get(position).getDelta());
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
