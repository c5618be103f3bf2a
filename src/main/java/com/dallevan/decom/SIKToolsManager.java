/*
 * Keeps track of the measuring tools a screen works with: a changing list of wireless SIKTool
 * objects and a fixed three-slot list of legacy Device objects. Each incoming tool response goes
 * through addOrUpdateTool. That method finds the matching list entry or adds the new tool, stamps
 * its "serial|type" key into lastUpdateSikTools, and pushes the data to the hosting
 * MeasurementsViewActivity. A repeating Timer then drops tools whose last update is too old and
 * broadcasts their loss. Favourite ("hearted") keys and pipe clamp calibration offsets are stored
 * as strings in Parameter rows 2 and 4. The context given to the constructor must be a
 * MeasurementsViewActivity; unregisterEvents and destroyTimerScanDisconnectedTool release the
 * receiver and the timer.
 */
package com.dallevan.decom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.FPD.DEV.JL2Data;
import com.dallevan.decom.FPD.DEV.SC;
import com.dallevan.decom.FPD.DEV.SDP2;
import com.dallevan.decom.FPD.DEV.SMAN4;
import com.dallevan.decom.FPD.Device;
import com.dallevan.decom.FPD.InvalidBLEPackageException;
import com.dallevan.decom.FPD.SIKResponse;
import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.FPD.TOOLS.CLAMPMETER;
import com.dallevan.decom.FPD.TOOLS.MANOMETER;
import com.dallevan.decom.FPD.TOOLS.PIPECLAMP;
import com.dallevan.decom.FPD.TOOLS.PRESSURE;
import com.dallevan.decom.FPD.TOOLS.PSYCHROMETER;
import com.dallevan.decom.FPD.TOOLS.SCALE;
import com.dallevan.decom.FPD.TOOLS.SMAN5;
import com.dallevan.decom.FPD.TOOLS.VACUUM;
import com.dallevan.decom.FPD.Tool;
import com.dallevan.decom.models.Parameter;
import com.dallevan.decom.models.ParameterData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIKToolsManager implements Serializable {

    /**
     * Milliseconds without an update before a tool is dropped; index 0 tools get 5000 more, so
     * 15000 in all.
     */
    private static final int TIMEOUT_FOR_TOOL = 10000;
    /**
     * Period in milliseconds of the stale-tool check.
     */
    private static final int SCAN_DISCONNECTED_TOOL = 3000;

    /**
     * Three slots in the order SMAN, SDP2, SC; getLegacyToolIndexWithDeviceType gives the slot for
     * a type.
     */
    List<Device> legacyTools = null;
    private String LOG_TAG = "SIKToolManager";
    List<SIKTool> tools = null;
    Context context = null;

    /**
     * Keyed by "serial|type" for each tool that has reported; checkSikToolUpdate walks it to find
     * stale tools, so a key appears at most once however often the tool reports.
     */
    Map<String, SIKTool> lastUpdateSikTools = new HashMap<>();
    JL2Data jl2Data;
    /**
     * Scratch field holding the tool last handled by addOrUpdateTool; it is not a selection.
     */
    SIKTool tool;
    /**
     * Cached favourite keys, loaded in the constructor and replaced whenever
     * setFavoriteToolsFromDatabase runs.
     */
    List<String> favoriteTools = null;
    Timer timerScanDisconnectedTool;
    MeasurementsViewActivity activity;
    /**
     * Key last built by addOrUpdateTool, reused for the lastUpdateSikTools put.
     */
    String sn = "";

    boolean isDLModeRunning = false;

    /**
     * Handles "EventGetTools": the extra "tools" is a JSON array string whose entries need
     * tool_type, tool_sn and offset_value. On a JSONException the loop stops at the bad entry, but
     * offsets from earlier entries are already saved.
     */
    private BroadcastReceiver onToolsReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            try {
                JSONArray toolsArray = new JSONArray(b.getString("tools"));
                if (toolsArray.length() == 0) {
                    // A null map makes row 4 store an empty string, which the reader treats as no
                    // offsets at all.
                    setCalibrationOffsetsToDatabase(null);
                }
                for (int i = 0; i < toolsArray.length(); i++) {
                    JSONObject toolObject = toolsArray.getJSONObject(i);
                    String toolType = toolObject.getString("tool_type");
                    String toolSn = toolObject.getString("tool_sn");
                    Double offsetValue = toolObject.getDouble("offset_value");
                    // The type test ignores case, but the stored key keeps toolType exactly as
                    // received, so "bf" and "BF" give different keys.
                    if (toolType.equalsIgnoreCase("BF")) { //Only pipe clamps carry a calibration offset
                        setCalibrationOffset(offsetValue.floatValue(), toolSn, toolType);
                    }
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    };

    public SIKToolsManager(Context c){
        this.context = c;
        tools = new ArrayList<>();
        populateTools();
        // The cast throws ClassCastException unless the context is a MeasurementsViewActivity; the
        // activity fields are read throughout.
        activity = (MeasurementsViewActivity) this.context;
        favoriteTools = this.getFavoriteToolsFromDatabase();
        // Registered before the request below is broadcast, so an "EventGetTools" reply cannot
        // arrive unheard.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(onToolsReceived, new IntentFilter("EventGetTools"));
        timerScanDisconnectedTool = new Timer();
        // The first check runs after 4 s, then every SCAN_DISCONNECTED_TOOL (3 s), handed to the
        // main thread, where the tool list and map are changed.
        timerScanDisconnectedTool.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the UI thread so the list and map are only changed there, not on the
                // Timer thread.
                activity.runOnUiThread(() -> checkSikToolUpdate());
            }
        }, 4 * 1000, SCAN_DISCONNECTED_TOOL);

        // Requests the stored tool list by sending a script string on the "HGEventWebCall" local
        // broadcast.
        Intent i = new Intent("HGEventWebCall");
        i.putExtra("script", "App.getApplication().getController('Sites').getResultFunction(Ext.encode(Ext.pluck(Ext.getStore('Tools').data.items, 'data')), 'loadTools');");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(i);
    }

    public void setDLModeRunning(boolean dlModeRunning){
        isDLModeRunning = dlModeRunning;
    }

    public void unregisterEvents(){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onToolsReceived);
    }

    public void destroyTimerScanDisconnectedTool() {
        // Sets the field to null afterwards, so a second call would throw NullPointerException;
        // call it once.
        timerScanDisconnectedTool.purge();
        timerScanDisconnectedTool.cancel();
        timerScanDisconnectedTool = null;
    }

    public void removeAllTools(){
        tools.clear();
    }

    /**
     * Resets the JL2 link and fills the three slots with fresh objects in SMAN, SDP2, SC order,
     * matching the slot numbers used below.
     */
    public void populateTools(){
        jl2Data = null;

        //JL02 legacy tools
        legacyTools = new ArrayList<>(3);
        Device d = new SMAN4();
        legacyTools.add(d);
        d = new SDP2();
        legacyTools.add(d);
        d = new SC();
        legacyTools.add(d);
    }

    /**
     * Replaces the slot for the device's type; an unknown type gives -1 and is ignored.
     */
    public void updateLegacyTool(Device d) {
        Integer idx = getLegacyToolIndexWithDeviceType(d.getDeviceType());
        if (idx >= 0) {
            legacyTools.set(idx, d);
        }
    }

    /**
     * The slot for the device's type gets a new SMAN4 object; an unknown type gives -1 and nothing
     * changes.
     */
    public void disconnectLegacyTool(Device d) {
        Integer idx = getLegacyToolIndexWithDeviceType(d.getDeviceType());
        if (idx >= 0) {
            legacyTools.set(idx, new SMAN4());
        }
    }

    /**
     * Case-sensitive exact match; e.g. "SDP2" gives 1 and "sdp2" gives -1.
     */
    public Integer getLegacyToolIndexWithDeviceType(String deviceType) {
        Integer idx = -1;

        if (deviceType.equals("SMAN")) {
            idx = 0;
        } else if (deviceType.equals("SDP2")) {
            idx = 1;
        } else if (deviceType.equals("SC")) {
            idx = 2;
        }

        return idx;
    }

    /**
     * Matches with isEqualToTool and returns the stored list instance, not the argument, so
     * callers update the object the list holds; null entries are skipped and a null argument gives
     * null.
     */
    public SIKTool toolInList(SIKTool tool) {
        if (tool == null) {
            return null;
        }

        for(int i = 0; i < tools.size(); i++){
            SIKTool t = tools.get(i);

            if (t == null) {
                continue;
            }

            if (t.isEqualToTool(tool)) {
                return t;
            }
        }
        return null;
    }

    /**
     * For a known tool, a changed return/supply flag first broadcasts "SIKToolLostConnection" with
     * the old object, which stays in the list and is then updated. A new tool is added, hearted if
     * its key is a favourite, and announced; a tool with index 1 is cast to PIPECLAMP and gets any
     * stored offset.
     */
    public void addOrUpdateTool(SIKTool newTool, SIKResponse response) {
        Intent intent = null;

        tool = toolInList(newTool);
        if (tool != null){
            if (tool.getReturnSupply() != newTool.getReturnSupply()) {
                intent = new Intent("SIKToolLostConnection");
                intent.putExtra("tool", tool);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The key is this tool's even when its data is refused below.
            sn = tool.getSerialNumber() + "|" + tool.getDeviceType();
            // An InvalidBLEPackageException from updateData is swallowed, so the key refresh and
            // UI push below still run with the old data.
            try
            {
                if (response != null) {
                    tool.updateData(response);
                }

                // A tool in OTA mode sends no data, so with a null response its timestamp is
                // refreshed here to keep the stale check from dropping it.
                if(response == null && tool.getOTAMode()){
                    tool.setTimeLastUpdated(System.currentTimeMillis());
                }
            }
            catch (InvalidBLEPackageException ex){

            }
        }else{
            tools.add(newTool);
            tool = newTool;
            sn = tool.getSerialNumber() + "|" + tool.getDeviceType();
            if (favoriteTools != null && favoriteTools.contains(sn)) {
                tool.setIsHearted(true);
            }
            // "SIKToolDeviceFound" is only sent while the tool manager dialog is open, but
            // "HGGAToolConnection" below always goes out.
            if(activity.toolManagerDialogFragment != null) {
                intent = new Intent("SIKToolDeviceFound");
                intent.putExtra("tool", tool);
                intent.putExtra("response", response);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            intent = new Intent("HGGAToolConnection");
            intent.putExtra("serialNumber", tool.getSerialNumber());
            intent.putExtra("toolType", tool.getDeviceType());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            if (tool.getIndex() == 1) {
                checkAndSetCalibrationOffset(((PIPECLAMP) tool));
            }
        }

        lastUpdateSikTools.put(sn.toString(), tool);

        // Measurements are only pushed when a response came in; the dialog refresh happens even
        // without one.
        if (tool.getIsHearted() || activity.isReport) { //Only hearted tools, or any tool in report mode
            if (response != null) {
                activity.updateMeasurementsFromTool(tool, null);
            }

            if (activity.toolSelectionDialogFragment != null) {
                activity.toolSelectionDialogFragment.updateConnectedTools();
            }
        }
    }

    /**
     * Used without a response: a tool not yet listed is hearted at once, so the heart checks
     * elsewhere accept it, and measurements are always pushed.
     */
    public void addOrUpdateTool(SIKTool t) {
        if (toolInList(t) == null) {
            t.setIsHearted(true);
            tools.add(t);
        }

        activity.updateMeasurementsFromTool(t, null);

        if(activity.toolSelectionDialogFragment != null) {
            activity.toolSelectionDialogFragment.updateConnectedTools();
        }
    }

    /**
     * Same as the overload above, except toolType is passed on to updateMeasurementsFromTool.
     */
    public void addOrUpdateToolLLI(SIKTool t, String toolType) {
        if (toolInList(t) == null) {
            t.setIsHearted(true);
            tools.add(t);
        }

        activity.updateMeasurementsFromTool(t, toolType);
        if(activity.toolSelectionDialogFragment != null) {
            activity.toolSelectionDialogFragment.updateConnectedTools();
        }
    }

    /**
     * Toggles the tool's "serial|type" key in the stored favourites and sets the heart flag to
     * match; an empty list simply takes the add path. Saving also replaces the cached
     * favoriteTools.
     */
    public void heartUnheartToolProcess(SIKTool t){
        List<String> favoriteTools = getFavoriteToolsFromDatabase();
        String fLotItem = t.getSerialNumber() + "|" + t.getDeviceType();

        if (favoriteTools.size() == 0) {
            //Add
            favoriteTools.add(fLotItem);
            t.setIsHearted(true);
        } else if (favoriteTools.contains(fLotItem)) {
            //Remove
            favoriteTools.remove(fLotItem);
            t.setIsHearted(false);
        } else {
            //Add
            favoriteTools.add(fLotItem);
            t.setIsHearted(true);
        }

        setFavoriteToolsFromDatabase(favoriteTools);
    }

    /**
     * Splits the row 2 value on commas; e.g. "A1|BR,B2|BF" gives ["A1|BR", "B2|BF"]. A missing row
     * or an empty value gives a new empty list, which callers may change.
     */
    public List<String> getFavoriteToolsFromDatabase() {
        List<String> ret = new ArrayList<>();
        ParameterData pd = new ParameterData(context);
        Parameter p = new Parameter();

        p = pd.getParameter(2);

        if (p != null && p.getValue() != null && p.getValue().length() > 0){
            String favoriteToolsString = p.getValue();
            String[] favoriteTools = favoriteToolsString.split(",");
            for (String s : favoriteTools) {
                ret.add(s);
            }
        }
        return ret;
    }

    /**
     * Joins the keys with commas and cuts the trailing one; e.g. ["A1|BR", "B2|BF"] becomes
     * "A1|BR,B2|BF", and an empty list stores "". Row 2 is created as "favorites_tools" if absent.
     */
    public void setFavoriteToolsFromDatabase(List<String> favoriteToolsAllCombined) {
        String valueToPersist = "";

        if (favoriteToolsAllCombined.size() > 0) {
            for (String s : favoriteToolsAllCombined) {
                valueToPersist += (s + ",");
            }
            valueToPersist = valueToPersist.substring(0, valueToPersist.length() - 1);
        }
        ParameterData pd = new ParameterData(context);
        Parameter p = pd.getParameter(2);

        if (p == null) {
            p = new Parameter(2, "favorites_tools", "");
        }
        p.setValue(valueToPersist);
        pd.save(p);
        pd.close();
        // The cache now holds the caller's list itself, so later changes to that list show up in
        // the cache.
        favoriteTools = favoriteToolsAllCombined;
    }

    /**
     * Reads row 4 as a JSON object of key to number and converts each number to float. A parse
     * error is logged and the map read so far is returned, so the result may be partial.
     */
    public HashMap<String, Float> getCalibrationOffsetsFromDatabase() {
        HashMap<String, Float> result = new HashMap<>();
        ParameterData pd = new ParameterData(context);
        Parameter p = pd.getParameter(4);
        if (p != null && !p.getValue().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(p.getValue());
                Iterator<String> keysIterator = jsonObject.keys();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    Double value = jsonObject.getDouble(key);
                    result.put(key, value.floatValue());
                }

            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        return result;
    }

    /**
     * A null or empty map stores "", which getCalibrationOffsetsFromDatabase reads back as an
     * empty map; row 4 is created as "calibration_offsets" if absent.
     */
    public void setCalibrationOffsetsToDatabase(HashMap<String, Float> calibrationOffsets) {
        String valueToPersist = "";

        if (calibrationOffsets != null && calibrationOffsets.size() > 0) {
            JSONObject result = new JSONObject(calibrationOffsets);
            valueToPersist = result.toString();
        }

        ParameterData pd = new ParameterData(context);
        Parameter p = pd.getParameter(4);

        if (p == null) {
            p = new Parameter();
            p.setId(4);
            p.setName("calibration_offsets");
        }

        p.setValue(valueToPersist);
        pd.save(p);
    }

    public Integer getIndexFromTool(SIKTool tool) {
        return tool.getIndex();
    }

    public static Integer getIndexFromToolStaticFunction(SIKTool tool) {
        return tool.getIndex();
    }

    public static Integer getIndexFromLegacyToolStaticFunction(Device tool, String deviceType) {
        return indexLegacyToolLogic(tool, deviceType);
    }

    public Integer getIndexFromLegacyTool(Device tool, String deviceType) {
        return indexLegacyToolLogic(tool, deviceType);
    }

    /**
     * SMAN gives 0, or 2 if deviceType contains "p", else 1 if it contains "t"; "p" is tested
     * first, so "pt" gives 2. SDP2 gives 3, SC gives 4, anything else -1. These values differ from
     * the slot numbers in getLegacyToolIndexWithDeviceType.
     */
    public static Integer indexLegacyToolLogic(Device tool, String deviceType) {
        Integer index = -1;
        String devType = tool.getDeviceType();

        if (devType.equals("SMAN")) {
            index = 0;
            if (deviceType.contains("p")) {
                index = 2;
            } else if (deviceType.contains("t")) {
                index = 1;
            }
        } else if (devType.equals("SDP2")) {
            index = 3;
        } else if (devType.equals("SC")) {
            index = 4;
        }

        return index;
    }

    /**
     * Without legacy indexing, 1 or 2 map to slot 0, 3 to slot 1, 4 to slot 2, and any other value
     * keeps 0; e.g. 3 returns the SDP2 slot. With legacy indexing the value is the slot itself and
     * must be 0 to 2, or get throws.
     */
    public Device getLegacyToolWithIndex(Integer indexIn, Boolean isIndexedFromLegacy) {
        Integer index = 0;
        Device toolToReturn = null;

        if (!isIndexedFromLegacy) { //Map the tool index to the position in the legacy tools list
            switch (indexIn) {
                case 1:
                case 2:
                    index = 0;
                    break;
                case 3:
                    index = 1;
                    break;
                case 4:
                    index = 2;
                    break;
            }
        } else {
            index = indexIn;
        }

        toolToReturn = legacyTools.get(index);
        if (toolToReturn.getTimeChannel() != null) { //If Device is correctly populated
            return toolToReturn;
        } else {
            return null;
        }
    }

    /**
     * Returns null past the end or on an empty list; a negative index still reaches get and
     * throws.
     */
    public SIKTool getToolWithIndex(Integer index){
        if(index > tools.size() - 1 || tools.size() == 0) //If asking for index greater than what we have in array or array is empty then return null
            return null;

        return tools.get(index);
    }

    /**
     * The first match in list order wins. Indices 0 and 8 ignore returnSupply, and index 4 also
     * accepts an index 0 tool with no heart check; any other index needs a matching returnSupply
     * and a hearted tool or report mode.
     */
    public SIKTool getToolWithTypeIndex(Integer index, Boolean returnSupply){
        for(int i = 0; i < tools.size(); i++){
            SIKTool t = tools.get(i);
            if (index == 0 && t.getIndex() == index && (t.getIsHearted() || activity.isReport)) { //if SMAN
                return t;
            }
            if (index == 8 && t.getIndex() == index && (t.getIsHearted() || activity.isReport)) { //if clamp meter
                return t;
            }
            if (index == 4 && (t.getIndex() == index || t.getIndex() == 0)){ //If busca vacuum y lo que viene es un SMAN o un vacuum
                return t;
            }
            if (t.getIndex() == index && t.getReturnSupply() == returnSupply && (t.getIsHearted() || activity.isReport)) { //If tool is hearted or we are in report mode
                return t;
            }

        }
        return null;
    }

    public Integer getConnectedToolsCount(){
        return tools.size();
    }

    /**
     * Each tool is added at most once, since the tests form one else-if chain. After the loop the
     * matching legacy slot is appended when it is populated; "microns" with index 4 looks in slot
     * 0, and e.g. index 3 looks in slot 1.
     */
    public List<Tool> getConnectedToolsWithIndex(MeasurementValue measure, Boolean returnSupply){
        Integer index = measure.toolIndex;
        String indexType = measure.name;
        List<Tool> tls = new ArrayList<>(1);
        for(int i = 0; i < tools.size(); i++){
            SIKTool t = tools.get(i);

            if ((index == 0 || index == 5) && t.getIndex() == index) { //All sman tools, all scale tools
                tls.add(t);
            } else if (t.getIndex() == index && t.getReturnSupply() == returnSupply) {
                tls.add(t);
            } else if ((index == 1 || index == 2) && (t instanceof SMAN5)) { //SMAN P or T
                tls.add(t);
            } else if (index == 0 && (indexType.equals("slp") || indexType.equals("llp")) && t.getIndex() == 2 && t.getReturnSupply() == returnSupply) { //SMAN100P L or S
                tls.add(t);
            } else if (index == 0 && (indexType.equals("slt") || indexType.equals("llt")) && t.getIndex() == 1 && t.getReturnSupply() == returnSupply) { //SMAN P-200 L or S
                tls.add(t);
            } else if (indexType.equals("microns") && (t.getIndex() == 0 || t.getIndex() == 4)) { // smans and trace gas
                tls.add(t);
            }
        }
        //If requested tool is legacy related
        Device legacyToolEquivalentToIndexOfOneConnectedFromSikToolsArray = getLegacyToolWithIndex(indexType.equals("microns") && index == 4 ? 0 : index, false);
        if (legacyToolEquivalentToIndexOfOneConnectedFromSikToolsArray != null) {
            tls.add(legacyToolEquivalentToIndexOfOneConnectedFromSikToolsArray);
        }
        return tls;
    }

    /**
     * Rebuilds placeholder tools from the stored "serial|type" keys and keeps those not in the
     * connected list; -1 keeps every index. Each key must contain "|" or parts[1] throws.
     */
    public List<SIKTool> getDisconnectedHeartedToolsWithIndex(Integer index) {
        List<SIKTool> tls = new ArrayList<>(1);
        SIKTool toolFromString = null;
        List<String> favs = getFavoriteToolsFromDatabase();
        
        if (favs.size() == 0) {
            return tls;
        }

        for (String fav : favs) {
            String[] parts = fav.split("\\|");
            toolFromString = createSIKtoolWithSerialNumber(parts[0], parts[1]);
            if (toolInList(toolFromString) == null) { //Is not in connected tools
                if (index == -1) {
                    tls.add(toolFromString);
                } else { //Get all tools that is index param
                    if (toolFromString.getIndex() == index) {
                        tls.add(toolFromString);
                    }
                }
            }
        }

        return tls;
    }

    /**
     * Builds a tool from a type code, e.g. "BF" gives a PIPECLAMP with 1, the index that
     * addOrUpdateTool checks before casting. Some codes fold the type into the serial: ("A1",
     * "BQ") gives SMAN5("A1|BQ", 0). Unknown codes give null.
     */
    public static SIKTool createSIKtoolWithSerialNumber(String serialNumber, String deviceType) {
        if (deviceType.equals("BR")) { //SMAN5 regular
            return new SMAN5(serialNumber, 0);
        } else if (deviceType.equals("BQ")) { //SMAN5 P
            serialNumber += ("|" + deviceType);
            return new SMAN5(serialNumber, 0);
        } else if (deviceType.equals("BT")) { //SMAN5 CC/CC3
            serialNumber += ("|" + deviceType);
            return new SMAN5(serialNumber, 0);
        } else if (deviceType.equals("BS")) { //SMAN5 CC2
            serialNumber += ("|" + deviceType);
            return new SMAN5(serialNumber, 0);
        } else if (deviceType.equals("BF")) { //PIPECLAMP
            return new PIPECLAMP(serialNumber, 1);
        } else if (deviceType.equals("BG")) { //PRESSURE
            return new PRESSURE(serialNumber, 2);
        } else if (deviceType.equals("BH")) { //PSYCHROMETER
            return new PSYCHROMETER(serialNumber, 3);
        } else if (deviceType.equals("BV")) { //VACUUM
            serialNumber += ("|" + deviceType);
            return new VACUUM(serialNumber, 4);
        } else if (deviceType.equals("BU")) { //TRACEGAS
            serialNumber += ("|" + deviceType);
            return new VACUUM(serialNumber, 4);
        } else if (deviceType.equals("BO")) { //SCALE
            return new SCALE(serialNumber, 5);
        } else if (deviceType.equals("BX")) { //MANOMETER
            return new MANOMETER(serialNumber, 7);
        } else if (deviceType.equals("CA")) { // Ammeter
            serialNumber += ("|" + deviceType);
            return new CLAMPMETER(serialNumber, 8);
        } else if (deviceType.equals("CB")) { // Ammeter 50A
            serialNumber += ("|" + deviceType);
            return new CLAMPMETER(serialNumber, 8);
        }

        return null;
    }

    /**
     * The four codes that createSIKtoolWithSerialNumber turns into SMAN5 objects.
     */
    public static List<String> getSMANTypes() {
        List<String> sman5Types = new ArrayList<>();
        sman5Types.add("BR"); //Regular SMAN5
        sman5Types.add("BQ"); //SMAN5 P
        sman5Types.add("BT"); //SMAN5 CC/CC3
        sman5Types.add("BS");  //SMAN5 CC2
        return sman5Types;
    }

    public Integer getLegacyToolsCount() {
        return legacyTools.size();
    }

    /**
     * Counts slots whose time channel is set, the same test getLegacyToolWithIndex uses for
     * "populated"; a null list gives 0.
     */
    public Integer getConnectedLegacyToolsCount() {
        Integer c = 0;

        if (legacyTools == null) {
            return c;
        }

        for (Device d : legacyTools) {
            if (d != null && d.getTimeChannel() != null) { // it is populated, so it has already been connected
                c++;
            }
        }
        return c;
    }

    /**
     * Counts hearted tools among the connected ones only, not the stored favourites.
     */
    public Integer getHeartedToolsCount(){
        Integer heartedTools = 0;
        for (SIKTool tool : tools) {
            if (tool.getIsHearted()) {
                heartedTools++;
            }
        }
        return heartedTools;
    }

    /**
     * A null argument is ignored; setJL2DataEmpty is the way to clear the link.
     */
    public void setJL2Data(JL2Data tool) {
        if (tool != null) {
            this.jl2Data = tool;
        }
    }

    /**
     * Broadcasts "HGEventLegacyToolDisconnected" for each populated slot before clearing jl2Data;
     * the slots themselves are left as they are.
     */
    public void setJL2DataEmpty() {
        Intent intent = null;
        Device t = null;
        for (int i = 0; i < legacyTools.size(); i++) {
            t = getLegacyToolWithIndex(i, true);
            if (t != null) {
                intent = new Intent("HGEventLegacyToolDisconnected");
                intent.putExtra("device", t);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
        jl2Data = null;
    }

    public JL2Data getJL2Data() { return jl2Data; }

    public Boolean isJL2Connected() { return jl2Data == null ? false : true; }

    /*************************************************************************************
    * checkSikToolUpdate
    * Timer task to check sik tools received to follow its update on measurement window
     *************************************************************************************/
    public void checkSikToolUpdate() {
        // An explicit iterator is used so that stale entries can be removed during the loop
        // without a ConcurrentModificationException. The Timer hands this to the main thread.
        for (Iterator<Map.Entry<String, SIKTool>> iterator = lastUpdateSikTools.entrySet().iterator(); iterator.hasNext();) {
            SIKTool tool = iterator.next().getValue();
            long toolLastUpdated = tool.getTimeLastUpdated();
            long currentTimeStamp = System.currentTimeMillis();
            // E.g. 12000 ms since the last update keeps an index 0 tool (limit 15000) but drops
            // any other tool (limit 10000).
            long diff = currentTimeStamp - toolLastUpdated;
            boolean isToolOlderThanTimeout;

            if (tool.getIndex() == 0) { //SMAN tools get a longer timeout
                isToolOlderThanTimeout = diff > TIMEOUT_FOR_TOOL + 5000;
            } else {
                isToolOlderThanTimeout = diff > TIMEOUT_FOR_TOOL; //Max 10 sec since the tool's last update
            }

            if (isToolOlderThanTimeout) {
                SIKTool t = toolInList(tool);
                // The map entry is removed even when the tool is no longer in the list, so that
                // stale key is not checked again.
                iterator.remove(); //Remove from lastUpdate map
                if (t != null) {
                    tools.remove(t); //Remove from list connected tools
                    Intent intent = new Intent("SIKToolLostConnection");
                    intent.putExtra("tool", t);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Builds the key as "serial|type" with Locale.US and sets an offset only if one is stored for
     * it; otherwise the tool keeps its own value.
     */
    public void checkAndSetCalibrationOffset(PIPECLAMP tool) {
        HashMap<String, Float> calibrationOffsets = getCalibrationOffsetsFromDatabase();
        String key = String.format(Locale.US, "%s|%s", tool.getSerialNumber(), tool.getDeviceType());
        if (calibrationOffsets.containsKey(key)) {
            tool.setCalibrationOffset(calibrationOffsets.get(key));
        }
    }

    /**
     * Reads every stored offset, puts the value under "sn|toolType" whether or not the key exists,
     * and rewrites the whole JSON object to row 4.
     */
    public void setCalibrationOffset(float offsetValue, String sn, String toolType) {
        HashMap<String, Float> calibrationOffsets = getCalibrationOffsetsFromDatabase();
        String key = String.format(Locale.US, "%s|%s", sn, toolType);
        if (calibrationOffsets.isEmpty()) {
            calibrationOffsets.put(key, offsetValue);
        } else {
            if (calibrationOffsets.containsKey(key)) { // Already exist, update value
                calibrationOffsets.put(key, offsetValue);
            } else {
                calibrationOffsets.put(key, offsetValue);
            }
        }
        setCalibrationOffsetsToDatabase(calibrationOffsets);
    }

    /** Returns true if a manifold is connected
     *  Uses each hearted tool of SMAN5 type or the populated legacy SMAN tool on the manager
     */
    public boolean hasConnectedManifold() {
        for (SIKTool tool : tools) {
            if (tool instanceof SMAN5 && tool.getIsHearted()) {
                return true;
            }
        }
        // Index 0 without legacy indexing falls to the switch default and so checks slot 0, the
        // SMAN slot.
        return getLegacyToolWithIndex(0, false) != null; // If it is not null, is connected
    }

}
