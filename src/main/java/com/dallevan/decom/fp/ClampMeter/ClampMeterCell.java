/*
 * Holds one clamp meter reading (label, name, unit, value) and shows a reading in a cell's layout.
 * Data objects come from the four-argument constructor, which marks them logged, and toDictionary
 * turns them into JSON text. View cells come from the View constructor and show a reading through
 * updateCell. How updateCell styles the text depends on this cell's isLogged flag and on the
 * reading's name.
 */
package com.dallevan.decom.fp.ClampMeter;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ClampMeterCell implements ClampMeterCellData{

    String LOG_TAG = "ClampMeter LOG:";
    /**
     * Last reading passed to updateCell.
     */
    ClampMeterCellData data;
    String label;
    String name;
    double raw_value;
    String unit;
    String value;
    /**
     * Only the four-argument constructor sets this to true, and updateCell picks its styling
     * branch from it.
     */
    Boolean isLogged = false;

    TextView unitLabel = null;
    TextView legLabel = null;
    TextView valueLabel = null;
    TextView edValueLabel = null;

    Context context = null;
    View clampMeterCell = null;

    public ClampMeterCell()
    {

    }
    /**
     * updateCell uses these labels and context, so only a cell built here can show a reading
     * without a NullPointerException.
     */
    public ClampMeterCell(View _clampMeterCell, Context _context)
    {
        clampMeterCell = _clampMeterCell;
        context = _context;

        unitLabel = (TextView) clampMeterCell.findViewById(R.id.clamp_meter_unit_lbl);
        legLabel = (TextView) clampMeterCell.findViewById(R.id.clamp_meter_leg_lbl);
        valueLabel = (TextView) clampMeterCell.findViewById(R.id.clamp_meter_value_lbl);

        edValueLabel = (TextView) clampMeterCell.findViewById(R.id.ed_measure_value);
    }

    public ClampMeterCell(String _label, String _name, String _unit, String _value)
    {
        // initWith clears value to an empty string, so the given value must be assigned after it.
        initWith(_label, _name, _unit);

        value = _value;
        isLogged = true;
    }

    /**
     * Writes name, label, unit and value into a JSON object and returns its text; raw_value is
     * left out. A JSONException is logged and gives an empty string.
     */
    public String toDictionary(){
        JSONObject jsonDict = null;
        try {
            jsonDict = new JSONObject();
            jsonDict.put("name", name);
            jsonDict.put("label", label);
            jsonDict.put("unit", unit);
            jsonDict.put("value", value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
            return "";
        }
        return jsonDict.toString();
    }

   /**
    * Copies label, unit and value text from _cellData, then styles them by this cell's isLogged,
    * not by the flag of _cellData; _cellData.name must be non-null.
    */
   void updateCell(ClampMeterCell _cellData){
        data = _cellData;
        legLabel.setText(_cellData.label);
        unitLabel.setText(_cellData.unit);

        valueLabel.setText(_cellData.value);
        valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
        if(!isLogged)
        {
            valueLabel.setTextColor(context.getResources().getColor(R.color.k_black));

            // A PF reading switches the value text from black to blue.
            if (_cellData.name.equals("PF")) {
                valueLabel.setTextColor(context.getResources().getColor(R.color.blue_2));
            }

            if (_cellData.value == null || _cellData.value.equals("")) {
                // When the value is empty, L1 and L1L2 show the log prompt at 14dip, and other
                // names show "--" at 35dip.
                if(_cellData.name.equals("L1") || _cellData.name.equals("L1L2")) {
                    valueLabel.setText(context.getResources().getString(R.string.log_values));
                    valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                }else{
                    valueLabel.setText("--");
                    valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
                }
            }
        }
        else
        {
            // Logged readings are all gray, and the unit is left-aligned.
            valueLabel.setTextColor(context.getResources().getColor(R.color.gray_1));
            unitLabel.setTextColor(context.getResources().getColor(R.color.gray_1));
            legLabel.setTextColor(context.getResources().getColor(R.color.gray_1));

            unitLabel.setGravity(Gravity.LEFT);

            if (_cellData.value == null || _cellData.value.equals("")) {
                valueLabel.setText("--");
                valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
            }

            // A SEER or EER value that isn't numeric drops to 14dip instead of staying at 35dip.
            if((_cellData.name.equals("SEER") || _cellData.name.equals("EER")) && !Util.isNumeric(_cellData.value)){
                valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
        }
    }

    @Override
    public void initWith(String _label, String _name, String _unit) {
        label = _label;
        name = _name;
        unit = _unit;
        value = "";
    }
}
