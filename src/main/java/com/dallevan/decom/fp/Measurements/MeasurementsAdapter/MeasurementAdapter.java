/*
 * Shows a list of MeasurementValue items as RecyclerView cells, each with a read-only TextView and
 * an EditText that trade visibility while a value is being edited. A tap is routed by the item's
 * callback string. Some callbacks open inline editing with their own input filters, and others
 * send a LocalBroadcastManager Intent named after the callback or "HGEventToolSerialTapped" that
 * carries the measurement. Edits are broadcast as "DIDCHANGE" on each text change and as "DONE" on
 * the keyboard's done action. The holder casts its context to MeasurementsViewActivity, and taps
 * are ignored while that activity is in live-look-in receiver mode. A static helper turns a list
 * of values into a name/type/data JSON string.
 */
package com.dallevan.decom.fp.Measurements.MeasurementsAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.FPD.MeasurementCalculations;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.util.DecimalDigitsInputFilter;
import com.dallevan.decom.fp.util.Util;

import java.util.List;

public class MeasurementAdapter extends RecyclerView.Adapter<MeasurementAdapter.MeasurementViewHolder> {

    /**
     * The list is kept as passed in; getItemCount and onBindViewHolder read it directly by
     * position.
     */
    private List<MeasurementValue> mDataset;
    /**
     * onBindViewHolder reads resources from this context and casts it to MeasurementsViewActivity,
     * so binding needs the two-argument constructor.
     */
    Context context;

    public MeasurementAdapter(List<MeasurementValue> myDataset) {
        mDataset = myDataset;
    }

    public MeasurementAdapter(List<MeasurementValue> myDataset, Context context){
        mDataset = myDataset;
        this.context = context;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MeasurementViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View mView;
        /**
         * Both this field and mContext stay null until the end of onBindViewHolder, and onClick
         * dereferences both.
         */
        public MeasurementValue measurementValue;
        public Context mContext;

        TextView serialNumber, valueTxt, unitTxt, nameTxt;
        EditText valueEdTxt;

        public MeasurementViewHolder(View v) {
            super(v);
            mView = v;
            serialNumber = (TextView) v.findViewById(R.id.serial_number);
            valueTxt = (TextView)  mView.findViewById(R.id.measure_level);
            valueEdTxt = (EditText) mView.findViewById(R.id.ed_measure_level);
            unitTxt = (TextView)  mView.findViewById(R.id.unit_label);
            nameTxt = (TextView)  mView.findViewById(R.id.nameLabel);

            // The whole row and the serial number label share this single click handler.
            v.setOnClickListener(this);
            serialNumber.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Intent intent;
            // A null callback becomes "" because a switch on a null String throws; "" reaches the
            // default branch.
            final String cellCallback = measurementValue.getCallback() != null ? measurementValue.getCallback() : "";

            switch(cellCallback){
                case "onTSHTableTapped":
                case "onMeteringDeviceTapped":
                case "onRefrigerantTypeTapped":
                case "onSystemModeTapped":
                    if(isLiveLookInMode()){ return;}
                    // Picker-style taps broadcast an Intent whose action is the callback name
                    // itself. Focus moves to the hidden EditText and the keyboard is closed, so no
                    // input is typed while the picker is handled.
                    intent = new Intent(cellCallback);
                    this.valueEdTxt.requestFocus();

                    InputMethodManager imm = (InputMethodManager) this.getmContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(this.valueEdTxt.getWindowToken(), 0);

                    break;
                case "onODDBTapped":
                    setEditableCell();
                    intent = null;
                    break;
                case "onTargetSCTapped":
                case "onTargetSHTapped":
                    // There is no break here: target SC/SH install a DecimalDigitsInputFilter(3,
                    // 1) and then run the calibrated-temperature branch below.
                    valueEdTxt.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 1)});
                case "onSLTCalibratedTapped":
                case "onLLTCalibratedTapped":
                    if(isLiveLookInMode()){ return;}

                    // Non-editable items do nothing here and send no broadcast, because intent is
                    // set to null below.
                    if(measurementValue.getEditable()) {
                        valueEdTxt.setVisibility(View.VISIBLE);
                        valueTxt.setVisibility(View.GONE);

                        // The editor starts blank when the shown text is the placeholder or is not
                        // numeric; otherwise it is prefilled with the stored value, not the
                        // displayed text.
                        if(valueTxt.getText().equals(measurementValue.getInitialEmptyValue()) || !Util.isNumeric((String) valueTxt.getText())){
                            valueEdTxt.setText("");
                        }else{ valueEdTxt.setText(measurementValue.getValue()); }

                        valueEdTxt.requestFocus();
                        InputMethodManager imManager = (InputMethodManager) this.getmContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imManager.showSoftInput(valueEdTxt, InputMethodManager.SHOW_FORCED);
                    }
                    intent = null;
                    break;
                case "onAirflowTapped":
                    // The unit comes from the activity's userUnits map. Only "m3h"
                    // (case-insensitive) adds a 6-character length cap. Every airflow tap narrows
                    // input to unsigned integers, overriding the signed-decimal type set at bind.
                    String airflowUnit = ((MeasurementsViewActivity) this.mContext).userUnits.get("airflow");

                    if(airflowUnit != null && airflowUnit.equalsIgnoreCase("m3h")){
                        valueEdTxt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                    }
                    valueEdTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
                    this.setEditableCell();
                    intent = null;
                    break;
                case "onTemperatureWaterItemTapped":
                    // A unit string containing "C" is treated as Celsius, and that flag goes to
                    // the filter together with the 4, 1 and 1000f limits.
                    boolean isCelsiusUnit = this.measurementValue.unit.contains("C");
                    valueEdTxt.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(4, 1,1000f, isCelsiusUnit)});
                    this.setEditableCell();
                    intent = null;
                    break;
                case "onDischargePressureTapped":
                    if(isLiveLookInMode()){ return;}
                    // Discharge pressure opens the tool serial picker without the serial-number
                    // check that the default branch makes.
                    intent = new Intent("HGEventToolSerialTapped");
                    intent.putExtra("measurement", this.measurementValue);
                    break;
                default:
                    // The row is disabled before any receiver-mode check, so it is disabled even
                    // when the method returns early.
                    mView.setEnabled(false);
                    if (!measurementValue.getSerialNumber().equals("")) { //Launch Serial Picker
                        if(isLiveLookInMode()){ return;}
                        intent = new Intent("HGEventToolSerialTapped");
                        intent.putExtra("measurement", this.measurementValue);
                    } else {
                        if(isLiveLookInMode()){ return;}
                        if (measurementValue.getCanLinkTool()) {
                            if(measurementValue.getPrevSelection() != null) {
                                // The previous selection is split on "-" and its second segment is
                                // used as the product code, e.g. "a-B12-c" gives "B12". A value
                                // without a dash throws here.
                                String[] urlSegments = measurementValue.getPrevSelection().split("-");
                                Integer toolIndex = ((MeasurementsViewActivity) this.mContext).getIndexToolByProductCode(urlSegments[1]);
                                measurementValue.setToolIndex(toolIndex);
                            }else{
                                // -1 marks that no tool was chosen before.
                                measurementValue.setToolIndex(-1);
                            }

                            intent = new Intent("HGEventToolSerialTapped");
                            intent.putExtra("measurement", this.measurementValue);
                        }else{
                            intent = null;
                        }
                    }
            }
            if (intent != null){
                // Every outgoing intent also gets the value under "measurementValue", so picker
                // intents carry it under both "measurement" and this key.
                intent.putExtra("measurementValue", this.measurementValue);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }

        /**
         * Does the same view swap as the calibrated branch but skips the editable and numeric
         * checks, and compares against the placeholder ignoring case.
         */
        private void setEditableCell() {
            if (this.isLiveLookInMode()) { return; }
            valueEdTxt.setVisibility(View.VISIBLE);
            valueTxt.setVisibility(View.GONE);

            if (valueTxt.getText().toString().equalsIgnoreCase(measurementValue.getInitialEmptyValue())) {
                valueEdTxt.setText("");
            } else {
                valueEdTxt.setText(measurementValue.getValue());
            }
            valueEdTxt.requestFocus();

            InputMethodManager imManager = (InputMethodManager) this.getmContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imManager.showSoftInput(valueEdTxt, InputMethodManager.SHOW_FORCED);
        }

        public boolean isLiveLookInMode(){
            // Casts mContext, so it fails before setmContext is called or if the context is not
            // that activity.
            if(((MeasurementsViewActivity) this.mContext).getIsLiveLookInReceiverMode()){
                return true;
            }
            return false;
        }

        public MeasurementValue getMeasurementValue() {
            return this.measurementValue;
        }

        public Context getmContext() {
            return this.mContext;
        }

        public void setMeasurementValue(MeasurementValue measurementValue) {
            this.measurementValue = measurementValue;
        }

        public void setmContext(Context context) {
            this.mContext = context;
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MeasurementViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
        // attachToRoot is false so the RecyclerView adds the view itself. The cell layout's root
        // must be a LinearLayout or the cast throws.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.measurement_cell, parent, false);
        MeasurementViewHolder measurementViewHolder = new MeasurementViewHolder(v);
        return measurementViewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MeasurementViewHolder holder, int position) {
        // The MeasurementValue keeps this cell view and fills it in updateCell. The checks below
        // read the text that updateCell wrote into valueTxt.
        mDataset.get(position).setCellView(holder.mView);
        mDataset.get(position).updateCell();

        // Only editable items get the change watcher and the done/focus handlers.
        if( mDataset.get(position).getEditable() ){
            addOnChangeListener(holder.valueEdTxt, mDataset.get(position), this.context);
            captureAction(holder.valueEdTxt, holder.valueTxt, mDataset.get(position),this.context);
        }

        // This is reset on every bind to signed decimal numbers without suggestions; an airflow
        // tap later narrows it.
        holder.valueEdTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
        // mutate() gives this EditText its own background drawable, so the gray tint does not
        // spread to other views sharing the same drawable state.
        holder.valueEdTxt.getBackground().mutate().setColorFilter(this.context.getResources().getColor(R.color.gray_4), PorterDuff.Mode.SRC_ATOP);

        // Numeric text, "--" and "-" show the unit label and use the large 28dp style with no
        // padding.
        if(Util.isValueNumeric(holder.valueTxt.getText().toString()) || holder.valueTxt.getText().toString().equals("--") || holder.valueTxt.getText().toString().equals("-")){
            holder.unitTxt.setVisibility(View.VISIBLE);
            holder.valueTxt.setPadding(0,0,0,0);
            holder.valueTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        }

        if(holder.valueTxt.getText().toString().equals(this.context.getResources().getString(R.string.dash_sign))){
            holder.valueTxt.setLetterSpacing(0.1f);
        }else{
            holder.valueTxt.setLetterSpacing(0.02f);
        }

        //Measurement cells color
        if(holder.measurementValue != null) {
            if(holder.measurementValue.name.equalsIgnoreCase("sltL") || holder.measurementValue.name.equalsIgnoreCase("lltL")) {
                holder.valueTxt.setTextColor(this.context.getResources().getColor(R.color.gray_6));
            }else if(holder.measurementValue.name.equalsIgnoreCase("sltC") || holder.measurementValue.name.equalsIgnoreCase("lltC")){
                // Calibrated SLT/LLT cells are blue when editable and black otherwise, while the L
                // cells are always gray.
                holder.valueTxt.setTextColor(holder.measurementValue.getEditable() ? this.context.getResources().getColor(R.color.blue_2) : this.context.getResources().getColor(R.color.k_black));
            }
        }

        // In receiver mode, text that updateCell colored with the live blue is shown gray.
        if(((MeasurementsViewActivity) this.context).getIsLiveLookInReceiverMode() && holder.valueTxt.getCurrentTextColor() == this.context.getResources().getColor(R.color.live_measurements_blue_cell)) {
            holder.valueTxt.setTextColor(this.context.getResources().getColor(R.color.gray_6));
        }

        // These are assigned last, and onClick depends on them.
        holder.setMeasurementValue(mDataset.get(position));
        holder.setmContext(this.context);
    }

    public void addOnChangeListener(TextView editText, MeasurementValue measurementValue, Context context){
        // afterTextChanged first writes the text into the measurement and then broadcasts under
        // the callback name with action "DIDCHANGE". setText calls from onClick therefore fire it
        // too, including "" when the editor opens blank.
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {   }

            @Override
            public void afterTextChanged(Editable editable) {
                Intent intent = new Intent(measurementValue.getCallback());
                measurementValue.setValue(editable.toString());
                intent.putExtra("measurementValue", measurementValue);
                intent.putExtra("action", "DIDCHANGE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    public void captureAction(EditText editText, TextView valueTxt, MeasurementValue measurementValue, Context context){
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the editor, shows the label, broadcasts "DONE" and closes the
                // keyboard. Returning true consumes the action, and other actions return false so
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    editText.setVisibility(View.GONE);
                    valueTxt.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(measurementValue.getCallback());
                    intent.putExtra("measurementValue", measurementValue);
                    intent.putExtra("action", "DONE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    InputMethodManager imm = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Losing focus only swaps the views back and sends no broadcast, so "DONE" comes only from
        // the keyboard action.
        editText.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                editText.setVisibility(View.GONE);
                valueTxt.setVisibility(View.VISIBLE);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static String createJSONWithCellData(List<MeasurementValue> measurementValues, String nameValue, String type, MeasurementCalculations calculations) {
        // Built by plain concatenation with String.format, so every value is inserted exactly as
        // its text stands. E.g. name "t", type "x" and one cell {delta,"5",""} give {"name":"t",
        // "type": "x", "data":[{"name":"delta","value":"5","unit":""}]}.
        String JSONString = "{\"name\":\""+nameValue+"\", \"type\": \"" + type + "\", \"data\":[";

        int count = 0;
        for(MeasurementValue measurementValue : measurementValues){
            Tool connectedTool = measurementValue.getConnectedTool();
            // The post-increment sees 0 only for the first element, so only later elements get a
            // leading comma.
            if (count++ == 0) {
                JSONString += "{";
            } else {
                JSONString += ",{";
            }
            JSONString += String.format("\"name\":\"%s\",", measurementValue.name);

            // raw_value is sent by default; "rt" sends its display value, and "tsc" sends "-" when
            // that is what it shows.
            String value = measurementValue.raw_value;
            if (measurementValue.name.equals("rt")) { value = measurementValue.value; }
            if(measurementValue.name.equals("tsc") && measurementValue.value.equals("-")) { value = measurementValue.value; }

            JSONString += String.format("\"value\":\"%s\",", value);

            if (connectedTool != null) {
                // A connected tool takes priority. For "oddb" it is written only when the serial
                // label is not empty; for any other name it is always written.
                if(!measurementValue.name.equals("oddb") || (measurementValue.name.equals("oddb") && !measurementValue.serialNumberVal.getText().equals("")) ){
                    JSONString += String.format("\"tool\":{\"type\":\"%s\", \"serialNumber\":\"%s\"},", connectedTool.getDeviceType(), connectedTool.getSerialNumber());
                }
            } else if(measurementValue.toolSerialNumber != null){
                JSONString += String.format("\"tool\":{\"type\":\"%s\", \"serialNumber\":\"%s\"},", measurementValue.toolType, measurementValue.toolSerialNumber);
            }

            String unit = measurementValue.unit;
            // An empty unit is written as ""; any other unit is mapped to its key by the
            // calculations object.
            if(!unit.equals("")){
                unit = calculations.getUnitKey(measurementValue.unit);
            }

            JSONString += String.format("\"unit\":\"%s\"", unit);

            JSONString += "}";
        }
        JSONString += "]}";
        return JSONString;
    }


}
