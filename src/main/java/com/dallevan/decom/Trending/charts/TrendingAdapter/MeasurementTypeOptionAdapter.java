/*
 * Shows measurement-type options as selectable cells and passes the user's pick to a
 * MeasurementsTrendingViewFragment. selectedValue holds the chosen option's key, and
 * onBindViewHolder highlights the cell whose key matches it. A tap stores the tapped option's key
 * and tells the fragment which functions to display and which label event to use. It then rebinds
 * every cell so that only the new choice stays highlighted. The fragment-taking constructor is
 * required for selection, because binding a selected cell and handling any tap both call into
 * trending, which is null otherwise.
 */
package com.dallevan.decom.Trending.charts.TrendingAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.R;
import com.dallevan.decom.Trending.charts.MeasurementsTrendingViewFragment;

import java.util.ArrayList;

public class MeasurementTypeOptionAdapter extends RecyclerView.Adapter<MeasurementTypeOptionAdapter.ViewHolder> {
    private ArrayList<MeasurementTypeOption> mDataset;
    Context context;
    /**
     * An empty string leaves every cell unhighlighted, unless some option's key is itself empty.
     */
    public String  selectedValue = "";
    MeasurementsTrendingViewFragment trending;
    public ArrayList<MeasurementTypeOption> getmDataset() {
        return mDataset;
    }

    public void setmDataset(ArrayList<MeasurementTypeOption> mDataset) {
        this.mDataset = mDataset;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public Context getmContext() {
            return mContext;
        }
        public Context mContext;

        public void setmContext(Context mContext) {
            this.mContext = mContext;
        }

        public ViewHolder(View v) {
            super(v);
            mView = v;
        }
    }


    // Provide a suitable constructor (depends on the kind of dataset)
    public MeasurementTypeOptionAdapter(ArrayList<MeasurementTypeOption> myDataset) {
        mDataset = myDataset;
    }

    public MeasurementTypeOptionAdapter(ArrayList<MeasurementTypeOption> myDataset, MeasurementsTrendingViewFragment trendingViewFragment) {
        mDataset = myDataset;
        context = trendingViewFragment.getContext();
        trending = trendingViewFragment;
    }

    @Override
    public MeasurementTypeOptionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chart_cell, parent, false);

        return new MeasurementTypeOptionAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MeasurementTypeOptionAdapter.ViewHolder holder, final int position) {
        holder.setmContext(context);
        final TextView optionTxt = (TextView) holder.mView.findViewById(R.id.chart_option);
        // The default background is set first because a recycled cell may still carry the selected
        // drawable from an earlier binding.
        optionTxt.setBackgroundResource(R.drawable.default_pop_up_btn);
        optionTxt.setText(mDataset.get(position).name);
        // The tag lets the click handler read the option bound to this cell instead of capturing
        // position.
        optionTxt.setTag(mDataset.get(position));
        if(selectedValue.equals(mDataset.get(position).key)){
            optionTxt.setBackgroundResource(R.drawable.default_selected_pop_up_btn);
            // This runs on every bind of the selected cell, so it repeats after each
            // notifyDataSetChanged and whenever that cell scrolls back into view.
            trending.startTimerReading();
        }
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionTxt.setBackgroundResource(R.drawable.default_selected_pop_up_btn);
                MeasurementTypeOption opt = (MeasurementTypeOption) optionTxt.getTag();
                selectedValue = opt.key;
                String event = "default";
                // Only the "sh_sc" key gets its own label event; every other key sends "default".
                if(selectedValue.equals("sh_sc")){
                    event = "sh_sc";
                }
                // The fragment is updated before the full rebind below, which clears the old
                // highlight and reapplies the selected drawable to the new choice.
                trending.displayFunctionsBySelection(selectedValue);
                trending.updateLabel(event);
                // Notify the Adapter!
                MeasurementTypeOptionAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
