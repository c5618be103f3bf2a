/*
 * Shows each MeasurementTypeOption as a button and tracks a single selected option by its key in
 * selectedValue. A click stores the tapped option's key and tells the fragment which functions to
 * display and which label type to use. It then calls notifyDataSetChanged, so every row rebinds:
 * the matching button turns blue and the others revert to gray. Binding the selected row also
 * calls startTimerReading on the fragment, so that call repeats on each rebind of that row. The
 * fragment reference is set only by the two-argument constructor.
 */
package com.dallevan.decom.fp.Trending.charts.TrendingAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.Trending.charts.OldTrending.MeasurementsTrendingViewFragment;

import java.util.ArrayList;

public class MeasurementTypeOptionAdapter extends RecyclerView.Adapter<MeasurementTypeOptionAdapter.ViewHolder> {

    private ArrayList<MeasurementTypeOption> mDataset;
    Context context;
    MeasurementsTrendingViewFragment trending;
    /**
     * Key of the chosen option. Each bind compares it with the row's key, and a click overwrites
     * it.
     */
    public String selectedValue = "";


    public MeasurementTypeOptionAdapter(ArrayList<MeasurementTypeOption> mDataset, MeasurementsTrendingViewFragment trending) {
        this.mDataset = mDataset;
        this.context = trending.getContext();
        this.trending = trending;
    }

    public MeasurementTypeOptionAdapter(ArrayList<MeasurementTypeOption> mDataset) {
        this.mDataset = mDataset;
    }

    /**
     * Only swaps the list reference. The caller has to notify the adapter before the rows redraw.
     */
    public void setmDataset(ArrayList<MeasurementTypeOption> mDataset) {
        this.mDataset = mDataset;
    }

    public ArrayList<MeasurementTypeOption> getmDataset() {
        return mDataset;
    }

    @Override
    public MeasurementTypeOptionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final MeasurementTypeOptionAdapter.ViewHolder[] vh = {null};

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.trending_container_option, parent, false);

        // Binding needs context for color lookups, so the null left by the one-argument
        // constructor is replaced here before any bind runs.
        if (context == null)
            context = parent.getContext();

        vh[0] = new MeasurementTypeOptionAdapter.ViewHolder(v);

        return vh[0];

    }

    @Override
    public void onBindViewHolder(final MeasurementTypeOptionAdapter.ViewHolder holder, final int position) {

        holder.setmContext(context);

        final Button button = holder.mView
                .findViewById(R.id.trending_option_btn);

        // Gray styling is reset on every bind because a recycled button may still carry the blue
        // look of an earlier selected row.
        button.setBackgroundResource(R.drawable.measurement_btn);
        button.setTextColor(context.getResources().getColor(R.color.gray_11));
        button.setText(mDataset.get(position).name);
        // The tag lets the click handler recover the bound option from the button itself.
        button.setTag(mDataset.get(position));

        // A row is highlighted only when its key equals the stored selection.
        if (this.selectedValue.equals(mDataset.get(position).key)) {
            button.setBackgroundResource(R.drawable.blue_selected_btn);
            button.setTextColor(context.getResources().getColor(R.color.blue_2));
            trending.startTimerReading();

        }

        button.setOnClickListener(v -> {
            button.setBackgroundResource(R.drawable.measurement_btn);
            button.setTextColor(context.getResources().getColor(R.color.gray_11));
            MeasurementTypeOption op = (MeasurementTypeOption) button.getTag();
            this.selectedValue = op.key;

            String type = "default";

            // Only the sh_sc key gets its own label type. Any other key leaves type as default.
            if (op.key.equals("sh_sc"))
                type = "sh_sc";

            trending.displayFunctionsBySelection(this.selectedValue);

            trending.updateLabel(type);

            // Rebinds all rows so the previously selected button loses its blue styling and the
            // new one gains it.
            notifyDataSetChanged();

        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View mView;
        public Context mContext;

        public ViewHolder(View v) {
            super(v);
            this.mView = v;
        }

        public Context getmContext() {
            return mContext;
        }

        public void setmContext(Context mContext) {
            this.mContext = mContext;
        }
    }


}
