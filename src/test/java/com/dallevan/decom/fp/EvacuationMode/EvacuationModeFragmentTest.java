/*
 * Drives the evacuation tab of the measurements screen under Robolectric, feeding it readings the
 * way the app receives them. open starts MainActivity, stores the hearted SIK tools, asks the
 * React bridge's NativeMeasurementsModule to show measurements, and builds
 * MeasurementsViewActivity from the intent that call started. It keeps that activity in screen and
 * its evacuation view in tab. advertise and smanReading deliver SIK adverts and SMAN4 readings by
 * local broadcast, and every helper idles the main looper afterwards so the tab has handled them
 * before the assertions read its views. Each test calls open before anything else, because screen
 * and tab are only set there.
 */
package com.dallevan.decom.fp.EvacuationMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.FPD.CMD.GetPackageData;
import com.dallevan.decom.fp.FPD.DEV.SMAN4;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.SIKToolData;
import com.dallevan.decom.fp.FPD.TOOLS.PIPECLAMP;
import com.dallevan.decom.fp.FPD.TOOLS.PIPECLAMPData;
import com.dallevan.decom.fp.FPD.TOOLS.PRESSURE;
import com.dallevan.decom.fp.FPD.TOOLS.PRESSUREData;
import com.dallevan.decom.fp.FPD.TOOLS.VACUUM;
import com.dallevan.decom.fp.FPD.TOOLS.VACUUMData;
import com.dallevan.decom.fp.MainActivity;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.models.Parameter;
import com.dallevan.decom.fp.models.ParameterData;
import com.facebook.react.ReactApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The evacuation tab of the measurements screen, fed as the tools feed it. */
@RunWith(RobolectricTestRunner.class)
public class EvacuationModeFragmentTest {
    /**
     * The screen's arguments: unitsConversion is itself a JSON string inside the outer object, so
     * its quotes are escaped twice. Pressure in PSIG and vacuum in microns are the units in which
     * the expected strings below, such as "480" and "97.8", are written.
     */
    private static final String UNITS = "{\"unitsConversion\":\"{\\\"temperature\\\":\\\"F\\\",\\\"pressure\\\":\\\"PSIG\\\",\\\"vacuum\\\":\\\"microns\\\",\\\"weight\\\":\\\"lb\\\",\\\"length\\\":\\\"ft\\\",\\\"capacity\\\":\\\"BTU\\\"}\",\"altitude\":0}";

    /**
     * The Robolectric application, used for the parameter store and the local broadcasts, and,
     * cast to ReactApplication, for reaching the bridge.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * screen and tab are set by open and stay null until it runs; tab is the evacuation fragment's
     * root view, in which the text and tap helpers look up ids.
     */
    private MeasurementsViewActivity screen;
    private View tab;

    /** Opens the measurements screen as the JS does, with these SIK tools hearted (parameter 2). */
    private void open(String heartedTools) throws Exception {
        // MainActivity is set up first; the bridge used just below is fetched afterwards from the
        // React instance's current context.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Parameter 2 holds the hearted tools as comma-separated serial|product-code pairs. For
        // example, "000225|BV" matches the vacuum gauge advertised with serial 000225 and code BV.
        // It is saved before the measurements screen is built.
        new ParameterData(context).save(new Parameter(2, "favorites_tools", heartedTools));
        ((ReactApplication) context).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge()
                .call("NativeMeasurementsModule", "showMeasurements", new JSONArray().put(new JSONArray().put(UNITS)));
        // getNextStartedActivity returns the intent the showMeasurements call started, so the
        // activity is built with whatever the module put in it.
        screen = Robolectric.buildActivity(MeasurementsViewActivity.class, shadowOf(context).getNextStartedActivity()).setup().get();
        // A phone's window manager tells the shown window so (Robolectric's doesn't); chronometers tick only then.
        ReflectionHelpers.callInstanceMethod(screen.getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility",
                ClassParameter.from(boolean.class, true));
        // Runs the work posted while the activity was set up and made visible, so the fragment's
        // view exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        tab = screen.getEvacuationModeFragment().getView();
    }

    /** A SIK tool's advert as the app receives it. */
    private void advertise(SIKToolData data) throws Exception {
        // MockPackage is an inner class, hence the GetPackageData instance it is created on; it
        // wraps the data as the tool's response.
        GetPackageData.MockPackage response = new GetPackageData().new MockPackage(data);
        // The tool's class follows the data's class: VACUUMData gives a VACUUM, PIPECLAMPData a
        // PIPECLAMP, and any other data a PRESSURE.
        SIKTool tool = data instanceof VACUUMData ? new VACUUM(response)
                : data instanceof PIPECLAMPData ? new PIPECLAMP(response) : new PRESSURE(response);
        // LocalBroadcastManager delivers on the main thread rather than inside sendBroadcast, so
        // the idle below is what lets the screen see the advert.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SIKResponseFound").putExtra("tool", tool).putExtra("response", response));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A reading of the SMAN4 synced to the JL2 dongle, as the dongle's loop hands it on. */
    private void smanReading(float linePressures, float vacuum, float leakRate) {
        // The SMAN4's values under their key names; slp and llp both get the given line pressure,
        // and the nine keys set in the loop get 50 each, so every key the reading carries is
        // present.
        Map<String, Object> values = new HashMap<>();
        values.put("serialNumber", "15110799");
        values.put("rti", 2);
        values.put("slp", linePressures);
        values.put("llp", linePressures);
        values.put("vacuum", vacuum);
        values.put("leakRate", leakRate);
        for (String name : new String[]{"slt", "llt", "odb", "asc", "ash", "idb", "targetSH", "vsat", "lsat"}) values.put(name, 50f);
        // updateValues fills the SMAN4 from the map before it is broadcast as an updated legacy
        // tool.
        SMAN4 sman = new SMAN4();
        sman.updateValues(values);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("HGEventLegacyToolUpdated").putExtra("device", sman));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a view's text; the id must name a TextView inside parent, or the lookup or the cast
     * fails.
     */
    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Clicks and then idles, so the click's handlers and anything they post have run before the
     * next step.
     */
    private void tap(View parent, int id) {
        parent.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sikVacuumGaugeShowsMicronsAndLeakRateUpTo25000ElseAtmMode() throws Exception {
        open("000225|BV");
        assertEquals("Connect a tool", text(tab, R.id.microns_base));

        // 480 microns with a leak rate of 12 is below 25000, so the reading is shown and both
        // logging and trending are enabled.
        advertise(new VACUUMData(4, "BV", "000225", "20200101", 480, 12));
        assertEquals("480", text(tab, R.id.microns_base));
        assertEquals("12", text(tab, R.id.delta_microns));
        assertTrue(tab.findViewById(R.id.btn_log_evaluation).isEnabled());
        assertTrue(tab.findViewById(R.id.eva_button_trending).isEnabled());
        // what the trending popup plots: the reading shown, with its leak rate
        assertEquals("480", screen.getEvacuationModeFragment().micronsTrendingValues.get(0).getValue());
        assertEquals("12", screen.getEvacuationModeFragment().micronsTrendingValues.get(0).getDelta());

        // 25001 is one over 25000: the gauge's reading gives way to "-ATM" with four dashes, and
        // both buttons are disabled.
        advertise(new VACUUMData(4, "BV", "000225", "20200101", 25001, 600));
        assertEquals("-ATM", text(tab, R.id.microns_base));
        assertEquals("----", text(tab, R.id.delta_microns));
        assertFalse(tab.findViewById(R.id.btn_log_evaluation).isEnabled());
        assertFalse(tab.findViewById(R.id.eva_button_trending).isEnabled());
    }

    @Test
    public void jl2SmanUnderVacuumShowsTenfoldMicronsElseAtm() throws Exception {
        // No hearted tools here; the SMAN4 comes in through the legacy-tool broadcast instead.
        open("");
        // A line pressure of -14 counts as under vacuum; vacuum 50 and leak rate 4.2 show tenfold,
        // as 500 and 42.
        smanReading(-14f, 50f, 4.2f);
        assertEquals("500", text(tab, R.id.microns_base));
        assertEquals("42", text(tab, R.id.delta_microns));
        assertTrue(tab.findViewById(R.id.btn_log_evaluation).isEnabled());

        // A line pressure of 118 is not under vacuum, so the tab shows "ATM" with two dashes,
        // unlike the SIK gauge's "-ATM" with four.
        smanReading(118f, 50f, 4.2f);
        assertEquals("ATM", text(tab, R.id.microns_base));
        assertEquals("--", text(tab, R.id.delta_microns));
        assertFalse(tab.findViewById(R.id.btn_log_evaluation).isEnabled());
    }

    @Test
    public void micronLogKeepsItsStartAndEndMicronsAndTime() throws Exception {
        open("000225|BV");
        advertise(new VACUUMData(4, "BV", "000225", "20200101", 480, 12));
        // The first tap starts a log at the shown 480 and turns the button into Stop.
        tap(tab, R.id.btn_log_evaluation);
        assertEquals("Stop", text(tab, R.id.btn_log_evaluation));
        // Five seconds of main-looper time pass while the log runs, which the logged time below
        // reflects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // This second reading, 300, becomes the log's end value when the tap below stops it.
        advertise(new VACUUMData(4, "BV", "000225", "20200101", 300, 8));
        tap(tab, R.id.btn_log_evaluation);

        assertEquals("Start", text(tab, R.id.btn_log_evaluation));
        assertTrue(screen.getEvacuationModeFragment().hasUnsavedLogs());
        // getLoggedValues is parsed as a JSON array, whose first entry is this one log.
        JSONObject log = new JSONArray(screen.getEvacuationModeFragment().getLoggedValues()).getJSONObject(0);
        assertEquals(480.0, log.getDouble("ini_microns"), 0);
        assertEquals(300.0, log.getDouble("end_microns"), 0);
        // the chronometer ticks each second from the row's showing
        double seconds = log.getDouble("time");
        assertTrue(log.toString(), seconds >= 4 && seconds < 6);
        View row = ((RecyclerView) tab.findViewById(R.id.rv_log_evacuation)).getChildAt(0);
        assertEquals("Period 1", text(row, R.id.period_number));
        assertEquals("480", text(row, R.id.ini_microns));
        assertEquals("300", text(row, R.id.end_microns));
        // This form only holds while seconds is below 10, which the check above ensures: 5 seconds
        // gives "00:00:05".
        assertEquals("00:00:0" + (int) seconds, text(row, R.id.time_microns));
    }

    @Test
    public void tightnessTestComparesEndPressureWithStartPressureCompensatedForTemperature() throws Exception {
        // the tools linked to the test's temperature and pressure, as the program stores them
        new ParameterData(context).save(new Parameter(13, "tightness_tools", "{tdb=123456-BF, tp=456713-BG}"));
        // Parameter 13, stored above, links tdb to the clamp 123456-BF and tp to the gauge
        // 456713-BG; both are hearted here as well.
        open("123456|BF,456713|BG");
        View test = screen.getEvacuationModeFragment().tightnessView;
        RecyclerView live = test.findViewById(R.id.rv_tightness);
        // Start stays disabled until the linked tools have reported.
        assertFalse(test.findViewById(R.id.btn_tightness_start).isEnabled());

        // Start readings: 70 °F at the clamp and 114.7 psia (100 psig) at the gauge.
        advertise(new PIPECLAMPData(4, false, "BF", "123456", "20171212", 70f, false, 1));
        advertise(new PRESSUREData(4, false, "BG", "456713", "20171215", 100f, 147f, 114.7f, 100f, false, 1));
        tap(test, R.id.btn_tightness_start);
        // Three seconds pass before the end readings of 60 °F and 95 psig.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        advertise(new PIPECLAMPData(4, false, "BF", "123456", "20171212", 60f, false, 1));
        advertise(new PRESSUREData(4, false, "BG", "456713", "20171215", 95f, 147f, 109.7f, 95f, false, 1));
        // 114.7 psia at 529.67 °R is 112.5 psia at 519.67 °R: 97.8 psig, 2.8 psi above the end pressure
        assertEquals("97.8", text(live.getChildAt(2), R.id.measure_level));
        // Row 2 of the live list shows the compensated start pressure, and row 3 the difference,
        // 95 minus 97.8.
        assertEquals("-2.8", text(live.getChildAt(3), R.id.measure_level));

        // A second tap on the same button stops the test and logs it.
        tap(test, R.id.btn_tightness_start);
        View row = ((RecyclerView) tab.findViewById(R.id.rv_log_evacuation)).getChildAt(0);
        assertEquals("Tightness test 1", text(row, R.id.tightness_log_title));
        assertEquals("-2.8", text(((RecyclerView) row.findViewById(R.id.rv_tightness_stop)).getChildAt(3), R.id.measure_level));
        // The logged row keeps -2.8 in its own list, while row 3 of the live list goes back to
        // "--".
        assertEquals("--", text(live.getChildAt(3), R.id.measure_level));
    }

    @Test
    public void micronLogStopsAfterTheTightnessLogAboveItIsDeleted() throws Exception {
        // The same linked tools as in the test above, with the vacuum gauge hearted too.
        new ParameterData(context).save(new Parameter(13, "tightness_tools", "{tdb=123456-BF, tp=456713-BG}"));
        open("000225|BV,123456|BF,456713|BG");
        View test = screen.getEvacuationModeFragment().tightnessView;
        advertise(new VACUUMData(4, "BV", "000225", "20200101", 480, 12));
        // Starts the micron log at 480 before the tightness test runs.
        tap(tab, R.id.btn_log_evaluation);
        // a tightness test run meanwhile is logged above the running micron log, then deleted
        advertise(new PIPECLAMPData(4, false, "BF", "123456", "20171212", 70f, false, 1));
        advertise(new PRESSUREData(4, false, "BG", "456713", "20171215", 100f, 147f, 114.7f, 100f, false, 1));
        // Start and then at once stop, leaving a tightness log in the list.
        tap(test, R.id.btn_tightness_start);
        tap(test, R.id.btn_tightness_start);
        // Row 0 is the tightness log; its delete button opens a confirmation dialog.
        tap(((RecyclerView) tab.findViewById(R.id.rv_log_evacuation)).getChildAt(0), R.id.delete_micron_log_btn);
        // ShadowDialog.getLatestDialog returns that confirmation; tapping yes deletes the
        // tightness log.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btn_confirm_default_yes_dialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // After the deletion, the running micron log still takes 300 as its end and stops on the
        // tap, keeping its 480 start.
        advertise(new VACUUMData(4, "BV", "000225", "20200101", 300, 8));
        tap(tab, R.id.btn_log_evaluation);
        assertEquals("Start", text(tab, R.id.btn_log_evaluation));
        JSONObject log = new JSONArray(screen.getEvacuationModeFragment().getLoggedValues()).getJSONObject(0);
        assertEquals(480.0, log.getDouble("ini_microns"), 0);
        assertEquals(300.0, log.getDouble("end_microns"), 0);
    }
}
