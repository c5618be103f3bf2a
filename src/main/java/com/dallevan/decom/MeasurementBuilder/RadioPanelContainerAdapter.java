package com.dallevan.decom.MeasurementBuilder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.R;

import java.util.List;

import javax.annotation.Nonnull;

/** RadioPanelContainerAdapter class.
 *  This class is in charge of controlling recycler view
 *  holding data structure for input information
 */
public class RadioPanelContainerAdapter
        extends RecyclerView.Adapter<RadioSelector> {

    /** Helper tag value to debugging purposes */
    private static final String tag = "RadioPanelContainerAdapter";
    /** values holder */
    private List<RadioSelectorData> data;
    /** Activity context */
    private Context context;
    /** Interface to parent container */
    private MeasurementBuilder parentContainer;
    /** Items counter */
    private int counter = 0;

    /** This is class constructor
     *  @param context Activity context
     *  @param data Container values
     *  @param parentContainer Interface to container
     */
    public RadioPanelContainerAdapter(
            Context context,
            List<RadioSelectorData> data,
            MeasurementBuilder parentContainer
    ) {
        this.context = context;
        this.data = data;
        this.parentContainer = parentContainer;
        // Any notifyDataSetChanged reapplies the dependency rules. refreshUI then installs a new
        // adapter over the same list, rebuilding every row.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                presetOptions();
                getParentContainer().refreshUI(getItems());
            }
        });
    }

    /** Gets values holder
     *  @return values holder
     */
    public List<RadioSelectorData> getData() {
        return data;
    }

    /** Gets values holder
     *  @return values holder
     */
    public List<RadioSelectorData> getItems() {
        return data;
    }

    /** Gets parent container
     *  @return parent container
     */
    public MeasurementBuilder getParentContainer() {
        return parentContainer;
    }

    /** This method puts the restrictions on containers for selectable
     *  measurements dependent on other containers' selected options
     */
    public void presetOptions() {
        // These types must all exist in data. A missing one returns null, and the reads or writes
        // below throw NullPointerException.
        RadioSelectorData measurements_air = findRadioSelectorData("measurements_air");
        RadioSelectorData measurements_refrigerant = findRadioSelectorData("measurements_refrigerant");
        RadioSelectorData capacity = findRadioSelectorData("capacity");
        RadioSelectorData diagnostics_air = findRadioSelectorData("diagnostics_air");
        RadioSelectorData diagnostics_refrigerant = findRadioSelectorData("diagnostics_refrigerant");

        // The value may be an Integer from a click or a String from stored settings, so both are
        // compared as text, for example "1".
        String measurements_air_selected = measurements_air.getSelectedValue().toString();
        String measurements_refrigerant_selected = measurements_refrigerant.getSelectedValue().toString();

        // High level AHU containers rules
        if ( !measurements_air_selected.equals("1") ) {
            capacity.setSelectedValue(false);
            capacity.setDisabledValue(true);
            diagnostics_air.setSelectedValue(false);
            diagnostics_air.setDisabledValue(true);
        } else {
            // A null disabled value re-enables both buttons but keeps the current selection.
            capacity.setDisabledValue(null);
            diagnostics_air.setDisabledValue(null);
        }

        // High level AC containers rules
        if ( measurements_refrigerant_selected.equals("1") ) {
            diagnostics_refrigerant.setDisabledValue(null);
        } else {
            diagnostics_refrigerant.setSelectedValue(false);
            diagnostics_refrigerant.setDisabledValue(true);
        }
    }

    /** Adapter method to create new view
     *  @param parent Holder parent view reference
     *  @param viewType View type
     *  @return RadioSelector instance
     */
    @Override
    public RadioSelector onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View v = mInflater.inflate(R.layout.radio_selector, parent, false);
        // Each row has its own view type, so a holder is only bound to its own row. onBindViewHolder
        // ignores position and reinitializes the holder's own row.
        RadioSelector rs = new RadioSelector(v, data.get(viewType), viewType, this);
        counter++;
        return rs;
    }

    /** Binds data to new view
     *  @param holder View's RadioSelector object reference
     *  @param position Container's position
     */
    @Override
    public void onBindViewHolder(@Nonnull RadioSelector holder, int position) {
        holder.initialize();
    }

    /** Gives every row its own view type
     *  @param position Container's position
     *  @return View type
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /** Gets data's quantity
     *  @return data's quantity
     */
    @Override
    public int getItemCount() {
        return data.size();
    }

    /** This method gets specific data from list of existing values
     * @param affectedContainerType Container's type
     * @return Object instance from list
     */
    public RadioSelectorData findRadioSelectorData(String affectedContainerType) {
        // Returns the first row with a matching type, or null if there is none.
        for(int i = 0; i < data.size(); i++) {
            if ( data.get(i).getAffectedContainerType().equals(affectedContainerType) )
                return data.get(i);
        }
        return null;
    }
}
