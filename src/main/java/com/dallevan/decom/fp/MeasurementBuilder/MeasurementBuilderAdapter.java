/*
 * Shows each MeasurementBuilderSelector as an option_cell row and writes the user's edits straight
 * back into those selector objects, so whoever holds the list reads the results from it. A boolean
 * selector shows a check icon that toggles selectedValue between 0 and 1. A numeric selector shows
 * its value in a label; tapping the label swaps in a NumberPicker bounded by the selector's
 * options range. The picker's button stores the choice and sends the local broadcast
 * "EventClosePicker". A selector whose affected container type is "outdoor_dry_bulb" uses the
 * picker to choose between two text labels, stored in selectedValue2.
 */
package com.dallevan.decom.fp.MeasurementBuilder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.IconTextView;
import com.dallevan.decom.fp.R;

import java.util.List;
import java.util.Locale;

public class MeasurementBuilderAdapter extends RecyclerView.Adapter<MeasurementBuilderAdapter.MeasurementBuilderViewHolder>{
    private List<MeasurementBuilderSelector> mDataset;
    Context context;
    /**
     * Labels for the outdoor_dry_bulb picker: index 0 is the MB_manual string and index 1 the
     * MB_live string, matching selectedValue2.
     */
    String[] arrayPicker;
    /**
     * Leaves context and arrayPicker unset. Binding reads both, and the two-argument constructor
     * is the one that prepares them.
     */
    public MeasurementBuilderAdapter(List<MeasurementBuilderSelector> dataSet) {
        this.mDataset = dataSet;
    }

    public MeasurementBuilderAdapter(List<MeasurementBuilderSelector> dataSet, Context c) {
        this.mDataset = dataSet;
        this.context=c;
        this.arrayPicker = new String[] { context.getResources().getString(R.string.MB_manual),
                context.getResources().getString(R.string.MB_live)};
    }



    /**
     * Caches the row's child views once per inflated row, so binding does not search the layout
     * again.
     */
    public static class MeasurementBuilderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View mView;
        TextView title;
        TextView valueLabel;
        RelativeLayout rlvalueView;
        IconTextView checkIconTextView;
        RelativeLayout rlopselector;
        NumberPicker ocnumberpicker;
        Button btopselector;

        public MeasurementBuilderViewHolder(View v) {
            super(v);
            mView = v;
            title = (TextView) mView.findViewById(R.id.option_title);
            valueLabel = (TextView) mView.findViewById(R.id.tv_value_label);
            rlvalueView = (RelativeLayout) mView.findViewById(R.id.rl_value_view);
            checkIconTextView = (IconTextView) mView.findViewById(R.id.itv_check);
            rlopselector = (RelativeLayout) mView.findViewById(R.id.rl_opt_selector);
            ocnumberpicker = (NumberPicker) mView.findViewById(R.id.oc_number_picker);
            btopselector = (Button) mView.findViewById(R.id.btn_number_picker);
        }

        @Override
        public void onClick(View v) {

        }
    }



    @NonNull
    @Override
    public MeasurementBuilderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.option_cell, parent, false);
        MeasurementBuilderViewHolder vh = new MeasurementBuilderViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull MeasurementBuilderViewHolder holder, int position) {
        MeasurementBuilderSelector item = mDataset.get(position);

        // The check icon's text is rendered in this asset font, which is loaded again on each
        // bind.
        Typeface fontAwesomeFont = Typeface.createFromAsset(context.getAssets(),
                "fonts/FontAwesome6_regular.ttf");
        holder.checkIconTextView.setTypeface(fontAwesomeFont);
        holder.title.setText(item.getTitle());
        holder.valueLabel.setText(String.format(Locale.getDefault(), "%d", item.getSelectedValue()));

        // Colour and padding are reset on every bind because holders are reused; the boolean
        // branch then pads the title by 20 at the top.
        holder.title.setTextColor(context.getResources().getColor(R.color.k_black));
        holder.title.setPadding(0, 0, 0, 0);

        if(item.isBooleanSelector()){
            //Means the value is true or false and we show check boxes checkIconTextView

            holder.rlvalueView.setVisibility(View.GONE);
            holder.checkIconTextView.setVisibility(View.VISIBLE);
            holder.rlopselector.setVisibility(View.GONE);
            holder.title.setPadding(0, 20, 0, 0);

            // disabledStyles shows a gray circle for a disabled item, whatever its value. For an
            // enabled item, checkUncheckStyles then picks circle or check from the value.
            disabledStyles(holder, item.isEnabled());
            if(item.isEnabled())
                checkUncheckStyles(holder, item.getSelectedValue());

        }else{
            // The range must hold at least two entries, read as [min, max]; for example {1, 10}
            // lets the picker scroll from 1 to 10. Clearing the displayed values first drops any
            // text labels a reused picker kept from an outdoor_dry_bulb row.
            if(item.getOptionsRange() != null && item.getOptionsRange().length > 0){
                int[] range = item.getOptionsRange();
                int min = range[0];
                int max = range[1];

                // Blocking descendant focus keeps the picker's text field from taking focus and
                // opening the keyboard.
                holder.ocnumberpicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                holder.ocnumberpicker.setDisplayedValues(null);
                holder.ocnumberpicker.setMinValue(min);
                holder.ocnumberpicker.setMaxValue(max);
                holder.ocnumberpicker.setValue(item.getSelectedValue());
            }

            // Without wrapping, scrolling stops at the minimum and maximum instead of cycling.
            holder.ocnumberpicker.setWrapSelectorWheel(false);
            holder.rlvalueView.setVisibility(View.VISIBLE);
            holder.rlopselector.setVisibility(View.GONE);
            holder.checkIconTextView.setVisibility(View.GONE);
        }

        // Checked after either branch and overrides it: the picker becomes 0 to 1 showing the two
        // arrayPicker labels, and the label shows text instead of a number. For example,
        // selectedValue2 of 1 shows the MB_live string. The check icon is made visible here too.
        if(item.getAffectedContainerType().equals("outdoor_dry_bulb")){
            holder.ocnumberpicker.setMinValue(0);
            holder.ocnumberpicker.setMaxValue(arrayPicker.length - 1);
            holder.ocnumberpicker.setDisplayedValues(arrayPicker);
            holder.ocnumberpicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            holder.ocnumberpicker.setValue(item.getSelectedValue2());
            holder.ocnumberpicker.setWrapSelectorWheel(false);
            holder.rlvalueView.setVisibility(View.VISIBLE);
            holder.rlopselector.setVisibility(View.GONE);
            holder.checkIconTextView.setVisibility(View.VISIBLE);
            holder.valueLabel.setText(arrayPicker[item.getSelectedValue2()]);
        }


        holder.checkIconTextView.setOnClickListener(view -> {
            if(item.isEnabled()) {
                // 1 becomes 0, and any other value, including 0, becomes 1. Taps on a disabled
                // item change nothing.
                Integer value = item.getSelectedValue() == 1 ? 0 : 1;
                item.setSelectedValue(value);
                checkUncheckStyles(holder, item.getSelectedValue());
            }
        });

        holder.valueLabel.setOnClickListener(view -> showScrollToggle(holder));

        // Commits the picker's value into the item and hides the picker before notifying listeners
        // outside the adapter.
        holder.btopselector.setOnClickListener(view -> {
            closeScrollToggle(holder, item);

            Intent intent = new Intent("EventClosePicker");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        });
    }
    public void showScrollToggle(MeasurementBuilderViewHolder holder){
        holder.rlvalueView.setVisibility(View.GONE);
        holder.rlopselector.setVisibility(View.VISIBLE);
    }

    /**
     * The outdoor_dry_bulb row stores the picker index in selectedValue2 and shows the matching
     * label. Any other row stores the number in selectedValue, so a picker at 7 shows "7".
     */
    public void closeScrollToggle(MeasurementBuilderViewHolder holder,  MeasurementBuilderSelector item){
        if(item.getAffectedContainerType().equals("outdoor_dry_bulb")){
            item.setSelectedValue2(holder.ocnumberpicker.getValue());
            holder.valueLabel.setText(arrayPicker[item.getSelectedValue2()]);
        }else{
            item.setSelectedValue(Integer.valueOf(holder.ocnumberpicker.getValue()));
            holder.valueLabel.setText(String.format("%d", item.getSelectedValue()));
        }

        holder.rlvalueView.setVisibility(View.VISIBLE);
        holder.rlopselector.setVisibility(View.GONE);
    }
    /**
     * false shows a gray title and a gray circle icon; true shows a black title and a blue check
     * icon.
     */
    public void disabledStyles(MeasurementBuilderViewHolder holder, boolean enable){

        if(!enable){
            holder.title.setTextColor(context.getResources().getColor(R.color.gray_1));
            holder.checkIconTextView.setTextColor(context.getResources().getColor(R.color.gray_1));
            holder.checkIconTextView.setText(context.getResources().getString(R.string.circle_icon));
        }
        else{
            holder.title.setTextColor((context.getResources().getColor(R.color.k_black)));
            holder.checkIconTextView.setTextColor(context.getResources().getColor(R.color.live_measurements_blue_cell));
            holder.checkIconTextView.setText(context.getResources().getString(R.string.check_icon));
        }
    }
    /**
     * 0 shows a black circle; any other value, not only 1, shows a blue check.
     */
    public void checkUncheckStyles(MeasurementBuilderViewHolder holder, Integer checked){

        if(checked == 0){
            holder.checkIconTextView.setTextColor(context.getResources().getColor(R.color.k_black));
            holder.checkIconTextView.setText(context.getResources().getString(R.string.circle_icon));
        }
        else{
            holder.checkIconTextView.setTextColor((context.getResources().getColor(R.color.live_measurements_blue_cell)));
            holder.checkIconTextView.setText(context.getResources().getString(R.string.check_icon));
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
