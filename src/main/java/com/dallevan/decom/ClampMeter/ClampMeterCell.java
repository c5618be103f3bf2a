/*
 * Holds one clamp meter reading and paints it into a cell view. A cell made from a View and
 * Context is the display, while a cell made from label, name, unit and value is a logged reading.
 * updateCell copies a reading's strings into the display labels and picks colours from the display
 * cell's own isLogged flag and the reading's label. toDictionary turns the four strings into a
 * JSON object string.
 */
package com.dallevan.decom.ClampMeter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dallevan.decom.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view cell for a reading.
 */
public class ClampMeterCell implements ClampMeterCellData {
    String LOG_TAG = "ClampMeter LOG:";
    /**
     * Only the four-argument constructor sets this to true; updateCell reads the display cell's
     * flag, not the incoming reading's.
     */
    Boolean isLogged = false;
    /**
     * Keeps the last reading passed to updateCell.
     */
    ClampMeterCellData data;

    String label;
    String value;
    String unit;
    String name;
    double raw_value;

    TextView unitLabel = null;
    TextView legLabel = null;
    TextView valueLabel = null;

    Context context = null;
    View clampMeterCell = null;

    public ClampMeterCell() {}

    /**
     * Binds the cell to its view and looks up its labels.
     *
     * @param clampMeterCell The view of the cell.
     */
    public ClampMeterCell(View clampMeterCell, Context context) {
        // Only this constructor sets the view, context and labels, so updateCell must be called on
        // a cell built this way.
        this.clampMeterCell = clampMeterCell;
        this.context = context;
        this.unitLabel = (TextView) clampMeterCell.findViewById(R.id.clamp_meter_unit_lbl);
        this.legLabel = (TextView) this.clampMeterCell.findViewById(R.id.clamp_meter_leg_lbl);
        this.valueLabel = (TextView) this.clampMeterCell.findViewById(R.id.clamp_meter_value_lbl);
    }

    /**
     * Creates a logged cell holding the given value.
     */
    public ClampMeterCell(String label, String name, String unit, String value) {
        initWith(label, name, unit);
        // Set after initWith because initWith resets value to an empty string.
        this.value = value;
        isLogged = true;
    }

    @Override
    public void initWith(String label, String name, String unit) {
        this.label = label;
        this.name = name;
        this.unit = unit;
        this.value = "";
    }

    /**
     * Returns the four strings as a JSON object string, or an empty string after logging if
     * JSONObject throws.
     */
    public String toDictionary() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", name);
            object.put("label", label);
            object.put("unit", unit);
            object.put("value", value);
            return object.toString();
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
            return "";
        }
    }

    /**
     * newData.label and newData.unit must not be null, since equals is called on them.
     */
    void updateCell(ClampMeterCell newData){
        this.data = newData;
        this.legLabel.setText(newData.label);
        this.unitLabel.setText(newData.unit);
        this.valueLabel.setText(newData.value);

        // A display cell that is not logged takes this branch for any label that is neither empty
        // nor "PF" (such as "L1") and gets the bordered background; "PF" or an empty label falls
        // to the else branch.
        if ((isLogged || !newData.label.equals("")) && !newData.label.equals("PF")){
            if (isLogged){
                this.valueLabel.setTextColor(this.context.getResources().getColor(R.color.live_measurements_clamp_meter_log));
            }
            else {
                this.clampMeterCell.setBackground(this.context.getResources().getDrawable(R.drawable.border_clamp_meter_cells));
            }
        }
        else {

            // A "PF" reading on a display cell that is not logged gets the blue leg label.
            if (!isLogged && newData.label.equals("PF")) {
                this.legLabel.setTextColor(this.context.getResources().getColor(R.color.live_measurements_blue_cell));
            }
            // This tests newData's value. If it is null or empty and there is
            // a unit, the log-values prompt replaces the shown value.
            if ((!newData.unit.equals("") && !isLogged) && (newData.value == null || newData.value.equals(""))) {
                this.valueLabel.setText(this.context.getString(R.string.log_values));
            } else if (newData.value != null && !newData.value.equals("") && !isLogged) {
                // A filled-in value on a display cell that is not logged is shown in black.
                this.valueLabel.setTextColor(Color.BLACK);
            }
            // A logged "PF" cell still gets the log colour, which the first branch gives to other
            // labels.
            if (isLogged && newData.label.equals("PF")) {
                this.valueLabel.setTextColor(this.context.getResources().getColor(R.color.live_measurements_clamp_meter_log));
            }
        }
    }
}
