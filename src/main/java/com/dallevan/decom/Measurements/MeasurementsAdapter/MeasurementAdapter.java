/*
 * Binds a list of measurement values to RecyclerView rows and turns taps on those rows into local
 * broadcasts. Each bind hands the value the row's view, refreshes it, and stores the value and
 * context in the holder, where onClick reads them. onClick picks an intent action from the value's
 * callback string, sends nothing when the hosting activity reports archive mode, and broadcasts
 * in-process through LocalBroadcastManager. The static createJSONWithCellData serialises the same
 * values into a JSON string of name, value, optional tool and unit.
 */
package com.dallevan.decom.Measurements.MeasurementsAdapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.FPD.MeasurementCalculations;
import com.dallevan.decom.FPD.Tool;
import com.dallevan.decom.MeasurementValue;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;

import java.util.List;

public class MeasurementAdapter extends RecyclerView.Adapter<MeasurementAdapter.MeasurementViewHolder>
{
    /**
     * Backing list shared with callers through getmDataset and setmDataset; getItemCount and every
     * bind read it directly.
     */
    private List<MeasurementValue> mDataset;
    Context context;

    public List<MeasurementValue> getmDataset()
    {
        return mDataset;
    }

    public void setmDataset(List<MeasurementValue> mDataset)
    {
        this.mDataset = mDataset;
    }

    public MeasurementAdapter(List<MeasurementValue> dataSet)
    {
        this.mDataset = dataSet;
    }

    public MeasurementAdapter(List<MeasurementValue> dataSet, Context context) {
        this.mDataset = dataSet;
        this.context = context;
    }

    @Override
    public MeasurementViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.measurement_cell, parent, false);
        MeasurementViewHolder vh = new MeasurementViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(MeasurementViewHolder holder, int position)
    {
        // Holders are recycled, so a value can be given a different view on each bind; the view is
        // set before updateCell is called.
        mDataset.get(position).setCellView(holder.mView);
        mDataset.get(position).updateCell();
        holder.setMeasurementValue(mDataset.get(position));
        // This context is what onClick uses for the archive check and for the broadcast manager.
        holder.setmContext(context);
    }

    @Override
    public int getItemCount()
    {
        return mDataset.size();
    }

    /**
     * Builds the JSON by string concatenation. An empty list gives {"name":"T", "type":"M",
     * "data":[]} for title T and mode M. A single value named p with raw value 12, no tool and an
     * empty unit adds {"name":"p","value":"12","unit":""}.
     */
    public static String createJSONWithCellData(List<MeasurementValue> values, String title, String mode, MeasurementCalculations measurementCalculations)
    {
        int num_values = values.size();
        int measurement_idx = 0;
        String jsonMeasurementData = "";

        jsonMeasurementData = "{\"name\":\""+title+"\", \"type\": \""+mode+"\", \"data\":[";

        for(int idx = 0; idx < num_values; ++idx)
        {
            MeasurementValue current_measurement = values.get(idx);

            Tool current_tool = current_measurement.getConnectedTool();

            // Every pass adds one entry, so measurement_idx always equals idx and only the first
            // entry goes without a leading comma.
            jsonMeasurementData += (measurement_idx == 0) ? "{" : ",{";

            jsonMeasurementData += String.format("\"name\":\"%s\",", current_measurement.name);

            // The raw value is the default; only "rt", and "tsc" while it shows "-", use the
            // display value instead.
            String value = current_measurement.raw_value;
            if (current_measurement.name.equals("rt")) {
                value = current_measurement.value;
            }
            if (current_measurement.name.equals("tsc") && current_measurement.value.equals("-")) {
                value = current_measurement.value;
            }
            jsonMeasurementData += String.format("\"value\":\"%s\",", value);

            if (current_tool != null)
            {
                // A connected tool is written unless this is the "oddb" row and its serial-number
                // text is empty; in that case no tool object is added.
                if(!(current_measurement.name.equals("oddb") && current_measurement.serialNumberVal.getText().equals(""))) {
                    jsonMeasurementData += String.format("\"tool\":{\"type\":\"%s\", \"serialNumber\":\"%s\"},", current_tool.getDeviceType(), current_tool.getSerialNumber());
                }
            }
            else
            {
                // With no connected tool, the stored tool type and serial are used, but only when
                // a serial is present.
                if(current_measurement.toolSerialNumber != null)
                {
                    jsonMeasurementData += String.format("\"tool\":{\"type\":\"%s\", \"serialNumber\":\"%s\"},", current_measurement.toolType, current_measurement.toolSerialNumber);
                }
            }
            String unit = current_measurement.unit;
            // An empty unit is written as is; any other unit is replaced by its key from
            // measurementCalculations.
            if (!unit.equals("")) {
                unit = measurementCalculations.getUnitKey(current_measurement.unit);
            }
            // Unit is always the last field, which is why every earlier field ends with a comma
            // and this one does not.
            jsonMeasurementData += String.format("\"unit\":\"%s\"", unit);

            jsonMeasurementData += "}";

            measurement_idx++;
        }

        jsonMeasurementData += "]}";

        return jsonMeasurementData;
    }

    public static class MeasurementViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public View mView;
        public MeasurementValue measurementValue;
        TextView serialNumber;
        public Context mContext;

        public Context getmContext() {
            return mContext;
        }

        public void setmContext(Context mContext) {
            this.mContext = mContext;
        }

        public MeasurementValue getMeasurementValue(){
            return measurementValue;
        }

        public void setMeasurementValue(MeasurementValue measurementValue)
        {
            this.measurementValue = measurementValue;
        }

        public MeasurementViewHolder(View view)
        {
            super(view);
            mView = view;
            serialNumber = mView.findViewById(R.id.serial_number);
            // The whole row and its serial-number view share one listener, so onClick tells them
            // apart by comparing v with serialNumber.
            mView.setOnClickListener(this);
            serialNumber.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            Intent intent = null;
            String callback;
            // A null callback becomes "" so the switch can run; it then takes the default branch.
            if(measurementValue.getCallback() != null) {
                 callback = measurementValue.getCallback();
            } else {
                 callback = "";
            }

            switch (callback)
            {
                case "onMeteringDeviceTapped":
                case "onTargetSCTapped":
                case "onTargetSHTapped":
                case "onRefrigerantTypeTapped":
                case "onAirflowTapped":
                case "onSystemModeTapped":
                case "onTemperatureWaterItemTapped":
                case "onTSHTableTapped":
                    // In archive mode these cases leave intent null, so nothing is broadcast. The
                    // callback string itself becomes the action.
                    if (isArchiveMode()) {
                        break;
                    }
                    intent = new Intent(callback);
                    break;
                case "onDischargePressureTapped":
                    if (isArchiveMode()) {
                        break;
                    }
                    intent = new Intent("HGEventToolSerialTapped");
                    intent.putExtra("measurement", measurementValue);
                    break;
                case "onODDBTapped":
                    if (isArchiveMode()) {
                        break;
                    }
                    // Only a tap outside the serial-number view sends the ODDB action; a tap on
                    // the serial number falls through to default.
                    if (v != serialNumber) {
                        intent = new Intent(callback);
                        break;
                    }
                    // a tap on the serial number is handled like any other tool cell
                default:
                    // Runs for every default tap, before the archive check, so the row is disabled
                    // even when nothing is sent.
                    mView.setEnabled(false);
                    // A value with a serial number asks for its tool via HGEventToolSerialTapped.
                    if(!measurementValue.getSerialNumber().equals("")) {
                        if (isArchiveMode()) {
                            break;
                        }
                        intent = new Intent("HGEventToolSerialTapped");
                        intent.putExtra("measurement", measurementValue);
                    }
                    else
                    {
                        if (isArchiveMode()) {
                            break;
                        }
                        // check Refrigerant connect required tool
                        if (mContext.getResources().getString(R.string.connect_required_tool)
                                .equals(measurementValue.value)
                                && measurementValue.getPrevSelection() != null) {
                            // Without a serial, a tool request is sent only when the value shows
                            // the connect-required-tool text and has a previous selection. The
                            // part after the first "-" is taken as the product code, so "A-B"
                            // looks up "B".
                            String type = measurementValue.getPrevSelection();
                            String[] types = type.split("-");
                            Integer toolIdx = ((MeasurementsViewActivity)mContext).getIndexToolByProductCode(types[1]);
                            measurementValue.setToolIndex(toolIdx);
                            intent = new Intent("HGEventToolSerialTapped");
                            intent.putExtra("measurement", measurementValue);
                        }

                    }
                    break;
            }

            if (intent != null)
            {
                // Every broadcast also carries the value under "measurementValue", alongside any
                // "measurement" extra set above.
                intent.putExtra("measurementValue", measurementValue);

                LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(intent);
            }
        }

        public boolean isArchiveMode() {
            // A null report flag counts as not archive mode.
            return ((MeasurementsViewActivity)mContext).getIsReport() != null && ((MeasurementsViewActivity)mContext).getIsReport();
        }
    }
}
