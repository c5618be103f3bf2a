/*
 * Shows a trending tab that links measurement cells to connected tools and keeps each cell's
 * value, unit and update time current as tool data arrives. onViewCreated builds the
 * TrendingContainer and TrendingPreset views inside the tab layout and registers four local
 * broadcast receivers. The host activity then pushes readings through the updateMeasurementValue,
 * electrical and evacuation methods, which match cells to a tool by serial number, bind the tool
 * to a cell on its first reading, and convert units. calculateValues is the shared last step for
 * temperature, pressure, enthalpy and percentage cells, while vacuum cells go through
 * updateEvacuationValues. listToolsConnected mirrors the tools bound to cells, and the
 * "UnregisterListenerTrendingFragment" broadcast saves the per-cell tool links and removes the
 * receivers.
 */
package com.dallevan.decom.fp.Trending;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.DEV.SMAN4;
import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.RefrigerantCalculation;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMAN;
import com.dallevan.decom.fp.FPD.TOOLS.VACUUM;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.FPD.UnitsConversions;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.SIKToolsManager;
import com.dallevan.decom.fp.SelectionToolFilter.ToolSelectionDialogFragment;
import com.dallevan.decom.fp.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to a MeasurementsViewActivity, because onAttach casts its context to that type;
 * any other host throws ClassCastException.
 */
public class TrendingFragment extends Fragment {

    /**
     * Kept across view recreations so the same inflated layout, with the containers already added
     * by setContainers, is returned again.
     */
    View rootView;
    /**
     * Owns linkToolsValues, the list of cells. It stays null until setContainers runs, and the
     * update methods return early while it is null.
     */
    public TrendingContainer trending;
    public TrendingPreset preset;
    public ScrollView trendingScroll;
    MeasurementsViewActivity activity;
    Context context;

    LinearLayout trendingTabContainer;
    /**
     * Rebuilt by fillToolConnected from the cells' bound tools. If it is empty at the moment a
     * cell binds its first tool, that cell becomes the selected one whose unit drives the chart.
     */
    public List<Tool> listToolsConnected = new ArrayList<>();
    private RefrigerantCalculation rCalculation;
    /**
     * Replaced in onViewCreated by setRawValues and later passed to convertUnitsValue, which looks
     * values up by cell name.
     */
    HashMap<String, Float> calculations_values = new HashMap<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored as the typed host so the update methods can reach its calculations object,
        // userUnits and evacuation fragment.
        activity = (MeasurementsViewActivity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view can have only one parent, so a reused rootView is removed from the container
        // before it is returned again.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_tab6_trending, container, false);
        } else {
            container.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view passed in is the one returned by onCreateView, so this keeps rootView pointing
        // at the layout that setContainers searches.
        this.rootView = view;
        this.rCalculation=new RefrigerantCalculation();
        // Keys whose raw values the activity's calculations object fills into calculations_values;
        // cell names are matched against these when converting units.
        String[] calculationsValues = new String[]{"slp","llp",
                "slt","llt","slv","llv","ash","asc","rdb",
                "sdb","rwb","swb","rrh","srh","rdp","sdp",
                "rEnthalpy","sEnthalpy"};
        calculations_values=activity.getCalculations().setRawValues(calculations_values,calculationsValues);
        // The receivers below use trending, so the containers must exist before any of them is
        // registered. Apart from the reset just below, these receivers are removed only by
        // onUnregisterListenerTrendingFragment.
        if (trending == null) {
            setContainers();
        }
        // Unregistering first removes registrations left over from an earlier view creation of
        // this fragment before the new ones are added.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onUnregisterListenerTrendingFragment);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onLinkToolTrendingTapped);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onTrendingDataSettingUpdated);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onToolDisconnect);
        // The action strings must match the ones the senders broadcast, otherwise the receiver is
        // never called.
        LocalBroadcastManager.getInstance(context).registerReceiver(onUnregisterListenerTrendingFragment, new IntentFilter("UnregisterListenerTrendingFragment"));
        LocalBroadcastManager.getInstance(context).registerReceiver(onLinkToolTrendingTapped, new IntentFilter("LinkToolTrendingTapped"));
        LocalBroadcastManager.getInstance(context).registerReceiver(onTrendingDataSettingUpdated, new IntentFilter("TrendingDataSettingUpdated"));
        LocalBroadcastManager.getInstance(context).registerReceiver(onToolDisconnect, new IntentFilter("SIKToolLostConnection"));
        LocalBroadcastManager.getInstance(context).registerReceiver(onToolDisconnect, new IntentFilter("SIKToolLostConnection"));
    }

    /**
     * A cell with both a SIKTool and a legacy device contributes only the SIKTool, and unnamed
     * cells are ignored. The list is not deduplicated, so one tool linked to two cells appears
     * twice.
     */
    public void fillToolConnected(){
        // With no cells the existing list is kept as it is, not cleared.
        if(trending.linkToolsValues == null) return;
        listToolsConnected.clear();
        for (MeasurementValue tool : trending.linkToolsValues) {
            if(tool.name == null) continue;
            if(tool.getTool() != null ) {
                listToolsConnected.add(tool.getTool());
            } else if(tool.getLegacyTool() != null) {
                listToolsConnected.add(tool.getLegacyTool());
            }
        }
        // Called after the rebuild so the container sees the new set of tools.
        trending.checkMeasurementToolsConnected();
    }

    /**
     * Reached through the onLinkToolTrendingTapped receiver; the dialog is given the tapped cell
     * so the chosen tool can be linked to it.
     */
    public void onLinkToolTapped(MeasurementValue view) {
        ToolSelectionDialogFragment.newInstance(view).show(activity.getSupportFragmentManager(), ToolSelectionDialogFragment.TAG);
    }

    /**
     * Needs rootView set before it runs. The trending container is added before the preset, so the
     * preset always comes after it in the tab layout; onViewCreated calls this only while trending
     * is null.
     */
    public void setContainers(){
        trendingTabContainer = (LinearLayout) rootView.findViewById(R.id.trendingTabContainer);
        trendingScroll = (ScrollView) rootView.findViewById(R.id.svTrendingTabContainer);

        trending = new TrendingContainer(getActivity());
        trending.init();
        trendingTabContainer.addView(trending);

        preset = new TrendingPreset(getActivity());
        preset.init();
        trendingTabContainer.addView(preset);
    }

    /**
     * Each cell index maps to a positional array, or to an empty array for an unnamed cell. The
     * stored presets object is then copied key by key, with only the key equal to
     * trending.presetIndex replaced. For example, stored {"0":A,"1":B} with presetIndex "1" gives
     * {"0":A,"1":current cells}. Returns null when nothing is stored or the JSON fails to parse.
     */
    public String getTrendingToolByCell(){
            String presetToolCell = null;
            try {
                JSONObject presetNewValue = new JSONObject();

                JSONObject toolsByCell = new JSONObject();
                for (int toolNumber = 0; toolNumber < trending.linkToolsValues.size(); toolNumber++) {
                    // An empty array still takes this index, so positions of later cells are kept.
                    if(trending.linkToolsValues.get(toolNumber).name == null || trending.linkToolsValues.get(toolNumber).name.equals("") ) {
                        toolsByCell.put( String.valueOf(toolNumber), new JSONArray(new ArrayList<>()) ); 
                    } else {
                        // The array is positional, so changing the order of these adds changes the
                        // stored layout.
                        List<Object> lvalues = new ArrayList<>();
                        lvalues.add(trending.linkToolsValues.get(toolNumber).name);
                        lvalues.add(trending.linkToolsValues.get(toolNumber).label);
                        lvalues.add(String.valueOf(trending.linkToolsValues.get(toolNumber).getHasAnyRelation()));
                        lvalues.add(trending.linkToolsValues.get(toolNumber).getSerialNumber());
                        lvalues.add(trending.linkToolsValues.get(toolNumber).lineColor);
                        lvalues.add(trending.linkToolsValues.get(toolNumber).lineStyle);
                        lvalues.add(String.valueOf(trending.linkToolsValues.get(toolNumber).isAirSide));
                        toolsByCell.put( String.valueOf(toolNumber), new JSONArray(lvalues) );
                    }
                }
                // Read from the activity instance; a null here means there is nothing to merge
                // into, and nothing is saved.
                String valuesTrendingTools = MeasurementsViewActivity.getmInstanceActivity().getTrendingToolsStored();

                if (valuesTrendingTools == null) {
                    return null;
                }

                JSONObject trendingToolsStored = new JSONObject(valuesTrendingTools);

                // Only keys already stored are written, so a presetIndex missing from the stored
                // object is not added.
                for (Iterator<String> iter = trendingToolsStored.keys(); iter.hasNext( ); ) {
                    String index = iter.next( );
                    JSONObject toolPreset = trendingToolsStored.getJSONObject(index);

                    if(index.equals(trending.presetIndex)) {
                        presetNewValue.put(index, toolsByCell);
                    } else {
                        presetNewValue.put(index, toolPreset);
                    }
                }

                presetToolCell = presetNewValue.toString();
            } catch (JSONException e){

            }
            return presetToolCell;
    }

    /**
     * Nothing is written when getTrendingToolByCell returns null.
     */
    public void saveTrendingToolsInDB(){
        String presetToolCell = getTrendingToolByCell();

        if(presetToolCell == null) return;

        activity.getmInstanceActivity().setTrendingToolsStored(presetToolCell);
    }

    /**
     * Returns true at the first cell with a tool of either kind; with no cells it returns false.
     */
    public boolean isAnyToolConnected(){
        for(int tool = 0 ; tool < trending.linkToolsValues.size() ; tool++ ){
            MeasurementValue measurementValue = trending.linkToolsValues.get(tool);
            if(measurementValue.getTool() != null || measurementValue.getLegacyTool() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trending is stopped before the container is repopulated, and chart settings are applied last
     * so they act on the rebuilt cells; stored tool links are restored only when asked.
     */
    public void updateTrendingContainerSettings(boolean loadStoredTools) {
        trending.stopTrending();
        trending.populateTrendingContainer();

        if (loadStoredTools) {
            trending.populateLinkToolBtnsWithToolsStored();
            trending.checkMeasurementToolsConnected();
        }

        trending.initChartSettings();
    }

    /**
     * Each cell whose serial matches the tool gets bound on its first reading. cm_aData and
     * cm_bData cells take their value and unit from the message, and temperatures are converted to
     * the user's unit. For example, unit "°F" with a user unit of "C" converts a value of 77 from
     * Fahrenheit to about 25 and relabels the unit.
     */
    public void updateElectricalFormattedValues(String JSONData, Tool tool) {
        String aParameterCodeValue = "";
        String aDataValue = "";
        String bParameterCodeValue = "";
        String bDataValue = "";
        // While paused, incoming readings are dropped, not buffered.
        if(trending == null || trending.linkToolsValues == null || trending.isPauseState) return;
        try {
            JSONObject jsonObject = new JSONObject(JSONData);

            // getString throws when aData or bData is missing, so the whole message is skipped by
            // the catch below.
            aDataValue = jsonObject.getString("aData");
            bDataValue = jsonObject.getString("bData");

            if(jsonObject.has("aParameterCode"))
                aParameterCodeValue = jsonObject.getString("aParameterCode");

            if(jsonObject.has("bParameterCode"))
                bParameterCodeValue = jsonObject.getString("bParameterCode");


            for (int tool_index = 0; tool_index < trending.linkToolsValues.size(); tool_index++) {
                MeasurementValue toolValue = trending.linkToolsValues.get(tool_index);
                String value = null;

                // Only cells linked to this tool's serial number are touched.
                if( toolValue == null || toolValue.getName() == null ||
                        !toolValue.getSerialNumber().equals(tool.getSerialNumber())) continue;

                // The first reading for an unbound cell binds the tool as new or legacy by its
                // runtime type.
                if(toolValue.getTool() == null && toolValue.getLegacyTool() == null){
                    if(tool instanceof SIKTool) {
                        toolValue.setTool((SIKTool) tool);
                    }else if (tool instanceof Device) {
                        toolValue.setLegacyTool((Device) tool);
                    }

                    // The first tool bound becomes the selected cell.
                    if (listToolsConnected == null || listToolsConnected.size() == 0) toolValue.setIsCellSelected(true);

                    fillToolConnected();
                }

                if(toolValue.getName().equals("cm_aData")) {
                    toolValue.unit = aParameterCodeValue;
                    // A missing parameter code leaves the unit empty, and the value is then
                    // blanked rather than shown without a unit.
                    toolValue.raw_value = (toolValue.unit.equals("") == true) ? "" : aDataValue;
                    toolValue.value = (toolValue.unit.equals("") == true) ? "" : aDataValue;
                } else if(toolValue.getName().equals("cm_bData")) {
                    toolValue.unit = bParameterCodeValue;
                    toolValue.raw_value = (toolValue.unit.equals("") == true) ? "" : bDataValue;
                    toolValue.value = (toolValue.unit.equals("") == true) ? "" : bDataValue;
                } 
    
                // Both the degree-sign and the ordinal-indicator spellings are matched, since
                // either can appear in the unit.
                if(toolValue.unit.equals("°F") || toolValue.unit.equals("°C") || toolValue.unit.equals("ºF") || toolValue.unit.equals("ºC")){
    
                    // The last character, F or C, is compared with the user's temperature code to
                    // decide whether to convert.
                    String last = toolValue.unit.substring(toolValue.unit.length() - 1);
                    String label = activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature"));
    
                    if (last.equals(activity.userUnits.get("temperature")) == false) {
                        // A non-numeric value is left as it is, but the unit is still relabeled.
                        if (Util.isNumeric(toolValue.value)) {
                            if(label.equals("C")) {
                                toolValue.value = UnitsConversions.convertTemperatureFromFahrenheit(toolValue.value, "C", "0.0", false);
                            }else {
                                value = String.valueOf(UnitsConversions.convertTemperatureFromCelsius(Float.parseFloat(toolValue.value), "F"));
                                toolValue.value = value;
                            }
                        }
                        toolValue.unit = label;
                    }
                }

                toolValue.setTimeLastUpdate(System.currentTimeMillis());

                // Only the selected cell updates the chart's main unit.
                if(toolValue.getIsCellSelected()) {
                    trending.updateTrendingMainUnit(true, toolValue.unit);
                }
                //Update cell value
                toolValue.updateCell();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only for VACUUM or SIKSMAN tools. The "microns" cell takes its value, unit and decimal
     * format from the evacuation fragment, while other cells of the same tool only get redrawn.
     */
    public void updateEvacuationValues(Tool tool) {
        if(trending == null || trending.linkToolsValues == null || trending.isPauseState) return;
        for (int tool_index = 0; tool_index < trending.linkToolsValues.size(); tool_index++) {
            MeasurementValue toolValue = trending.linkToolsValues.get(tool_index);
            if( toolValue == null || toolValue.getName() == null ||
                    !toolValue.getSerialNumber().equals(tool.getSerialNumber())) continue;

            if(tool instanceof VACUUM || tool instanceof SIKSMAN) {

                if(toolValue.getTool() == null && toolValue.getLegacyTool() == null){
                    if (tool instanceof SIKTool) {
                        toolValue.setTool((SIKTool) tool);
                    } else if (tool instanceof Device) {
                        toolValue.setLegacyTool((Device) tool);
                    }
                    if(listToolsConnected == null || listToolsConnected.size() == 0) toolValue.setIsCellSelected(true);

                    fillToolConnected();
                }

                if(toolValue.getName().equals("microns")) {
                    HashMap<String, String> vacuumMeasurements = new HashMap<>();
                    // A SIKTool at index 0 passes true as the second argument; every other tool
                    // passes false.
                    if(tool instanceof SIKTool && ((SIKTool)tool).getIndex() == 0) {
                        vacuumMeasurements = activity.getEvacuationModeFragment().getVacuumMeasurementsData(tool.getJSONData(),true);
                    } else {
                        vacuumMeasurements = activity.getEvacuationModeFragment().getVacuumMeasurementsData(tool.getJSONData(),false);
                    }
                    toolValue.setDecimalFormat(vacuumMeasurements.get("decimalFormat"));
                    toolValue.raw_value = vacuumMeasurements.get("value");
                    toolValue.value = vacuumMeasurements.get("value");
                    String microns_unit = vacuumMeasurements.get("unit");
                    toolValue.unit = microns_unit;
                    // Update time activity value updated
                    toolValue.setTimeLastUpdate(System.currentTimeMillis());

                    if (toolValue.getIsCellSelected()) {
                        trending.updateTrendingMainUnit(true, microns_unit);
                    }
                }
                
                // Update cell
                toolValue.updateCell();
            }
        }
    }

    /**
     * Electrical cells are skipped here because updateElectricalFormattedValues handles them. An
     * unbound cell binds only if its side is unset or matches the tool's getReturnSupply. A cell
     * already tied to the other side is shown as a break line.
     */
    public void updateMeasurementValueSikTool(SIKTool tool){

        try {
            if(trending == null || trending.linkToolsValues == null || trending.isPauseState ) return;

            for (int tools_index = 0; tools_index < trending.linkToolsValues.size(); tools_index++) {
                MeasurementValue toolValue = trending.linkToolsValues.get(tools_index);
                if( toolValue == null || toolValue.getName() == null ||
                        !toolValue.getSerialNumber().equals(tool.getSerialNumber()) ||
                        toolValue.getName().equals("cm_aData") ||
                        toolValue.getName().equals("cm_bData")
                ) continue;

                if (toolValue.getTool() == null &&
                        (toolValue.isAirSide == null || toolValue.isAirSide == tool.getReturnSupply())) {

                    // The name's first letter decides binding. Names starting with "m", and
                    // SIKSMAN or SMAN4 tools, always bind. "s" binds only when getReturnSupply is
                    // true and "l" or "r" only when false; these also record isAirSide.
                    String nameValue = toolValue.name.substring(0, 1);

                    if(nameValue.equals("m") || tool instanceof SIKSMAN || tool instanceof SMAN4) {
                        toolValue.setTool(tool);
                    }else if((nameValue.equals("s") && tool.getReturnSupply()) || ((nameValue.equals("l") || nameValue.equals("r")) && !tool.getReturnSupply())) {
                        toolValue.isAirSide = tool.getReturnSupply();
                        toolValue.setTool(tool);
                    }else{
                        continue;
                    }

                    if (listToolsConnected == null || listToolsConnected.size() == 0) {
                        toolValue.setIsCellSelected(true);
                    }

                    fillToolConnected();
                } else {
                    // Side mismatch: the cell shows a break line and is flagged disconnected. The
                    // tool is unbound only while trending is not started, so a running chart keeps
                    // its binding.
                    if(toolValue.isAirSide != null && toolValue.isAirSide != tool.getReturnSupply()){
                        toolValue.value = getResources().getString(R.string.trending_break_line);
                        toolValue.setToolHasDisconnected(true);

                        if (toolValue.getTool() != null && trending.isTrendingStarted == false) {
                            toolValue.setTool(null);
                            listToolsConnected.remove(tool);
                            trending.checkMeasurementToolsConnected();
                        }
                        //Update cell value
                        toolValue.updateCell();
                        continue;
                    }
                }
                // SMAN4 tools report these two values under other names, so the lookup name is
                // swapped.
                String toolName = toolValue.name;
                if (tool instanceof SMAN4) {
                    if (toolValue.name.equals("slv")) {
                        toolName = "vsat";
                    } else if (toolValue.name.equals("llv")) {
                        toolName = "lsat";
                    }
                }
                // Past the checks above, the cell always has a bound tool, which is read here.
                String value = String.valueOf(toolValue.getTool().getValueFormMeasurement(toolName));
//              For SIKSMAN Fluid values
                if(tool instanceof SIKSMAN) {
                    if (toolValue.name.equals("slv") || toolValue.name.equals("llv") ||
                            toolValue.name.equals("ash") || toolValue.name.equals("asc")) {
                        // For SIKSMAN fluid cells, the value is replaced by the refrigerant
                        // calculation result stored under the cell's name.
                        Map calculaltedValues = activity.getCalculations().calculateRefrigerantValuesForTrending(tool);
                        value = (String) calculaltedValues.get(toolValue.name);
                    }
                }

                // For this device type, the "temp" field of the tool's JSON overrides any value
                // read above.
                if(toolValue.getTool().getDeviceType().equals("BF")) {
                    String JSONData = tool.getJSONData();
                    JSONObject tool_data = new JSONObject(JSONData);
                    value = tool_data.getString("temp");
                }

                toolValue.raw_value = value;
                toolValue.setToolIndex(SIKToolsManager.getIndexFromToolStaticFunction(tool));

                // calculateValues applies the unit, converts the value and redraws the cell.
                calculateValues(toolValue);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Unlike the SIKTool path there is no side check: a matching unbound cell always binds. slv
     * and llv are always looked up as vsat and lsat, and the value is passed through
     * validateValuesLimits before conversion.
     */
    public void updateMeasurementValueLegacyTool(Device clTool){
        String value = null;
        if(trending == null || trending.linkToolsValues == null || trending.isPauseState) return;
        try {

            String JSONData = clTool.getJSONData();
            JSONObject tool_data = new JSONObject(JSONData);

            for (int tool_index = 0; tool_index < trending.linkToolsValues.size(); tool_index++) {
                MeasurementValue toolValue = trending.linkToolsValues.get(tool_index);

                if( toolValue == null || toolValue.getName() == null ||
                        !toolValue.getSerialNumber().equals(clTool.getSerialNumber()) ||
                        toolValue.getName().equals("cm_aData") ||
                        toolValue.getName().equals("cm_bData")
                ) continue;

                if(toolValue.getLegacyTool() == null) {
                    toolValue.setLegacyTool(clTool);

                    if (listToolsConnected == null || listToolsConnected.size() == 0) {
                        toolValue.setIsCellSelected(true);
                    }
                    fillToolConnected();
                }

                String legacyToolName = toolValue.name;
                if (toolValue.name.equals("slv")) {
                    legacyToolName = "vsat";
                } else if (toolValue.name.equals("llv")) {
                    legacyToolName = "lsat";
                }

                // A key missing from the device JSON throws, and the catch ends the loop for this
                // reading.
                value = tool_data.getString(legacyToolName);
                String result = activity.getCalculations().validateValuesLimits(toolValue.getName(), value);
                toolValue.setToolIndex(SIKToolsManager.getIndexFromLegacyToolStaticFunction(clTool, toolValue.name));

                toolValue.raw_value = result;
                calculateValues(toolValue);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The unit is chosen from the name's category, then the raw value is converted. Example: slp
     * with raw "-10" is below -5, so it becomes -10 × 2.03602 = -20.3602, shown as "-20.4" with
     * unit "inHG" in place of the converted result.
     */
    public void calculateValues(MeasurementValue view){
        String value = view.raw_value;
        String result = null;
        String typeUnit = activity.getCalculations().getValueUnitsByName(view.getName());

        // Vacuum cells return before value or time are set here, because updateEvacuationValues
        // does that itself.
        if(typeUnit.equals("vacuum")) {
            if(view.getTool() != null) {
                updateEvacuationValues(view.getTool());
            } else {
                updateEvacuationValues(view.getLegacyTool());
            }

            return;
        }

        switch (typeUnit){
            case "temp":
                view.unit = activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature"));
                break;
            case "pres":
                view.unit = activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure"));
                break;
            case "enth":
                // BTU capacity picks the BTU_lbm label; an empty userUnits map or any other
                // capacity picks kj_kg.
                if(activity.userUnits.isEmpty() == false && activity.userUnits.get("capacity").equals("BTU")){
                    view.unit = activity.getCalculations().getUnitLabel("BTU_lbm");
                } else {
                    view.unit = activity.getCalculations().getUnitLabel("kj_kg");
                }
                break;
            // Any category other than temp, pres, enth or vacuum is labeled "%".
            default:
                view.unit= "%";
                break;
        }
        result = activity.getCalculations().convertUnitsValue(calculations_values,view.getName(),value);

        if((view.getName().equals("llp") || view.getName().equals("slp")) && Util.isNumeric(value) && Float.valueOf(value) < -5 ) {
            float units_value_float = Float.valueOf(value) * 2.03602f;
            String inhgp = String.format(Locale.US,"%.1f", units_value_float);
            result = inhgp;
            view.unit = "inHG";
        }
        // For SIKSMAN Air values
        if((view.getName().equals("ash") || view.getName().equals("asc")) && (view.getTool() != null &&
            (view.getTool() instanceof SIKSMAN)) && activity.userUnits.get("temperature").equals("C")) {
            result = UnitsConversions.convertTemperatureFromFahrenheit(value, "C", "0.0", true);
        }

        if(view.getIsCellSelected()) {
            trending.updateTrendingMainUnit(true, view.unit);
        }

        // Set after all overrides so the last matching rule wins.
        view.value = result;
        view.setTimeLastUpdate(System.currentTimeMillis());
        view.updateCell();
    }

    /**
     * Only the display changes: bindings and listToolsConnected are left as they are, so a later
     * reading from the same serial overwrites the break line.
     */
    private void setValuesAsDisconnected(String serialNumber) {
        for (MeasurementValue mv : trending.linkToolsValues) {
            if(mv.getSerialNumber().equals(serialNumber)) {
                mv.value = getResources().getString(R.string.trending_break_line);
                mv.updateCell();
            }
        }
    }

    public List<Tool> getListToolsConnected() {
        return listToolsConnected;
    }

    /**
     * Acts only when isDataUpdated is present and true. A running chart is cleared and its timer
     * restarted so readings match the new settings.
     */
    private final BroadcastReceiver onTrendingDataSettingUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            Bundle extras = i.getExtras();
            if ((extras == null) || !extras.containsKey("isDataUpdated") || !extras.getBoolean("isDataUpdated"))
                return;

            trending.checkMeasurementToolsConnected();

            if (trending.isTrendingStarted) {
                trending.clearChart();

                trending.startTimerReading();
            }
        }
    };

    private final BroadcastReceiver onLinkToolTrendingTapped = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            Bundle extras = i.getExtras();

            // Without a cellValue extra there is no cell to link, so the tap is ignored.
            if ((extras == null) || !extras.containsKey("cellValue"))
                return;

            MeasurementValue cellValueTapped = (MeasurementValue) extras.getSerializable("cellValue");
            onLinkToolTapped(cellValueTapped);
        }
    };

    /**
     * A "tool" extra takes precedence over a "device" extra; with neither, or an empty serial,
     * nothing happens.
     */
    private final BroadcastReceiver onToolDisconnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            Bundle extras = i.getExtras();

            if(extras == null) return;

            String serial = "";

            if(extras.containsKey("tool")) {
                // The "tool" extra must be a SIKTool and "device" a Device; any other type throws
                // ClassCastException.
                serial = ((SIKTool) extras.getSerializable("tool")).getSerialNumber();
            } else if(extras.containsKey("device")) {
                serial = ((Device) extras.getSerializable("device")).getSerialNumber();
            }

            if(serial.equals("")) return;

            setValuesAsDisconnected(serial);
        }
    };

    /**
     * Tool links are saved before the receivers are removed, then the readings timer of every
     * started trending container in the tab is stopped.
     */
    private final BroadcastReceiver onUnregisterListenerTrendingFragment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            saveTrendingToolsInDB();
            LocalBroadcastManager.getInstance(c).unregisterReceiver(onUnregisterListenerTrendingFragment);
            LocalBroadcastManager.getInstance(c).unregisterReceiver(onLinkToolTrendingTapped);
            LocalBroadcastManager.getInstance(c).unregisterReceiver(onTrendingDataSettingUpdated);
            LocalBroadcastManager.getInstance(c).unregisterReceiver(onToolDisconnect);

            for (int i2 = 0; i2 < trendingTabContainer.getChildCount(); i2++) {
                View v = trendingTabContainer.getChildAt(i2);

                if (v instanceof TrendingContainer) {
                    // This local variable shadows the trending field and refers to the child being
                    // checked.
                    TrendingContainer trending = (TrendingContainer) v;

                    if(!trending.isTrendingStarted) continue;
                    trending.stopTimerReadings();
                }
            }
        }
    };
}
