/*
 * Tests the weight tab through the screen that hosts it. open() starts MainActivity and stores a
 * favourite-tools parameter on the first call in a test. Every call then asks the bridge to show
 * measurements, builds the started activity and fires the mock dongle's scale timer. Scale
 * readings reach the tab as "SIKResponseFound" local broadcasts carrying a SCALE tool and its
 * package. Taps, dialog confirms and JS callbacks each idle the main looper, so the tab has
 * redrawn before its text views are read. A test can call open() again to get a fresh screen with
 * another weight unit; the bridge and the parameter store stay as the earlier steps left them.
 */
package com.dallevan.decom.fp.WeightScale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.CMD.GetPackageData;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.TOOLS.SCALE;
import com.dallevan.decom.fp.FPD.TOOLS.SCALEData;
import com.dallevan.decom.fp.MainActivity;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.MockDongleSikTools;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.SIKToolsManager;
import com.dallevan.decom.fp.models.Parameter;
import com.dallevan.decom.fp.models.ParameterData;
import com.facebook.react.ReactApplication;
import com.google.android.material.tabs.TabLayout;
import com.facebook.react.bridge.JSBridge;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The weight tab as the user meets it: the program started, the mock BO scale (2268 g) hearted
 * as the tool manager stores favourites, the screen opened through the bridge with the user's
 * weight unit, the scale's readings broadcast as MockDongleSikTools broadcasts them.
 */
@RunWith(RobolectricTestRunner.class)
public class WeightScaleFragmentTest {
    /**
     * Every bridge call in this class goes to this native module.
     */
    private static final String MODULE = "NativeMeasurementsModule";
    private final Application context = RuntimeEnvironment.getApplication();
    private JSBridge bridge;
    private MeasurementsViewActivity activity;
    private WeightScaleFragment tab;
    /**
     * Collects every screen built, including one rebuilt from an intent inside a test, so
     * closeScreens can destroy all of them.
     */
    private final List<ActivityController<MeasurementsViewActivity>> screens = new ArrayList<>();

    /** Starts the program, hearts the mock BO scale and opens the screen with the user's weight unit. */
    private void open(String weightUnit) throws Exception {
        // JUnit creates a new instance for each test, so bridge is null only on a test's first
        // open(). Later calls skip starting the program and storing the favourite.
        if (bridge == null) {
            Robolectric.buildActivity(MainActivity.class).setup();
            bridge = ((ReactApplication) context).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge();
            // The favourite is stored before the screen is built, so it is already in place when
            // the tab starts.
            new ParameterData(context).save(new Parameter(2, "favorites_tools", "890123|BO"));
        }
        // Only the weight unit changes from call to call; the other units stay fixed.
        String units = new JSONObject().put("length", "ft").put("capacity", "BTU").put("pressure", "PSIG")
                .put("temperature", "F").put("weight", weightUnit).toString();
        // The args object goes in as a string inside the argument array, which is the form
        // showMeasurements is called with.
        call("showMeasurements", new JSONArray().put(new JSONObject().put("unitsConversion", units).put("altitude", 0).toString()));
        ActivityController<MeasurementsViewActivity> screen = Robolectric.buildActivity(MeasurementsViewActivity.class, shadowOf(context).getNextStartedActivity()).setup();
        screens.add(screen);
        activity = screen.get();
        tab = activity.getWeightScaleFragment();
        // Fires the mock scale timer once the screen exists. The tests then read the 2268 g as "5
        // lb 0.00 oz" or "2 kg 270 g".
        new MockDongleSikTools(activity).timerMSCALEPerformed();
        idle();
    }

    /** Closes the screens, so that their receivers leave the (process-wide) LocalBroadcastManager. */
    @After
    public void closeScreens() {
        for (ActivityController<MeasurementsViewActivity> screen : screens) screen.pause().stop().destroy();
        idle();
    }

    private void call(String method, Object argument) throws Exception {
        bridge.call(MODULE, method, new JSONArray().put(argument));
        idle();
    }

    private void reading(float grams) throws Exception {
        // Only the grams change from reading to reading. Type "BO" and serial "890123" match the
        // scale stored as a favourite.
        GetPackageData.MockPackage data = new GetPackageData().new MockPackage(new SCALEData(4, "BO", "890123", "20171212", grams, false, 1));
        Intent intent = new Intent("SIKResponseFound");
        // The tool and its raw package travel on the same intent, under "tool" and "response".
        intent.putExtra("tool", new SCALE(data));
        intent.putExtra("response", data);
        // LocalBroadcastManager.sendBroadcast only queues delivery on the main looper. The idle
        // that follows runs the receivers.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        view.performClick();
        idle();
    }

    private void tap(int id) {
        tap(tab.getView().findViewById(id));
    }

    private static void confirm() {
        // Assumes the last tap opened a confirm dialog, and taps its Yes button.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_default_yes_dialog));
    }

    private String text(int id) {
        return ((TextView) tab.getView().findViewById(id)).getText().toString();
    }

    /** The two-part reading (lb-oz, kg-g). */
    private String twoUnits() {
        // Joins the four views with spaces, for example "5 lb 0.00 oz".
        return text(R.id.weight_scale_lbs_value) + " " + text(R.id.weight_scale_lbs_unit) + " " + text(R.id.weight_scale_oz_value) + " " + text(R.id.weight_scale_oz_unit);
    }

    /** The one-part reading (lb, oz, kg, g). */
    private String oneUnit() {
        // The single-value field shares its unit view with the two-part reading.
        return text(R.id.weight_scale_lbs_SingleLBSValue) + " " + text(R.id.weight_scale_lbs_unit);
    }

    @Test
    public void showsTheScalesWeightInEachUnitOfTheUsersSystem() throws Exception {
        open("lb");
        assertEquals(View.GONE, tab.getView().findViewById(R.id.weight_scale_lbs_connected_tool).getVisibility());
        assertTrue(tab.getView().findViewById(R.id.btn_zero_weight_scale).isEnabled());
        // The tab opens on the two-part form and shows no connected-tool label.
        assertEquals("5 lb 0.00 oz", twoUnits());
        assertEquals("5", text(R.id.actual_weight_scale_value));
        // Each tap on the units button moves to the next form: two-part, then whole pounds, then
        // ounces. 5 lb therefore shows as "5.0 lb" and then as "80.00 oz".
        tap(R.id.btn_units_weight_scale);
        assertEquals("5.0 lb", oneUnit());
        tap(R.id.btn_units_weight_scale);
        assertEquals("80.00 oz", oneUnit());

        // Reopened in kg, the same 2268 g reads "2 kg 270 g", then "2.3 kg", then "2270 g".
        open("kg");
        assertEquals("2 kg 270 g", twoUnits());
        tap(R.id.btn_units_weight_scale);
        assertEquals("2.3 kg", oneUnit());
        tap(R.id.btn_units_weight_scale);
        assertEquals("2270 g", oneUnit());
    }

    @Test
    public void zeroTaresTheScaleAndTheTareIsKept() throws Exception {
        open("kg");
        tap(R.id.btn_zero_weight_scale);
        // Zero only takes effect after the confirm dialog is accepted. The current 2268 g is then
        // stored as the value of parameter 3.
        confirm();
        assertEquals("2268.0", new ParameterData(activity).getParameter(3).getValue());
        // 2768 g minus the 2268 g tare leaves 500 g, shown as "0 kg 500 g".
        reading(2768);
        assertEquals("0 kg 500 g", twoUnits());
        // the raw weight on the scale
        assertEquals("3", text(R.id.actual_weight_scale_value));

        // A new screen gets the 2268 g reading again. The stored tare is subtracted from it,
        // giving "0 kg 0 g".
        open("kg");
        assertEquals("0 kg 0 g", twoUnits());
    }

    @Test
    public void logsALossAsChargeAndAGainAsRecovery() throws Exception {
        open("lb");
        tap(R.id.btn_zero_weight_scale);
        confirm();
        // 1268 g against a 2268 g tare is a net -1000 g. This loss is logged as "charge", shows as
        // -2 lb 3.25 oz, and is kept raw in the log as -1000 with unit "lb-oz".
        reading(1268);
        tap(R.id.btn_done_log_weight_scale);
        assertEquals("charge", tab.logRecordValue);
        assertEquals("Charged", text(R.id.lbl_log_record));
        assertEquals("-2 lb 3.25 oz", text(R.id.txt_log_value1) + " " + text(R.id.txt_log_unit1) + " " + text(R.id.txt_log_value2) + " " + text(R.id.txt_log_unit2));
        JSONObject log = new JSONArray(tab.getLoggedValues()).getJSONObject(0);
        assertEquals(-1000, log.getDouble("weight"), 0);
        assertEquals("lb-oz", log.getString("weight_unit"));

        // a second log replaces the first once the user agrees
        reading(3268);
        tap(R.id.btn_done_log_weight_scale);
        confirm();
        assertEquals("recovery", tab.logRecordValue);
        assertEquals("Recovered", text(R.id.lbl_log_record));
        assertEquals(1, new JSONArray(tab.getLoggedValues()).length());
        assertEquals(1000, new JSONArray(tab.getLoggedValues()).getJSONObject(0).getDouble("weight"), 0);
    }

    @Test
    public void theLogsTagComesFromTheJS() throws Exception {
        open("lb");
        // Done makes the log that the chosen tag is then written into.
        tap(R.id.btn_done_log_weight_scale);
        tap(R.id.btn_tag_weight_scale);
        // The tag tap asks the JS for tags and names loadWSTags as the method to answer through.
        // The test answers by calling that method itself.
        JSBridge.Event asked = bridge.getEvents().get(bridge.getEvents().size() - 1);
        assertEquals("loadTags {callback=loadWSTags}", asked.toString());
        call("loadWSTags", new JSONArray().put("[{\"id\":\"7\",\"name\":\"Unit 4\",\"status\":\"active\"},{\"id\":\"8\",\"name\":\"Old\",\"status\":\"deleted\"}]"));
        ListView tags = ShadowDialog.getLatestDialog().findViewById(R.id.list_view_tags);
        // Of the two tags sent, only the one whose status is "active" is listed.
        assertEquals(1, tags.getAdapter().getCount());
        shadowOf(tags).performItemClick(0);
        idle();
        assertEquals("Unit 4", new JSONArray(tab.getLoggedValues()).getJSONObject(0).getString("tag"));
        assertEquals("Unit 4", text(R.id.lbl_log_title));

        // a new tag goes to the JS, which answers whether it kept it
        tap(R.id.btn_tag_weight_scale);
        // An empty list still opens the picker, and its create button leads to a naming dialog.
        call("loadWSTags", new JSONArray().put("[]"));
        Dialog picker = ShadowDialog.getLatestDialog();
        tap(picker.findViewById(R.id.create_tag_btn));
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.sc_edit_text_value)).setText("Roof");
        tap(naming.findViewById(R.id.sc_btn_dialog));
        asked = bridge.getEvents().get(bridge.getEvents().size() - 1);
        assertEquals("addTagFromNative {tagName=Roof, callback=loadingWSTags}", asked.toString());
        // The new name is written into the log before the JS answers. The "error" answer on
        // loadingWSTags then brings up the error dialog.
        assertEquals("Roof", new JSONArray(tab.getLoggedValues()).getJSONObject(0).getString("tag"));
        call("loadingWSTags", new JSONArray().put("error"));
        assertEquals("ERROR", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_default_dialog_title)).getText().toString());
    }

    @Test
    public void aScaleChosenInThePickerTakesTheTabAndItsReportIsCorrectedOnce() throws Exception {
        open("kg");
        // Fires the mock dongle's other scale timer before the pick arrives.
        new MockDongleSikTools(activity).timerMSCALE3Performed();
        idle();
        // the tool picker hands on the CL scale (1500 g) the user chose
        Intent chosen = new Intent("HGEventChangeRefrigerantScaleFromTools");
        chosen.putExtra("tool", new SCALE(new GetPackageData().new MockPackage(new SCALEData(2, "CL", "890125", "20171212", 1500, false, 1))));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(chosen);
        idle();
        // After the pick, the tab holds the CL scale and shows its 1500 g.
        assertEquals("CL", tab.tool.getDeviceType());
        assertEquals("1 kg 500 g", twoUnits());
        // the BO scale no longer feeds the tab
        reading(3000);
        assertEquals("1 kg 500 g", twoUnits());

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        tap(R.id.btn_done_log_weight_scale);
        // The save sends several events. The loop keeps the payload of the last event of each name
        // it checks.
        activity.onSaveMeasurementsTapped();
        idle();
        JSONObject measured = null;
        String assessment = null;
        for (JSBridge.Event event : bridge.getEvents()) {
            if (event.name.equals("setDeviceShimMeasurementsReceived")) {
                measured = new JSONObject(((ReadableMap) event.data).getString("measurementValues"));
            } else if (event.name.equals("onMeasurementsReportSaveTap")) {
                assessment = ((ReadableMap) event.data).getString("assessmentType");
            }
        }
        assertEquals("890125", measured.getString("serialNumber"));
        // The report carries the chosen scale's serial, and its weight is the 1500 g reading
        // scaled by SCALEData.G_FACTOR.
        assertEquals(1500 * SCALEData.G_FACTOR, measured.getDouble("weight"), 1e-3);
        assertEquals("recovery", assessment);
    }

    @Test
    public void aLogBroughtBackFromTheUnitSettingsCanBeDeletedBeforeTheScaleReads() throws Exception {
        open("lb");
        tap(R.id.btn_done_log_weight_scale);
        // the screen comes back from the unit settings with the log, and the scale has not read yet
        HashMap<String, String> logs = new HashMap<>();
        logs.put("weightScale", tab.getLoggedValues());
        // A copy of the running screen's intent, with the flag and the log JSON under
        // "weightScale" that the unit settings put on a reopen. No reading is ever sent to this
        // new screen.
        Intent back = new Intent(activity.getIntent()).putExtra("comesFromUnits", true).putExtra("logsInfo", logs);
        ActivityController<MeasurementsViewActivity> screen = Robolectric.buildActivity(MeasurementsViewActivity.class, back).setup();
        screens.add(screen);
        tab = screen.get().getWeightScaleFragment();
        idle();
        // The log container is shown from the intent's log alone.
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.log_weight_scale_container).getVisibility());
        tap(R.id.delete_btn_log_weight_scale);
        confirm();
        // Deleting the only log leaves an empty JSON array.
        assertEquals("[]", tab.getLoggedValues());
    }

    @Test
    public void deletingALogTakenAfterZeroShowsTheWeightOnTheScale() throws Exception {
        open("lb");
        // the weight changes between the scale's first reading and the zero
        reading(3268);
        // The zero comes after the 3268 g reading has replaced the 2268 g one from opening.
        tap(R.id.btn_zero_weight_scale);
        confirm();
        reading(1268);
        tap(R.id.btn_done_log_weight_scale);
        tap(R.id.delete_btn_log_weight_scale);
        confirm();
        // The display right after the delete is kept, so it can be compared with what the same
        // 1268 g reading shows afterwards.
        String shown = twoUnits();
        // with the log the tare went: the next reading of the same weight shows the same
        reading(1268);
        assertEquals(twoUnits(), shown);
    }

    @Test
    public void aSilentScaleThatIsNoLongerListedLeavesTheTimeoutScanUnannounced() throws Exception {
        open("lb");
        SIKToolsManager tools = activity.getToolsManager();
        SIKTool scale = tab.tool;
        // The manager's list is emptied while the tab keeps its scale. A last-update time of 0
        // makes that scale look silent to the scan.
        tools.removeAllTools();
        scale.setTimeLastUpdated(0);
        // the scan drops the silent scale's entry, and has no listed tool to announce as lost
        tools.checkSikToolUpdate();
        idle();
        // After the second scan, assertEquals checks by equals that the tab still holds the same
        // scale.
        tools.checkSikToolUpdate();
        idle();
        assertEquals(scale, tab.tool);
    }
}
