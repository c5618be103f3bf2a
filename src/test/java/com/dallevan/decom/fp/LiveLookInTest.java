/*
 * Robolectric tests that drive the measurements screen through the React bridge. The test plays
 * the JS side by calling NativeMeasurementsModule methods with bridge.call, and reads what native
 * sent back from the bridge's recorded events. Each test starts MainActivity in startProgram to
 * get the bridge, then opens MeasurementsViewActivity from the intent that showMeasurements
 * starts. The main looper is idled after each call so that posted work and emitted events exist
 * before an assertion runs. The sender test steps the mock dongle's AsyncTasks one at a time,
 * while the receiver tests feed liveLookData and read the side tab's cells or the combustion
 * fragment.
 */
package com.dallevan.decom.fp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dallevan.decom.fp.Combustion.CombustionFragment;
import com.dallevan.decom.fp.widgets.fab.FabOption;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSBridge;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Live look-in: the screen that shares its readings with a remote viewer through the JS, and the
 * receiver mode that shows another device's readings sent by the JS.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveLookInTest {
    /**
     * The closing brace is left off on purpose. The sender test appends "}", and the receiver
     * tests drop the leading brace with substring(1) so they can put "type" first. unitsConversion
     * is a JSON string nested inside JSON, which is why its quotes are escaped twice.
     */
    private static final String ARGS = "{\"unitsConversion\":\"{\\\"length\\\":\\\"ft\\\",\\\"capacity\\\":\\\"BTU\\\",\\\"temperature\\\":\\\"F\\\","
            + "\\\"pressure\\\":\\\"PSIG\\\",\\\"weight\\\":\\\"lb\\\"}\",\"altitude\":0";
    // the default layout that a sender sends
    private static final String LAYOUT = "manometer,capacity,measurements_air,measurements_refrigerant,diagnostics_air,diagnostics_refrigerant,outdoor_dry_bulb";
    // payloads as a sender's screen sends them (updateLiveLookInValues, updateLiveLookInTool)
    private static final String SDP2 = "{\"rwb\":62.0,\"rdb\":75.0,\"sdb\":55.0,\"swb\":52.0,\"rrh\":48.0,\"rdp\":54.5,\"rEnthalpy\":28.0,\"srh\":85.0,"
            + "\"sdp\":50.8,\"sEnthalpy\":21.5,\"serialNumber\":\"2\",\"firmwareVersion\":\"\",\"hardwareVersion\":\"\",\"calibrationDate\":\"\","
            + "\"referenceData\":\"\",\"rssi\":100,\"batteryLevel\":100}";
    /**
     * The receiver test expects the ash cell to read 8.2 after this payload, though ash here is
     * 0.0, so that cell is not copied from this field as is.
     */
    private static final String SMAN = "{\"slp\":118.0,\"llp\":335.0,\"slt\":48.0,\"llt\":95.0,\"rti\":2,\"odb\":85.0,\"asc\":0.0,\"ash\":0.0,"
            + "\"vacuum\":500.0,\"idb\":62.0,\"idwbBattery\":3,\"oddbBattery\":3,\"serialNumber\":\"15110799AJA4\",\"firmwareVersion\":\"\","
            + "\"hardwareVersion\":\"\",\"calibrationDate\":\"\",\"referenceData\":\"\",\"targetSH\":0.0,\"vsat\":0.0,\"lsat\":0.0,"
            + "\"leakRate\":12.0,\"rssi\":100,\"batteryLevel\":100}";
    /**
     * Used twice: whole, as the tool description in liveLookInChangeTool, and with temp changed
     * from 45.5 to 46.0 as a later reading, which shows the linked cell follows the clamp.
     */
    private static final String CLAMP = "{\"temp\":45.5,\"apo\":false,\"productCode\":\"BF\",\"calibrationDate\":\"20171212\",\"calibrationOffset\":\"0.0\","
            + "\"serialNumber\":\"123456\",\"returnSupply\":\"true\",\"batteryLevel\":4,\"rssi\":0.0,\"firmwareVersion\":1.0}";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Every helper idles this looper after acting, because the screen and the module post their
     * work to the main thread.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * Set in startProgram. Its getEvents list holds every event native emitted to JS, in order,
     * for the whole test.
     */
    private JSBridge bridge;
    /**
     * Stays null until show runs. closeScreen tears down whatever screen it holds.
     */
    private ActivityController<MeasurementsViewActivity> controller;

    /** Starts the program on a phone used by touch (so no view holds the focus that keys go to). */
    @Before
    public void startProgram() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Granted before MainActivity starts, so the program's Bluetooth and location permission
        // checks pass.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The bridge is read only after MainActivity is set up; the chain reaches it through the
        // application's current React context.
        bridge = ((ReactApplication) application).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge();
    }

    @After
    public void closeScreen() {
        // Pausing, stopping and destroying runs the screen's teardown, and the idle after it
        // flushes whatever that teardown posts.
        if (controller != null) controller.pause().stop().destroy();
        looper.idle();
    }

    /**
     * Each argument becomes one string element of the JSON array given to showMeasurements. The
     * screen is built from the intent that call started. For example, show(ARGS + "}") passes
     * ["{...}"], while a receiver passes [config, "diagnostics"].
     */
    private MeasurementsViewActivity show(String... args) throws Exception {
        JSONArray list = new JSONArray();
        for (String arg : args) list.put(arg);
        js("showMeasurements", list);
        Intent started = shadowOf(application).getNextStartedActivity();
        controller = Robolectric.buildActivity(MeasurementsViewActivity.class, started).setup();
        looper.idle();
        return controller.get();
    }

    /** The JS calls a module method with these arguments. */
    private void js(String method, Object... args) throws Exception {
        JSONArray list = new JSONArray();
        for (Object arg : args) list.put(arg);
        bridge.call("NativeMeasurementsModule", method, list);
        looper.idle();
    }

    /**
     * Builds the liveLookData call as a receiver gets it. measurements stays a JSON string, tool
     * is wrapped as {"value": tool}, and containers names the container index as text, such as
     * "2".
     */
    private void sendDiagnostics(String measurements, String tool, String containers) throws Exception {
        js("liveLookData", new JSONObject().put("reportName", "diagnostics").put("measurements", measurements)
                .put("tool", new JSONObject().put("value", tool)).put("containers", containers));
    }

    /**
     * Keeps the last event with that name, so a later emit replaces an earlier one. It returns
     * null when none was sent, which the polling loops below use as "not yet".
     */
    private ReadableMap lastEvent(String name) {
        ReadableMap last = null;
        for (JSBridge.Event event : bridge.getEvents()) {
            if (event.name.equals(name)) last = (ReadableMap) event.data;
        }
        return last;
    }

    /**
     * Lists names in emission order with duplicates, so indexOf gives each name's first emission.
     */
    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (JSBridge.Event event : bridge.getEvents()) names.add(event.name);
        return names;
    }

    /**
     * Indexes the side tab's containers by position, then looks the measurement up by name.
     * container must exist in the current layout.
     */
    private static MeasurementValue cell(MeasurementsViewActivity screen, int container, String name) {
        return screen.getMeasurementsSideTab().getValues().get(container).getValues().get(name);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The phone's back key, as the window hands it to the screen. */
    private static void pressBackKey(MeasurementsViewActivity screen) {
        // The press is sent as a down then an up, as a key reaches the screen. The idle lets any
        // dialog it opens exist before the caller reads it.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void senderSharesChangedReadingsAndClosesThroughTheBackConfirmation() throws Exception {
        // the mock dongle's commands run as AsyncTasks: here one at a time, when the test says
        PausedExecutorService dongleTasks = new PausedExecutorService();
        // Every AsyncTask now queues on dongleTasks and runs only when runNext is called, so
        // readings arrive one task at a time.
        ShadowPausedAsyncTask.overrideExecutor(dongleTasks);
        // The mock is enabled before the screen opens, and no "type" is given, so the screen opens
        // as a sender.
        js("setMockDongleEnabled", true);
        MeasurementsViewActivity screen = show(ARGS + "}");

        // the FAB's "Live look-in" asks the JS for a session on the TEET report
        screen.findViewById(R.id.efab_button).performClick();
        ViewGroup fabLayout = screen.findViewById(R.id.efab_layout);
        TextView option = null;
        // Keeps the last FabOption whose label reads "Live look-in". If none matches, option stays
        // null and the visibility check below fails.
        for (int i = 0; i < fabLayout.getChildCount(); i++) {
            View view = fabLayout.getChildAt(i);
            if (view instanceof FabOption && ((FabOption) view).getLabel().getText().toString().equals("Live look-in")) {
                option = ((FabOption) view).getLabel();
            }
        }
        assertEquals(View.VISIBLE, option.getVisibility());
        option.performClick();
        looper.idle();
        // Tapping the option only asks the JS; the screen changes below come after the JS answers
        // "success".
        assertEquals("diagnostics", lastEvent("onLiveLookInTap").getString("reportName"));

        // the JS started it: the title shows, the option turns into Stop, the layout goes out
        js("liveMeasurementsMessages", "success");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.live_look_in_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.measurements_header_title).getVisibility());
        assertEquals("Stop", option.getText().toString());
        // the layout timer runs at once, on its own thread
        for (int wait = 0; wait < 50 && lastEvent("updateLiveLookInContainers") == null; wait++) Thread.sleep(100);
        assertEquals(LAYOUT, lastEvent("updateLiveLookInContainers").getString("containers"));

        // each reading of the mock SDP2 goes out with the container it fed; a changed reading too
        looper.idleFor(Duration.ofSeconds(2));
        String sdp2 = null;
        // Runs up to 100 queued tasks, one at a time, and stops at the first values event from
        // SDP2. Its containers is "2" because in LAYOUT manometer is 0, capacity is 1 and
        // measurements_air is 2.
        for (int step = 0; step < 100 && sdp2 == null; step++) {
            dongleTasks.runNext();
            looper.idle();
            ReadableMap values = lastEvent("updateLiveLookInValues");
            if (values != null && values.getMap("tool").getString("value").equals("SDP2")) {
                assertEquals("2", values.getString("containers"));
                sdp2 = values.getString("measurements");
            }
        }
        assertEquals(75.0, new JSONObject(sdp2).getDouble("rdb"), 0);
        // commit writes synchronously, so the next mock task already sees the new rdb.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("mock_rdb", "80.0").commit();
        double rdb = 75.0;
        // Other tools' events can be the last one seen, so only an SDP2 event can end the loop.
        // values is not null here because one SDP2 event was already found.
        for (int step = 0; step < 100 && rdb == 75.0; step++) {
            dongleTasks.runNext();
            looper.idle();
            ReadableMap values = lastEvent("updateLiveLookInValues");
            if (values.getMap("tool").getString("value").equals("SDP2")) rdb = new JSONObject(values.getString("measurements")).getDouble("rdb");
        }
        assertEquals(80.0, rdb, 0);
        // The sender's own cell shows the changed reading as well as the outgoing event.
        assertEquals("80.0", cell(screen, 2, "rdb").value);

        // the receiver asks for the constants
        js("shareLiveLookInConstantValues");
        Map<String, String> constants = new HashMap<>();
        // One event comes per constant. A name sent twice keeps its last value in the map.
        for (JSBridge.Event event : bridge.getEvents()) {
            if (event.name.equals("sendLiveLookInConstantValue")) {
                constants.put(((ReadableMap) event.data).getString("name"), ((ReadableMap) event.data).getString("value"));
            }
        }
        assertEquals("COOL", constants.get("systemMode"));
        assertEquals("10.0", constants.get("tsc"));
        assertEquals("R-410A", constants.get("rt"));

        // back asks first; cancel keeps the session and the screen
        pressBackKey(screen);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close the live look-in session?", message(confirm));
        // The negative button cancels: the screen must stay open and no close event may have been
        // sent.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        looper.idle();
        assertFalse(screen.isFinishing());
        assertFalse(eventNames().contains("closeLiveLookInSession"));
        // confirmed: the session ends, then the screen
        pressBackKey(screen);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        looper.idle();
        assertTrue(screen.isFinishing());
        List<String> names = eventNames();
        assertTrue(names.contains("closeLiveLookInSession"));
        // The close event must come before onCloseNativeModule, so the session ends before the
        // module closes.
        assertTrue(names.indexOf("closeLiveLookInSession") < names.indexOf("onCloseNativeModule"));
    }

    @Test
    public void receiverShowsTheSendersTeetReadingsToolsAndConstants() throws Exception {
        // substring(1) drops ARGS's opening brace so "type" can lead the object. The second
        // argument names the report the receiver shows.
        MeasurementsViewActivity screen = show("{\"type\":\"live-look-in\"," + ARGS.substring(1) + "}", "diagnostics");
        // A receiver builds no containers until the sender's layout arrives.
        assertEquals(0, screen.getMeasurementsSideTab().get_arrContainers().size());

        // the sender's layout (no manometer, two air containers): the containers are built, then
        // the JS is asked for the constants
        js("liveLookInContainers", new JSONArray().put("capacity,measurements_air,measurements_air,measurements_refrigerant,diagnostics_refrigerant"));
        // Five names give five containers, the repeated measurements_air included, in the order
        // the sender lists them.
        assertEquals(5, screen.getMeasurementsSideTab().get_arrContainers().size());
        assertTrue(eventNames().contains("askForLiveLookInConstantsValues"));
        // Every argument of these calls travels as one JSON array holding name then value.
        js("updateLiveLookInConstantValue", new JSONArray().put("rt").put("R-410A"));

        // readings go to the containers the sender names, and only there
        sendDiagnostics(SDP2, "SDP2", "2");
        sendDiagnostics(SMAN, "SMAN", "3");
        assertEquals("75.0", cell(screen, 2, "rdb").value);
        // Container 1 is also measurements_air but was not named, so no tool is attached there.
        assertNull(cell(screen, 1, "rdb").legacyTool);
        assertEquals("48.0", cell(screen, 3, "slt").value);
        assertEquals("8.2", cell(screen, 3, "ash").value);

        // constants changed on the sender
        js("updateLiveLookInConstantValue", new JSONArray().put("tsc").put("12.5"));
        assertEquals("12.5", cell(screen, 4, "tsc").value);
        // This call names no container; airflow shows in container 0, the capacity one.
        js("liveLookInValues", new JSONArray().put("airflow").put("400"));
        assertEquals("400", cell(screen, 0, "airflow").value);

        // a tool disconnected on the sender: its cell is emptied
        js("disconnectLLITool", new JSONArray().put("rdb").put("2"));
        assertNull(cell(screen, 2, "rdb").legacyTool);
        assertEquals("Connect a tool", cell(screen, 2, "rdb").value);
        assertEquals("62.0", cell(screen, 2, "rwb").value);

        // the sender linked its suction temperature to a pipe clamp, whose readings follow
        js("liveLookInChangeTool", new JSONArray().put(CLAMP).put("BF").put("slt").put("3"));
        sendDiagnostics(CLAMP.replace("45.5", "46.0"), "1", "3");
        assertEquals("BF", cell(screen, 3, "slt").tool.getDeviceType());
        assertEquals("46.0", cell(screen, 3, "slt").value);
    }

    @Test
    public void receiverShowsASikSmanWhoseSuctionProbeReadsOverload() throws Exception {
        MeasurementsViewActivity screen = show("{\"type\":\"live-look-in\"," + ARGS.substring(1) + "}", "diagnostics");
        // A single container, so index 0 is the refrigerant one.
        js("liveLookInContainers", new JSONArray().put("measurements_refrigerant"));
        // the sender's SIK SMAN has no suction line probe: its JSON says "-OL" there
        sendDiagnostics("{\"slp\":118.0,\"llp\":335.0,\"slt\":\"-OL\",\"llt\":95.0,\"oddb\":85.0,\"idwb\":62.0,\"barometer\":14.7,"
                + "\"refrigerant\":3,\"microns\":0.0,\"leakRate\":0.0,\"productCode\":\"BR\",\"calibrationDate\":\"20171212\","
                + "\"serialNumber\":\"789012\",\"returnSupply\":\"false\",\"batteryLevel\":100,\"rssi\":-60.0}", "789012", "0");
        // slt arrives as the string "-OL", not a number; the other readings of the same payload
        // must still show.
        assertEquals("95.0", cell(screen, 0, "llt").value);
    }

    @Test
    public void receiverShowsCombustionReadingsAndTheFailureAlert() throws Exception {
        MeasurementsViewActivity screen = show("{\"type\":\"live-look-in\"," + ARGS.substring(1) + "}", "combustion");
        CombustionFragment fragment = screen.getCombustionFragment();
        // Saved before any data arrives, so the cleared state can be compared with it after the
        // disconnect.
        String empty = fragment.getMeasurementFromCombustionContainer("stackTemp").getValue();
        JSONObject measurements = new JSONObject();
        String[][] values = {{"stackTemp", "415.0"}, {"oxygen", "6.5"}, {"co", "25.0"}, {"draftTestMark", "0"}, {"testPerforming", "0"},
                {"fuelType", "1"}, {"equipmentType", "2"}};
        for (String[] value : values) {
            // Each combustion measurement is an object carrying its name, with value and raw_value
            // equal here.
            measurements.put(value[0], new JSONObject().put("name", value[0]).put("value", value[1]).put("raw_value", value[1]));
        }
        // Unlike diagnostics, tool carries a dataset number and product code, and containers is an
        // object of hold and selection flags.
        js("liveLookData", new JSONObject().put("reportName", "combustion").put("measurements", measurements.toString())
                .put("tool", new JSONObject().put("datasetNumber", "3").put("productCode", "BK"))
                .put("containers", new JSONObject().put("combustion", new JSONObject().put("isHold", false).put("isReportSelected", true))
                        .put("report", new JSONObject().put("isHold", false))));
        assertEquals("415.0", fragment.getMeasurementFromCombustionContainer("stackTemp").getValue());
        assertEquals("6.5", fragment.getMeasurementFromCombustionContainer("oxygen").getValue());

        // the sender's analyser went away: the live container is emptied
        js("disconnectLLITool", new JSONArray().put("Combustion").put("-1"));
        assertEquals(empty, fragment.getMeasurementFromCombustionContainer("stackTemp").getValue());

        // the JS couldn't start the session: an alert says so
        js("liveMeasurementsMessages", "failure");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("The live look-in session could not be started.", message(alert));
    }
}
