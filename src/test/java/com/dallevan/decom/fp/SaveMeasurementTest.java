/*
 * Tests the floating button's Save and Create PDF options on the measurements screen, together
 * with the JS replies that follow them. Helpers start the app and open the screen through
 * showMeasurements. They feed tools in as local broadcasts (dongle connected, legacy readings, SIK
 * adverts), tap floating-button options and dialog buttons, and read back the events recorded on
 * the bridge after a mark. The JS's answers go back in through bridge calls, and each input step
 * ends with a main-looper idle so that broadcasts, clicks and calls have taken effect before the
 * asserts run. The screen is destroyed after each test, so receivers from one test never see the
 * next test's broadcasts.
 */
package com.dallevan.decom.fp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.CMD.GetPackageData;
import com.dallevan.decom.fp.FPD.DEV.JL2Data;
import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.DeviceFactory;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.SIKToolData;
import com.dallevan.decom.fp.FPD.TOOLS.SCALE;
import com.dallevan.decom.fp.FPD.TOOLS.SCALEData;
import com.dallevan.decom.fp.FPD.TOOLS.VACUUM;
import com.dallevan.decom.fp.FPD.TOOLS.VACUUMData;
import com.dallevan.decom.fp.FPD.TimeChannel;
import com.dallevan.decom.fp.SaveMeasurement.EmailDialogFragment;
import com.dallevan.decom.fp.SaveMeasurement.ReportTypeDialogFragment;
import com.dallevan.decom.fp.models.Parameter;
import com.dallevan.decom.fp.models.ParameterData;
import com.dallevan.decom.fp.widgets.fab.FabOption;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSBridge;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The floating button's Save and Create PDF: what each tab hands to the JS, and the JS's answers
 * (nativeProcessCallback, saveFastMeasurements) on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SaveMeasurementTest {
    /**
     * A JSON fragment whose unitsConversion value is itself a JSON string, which is why its quotes
     * are escaped twice (once for Java, once for the inner JSON). It ends with altitude 0, and
     * open wraps it in braces.
     */
    private static final String UNITS = "\"unitsConversion\":\"{\\\"temperature\\\":\\\"F\\\",\\\"pressure\\\":\\\"PSIG\\\",\\\"weight\\\":\\\"lb\\\",\\\"length\\\":\\\"ft\\\",\\\"capacity\\\":\\\"BTU\\\"}\",\"altitude\":0";
    private final Context context = RuntimeEnvironment.getApplication();
    private JSBridge bridge;
    /**
     * Set by open and left null if open never ran; close checks for that.
     */
    private ActivityController<MeasurementsViewActivity> screen;
    private MeasurementsViewActivity activity;

    /**
     * Starts the program and opens the measurements screen through the bridge, with that type and
     * these SIK tools hearted (parameter 2, "serial|type,...").
     */
    private void open(String type, String heartedTools) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The favourites are saved before the screen opens, so the screen starts with them. One
        // test passes null, which stores a null value.
        new ParameterData(context).save(new Parameter(2, "favorites_tools", heartedTools));
        bridge = ((ReactApplication) context).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge();
        // For example, type "fast-measurement" gives
        // {"type":"fast-measurement","unitsConversion":...,"altitude":0}. A null type leaves only
        // the units and the altitude.
        String args = "{" + (type == null ? "" : "\"type\":\"" + type + "\",") + UNITS + "}";
        bridge.call("NativeMeasurementsModule", "showMeasurements", new JSONArray().put(new JSONArray().put(args)));
        // The screen is built from the intent that showMeasurements started, so it receives the
        // same extras.
        screen = Robolectric.buildActivity(MeasurementsViewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        activity = screen.get();
        idle();
    }

    /**
     * A phone's window manager tells the window it is shown (Robolectric's doesn't); chronometers
     * tick only then.
     */
    private void windowShown(boolean shown) {
        // Calls the hidden handleAppVisibility method on the decor view's root by name through
        // reflection. The call therefore depends on that method existing, with one boolean
        // parameter, in the Android version Robolectric runs.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility",
                ClassParameter.from(boolean.class, shown));
    }

    /** Closes the screen as Android does, so that its receivers leave the broadcast manager. */
    @After
    public void close() {
        if (screen == null) return;
        // Takes the screen down the way Android does, then idles so that any work posted during
        // destroy runs.
        screen.pause().stop().destroy();
        idle();
    }

    private static void idle() {
        // Runs only what is already due on the main looper. The clock does not advance here;
        // delayed work needs idleFor, as the microns log uses.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager hands the broadcast to receivers through the main looper, so
        // nothing is received until the idle that follows.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        idle();
    }

    /** The JL2 dongle reports itself, as its data loop does. */
    private void jl2Connected(String serialNumber) {
        JL2Data jl2Data = new JL2Data();
        jl2Data.serialNumber = serialNumber;
        // This battery level comes back later as batteryLevel 80.0 in the dongle's measurement
        // values.
        jl2Data.batteryLevel = 80;
        broadcast(new Intent("HGEventJL2Connected").putExtra("jl2Data", jl2Data));
    }

    /**
     * One reading of the dongle's SMAN4, SDP2 and clamp meter mocks on their time channels (0, 1,
     * 4), sent as its data loop sends them.
     */
    private void jl2Reading() throws Exception {
        // The manager is created only for its mock readings.
        FPDDongleManager mock = new FPDDongleManager();
        TimeChannel[] channels = TimeChannel.getTimeChannelArray();
        String[] data = {mock.getSMAN4Data().getJSONData(), mock.getSDP2Data().getJSONData(), mock.getSCData().getJSONData()};
        int[] channel = {0, 1, 4};
        for (int i = 0; i < 3; i++) {
            // Indices 0, 1 and 4 pick the time channels for the three readings, in the same order
            // as the data array.
            Device device = DeviceFactory.getDeviceInstance(channels[channel[i]]);
            // Turns each reading's JSON into a map through the activity's own converter before
            // updating the device.
            device.updateValues(activity.createMapFromJSONObject(new JSONObject(data[i])));
            broadcast(new Intent("HGEventLegacyToolUpdated").putExtra("device", device));
        }
    }

    /** A SIK scale's or vacuum gauge's advert as the app receives it. */
    private void advertise(SIKToolData data) throws Exception {
        // MockPackage is an inner class, so it needs an instance of GetPackageData to be created.
        GetPackageData.MockPackage response = new GetPackageData().new MockPackage(data);
        // SCALEData makes a scale. Any other data makes a vacuum gauge.
        SIKTool tool = data instanceof SCALEData ? new SCALE(response) : new VACUUM(response);
        broadcast(new Intent("SIKResponseFound").putExtra("tool", tool).putExtra("response", response));
    }

    private void selectTab(int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        idle();
    }

    /** Opens the floating button and taps its option with that label. */
    private void tapFab(String label) {
        activity.findViewById(R.id.efab_button).performClick();
        ViewGroup fabLayout = activity.findViewById(R.id.efab_layout);
        // Clicks every option whose label matches, not just the first. If none matches, nothing
        // happens, and the calling test fails later on its assertions.
        for (int i = 0; i < fabLayout.getChildCount(); i++) {
            View child = fabLayout.getChildAt(i);
            if (child instanceof FabOption && ((FabOption) child).getLabel().getText().toString().equals(label)) {
                child.performClick();
            }
        }
        idle();
    }

    private <T extends DialogFragment> T shown(Class<T> type) {
        // Returns the first fragment of that type in the support fragment manager, or null. Tests
        // use the null to check that a dialog was never shown.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    private void tap(Dialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
        idle();
    }

    /** The JS answers through the bridge. */
    private void js(String method, String... args) throws Exception {
        JSONArray list = new JSONArray();
        for (String arg : args) list.put(arg);
        // With no arguments the call gets an empty list. Otherwise it gets one array holding every
        // string, so js("nativeProcessCallback", "postSave", "success", "Report saved.") sends
        // [["postSave","success","Report saved."]].
        bridge.call("NativeMeasurementsModule", method, args.length == 0 ? new JSONArray() : new JSONArray().put(list));
        idle();
    }

    private int mark() {
        // Events are only appended to the list, so its current size marks where the events of a
        // later step begin.
        return bridge.getEvents().size();
    }

    /**
     * The floating button's Save on a tab that saves at once: no report type is asked, the JS gets
     * the dongle's and the tab's tool's data, then the report. Returns the mark before the save.
     */
    private int saveAtOnce() throws Exception {
        int mark = mark();
        tapFab("Save");
        assertNull(shown(ReportTypeDialogFragment.class));
        // Five events in this order: the dongle's pair, the tab's tool's pair, then the report.
        // Callers must have sent jl2Connected("JL2-0042") first, because the dongle is checked by
        // its id.
        assertEquals(List.of("setDeviceShimDeviceConnected", "setDeviceShimMeasurementsReceived",
                "setDeviceShimDeviceConnected", "setDeviceShimMeasurementsReceived", "onMeasurementsReportSaveTap"), eventsSince(mark));
        assertEquals("JL2-0042", payloads(mark, "setDeviceShimDeviceConnected").get(0).getString("id"));
        return mark;
    }

    /** The names of the events the JS received since the mark. */
    private List<String> eventsSince(int mark) {
        List<String> names = new ArrayList<>();
        // The list is taken from the mark up to the size at the time of the call, so events that
        // arrive later are not included.
        for (JSBridge.Event event : bridge.getEvents().subList(mark, bridge.getEvents().size())) names.add(event.name);
        return names;
    }

    /** The payloads of the events with that name since the mark. */
    private List<ReadableMap> payloads(int mark, String name) {
        List<ReadableMap> payloads = new ArrayList<>();
        for (JSBridge.Event event : bridge.getEvents().subList(mark, bridge.getEvents().size())) {
            if (event.name.equals(name)) payloads.add((ReadableMap) event.data);
        }
        return payloads;
    }

    private String alertText() {
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // Reads the popup's subtitle, then taps OK so the popup closes before the next step shows
        // another dialog.
        String text = ((TextView) alert.findViewById(R.id.txt_default_dialog_subtitle)).getText().toString();
        tap(alert, R.id.btn_default_ok_dialog);
        return text;
    }

    /** The text of the visible view with that id in the screen's window, or null. */
    private static String visibleText(View view, int viewId) {
        // A depth-first search that skips any view that is not VISIBLE, together with everything
        // inside it. It returns the first match in child order, and the matching view must be a
        // TextView.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == viewId) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = visibleText(((ViewGroup) view).getChildAt(i), viewId);
                if (text != null) return text;
            }
        }
        return null;
    }

    @Test
    public void teetSaveAsPreWorkSendsEachContainerThenTheReportAndShowsTheJsAnswer() throws Exception {
        open(null, "");
        // no tool yet: nothing to save
        int mark = mark();
        tapFab("Save");
        assertEquals(context.getString(R.string.alert_no_connected_tools), alertText());
        assertNull(shown(ReportTypeDialogFragment.class));

        // The readings arrive without jl2Connected, which is why no device shim is expected below.
        jl2Reading();
        tapFab("Save");
        Dialog reportType = shown(ReportTypeDialogFragment.class).getDialog();
        // Post-work is tapped and then pre-work. The later choice wins, as the pre_work assessment
        // type shows.
        tap(reportType, R.id.btn_postwork);
        tap(reportType, R.id.btn_prework);
        tap(reportType, R.id.btn_save_report_type);
        assertFalse(reportType.isShowing());

        // one event per TEET container, then the report; the TEET save hands no device shim on
        List<String> events = eventsSince(mark);
        // One container event is expected for each container held by the side tab.
        assertEquals(activity.getMeasurementsSideTab()._arrContainers.size(), payloads(mark, "onContainerDataReceived").size());
        assertEquals("onMeasurementsReportSaveTap", events.get(events.size() - 1));
        assertFalse(events.contains("setDeviceShimDeviceConnected"));
        String refrigerant = null;
        for (ReadableMap container : payloads(mark, "onContainerDataReceived")) {
            String json = container.getString("containerJSON");
            if (json.contains("\"slp\"")) refrigerant = json;
        }
        // Matches the refrigerant container's JSON text exactly, spacing included, with the mock's
        // slp reading of 118.0.
        assertTrue(refrigerant, refrigerant.contains("{\"name\":\"slp\",\"value\":\"118.0\",\"tool\":{\"type\":\"SMAN\", \"serialNumber\":\""));
        ReadableMap report = payloads(mark, "onMeasurementsReportSaveTap").get(0);
        assertEquals("diagnostics", report.getString("reportName"));
        assertEquals("pre_work", report.getString("assessmentType"));
        // 55.7 is the TEET value computed from the mock readings.
        assertTrue(report.getString("calculatedValues").contains("'teet':'55.7'"));
        assertEquals(context.getString(R.string.diagnostics_teet_normal), report.getString("dah"));

        // the JS saves: a spinner, then its message in a snackbar
        js("nativeProcessCallback", "preSave");
        // preSave shows the loader. postSave hides it again and puts the JS's message in a
        // snackbar.
        assertTrue(activity.alertLoaderDialog.isShowing());
        js("nativeProcessCallback", "postSave", "success", "Report saved.");
        assertFalse(activity.alertLoaderDialog.isShowing());
        assertEquals("Report saved.", visibleText(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void combustionSaveWithoutAToolReleasesTheHeldContainers() throws Exception {
        // A null favourites value. No SIK tool is hearted, so the combustion tab has nothing to
        // save.
        open(null, null);
        jl2Connected("JL2-0042");
        jl2Reading();
        selectTab(MeasurementsViewActivity.COMBUSTION_TAB_INDEX);
        tapFab("Save");
        assertEquals(context.getString(R.string.alert_no_saved_logs), alertText());
        // After the refused save, any container value keyed "rdb" must no longer be held.
        for (MeasurementContainerValues container : activity.getMeasurementsSideTab().getValues()) {
            if (container.getValues().containsKey("rdb")) assertFalse(container.getValues().get("rdb").isHold);
        }
    }

    @Test
    public void logTabsSaveTheirLogsAndHandTheJl2DongleOn() throws Exception {
        // Hearts the vacuum gauge 000225 and the scale 890123, whose serials and types match the
        // adverts sent later.
        open(null, "000225|BV,890123|BO");
        jl2Connected("JL2-0042");
        int mark = mark();
        // no logs on the electrical, evacuation or weight tab: nothing to save
        for (int tab : new int[]{0, 2, 3}) {
            selectTab(tab);
            tapFab("Save");
            assertEquals(context.getString(R.string.alert_no_saved_logs), alertText());
        }
        assertNull(shown(ReportTypeDialogFragment.class));
        assertEquals(List.of(), eventsSince(mark));

        // a clamp meter log on the electrical tab, saved as post-work
        selectTab(0);
        jl2Reading();
        // Logging the clamp meter gives the electrical tab one unsaved log.
        activity.findViewById(R.id.log_button_clamp_meter).performClick();
        idle();
        tapFab("Save");
        Dialog reportType = shown(ReportTypeDialogFragment.class).getDialog();
        tap(reportType, R.id.btn_postwork);
        tap(reportType, R.id.btn_save_report_type);

        // the dongle first, as the e-mail path hands it on, then the clamp meter with its log
        assertEquals(List.of("setDeviceShimDeviceConnected", "setDeviceShimMeasurementsReceived",
                "setDeviceShimDeviceConnected", "setDeviceShimMeasurementsReceived", "onMeasurementsReportSaveTap"), eventsSince(mark));
        ReadableMap dongle = payloads(mark, "setDeviceShimDeviceConnected").get(0);
        assertEquals("JL2-0042", dongle.getString("id"));
        assertEquals("JL2", dongle.getString("type"));
        assertEquals("{}", dongle.getString("meta"));
        ReadableMap dongleData = payloads(mark, "setDeviceShimMeasurementsReceived").get(0);
        assertEquals("JL2-0042", dongleData.getString("deviceId"));
        // measurementValues is a JSON string. The 80 in it comes from jl2Connected.
        assertEquals(80.0, new JSONObject(dongleData.getString("measurementValues")).getDouble("batteryLevel"), 0);
        ReadableMap clampMeter = payloads(mark, "setDeviceShimDeviceConnected").get(1);
        assertEquals("SC", clampMeter.getString("type"));
        JSONArray logs = new JSONObject(clampMeter.getString("meta")).getJSONArray("logs");
        assertEquals(1, logs.length());
        // 245.0 is the mock clamp meter's reading, captured when the log was taken.
        assertEquals("245.0", logs.getJSONObject(0).getString("aData"));
        ReadableMap report = payloads(mark, "onMeasurementsReportSaveTap").get(0);
        assertEquals("clampmetervalues", report.getString("reportName"));
        assertEquals("post_work", report.getString("assessmentType"));

        // the JS's answer clears the tab's unsaved logs
        js("nativeProcessCallback", "preSave");
        js("nativeProcessCallback", "postSave", "success", "Report saved.");
        // The success answer to the save is what marks the clamp meter's logs as saved.
        assertFalse(activity.getClampMeterFragment().hasUnsavedLogs());

        // a scale log saves at once, with no report type
        selectTab(3);
        advertise(new SCALEData(4, "BO", "890123", "20171212", 2268, false, 1));
        activity.findViewById(R.id.btn_done_log_weight_scale).performClick();
        idle();
        // Index 1 of the connected events is the scale, because the dongle always comes first.
        mark = saveAtOnce();
        ReadableMap scale = payloads(mark, "setDeviceShimDeviceConnected").get(1);
        assertEquals("890123", scale.getString("id"));
        assertEquals(1, new JSONObject(scale.getString("meta")).getJSONArray("logs").length());
        report = payloads(mark, "onMeasurementsReportSaveTap").get(0);
        assertEquals("refrigerantscalevalues", report.getString("reportName"));
        // the scale's log record (charge or recovery) in the report type's place
        assertEquals(activity.getWeightScaleFragment().logRecordValue, report.getString("assessmentType"));

        // a microns log saves at once too
        selectTab(2);
        advertise(new VACUUMData(4, "BV", "000225", "20200101", 480, 12));
        // The window is marked as shown before logging, so the log's chronometer ticks.
        windowShown(true);
        activity.findViewById(R.id.btn_log_evaluation).performClick();
        // Advances the main looper's clock by 2 s between the first and the second log tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A second advert with a lower reading arrives before the second tap. The log keeps 480 as
        // its initial value and 300 as its end value.
        advertise(new VACUUMData(4, "BV", "000225", "20200101", 300, 8));
        activity.findViewById(R.id.btn_log_evaluation).performClick();
        // The window is marked as hidden again before the save.
        windowShown(false);
        idle();
        mark = saveAtOnce();
        ReadableMap vacuum = payloads(mark, "setDeviceShimDeviceConnected").get(1);
        assertEquals("000225", vacuum.getString("id"));
        JSONObject micronsLog = new JSONObject(vacuum.getString("meta")).getJSONArray("logs").getJSONObject(0);
        assertEquals(480.0, micronsLog.getDouble("ini_microns"), 0);
        assertEquals(300.0, micronsLog.getDouble("end_microns"), 0);
        assertEquals("vacuum", payloads(mark, "onMeasurementsReportSaveTap").get(0).getString("reportName"));
    }

    @Test
    public void emailFlowSendsEveryTabWithTheNotesAndTheJsClosesIt() throws Exception {
        // The fast-measurement type sends Create PDF down the e-mail path.
        open("fast-measurement", "");
        // no tool on the TEET tab: no e-mail
        int mark = mark();
        tapFab("Create PDF");
        // With no tool on the TEET tab, Create PDF shows the fast-measurement alert and no e-mail
        // dialog.
        assertEquals(context.getString(R.string.alert_no_connected_tools_fm), alertText());
        assertNull(shown(EmailDialogFragment.class));

        jl2Connected("JL2-0042");
        jl2Reading();
        tapFab("Create PDF");
        Dialog email = shown(EmailDialogFragment.class).getDialog();
        EditText notes = email.findViewById(R.id.notes_email);
        assertEquals(context.getString(R.string.hint_notes_email_refrigerants), notes.getHint().toString());
        notes.setText("Coil cleaned.");
        // Saving from the e-mail dialog sends the dongle, the containers and the notes, but leaves
        // the dialog open.
        tap(email, R.id.btn_save_email);

        // the dongle, every TEET container, then the notes; the dialog waits for the JS
        List<String> events = eventsSince(mark);
        assertEquals(List.of("setDeviceShimDeviceConnected", "setDeviceShimMeasurementsReceived"), events.subList(0, 2));
        assertEquals("JL2-0042", payloads(mark, "setDeviceShimDeviceConnected").get(0).getString("id"));
        assertEquals(activity.getMeasurementsSideTab()._arrContainers.size(), payloads(mark, "onContainerDataReceived").size());
        assertEquals("onMeasurementsReportConfirmEmailButtonTap", events.get(events.size() - 1));
        ReadableMap confirm = payloads(mark, "onMeasurementsReportConfirmEmailButtonTap").get(0);
        assertEquals("Coil cleaned.", confirm.getString("notes"));
        assertTrue(confirm.getString("calculatedValues").contains("'teet':'55.7'"));
        // The dialog stays open until the JS answers.
        assertTrue(email.isShowing());

        // the JS: spinner, saveFastMeasurements closes the dialog, success shows no snackbar
        js("nativeProcessCallback", "preSave");
        assertTrue(activity.alertLoaderDialog.isShowing());
        // saveFastMeasurements closes the dialog and removes its fragment.
        js("saveFastMeasurements");
        assertFalse(email.isShowing());
        assertNull(shown(EmailDialogFragment.class));
        // successFastMeasurement hides the loader without showing a snackbar.
        js("nativeProcessCallback", "postSave", "successFastMeasurement", "");
        assertFalse(activity.alertLoaderDialog.isShowing());
        assertNull(visibleText(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));

        // offline, the JS answers error_internet_connection: the feature-disabled popup
        js("nativeProcessCallback", "postSave", "error", "error_internet_connection");
        Dialog popup = ShadowDialog.getLatestDialog();
        assertNotNull(popup);
        assertEquals(context.getString(R.string.no_connection_popup_title),
                ((TextView) popup.findViewById(R.id.txt_default_dialog_title)).getText().toString());
        assertEquals(context.getString(R.string.no_connection_subtitle),
                ((TextView) popup.findViewById(R.id.txt_default_dialog_msg)).getText().toString());
        assertNull(visibleText(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));
    }
}
