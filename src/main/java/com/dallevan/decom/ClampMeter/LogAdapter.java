/*
 * Turns each entry of a log list into a row view: an Object[] entry becomes a power-efficiency
 * test row and a String entry a clamp meter log row, both wired back to the owning
 * ClampMeterFragment. Delete, tag and reload actions are passed as fragment method names, delete
 * and tag with the row's position. logsTag is read at the same position, so it must hold at least
 * as many entries as loggedValues.
 */
package com.dallevan.decom.ClampMeter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dallevan.decom.R;

import java.util.List;

public class LogAdapter extends ArrayAdapter<Object> {

    private final Context context;
    private final List<Object> loggedValues;
    List<String> logsTag;
    ClampMeterFragment clampMeterFragment;
    Boolean isSplitSystem;
    /**
     * When true the rows are read-only: delete buttons are hidden and the tag button is disabled;
     * it starts false and the constructor leaves it so.
     */
    Boolean isReport = false;

    public LogAdapter(Context context, int view , List<Object> loggedValues, ClampMeterFragment frag, Boolean splitSystem, List<String> tag ) {
        super(context, view, loggedValues);
        this.context = context;
        this.loggedValues = loggedValues;
        this.clampMeterFragment = frag;
        this.isSplitSystem = splitSystem;
        this.logsTag = tag;
    }

   @Override
    public View getView( int position, View convertView, ViewGroup parent) {

        // Every call inflates a fresh row and ignores convertView, so no row state carries over
        // between positions.
        Object object = this.loggedValues.get(position);


        if (object instanceof Object[]) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View objectView = inflater.inflate(R.layout.clamp_meter_power_efficiency_test, parent, false);
            ClampMeterPowerEfficiencyTest testing = new ClampMeterPowerEfficiencyTest(objectView, context);
            // The test row receives the whole array at once through setLoggedValues.
            Object[] objects = (Object[]) object;
            testing.setSplitSystem(this.isSplitSystem);
            testing.setCallbackForDeleteButton(clampMeterFragment, "onDeleteSCValues", position);
            testing.setCallbackForTagButton(clampMeterFragment, "onTagButtonTapped", position);
            testing.setCallbackForReloadTable(clampMeterFragment, "onUpdateSCValues");
            testing.setLoggedValues(objects);
            testing.setTagName(logsTag.get(position));
            // Inside this branch isReport is true, so setEnabled always receives false.
            if(isReport){
                testing.deleteEERButton.setVisibility(View.GONE);
                testing.deleteSEERButton.setVisibility(View.GONE);
                testing.deleteButton.setVisibility(View.GONE);
                testing.tagButton.setEnabled(!isReport);
            }
            return objectView;
        }

        if(object instanceof String){

            LayoutInflater inflater = LayoutInflater.from(context);
            View objectView = inflater.inflate(R.layout.clamp_meter_log, parent, false);
            ClampMeterLog testing = new ClampMeterLog(objectView, context);
            testing.setSplitSystem(this.isSplitSystem);
            testing.setCallbackForDeleteButton(clampMeterFragment, "onDeleteSCValues", position);
            testing.setCallbackForTagButton(clampMeterFragment, "onTagButtonTapped", position);
            testing.setCallbackForReloadTable(clampMeterFragment, "onUpdateSCValues");
            // String rows also take the fragment's sn before the logged text is set.
            testing.setSerialNumber(clampMeterFragment.sn);
            testing.setLoggedValues(object.toString());
            testing.setTagName(logsTag.get(position));
            if(isReport){
                testing.deleteAButton.setVisibility(View.GONE);
                testing.deleteBButton.setVisibility(View.GONE);
                testing.deleteButton.setVisibility(View.GONE);
                testing.tagButton.setEnabled(!isReport);
            }
            return objectView;
        }

        // Any entry that is neither an Object[] nor a String yields no view.
        return null;
    }
}
