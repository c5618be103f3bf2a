/*
 * Drives the TEET tab (MeasurementsSideTab2) of a measurements screen opened through the bridge,
 * on a fixed 411×891 dp configuration. Readings arrive in two ways. In one, mock SMAN4 and SDP2
 * devices are broadcast on the LocalBroadcastManager as "HGEventLegacyToolUpdated". In the other,
 * MockDongleSikTools timers push wireless probe readings. User inputs are typed into cells by
 * clicking a cell, filling its editor and pressing the done key. Cells are found by name among the
 * tab's values, and each test checks their shown value or raw_value and the diagnostics texts.
 * `open()` and `close()` pair up so that stored inputs (parameter 5 and "stored_date") and
 * favourites (parameters 1 and 2) can be checked across screen lifetimes.
 */
package com.dallevan.decom.fp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.FPD.DEV.SDP2;
import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.DEV.SMAN4;
import com.dallevan.decom.fp.models.Parameter;
import com.dallevan.decom.fp.models.ParameterData;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSBridge;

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

/** The TEET tab as the JS opens it: the mocks' readings, the calculations and the user's inputs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MeasurementsSideTab2Test {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The current screen's controller, null when no screen is open; open() and close() both rely
     * on that.
     */
    private ActivityController<MeasurementsViewActivity> screen;
    private MeasurementsViewActivity activity;
    private MeasurementsSideTab2 tab;

    /** Starts the program, opens the measurements screen through the bridge and finds the tab. */
    private void open() throws Exception {
        // Closing first lets a test reopen the screen; any screen still open is destroyed before
        // the new one starts.
        close();
        Robolectric.buildActivity(MainActivity.class).setup();
        JSBridge bridge = ((ReactApplication) context).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge();
        String args = "{\"unitsConversion\":\"{\\\"temperature\\\":\\\"F\\\",\\\"pressure\\\":\\\"PSIG\\\",\\\"weight\\\":\\\"lb\\\",\\\"length\\\":\\\"ft\\\",\\\"capacity\\\":\\\"BTU\\\"}\",\"altitude\":0}";
        bridge.call("NativeMeasurementsModule", "showMeasurements", new JSONArray().put(new JSONArray().put(args)));
        screen = Robolectric.buildActivity(MeasurementsViewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        activity = screen.get();
        idle();
        // The tab is taken only after idling, once the screen's posted setup has run.
        tab = activity.getMeasurementsSideTab();
    }

    /**
     * Closes the screen as Android does, so that its tabs drop their receivers (the broadcast
     * manager outlives a test).
     */
    @After
    public void close() {
        // @After also runs after a test that already closed its screen itself, so a null
        // controller means there is nothing to do.
        if (screen == null) return;
        screen.pause().stop().destroy();
        idle();
        screen = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MeasurementValue cell(String name) {
        // Looks the name up among the tab's current values; the names are the tab's own keys, such
        // as "slv" or "airflow".
        return tab.findMeasurement(tab.getValues(), name);
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** One reading of the JL2 dongle's SMAN4 and SDP2 mocks, sent as the dongle's data loop sends it. */
    private void jl2MockReading() throws Exception {
        FPDDongleManager mock = new FPDDongleManager();
        SMAN4 sman = new SMAN4();
        // The mock's JSON goes through the activity's own JSON-to-map conversion before
        // updateValues, so the devices are filled the way real dongle data fills them.
        sman.updateValues(activity.createMapFromJSONObject(new JSONObject(mock.getSMAN4Data().getJSONData())));
        SDP2 sdp2 = new SDP2();
        sdp2.updateValues(activity.createMapFromJSONObject(new JSONObject(mock.getSDP2Data().getJSONData())));
        for (Device device : new Device[]{sman, sdp2}) {
            // Each device travels as the "device" extra of the broadcast the tab listens for.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("HGEventLegacyToolUpdated").putExtra("device", device));
        }
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so nothing
        // reaches the tab until the looper runs.
        idle();
    }

    /** Taps an input cell, types the text and presses the keyboard's done key. */
    private void type(String name, String text) {
        View cellView = cell(name).getCellView();
        // The click opens the cell's editor (ed_measure_level); the typed text counts only after
        // the done action below.
        cellView.performClick();
        EditText editor = cellView.findViewById(R.id.ed_measure_level);
        editor.setText(text);
        // The done action is what validates and stores the text into the cell's value and
        // raw_value.
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void jl2SmanMockOnR410AGivesSaturationSuperheatAndSubcooling() throws Exception {
        open();
        jl2MockReading();

        // slp 118 psig, slt 48, llp 335 psig, llt 95 on R-410A: dew point 39.8 °F, bubble point
        // 103.6 °F, so superheat 48 - 39.8 and subcooling 103.6 - 95
        assertEquals("R-410A", cell("rt").value);
        // The shown R-410A value; the superheat and subcooling lines subtract from it and from
        // llv.
        assertEquals("39.8", cell("slv").value);
        assertEquals("8.2", cell("ash").value);
        assertEquals("103.6", cell("llv").value);
        assertEquals("8.6", cell("asc").value);
        // TXV/EXV is judged on subcooling: 8.6 is within 10 ± 3
        assertEquals(context.getString(R.string.diagnostics_subcooling_normal), text(R.id.diagnostics_refrigerant_value));
        // return 75/62 °F gives a target supply dry bulb of 55.7, and the supply's 55 is within 3 of it
        assertEquals("55.7", cell("teet").value);
        assertEquals(context.getString(R.string.diagnostics_teet_normal), text(R.id.diagnostics_air_value));
    }

    @Test
    public void typedAirflowAndTargetSubcoolingChangeCapacityAndDiagnostics() throws Exception {
        open();
        jl2MockReading();
        // Capacity stays "--" while no airflow has been entered.
        assertEquals("--", cell("capacity").value);

        type("airflow", "400");
        type("tsc", "12.5");
        // A second reading is sent, so capacity and the diagnostics are checked after a reading
        // that arrived with the typed inputs in place.
        jl2MockReading();

        // raw_value holds the number as typed, separate from the cell's shown value.
        assertEquals("400", cell("airflow").raw_value);
        // (28.0 - 21.5) Btu/lbm between return and supply × 400 CFM × 60 min/h × 0.0738 lb/ft³,
        // the density of the return air (75 °F, 48 %)
        assertEquals("11511.4", cell("capacity").raw_value);
        // subcooling 8.6 is now below 12.5 - 3
        assertEquals("12.5", cell("tsc").raw_value);
        assertEquals(context.getString(R.string.diagnostics_subcooling_below), text(R.id.diagnostics_refrigerant_value));
    }

    @Test
    public void emptyOrOutOfRangeInputsFallBackToTheirDefaults() throws Exception {
        open();

        // an airflow past 99999 CFM shows the range in red while typed, then counts as none
        View airflow = cell("airflow").getCellView();
        airflow.performClick();
        ((EditText) airflow.findViewById(R.id.ed_measure_level)).setText("150000");
        idle();
        TextView range = activity.findViewById(R.id.txt_error_msg);
        // The range message appears while typing, before the done key, with 1 and 99999 as its
        // format arguments.
        assertEquals(context.getString(R.string.capacity_error_msg, 1, 99999), range.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.red), range.getCurrentTextColor());
        ((EditText) airflow.findViewById(R.id.ed_measure_level)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // After done, an out-of-range airflow is stored as "-1" and the cell shows the lbl_enter
        // placeholder again.
        assertEquals("-1", cell("airflow").raw_value);
        assertEquals(context.getString(R.string.lbl_enter), cell("airflow").value);

        // Empty input also ends as "-1", the same as an out-of-range value.
        type("airflow", "");
        assertEquals("-1", cell("airflow").raw_value);

        // a target subcooling past 50.9 goes back to the default target
        type("tsc", "60");
        // tsc's raw_value falls back to the tsh_tsc_default_value string rather than to "-1".
        assertEquals(context.getString(R.string.tsh_tsc_default_value), cell("tsc").raw_value);

        // an outdoor dry bulb that isn't a number goes back to the placeholder
        ((View) tab.findOneContainer("outdoor_dry_bulb")).findViewById(R.id.iv_toggle_container).performClick();
        idle();
        type("oddb", "-");
        assertEquals(context.getString(R.string.lbl_enter), cell("oddb").value);
        assertEquals("-1", cell("oddb").raw_value);
    }

    @Test
    public void inputsComeBackFromParameter5WithinADay() throws Exception {
        open();
        // One click on systemMode switches it from its default, cool (as the end of this test
        // shows), to heat.
        cell("systemMode").getCellView().performClick();
        idle();
        assertEquals(context.getString(R.string.system_mode_heat), cell("systemMode").value);
        type("airflow", "350");
        // Closing the screen is what stores the inputs, so the reopened screen below can read them
        // back.
        close();

        open();
        // The typed airflow and the heat mode both come back on the next open.
        assertEquals("350", cell("airflow").raw_value);
        assertEquals(context.getString(R.string.system_mode_heat), cell("systemMode").value);

        // stored more than 24 hours ago: the screen starts from its defaults
        close();
        // 86,460,000 ms is 24 h (86,400,000 ms) plus one minute, so the stored inputs are just
        // past a day old.
        long dayAndAMinuteAgo = System.currentTimeMillis() - 86460000L;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("stored_date", String.valueOf(dayAndAMinuteAgo)).commit();
        open();
        assertEquals(context.getString(R.string.system_mode_cool), cell("systemMode").value);
        // With nothing restored the airflow's raw_value is null; it is "-1" only once the user
        // enters an empty or invalid value.
        assertEquals(null, cell("airflow").raw_value);
    }

    @Test
    public void refrigerantPickerSetsTheTypeForTheProbesAndKeepsItFirstAmongTheFavourites() throws Exception {
        // the mock's wireless probes, hearted: pipe clamps on both lines, pressure probes on both
        new ParameterData(context).save(new Parameter(2, "favorites_tools", "123456|BF,234567|BF,345678|BG,456789|BG"));
        open();
        MockDongleSikTools mock = new MockDongleSikTools(context);
        // Each timer call makes the mock emit one probe's reading. All four run before the first
        // check, which needs the suction pressure in place.
        mock.timerMPCPerformed();
        mock.timerMPC2Performed();
        mock.timerMPGPerformed();
        mock.timerMPG2Performed();
        idle();
        assertEquals("118.5", cell("slp").value);

        pickRefrigerant("R-410A");
        mock.timerMPCPerformed();
        idle();
        // The R-410A saturation value is kept, so the comparison below shows that the refrigerant
        // choice changes it.
        String slvR410A = cell("slv").value;
        pickRefrigerant("R-22");
        mock.timerMPCPerformed();
        idle();
        assertEquals("R-22", cell("rt").value);
        // The shown value is the type's name, while raw_value holds "0" for R-22.
        assertEquals("0", cell("rt").raw_value);
        assertNotEquals(slvR410A, cell("slv").value);

        close();
        String favourites = new ParameterData(context).getParameter(1).getValue();
        // Parameter 1, written when the screen closes, lists the picked type first and the one
        // picked before it second.
        assertTrue(favourites, favourites.startsWith("R-22,R-410A,"));
    }

    /** Taps the refrigerant cell and, in the picker that opens, the given type. */
    private void pickRefrigerant(String type) {
        cell("rt").getCellView().performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView types = picker.findViewById(R.id.recycler_view_refrigerant_type);
        // A RecyclerView in a Robolectric dialog has no rows until laid out. An exact 1000 px
        // width with an unspecified height lets every row bind, so all types become children.
        types.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        types.layout(0, 0, 1000, types.getMeasuredHeight());
        for (int i = 0; i < types.getChildCount(); i++) {
            View typeCell = types.getChildAt(i);
            if (((TextView) typeCell.findViewById(R.id.refrigerant_type_txt)).getText().toString().equals(type)) {
                typeCell.performClick();
                idle();
                return;
            }
        }
        // Fails the test by name when no row's text equals the requested type.
        throw new AssertionError(type + " is not in the picker");
    }

    @Test
    public void trendingPopupPlotsTheChosenMeasurementType() throws Exception {
        open();
        jl2MockReading();
        View refrigerant = (View) tab.findOneContainer("measurements_refrigerant");
        // The trending button sits inside the refrigerant container, so the popup opens on the
        // refrigerant chart.
        refrigerant.findViewById(R.id.trending_btn).performClick();
        idle();

        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(context.getString(R.string.refrigerant_title), ((TextView) popup.findViewById(R.id.chart_title)).getText().toString());
        assertEquals(context.getString(R.string.legend_suction), ((TextView) popup.findViewById(R.id.label_function_one)).getText().toString());

        RecyclerView types = popup.findViewById(R.id.chart_selection_rv);
        View shSc = null;
        for (int i = 0; i < types.getChildCount(); i++) {
            TextView option = types.getChildAt(i).findViewById(R.id.trending_option_btn);
            // The option whose text is lbl_superheat switches the chart to its
            // subcooling/superheat pair.
            if (option.getText().toString().equals(context.getString(R.string.lbl_superheat))) shSc = option;
        }
        shSc.performClick();
        idle();
        // After the switch, the two legend labels read subcooling and superheat, in that order.
        assertEquals(context.getString(R.string.label_subcooling), ((TextView) popup.findViewById(R.id.label_function_one)).getText().toString());
        assertEquals(context.getString(R.string.label_superheat), ((TextView) popup.findViewById(R.id.label_function_two)).getText().toString());
    }
}
