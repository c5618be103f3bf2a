/*
 * Keeps the app's registry of connected measuring tools: a list of SIK tools, three fixed slots
 * for legacy devices, and the latest JL2 data. Incoming readings go through addOrUpdateTool, which
 * adds or refreshes a tool, announces it with local broadcasts, records it in lastUpdateSikTools
 * and forwards hearted readings to the activity. A 4-second timer hops onto the main thread and
 * drops SIK tools that have been silent for more than 30 seconds. Favourites and pipe-clamp
 * calibration offsets are kept in parameters 2 and 4 through ParameterData. The lookup methods map
 * a measurement's name and type index to candidate tools, then add a legacy device when one is
 * connected. The constructor registers a receiver and starts a timer, and unregisterEvents and
 * destroyTimerScanDisconnectedTool release them.
 */
package com.dallevan.decom.fp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.DEV.JL2Data;
import com.dallevan.decom.fp.FPD.DEV.SC;
import com.dallevan.decom.fp.FPD.DEV.SDP2;
import com.dallevan.decom.fp.FPD.DEV.SMAN4;
import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.InvalidBLEPackageException;
import com.dallevan.decom.fp.FPD.SIKResponse;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.TOOLS.CLAMPMETER;
import com.dallevan.decom.fp.FPD.TOOLS.FLAMEWALKER;
import com.dallevan.decom.fp.FPD.TOOLS.MANOMETER;
import com.dallevan.decom.fp.FPD.TOOLS.PIPECLAMP;
import com.dallevan.decom.fp.FPD.TOOLS.PRESSURE;
import com.dallevan.decom.fp.FPD.TOOLS.PSYCHROMETER;
import com.dallevan.decom.fp.FPD.TOOLS.SCALE;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMAN;
import com.dallevan.decom.fp.FPD.TOOLS.VACUUM;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;
import com.dallevan.decom.fp.models.Parameter;
import com.dallevan.decom.fp.models.ParameterData;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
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
	 * Tag for the JSON errors logged while reading calibration offsets and while handling the
	 * tools broadcast.
	 */
	private String LOG_TAG = "SIKToolManager";
	/**
	 * Same object as context, cast in the constructor; used for main-thread scheduling and for
	 * pushing readings and dialog refreshes.
	 */
	MeasurementsViewActivity activity;
	private static final int SCAN_DISCONNECTED_TOOL = 4000; //4seg
	Context context;
	/**
	 * Created in the constructor; destroyTimerScanDisconnectedTool cancels it and sets it to null.
	 */
	Timer timerScanDisconnectedTool;
	/**
	 * Tiempo que una herramienta SIK puede estar sin reportar antes de ser considerada desconectada
	 */
	private static final int TIMEOUT_FOR_TOOL = 1000 * 30;//seg

	/**
	 * Live SIK tools in insertion order. getToolWithIndex reads it by position, while every other
	 * lookup matches on each tool's getIndex type index.
	 */
	List<SIKTool> tools;

	/**
	 * Three fixed slots: 0 for "SMAN", 1 for "SDP2", 2 for "SC", as
	 * getLegacyToolIndexWithDeviceType numbers them. A slot counts as connected only when its
	 * device's getTimeChannel is non-null, so the placeholders from populateTools never count.
	 */
	List<Device> legacyTools = null;

	/**
	 * Shared scratch holding the listed instance that the last addOrUpdateTool(SIKTool,
	 * SIKResponse) call handled; each call overwrites it.
	 */
	SIKTool tool;

	/**
	 * Non-null exactly while isJL2Connected reports true.
	 */
	JL2Data jl2Data;

	/**
	 * Expiry register keyed "serialNumber|deviceType". A repeat key replaces the earlier entry, so
	 * each key holds at most one tool.
	 */
	Map<String, SIKTool> lastUpdateSikTools = new HashMap<>();

	/**
	 * Cached "serial|deviceType" favourites. They are loaded at construction and replaced on every
	 * setFavoriteToolsFromDatabase.
	 */
	List<String> favoriteTools = null;
	/**
	 * Key scratch rebuilt by each addOrUpdateTool call before it is used for the expiry register.
	 */
	String sn = "";

	protected Date jl2DisconnectionStarted=null;
	/**
	 * Stamped on every non-null setJL2Data. The one-shot timer in disconnectJL2 measures against
	 * it.
	 */
	protected Date jl2LastUpdate =null;

	boolean isDLModeRunning = false;

	/**
	 * Order matters: the tool lists exist before anything reads them, and the receiver is
	 * registered and the scan timer started before the loadTools event goes out.
	 */
	public SIKToolsManager(Context context_) {

		context = context_;
		tools = new ArrayList<>();

		populateTools();

		// Throws ClassCastException unless the given Context is a MeasurementsViewActivity.
		activity = (MeasurementsViewActivity) context;

		favoriteTools = getFavoriteToolsFromDatabase();

		// Stays registered until unregisterEvents is called.
		LocalBroadcastManager.getInstance(context).registerReceiver(onToolsReceived,
				new IntentFilter("EventGetTools"));

		timerScanDisconnectedTool = new Timer();
		// The same 4000 ms is both the first delay and the period. The Timer's thread hands
		// checkSikToolUpdate to the main thread, where the tool list and map are changed.
		timerScanDisconnectedTool.schedule(new TimerTask() {
			public void run() {
				activity.runOnUiThread(() -> checkSikToolUpdate());
			}
		}, SCAN_DISCONNECTED_TOOL, SCAN_DISCONNECTED_TOOL);

		// Sends a map whose "callback" is "loadTools", under the event name "loadTools", through
		// MeasurementModule.sendEvent.
		WritableMap params = Arguments.createMap();
		params.putString("callback", "loadTools");
		MeasurementModule.sendEvent(MeasurementModule.getReactContext(),
				"loadTools", params);
	}

	public void unregisterEvents(){
		LocalBroadcastManager.getInstance(context).unregisterReceiver(onToolsReceived);
	}

	/**
	 * Call at most once: the field is left null, so a second call would throw
	 * NullPointerException.
	 */
	public void destroyTimerScanDisconnectedTool(){
		timerScanDisconnectedTool.purge();
		timerScanDisconnectedTool.cancel();
		timerScanDisconnectedTool = null;
	}

	/**
	 * Clears only the SIK list. Entries left in lastUpdateSikTools are later dropped by
	 * checkSikToolUpdate without a lost-connection broadcast, because toolInList no longer finds
	 * them.
	 */
	public void removeAllTools() {
		tools.clear();
	}

	/**
	 * Resets JL2 data and fills the three slots with fresh SMAN4, SDP2 and SC placeholders, in the
	 * order that getLegacyToolIndexWithDeviceType expects.
	 */
	public void populateTools(){
		jl2Data = null;
		//Meter un marcador por cada tipo de herramienta legacy
		legacyTools = new ArrayList<>(3);

		Device dummyTool;

		dummyTool = new SMAN4();
		legacyTools.add(dummyTool);

		dummyTool = new SDP2();
		legacyTools.add(dummyTool);

		dummyTool = new SC();
		legacyTools.add(dummyTool);

	}

	/**
	 * Replaces the slot for the device's type. For example, a "SDP2" device goes into slot 1, and
	 * an unknown type (index -1) changes nothing.
	 */
	public void updateLegacyTool(Device tool) {

		Integer index = getLegacyToolIndexWithDeviceType(tool.getDeviceType());
		if (index >= 0){
			legacyTools.set(index, tool);
		}

	}

	/**
	 * Puts a fresh SMAN4 placeholder into the slot of the device's type. An unknown type changes
	 * nothing.
	 */
	public void disconnectLegacyTool(Device tool) {

		Integer index = getLegacyToolIndexWithDeviceType(tool.getDeviceType());
		if (index >= 0){
			legacyTools.set(index, new SMAN4());
		}

	}

	/**
	 * Matching is exact and case-sensitive: "sman" gives -1.
	 */
	public Integer getLegacyToolIndexWithDeviceType(String devideType){

		Integer index = -1;

		if (devideType.equals("SMAN")) {
			index = 0;
		}else if (devideType.equals("SDP2")) {
			index = 1;
		}else if (devideType.equals("SC")) {
			index = 2;
		}

		return index;

	}

	/**
	 * Identity is decided by SIKTool.isEqualToTool, and the already-listed instance is returned,
	 * not the argument. A null argument or no match gives null.
	 */
	public SIKTool toolInList(SIKTool tool) {
		if (tool == null) return null;
		for(SIKTool s : tools) {
			if (s == null) continue;
			if (s.isEqualToTool(tool)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * For a listed tool, data is applied to the listed instance. For a new tool, the argument
	 * becomes the listed instance. Either way the tool is then registered for expiry, and hearted
	 * tools push readings to the activity.
	 */
	public void addOrUpdateTool(SIKTool tool, SIKResponse data) {

		this.tool = toolInList(tool);
		if (this.tool != null) {
			// The listed instance's getReturnSupply is compared with the incoming tool's, and a
			// difference is broadcast as SIKToolLostConnection carrying the listed instance.
			if (this.tool.getReturnSupply() != tool.getReturnSupply()) {
				Intent intent = new Intent("SIKToolLostConnection");
				intent.putExtra("tool", this.tool);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}

			// The key is this tool's even when its data is refused below.
			sn = this.tool.getSerialNumber() + "|" + this.tool.getDeviceType();
			// An InvalidBLEPackageException from updateData is swallowed. The tool is still
			// registered for expiry below and, if hearted with data, still pushed to the activity.
			try {
				if (data != null) {
					this.tool.updateData(data);
				}
				// In OTA mode with no data only the timestamp is refreshed, which keeps
				// checkSikToolUpdate from expiring the tool.
				if (data == null && this.tool.getOTAMode()) {
					this.tool.setTimeLastUpdated(System.currentTimeMillis());
				}
			} catch(InvalidBLEPackageException e) {
			}
		} else {
			tools.add(tool);
			this.tool = tool;
			sn = this.tool.getSerialNumber() + "|" + this.tool.getDeviceType();
			// Favourites are read from the cached field, so they reflect the last load or save
			// rather than the database.
			if (favoriteTools != null && favoriteTools.contains(sn)){
				this.tool.setIsHearted(true);
			}
			// The device-found broadcast goes out only while the tool manager dialog exists;
			// HGGAToolConnection is always sent.
			if (activity.toolManagerDialogFragment != null) {
				Intent intent = new Intent("SIKToolDeviceFound");
				intent.putExtra("tool", this.tool);
				intent.putExtra("response", data);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}

			Intent intent = new Intent("HGGAToolConnection");
			intent.putExtra("serialNumber", this.tool.getSerialNumber());
			intent.putExtra("toolType", this.tool.getDeviceType());
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

			// createSIKtoolWithSerialNumber gives type index 1 only to PIPECLAMP, so the cast
			// relies on that mapping.
			if(this.tool.getIndex() == 1) {
				checkAndSetCalibrationOffset((PIPECLAMP)this.tool);
			}
		}

		// Registra la herramienta para limpiarla si deja de actualizarse
		lastUpdateSikTools.put(sn.toString(), this.tool);

		// Readings are pushed only for hearted tools that brought data and are not in OTA mode.
		// The selection dialog is refreshed for any hearted tool, even without data.
		if (this.tool.getIsHearted()){
			if (data != null && !this.tool.getOTAMode()) {
				activity.updateMeasurementsFromTool(this.tool, null);
			}
			if (activity.toolSelectionDialogFragment != null){
				((MeasurementsViewActivity)context).toolSelectionDialogFragment.updateConnectedTools();
			}
		}

	}

	/**
	 * A new tool is listed and hearted without touching favourites. In every case the argument
	 * itself, not the listed instance, is passed to the activity. Tools added here never enter
	 * lastUpdateSikTools, so the expiry scan never drops them.
	 */
	public void addOrUpdateTool(SIKTool tool) {

		if (toolInList(tool) != null){

		}else{
			tool.setIsHearted(true);
			tools.add(tool);
		}
		activity.updateMeasurementsFromTool(tool, null);
		if (activity.toolSelectionDialogFragment != null){
			activity.toolSelectionDialogFragment.updateConnectedTools();
		}

	}

	/**
	 * Same as the single-argument overload, but LLI is forwarded to updateMeasurementsFromTool and
	 * a null tool is ignored.
	 */
	public void addOrUpdateToolLLI(SIKTool tool, String LLI) {

		if (tool == null){
			return;
		}

		if (toolInList(tool) != null){

		}else{
			tool.setIsHearted(true);
			tools.add(tool);
		}
		activity.updateMeasurementsFromTool(tool, LLI);
		if (activity.toolSelectionDialogFragment != null){
			activity.toolSelectionDialogFragment.updateConnectedTools();
		}

	}

	/**
	 * Toggles the favourite, reading the database rather than the cache, and saves the result,
	 * which also replaces the cache. The empty-list branch ends the same way as the not-contained
	 * branch. For example, with favourites ["7|BF"], toggling serial 7, type BF removes it and
	 * unhearts the tool.
	 */
	public void heartUnheartToolProcess(SIKTool tool){

		List<String> favoriteTools = getFavoriteToolsFromDatabase();
		String stringToAdd = tool.getSerialNumber() + "|" + tool.getDeviceType();

		if (favoriteTools.size() == 0){
			favoriteTools.add(stringToAdd);
			tool.setIsHearted(true);
		}else if (favoriteTools.contains(stringToAdd)) {
			favoriteTools.remove(stringToAdd);
			tool.setIsHearted(false);
		}else{
			favoriteTools.add(stringToAdd);
			tool.setIsHearted(true);
		}

		setFavoriteToolsFromDatabase(favoriteTools);
	}

	/**
	 * Parameter 2 holds a comma-separated list. For example, "1|BF,2|BG" gives ["1|BF", "2|BG"],
	 * and a missing or empty value gives an empty list.
	 */
	public List<String> getFavoriteToolsFromDatabase(){

		List<String> tools = new ArrayList<String>();

		ParameterData pd = new ParameterData(context);
		new Parameter();
		Parameter p = pd.getParameter(2);

		if (p != null && p.getValue() != null && p.getValue().length() > 0){

			String[] toolsString = p.getValue().split(",");

				for (String s : toolsString)
				tools.add(s);

		}

		return tools;

	}

	/**
	 * Joins with commas and cuts the trailing one, so ["1|BF", "2|BG"] is stored as "1|BF,2|BG"
	 * and an empty list as "". Parameter 2 is created as "favorites_tools" when absent.
	 */
	public void setFavoriteToolsFromDatabase(List<String> tools){

		String toolsString = "";

		if (tools.size() > 0){
			for (String s : tools){
				toolsString = toolsString + s + ",";
			}

			//Obtiene la posicion del ultimo caracter
			int endPosition = toolsString.length();
			toolsString = toolsString.substring(0, endPosition - 1);

		}

		ParameterData pd = new ParameterData(context);
		Parameter p;
		Parameter parameter = pd.getParameter(2);
		if (parameter != null){
			p = parameter;
		}else{
			p = new Parameter(2, "favorites_tools", "");
		}

		p.setValue(toolsString);
		pd.save(p);

		pd.close();

		// The cache now refers to the caller's list object.
		favoriteTools = tools;

	}

	/**
	 * Parameter 4 holds a JSON object mapping "serial|deviceType" to a number. For example,
	 * {"9|BF":0.5} gives 0.5f under "9|BF". On a JSONException, keys already read stay in the
	 * returned map.
	 */
	public HashMap<String, Float> getCalibrationOffsetsFromDatabase() {
		ParameterData pd = new ParameterData(context);
		Parameter p = pd.getParameter(4);
		HashMap<String, Float> map = new HashMap<>();
		if (p != null && !p.getValue().isEmpty()) {
			try {
				JSONObject json = new JSONObject(p.getValue());
				Iterator<String> keysIterator = json.keys();
				while (keysIterator.hasNext()) {
					String key = keysIterator.next();
					map.put(key, ((Double)json.getDouble(key)).floatValue());
				}
			}
			catch(JSONException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}
		return map;
	}

	/**
	 * The whole map is written back, replacing the stored one. A null or empty map stores "".
	 * Parameter 4 is created as "calibration_offsets" when absent.
	 */
	public void setCalibrationOffsetsToDatabase(HashMap<String, Float> map) {
		String pipeClampOffsetsMapString = "";
		if (map != null) {
			if (map.size() > 0) {
				JSONObject json = new JSONObject(map);
				pipeClampOffsetsMapString = json.toString();
			}
		}
		ParameterData pd = new ParameterData(context);
		Parameter p = pd.getParameter(4);
		if (p == null) {
			p = new Parameter();
			p.setId(4);
			p.setName("calibration_offsets");
		}
		p.setValue(pipeClampOffsetsMapString);
		pd.save(p);
	}

	public Integer getIndexFromTool(SIKTool tool){
		return tool.getIndex();
	}

	public static Integer getIndexFromToolStaticFunction(SIKTool tool){
		return tool.getIndex();
	}

	public static Integer getIndexFromLegacyToolStaticFunction(Device legacyTool, String serialNumber){
		return indexLegacyToolLogic(legacyTool, serialNumber);
	}

	public Integer getIndexFromLegacyTool(Device legacyTool, String serialNumber){
		return indexLegacyToolLogic(legacyTool,serialNumber);
	}

	/**
	 * Maps a legacy device to a measurement type index. "SMAN" gives 0, or 2 if the serial
	 * contains "p", else 1 if it contains "t", with "p" checked first, so "xpt" gives 2. "SDP2"
	 * gives 3, "SC" gives 4, and anything else gives -1.
	 */
	public static Integer indexLegacyToolLogic(Device legacyTool, String serialNumber){

		Integer index = -1;

		String deviceType = legacyTool.getDeviceType();

		if (deviceType.equals("SMAN")) {
			index = 0;

			if (serialNumber.contains("p")){
				index = 2;
			} else if (serialNumber.contains("t")){
				index = 1;
			}
		} else if (deviceType.equals("SDP2")) {
			index = 3;
		} else if (deviceType.equals("SC")) {
			index = 4;
		}

		return index;

	}

	/**
	 * Converts a measurement type index to a slot, returning the device only if its time channel
	 * is set. Indexes 5 and 7 always give null. With isNegative false, 0–2 map to slot 0, 3 to
	 * slot 1, 4 to slot 2 and anything else to slot 0; so 3 picks the SDP2 slot. With isNegative
	 * true the index is used as the slot directly, so it must be 0–2.
	 */
	public Device getLegacyToolWithIndex(Integer index, Boolean isNegative){

		if (index == 7 || index == 5){
			return null;
		}

		int indexDefinitive = index;

		if(!isNegative){

			switch (index){
				case 0:
					indexDefinitive = 0; //DDB
					break;
				case 1:
					indexDefinitive = 0; //TDB
					break;
				case 2:
					indexDefinitive = 0; //TP
					break;
				case 3:
					indexDefinitive = 1; //ODDB
					break;
				case 4:
					indexDefinitive = 2; //ETC
					break;
				default:
					indexDefinitive = 0;
			}

		}

		Device legacyTool = legacyTools.get(indexDefinitive);

		//Si no ha sido inicializado regresara null
		if (legacyTool.getTimeChannel() != null){
			return legacyTool;
		}

		return null;

	}

	/**
	 * Positional lookup into the SIK list. Indexes at or past the size give null, but a negative
	 * index reaches tools.get and throws.
	 */
	public SIKTool getToolWithIndex(Integer index){
		if (index <=  tools.size() - 1 && tools.size() != 0){
			return tools.get(index);
		}
		return null;
	}

	/**
	 * Returns the first match in list order. Indexes 0 and 8 need only a hearted tool of that
	 * type. Index 4 accepts type 4 or 0 with no heart or flag check, so a listed type-0 tool ahead
	 * of the vacuum wins. Any other index needs a hearted tool of that type whose getReturnSupply
	 * equals isNegative.
	 */
	public SIKTool getToolWithTypeIndex(Integer index, Boolean isNegative) {
		for(SIKTool t : tools) {
			if (index == 0 && t.getIndex() == index && t.getIsHearted()){ //DDB
				return t;
			}else if (index == 8 && t.getIndex() == index && t.getIsHearted()){ //CLAMPMETER
				return t;
			} else if (index == 4 && (t.getIndex() == index || t.getIndex() == 0)) {
				return t;
			} else if (t.getIndex() == index && t.getReturnSupply() == isNegative && t.getIsHearted()) {
				return t;
			}
		}
		return null;
	}

	public Integer getConnectedToolsCount(){
		return tools.size();
	}

	/**
	 * Each SIK tool is added by at most one branch, the first that matches, and a legacy device
	 * may follow. For example, name "slp", index -1, isNegative false: a type-2 tool whose flag is
	 * false and any SIKSMAN are added. Index -1 then maps to legacy slot 0, so a connected SMAN is
	 * added too.
	 */
	public List<Tool> getConnectedToolsWithIndex(MeasurementValue mv, Boolean isNegative){

		Integer index = mv.toolIndex;
		String param = mv.name;
		List<Tool> arraySearched = new ArrayList<>(1);

		for(SIKTool t : tools) {
			// An "oddb" measurement accepts type 3 or 0 tools whatever the index.
			if (param.equals("oddb") && (t.getIndex() == 3 || t.getIndex() == 0)){//CHECA TODAS LAS CANALIZACIONES PORQUE ODDB PUEDE IR EN CUALQUIERA

				arraySearched.add(t);

			}else if (((index == 0 || index == 5) && param.equals("weightScale") && t.getIndex() == 5)){

				arraySearched.add(t);

			}else if (((index == 0 || index == 5))&&(t.getIndex() == index)) {
				if (!param.equals("weightScale")) {
					arraySearched.add(t);
				}
			} else if (t.getIndex() == index && t.getReturnSupply() == isNegative && !(t instanceof SIKSMAN)) {
				arraySearched.add(t);
			} else if ((index == 1 || index == 2) && t instanceof SIKSMAN) {
				arraySearched.add(t);
			} else if (((index == 0 || index == -1)) && (param.equals("slp") || param.equals("llp"))
					&& (t.getIndex() == 2 && t.getReturnSupply() == isNegative
					|| t instanceof SIKSMAN)) { //LOW_PRESSURE
				arraySearched.add(t);
			} else if (((index == 0 || index == -1)) && (param.equals("slt") || param.equals("llt"))
					&& (t.getIndex() == 1 && t.getReturnSupply() == isNegative
					|| t instanceof SIKSMAN)){ //LOW_TEMPERATURE
				arraySearched.add(t);
			} else if (param.equals("microns") && (t.getIndex() == 0 || t.getIndex() == 4 || index == -1)) { //MICRONS/Gauge
				arraySearched.add(t);
			} else if ((index == -1) && (param.equals("rdb") || param.equals("sdb")) && t.getIndex() == 3 && t.getReturnSupply() == isNegative) {
				arraySearched.add(t);
			} else if ((index == -1) && (param.equals("p1") || param.equals("p2")) && t.getIndex() == 7 && t.getReturnSupply() == isNegative) {
				arraySearched.add(t);
			} else if ((index == -1 || t.getIndex() == 8) && param.equals("electrical")) {
				arraySearched.add(t);
			}
		}

		// p1/p2 at index -1, every weightScale, and combustion at index 9 return without a legacy
		// device. microns at 4 and electrical at 8 are remapped to legacy type indexes 0 and 4,
		// which are slots 0 and 2.
		if (index == -1 && (param.equals("p1") || param.equals("p2"))){

			return arraySearched;

		}else if (param.equals("weightScale")){

			return arraySearched;

		}else if (param.equals("microns") && index == 4){

			index = 0;//Para microns se busca también la herramienta legacy de índice 0

		}else if (param.equals("electrical") && index == 8){

			index = 4;//Para electrical se busca también la herramienta legacy de índice 4

		}else if (param.equals("combustion") && index == 9){

			return arraySearched;//No se hace la busqueda en legacy

		}

		// Without this remap, index 3 would select slot 1 in getLegacyToolWithIndex.
		if (param.equals("oddb") && index == 3){
			//Para ODDB se busca la herramienta legacy de índice 0
			index = 0;
		}

		// isNegative is false here, so the index goes through the type-to-slot switch and 5 or 7
		// yield null.
		Device legacyTool = getLegacyToolWithIndex(index, false);
		if (legacyTool != null){
			arraySearched.add(legacyTool);
		}

		return arraySearched;

	}

	/**
	 * Takes every SIK tool except MANOMETER, SCALE and FLAMEWALKER, then adds each connected
	 * legacy device: type indexes 0, 3 and 4 are slots 0, 1 and 2.
	 */
	public List<Tool> getConnectedTrendingTools() {

		List<Tool> arraySearched = new ArrayList<>(1);

		for(SIKTool t : tools) {

			if (t instanceof MANOMETER){//No es trending

			}else if (t instanceof SCALE){//No es trending

			}else if (t instanceof FLAMEWALKER){//No es trending

			}else{

				arraySearched.add(t);

			}

		}

		Device legacyTool = getLegacyToolWithIndex(0, false);
		if (legacyTool != null){
			arraySearched.add(legacyTool);
		}

		Device legacyTool2 = getLegacyToolWithIndex(3, false);
		if (legacyTool2 != null){
			arraySearched.add(legacyTool2);
		}

		Device legacyTool3 = getLegacyToolWithIndex(4, false);
		if (legacyTool3 != null){
			arraySearched.add(legacyTool3);
		}

		return arraySearched;

	}

	/**
	 * Takes same-type tools and every SIKSMAN. For index 0 it also takes type 1 for "tdb" and type
	 * 2 for "tp", then adds the legacy device for the index.
	 */
	public List<Tool> getTightnessTools(MeasurementValue mv) {
		Integer index = mv.toolIndex;
		String param = mv.getName();
		List<Tool> arraySearched = new ArrayList<>(1);

		for (SIKTool t : tools) {
			if (t.getIndex() == index) {
				arraySearched.add(t);
			} else if (t instanceof SIKSMAN){
				arraySearched.add(t);
			} else if (index == 0 && param.equals("tdb") && t.getIndex() == 1) {
				arraySearched.add(t);
			} else if (index == 0 && param.equals("tp") && t.getIndex() == 2) {
				arraySearched.add(t);
			}
		}
		Device legacyTool = getLegacyToolWithIndex(index, false);
		if (legacyTool != null){
			arraySearched.add(legacyTool);
		}
		return arraySearched;
	}

	/**
	 * Rebuilds tool objects from the stored favourites and keeps those not currently listed,
	 * filtered by type index unless index is -1. Each entry must have the "serial|code" form, or
	 * subStrs[1] throws.
	 */
	public List<SIKTool> getDisconnectedHeartedToolsWithIndex(Integer index){

		List<SIKTool> tools = new ArrayList<SIKTool>(1);

		List<String> favs = getFavoriteToolsFromDatabase();

		if (favs.size() == 0){
			return tools;
		}else{
			for(String s : favs){

				String[] subStrs = s.split("\\|");

				SIKTool t = createSIKtoolWithSerialNumber(subStrs[0], subStrs[1]);
				if (toolInList(t) != null){

				}else{

					if (index == -1){
						tools.add(t);
					}else{
						if (t.getIndex() == index){
							tools.add(t);
						}
					}
				}
			}
		}

		return tools;

	}

	/**
	 * Maps a device code to its class and type index. For example, "BG" gives PRESSURE with index
	 * 2. SIKSMAN, VACUUM, CLAMPMETER and FLAMEWALKER get "serial|code" as their serial, the other
	 * classes the bare serial. Type index 6 is never produced, and an unknown code gives null.
	 */
	public static SIKTool createSIKtoolWithSerialNumber(String sn, String devType){

		SIKTool tool = null;

		if (
				devType.equals("BR") ||
				devType.equals("BQ") ||
				devType.equals("BT") ||
				devType.equals("BS") ||
				devType.equals("CO") ||
				devType.equals("CP")) {

			String toolSN = sn + "|" + devType;

			tool = new SIKSMAN(toolSN, 0);

		} else if (devType.equals("BF")) {

			tool = new PIPECLAMP(sn, 1);

		} else if (devType.equals("BG")) {

			tool = new PRESSURE(sn, 2);

		} else if (devType.equals("BH")) {

			tool = new PSYCHROMETER(sn, 3);

		} else if (devType.equals("BV") ||
				devType.equals("BU")) {

			String toolSN = sn + "|" + devType;

			tool = new VACUUM(toolSN, 4);

		} else if (devType.equals("BO") ||
				devType.equals("CK")||
				devType.equals("CL")) {

			tool = new SCALE(sn, 5);

		} else if (devType.equals("BX")) {

			tool = new MANOMETER(sn, 7);

		} else if (devType.equals("CA") || devType.equals("CB")) {

			String toolSN = sn + "|" + devType;

			tool = new CLAMPMETER(toolSN, 8);


		} else if (devType.equals("BK") ||
				devType.equals("BI")) {

			String toolSN = sn + "|" + devType;

			tool = new FLAMEWALKER(toolSN, 9);

		}

		return tool;

	}

	/**
	 * Same six codes as the SIKSMAN branch of createSIKtoolWithSerialNumber. A new list is built
	 * on each call.
	 */
	public static List<String> getSMANTypes() {

		List<String> smans = new ArrayList<>();

		smans.add("BR");
		smans.add("BQ");
		smans.add("BT");
		smans.add("BS");
		smans.add("CO");
		smans.add("CP");

		return smans;

	}

	public Integer getLegacyToolsCount(){
		return legacyTools.size();
	}

	/**
	 * Counts slots whose device has a time channel; placeholders don't count, and a null list
	 * gives 0.
	 */
	public Integer getConnectedLegacyToolsCount() {
		Integer count = 0;
		if (legacyTools == null) {
			return count;
		}
		for (Device d : legacyTools) {
			if (d != null && d.getTimeChannel() != null) {
				count++;
			}

		}
		return count;
	}

	public Integer getHeartedToolsCount() {
		Integer count = 0;
		for (SIKTool t : tools) {
			if (t.getIsHearted()){
				count++;
			}
		}
		return count;
	}

	/**
	 * A null argument is ignored and leaves both the data and the timestamp as they were.
	 */
	public void setJL2Data(JL2Data jl2Data) {
		if(jl2Data != null) {
			this.jl2Data = jl2Data;
			jl2LastUpdate = new Date();
		}
	}

		/**
		 * Clears the data at once, then checks once after 30 s on the Timer's own thread. If the
		 * last update is older than 30 s, disconnections are broadcast. For example, last update
		 * at t and disconnect at t+5 s: the check at t+35 s finds 35 s and fires. An update at
		 * t+10 s leaves 25 s and nothing fires.
		 */
		public void disconnectJL2() {

			jl2DisconnectionStarted = new Date();

			final Timer timerScanDisconnectedJL2 = new Timer();
			timerScanDisconnectedJL2.schedule(new TimerTask() {
				public void run() {
					if(jl2LastUpdate != null) {
						Date currentTime = new Date();
						long timeSinceLastUpdate = currentTime.getTime() - jl2LastUpdate.getTime();
						if (timeSinceLastUpdate > TIMEOUT_FOR_TOOL) {
							setJL2DataEmpty();
						}
					}
					// The timer cancels itself after its single run.
					timerScanDisconnectedJL2.purge();
					timerScanDisconnectedJL2.cancel();
				}
			}, TIMEOUT_FOR_TOOL);

			jl2Data = null;
	}

	/**
	 * Broadcasts HGEventLegacyToolDisconnected for each slot whose device has a non-empty serial
	 * number. The slots keep their devices.
	 */
	public void setJL2DataEmpty() {
		for(int i = 0; i < legacyTools.size(); i++) {
			Device tool = legacyTools.get(i);
			if (tool != null && !tool.getSerialNumber().equals("")) {
				Intent intent = new Intent("HGEventLegacyToolDisconnected");
				intent.putExtra("device", tool);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
		jl2Data = null;
	}

	public Boolean isJL2Connected() {
		if(jl2Data == null) {
			return false;
		} else {
			return true;
		}
	}

	//BEGIN ELIMINAR HERRAMIENTAS SIK EXPIRADAS
	public void checkSikToolUpdate() {
			// The iterator's remove is used because the map is changed while it is walked. The
			// scan runs on the main thread through the timer. A tool last updated 31,000 ms ago is
			// removed, while one at exactly 30,000 ms stays.
			for (Iterator<Map.Entry<String, SIKTool>> it = lastUpdateSikTools.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, SIKTool> e = it.next();
				SIKTool t =  e.getValue();
				long timeLastUpdate = t.getTimeLastUpdated();
				long currentTime = System.currentTimeMillis();

				// Se elimina la herramienta si la ultima actualizacion fue hace mas de 30 seg
				if (currentTime - timeLastUpdate > TIMEOUT_FOR_TOOL) {
					// The entry leaves the map either way; the lost connection is announced only
					// for a listed tool.
					SIKTool tool = toolInList(t);
					it.remove();
					if (tool != null) {
						tools.remove(tool);
						Intent intent = new Intent("SIKToolLostConnection");
						intent.putExtra("tool", tool);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				}
			}
	}
	//END ELIMINAR HERRAMIENTAS SIK EXPIRADAS

	public void checkAndSetCalibrationOffset(PIPECLAMP tool) {
		// Offsets are reloaded from the database on every call. The key uses Locale.US formatting,
		// and a missing key leaves the tool's offset unchanged.
		HashMap<String, Float> pipeClampOffsetsMap = getCalibrationOffsetsFromDatabase();
		String key = String.format(Locale.US, "%s|%s", tool.getSerialNumber(), tool.getDeviceType());
		if (pipeClampOffsetsMap.containsKey(key)) {
			tool.setCalibrationOffset(pipeClampOffsetsMap.get(key));
		}
	}

	/**
	 * Every branch stores the offset, so it is inserted or overwritten and the whole map
	 * rewritten. For example, {"1|BF":0.2} with (0.5, "2", "BF") becomes {"1|BF":0.2, "2|BF":0.5}.
	 */
	public void setCalibrationOffset(float offset, String serialNumber, String deviceType) {
		HashMap<String, Float> pipeClampOffsetsMap = getCalibrationOffsetsFromDatabase();
		String key = String.format(Locale.US, "%s|%s", serialNumber, deviceType);
		if (pipeClampOffsetsMap.isEmpty()) {
			pipeClampOffsetsMap.put(key, offset);
		}
		else {
			if (pipeClampOffsetsMap.containsKey(key)) {
				pipeClampOffsetsMap.put(key, offset);
			}
			else {
				pipeClampOffsetsMap.put(key, offset);
			}
		}
		setCalibrationOffsetsToDatabase(pipeClampOffsetsMap);
	}

	public boolean hasConnectedManifold(){
		//Hay manifold si algun SIKSMAN favorito o un SMAN legacy esta conectado
		for (SIKTool t : tools){
			if (t instanceof SIKSMAN){
				if (t.getIsHearted()){
					return true;
				}
			}
		}

		// Type index 0 maps to slot 0, which is null while it holds a placeholder.
		if (getLegacyToolWithIndex(0, false) != null){
			return true;
		}

		return false;

	}

	/**
	 * Expects a "tools" extra holding a JSON array of objects with tool_type, tool_sn and
	 * offset_value. Only "BF" types, matched case-insensitively, are saved, but under the type as
	 * received, so "bf" gives a different key from "BF". Any JSONException stops the rest of the
	 * array, including a missing offset_value on a non-BF entry, since it is read before the type
	 * check. Offsets saved before the error stay saved.
	 */
	private BroadcastReceiver onToolsReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			try {
				JSONArray response = new JSONArray(bundle.getString("tools"));
				for(int i = 0; i < response.length(); i++) {
					JSONObject tool = response.getJSONObject(i);
					String toolType = tool.getString("tool_type");
					String toolSN = tool.getString("tool_sn");
					Double offset = tool.getDouble("offset_value");
					if (toolType.equalsIgnoreCase("BF")) {
						setCalibrationOffset(offset.floatValue(), toolSN, toolType);
					}
				}
			} catch(JSONException e) {
				Log.e(LOG_TAG, e.getMessage());
			}

		}
	};

	/**
	 * Returns a fixed model name for each device code; unknown codes give "".
	 */
	public static String getSikToolNameByCode(String code) {
		String name = "";
		switch (code) {
			case "BR":
				name = "SM380V";
				break;
			case "CO":
				name = "SM382V";
				break;
			case "BV":
			case "BU":
				name = "MG44";
				break;
			case "BQ":
				name = "SMAN380";
				break;
			case "BT":
				name = "SM480V";
				break;
			case "CP":
				name = "SM482V";
				break;
			case "BS":
				name = "SMAN480";
				break;
			case "BF":
				name = "JL3PC/LC";
				break;
			case "BG":
				name = "JL3PR";
				break;
			case "BH":
				name = "JL3RH";
				break;
			case "BO":
				name = "SRS3";
				break;
			case "CK":
				name = "SR47";
				break;
			case "CL":
				name = "SR47EC";
				break;
			case "BX":
				name = "JL3MN";
				break;
			case "CA":
				name = "SC480";
				break;
			case "CB":
				name = "SC680";
				break;
			case "BI":
				name = "CAT45";
				break;
			case "BK":
				name = "CAT85";
				break;
		}
		return name;

	}

	/**
	 * For "SMAN" the last serial character K, L or Y picks a model name. Any other serial or
	 * device type returns the device type itself.
	 */
	public static String getLegacyToolNameByTool(Device device){
		String result = device.getDeviceType();
		if ("SMAN".equals(device.getDeviceType())) {
			if (device.getSerialNumber().endsWith("K")) {
				result = "SMAN440";
			}else if (device.getSerialNumber().endsWith("L")){
				result = "SMAN460";
			}else if (device.getSerialNumber().endsWith("Y")){
				result = "SMAN362";
			}
		} else if ("SDP2".equals(device.getDeviceType())) {
			result = "SDP2";
		}
		return result;
	}

	/**
	 * "SMAN" serials ending in K or L and every "SDP2" and "SC" device take a string resource. A
	 * "SMAN" ending in Y gives "". Any other case returns the device type.
	 */
	public static String getLegacyToolDescription(Device device, Context context){
		String result = device.getDeviceType();
		if ("SMAN".equals(device.getDeviceType())) {
			if (device.getSerialNumber().endsWith("K")) {
				result = context.getResources().getString(R.string.description_SMAN440);
			}else if (device.getSerialNumber().endsWith("L")){
				result = context.getResources().getString(R.string.description_SMAN460);
			}else if (device.getSerialNumber().endsWith("Y")){
				result = "";
			}
		} else if ("SDP2".equals(device.getDeviceType())) {
			result = context.getResources().getString(R.string.description_SDP2);
		} else if ("SC".equals(device.getDeviceType())) {
			result = context.getResources().getString(R.string.description_SC460_660);
		}
		return result;
	}

	/**
	 * Shared codes resolve to the same resource. Codes with no case, such as "BQ" and "BS", give
	 * "".
	 */
	public static String getSikToolDescriptionByCode(String code, Context context) {
		String name = "";
		switch (code) {
			case "BR":
			case "CO":
				name = context.getResources().getString(R.string.description_SMAN380V);
				break;
			case "BU":
				name = context.getResources().getString(R.string.description_JL3VG);
				break;
			case "BV":
				name = context.getResources().getString(R.string.description_MG44);
				break;

			case "BT":
			case "CP":
				name = context.getResources().getString(R.string.description_SMAN480V);
				break;
			case "BF":
				name = context.getResources().getString(R.string.description_JL3PC);
				break;
			case "BG":
				name = context.getResources().getString(R.string.description_JL3PR);
				break;
			case "BH":
				name = context.getResources().getString(R.string.description_JL3RH);
				break;
			case "BO":
			case "CK":
			case "CL":
				name = context.getResources().getString(R.string.description_SRS3_SR47);
				break;
			case "BX":
				name = context.getResources().getString(R.string.description_JL3MN);
				break;
			case "CA":
				name = context.getResources().getString(R.string.description_SC480);
				break;
			case "CB":
				name = context.getResources().getString(R.string.description_SC680);
				break;
			case "BI":
			case "BK":
				name = context.getResources().getString(R.string.tool_description_flamewalker);
				break;


		}
		return name;

	}

	public JL2Data getJL2Data() {
		return jl2Data;
	}

	public void setDLModeRunning(boolean dlModeRunning){
		isDLModeRunning = dlModeRunning;
	}
}
