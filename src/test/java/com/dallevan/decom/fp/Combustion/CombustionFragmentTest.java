/*
 * Drives the combustion tab end to end under Robolectric. open() starts the main activity, takes
 * the JS bridge from the React context, opens the measurements screen through
 * NativeMeasurementsModule, hearts an analyser and selects the combustion tab. Analyser readings
 * then arrive as local broadcasts built from FLAMEWALKERData, or from MockDongleSikTools timer
 * ticks. The main looper is idled after every step, so receivers and view updates run before the
 * assertions. Results are read from the laid-out RecyclerViews, the fragment's report containers,
 * its values map and the events the bridge recorded.
 */
package com.dallevan.decom.fp.Combustion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.Combustion.Containers.TestContainer;
import com.dallevan.decom.fp.FPD.CMD.GetPackageData;
import com.dallevan.decom.fp.FPD.TOOLS.FLAMEWALKER;
import com.dallevan.decom.fp.FPD.TOOLS.FLAMEWALKERData;
import com.dallevan.decom.fp.MainActivity;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.MockDongleSikTools;
import com.dallevan.decom.fp.R;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSBridge;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The combustion tab fed by an analyser, as the measurements screen opened by the JS shows it. */
@RunWith(RobolectricTestRunner.class)
public class CombustionFragmentTest {
    /**
     * The application serves both as the ReactApplication and as the LocalBroadcastManager
     * context, so the broadcasts below reach the receivers the screen registered on the same
     * application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * open() sets both fields, so every test must call it before using them.
     */
    private JSBridge bridge;
    private MeasurementsViewActivity activity;

    /**
     * Starts the program, opens the measurements screen as the JS does, hearts the analyser as its
     * heart button does (favourites, parameter 2) and shows the combustion tab, which links the
     * first hearted analyser that reports (parameter 10).
     */
    private CombustionFragment open(String serial, String type) throws Exception {
        // MainActivity is set up first; the bridge on the next line is read from the React context
        // only after that.
        Robolectric.buildActivity(MainActivity.class).setup();
        bridge = ((ReactApplication) context).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge();
        // The units are serialized and put into args as a string, so unitsConversion is JSON text
        // inside the JSON argument.
        JSONObject units = new JSONObject().put("length", "ft").put("airflow", "CFM").put("capacity", "BTU")
                .put("manometer", "inWC").put("pressure", "PSIG").put("temperature", "F").put("vacuum", "microns").put("weight", "lb");
        String args = new JSONObject().put("unitsConversion", units.toString()).put("altitude", 0).toString();
        // The outer array is the argument list and the inner array holds the one string, the shape
        // the JS call uses.
        bridge.call("NativeMeasurementsModule", "showMeasurements", new JSONArray().put(new JSONArray().put(args)));
        // showMeasurements only starts an intent, so the activity is built from that recorded
        // intent to get its extras.
        activity = Robolectric.buildActivity(MeasurementsViewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The tool id is "serial|type"; hearting comes before selecting the tab, so the tab finds
        // a hearted analyser to link once readings arrive.
        activity.getToolsManager().heartUnheartToolProcess(new FLAMEWALKER(serial + "|" + type, 9));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(MeasurementsViewActivity.COMBUSTION_TAB_INDEX).select();
        // Idling lets the tab selection's fragment work run before the fragment is read.
        idle();
        return activity.getCombustionFragment();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one data set of a CAT45 (BI) analyser as a tool advert, the way the mocks do. */
    private void sendCat45DataSet(int dataSetNumber, int combustionDataMark) throws Exception {
        FLAMEWALKERData data = new FLAMEWALKERData();
        data.productCode = "BI";
        data.serialNumber = "000778";
        data.dataSetNumber = dataSetNumber;
        data.combustionDataMark = combustionDataMark;
        data.stackTemp = 380;
        data.oxygen = 6.5f;
        data.co = 25;
        data.qA = 255; // the analyser's "no value": NA
        data.smoke = 255; // NA as well
        data.ambientCOs = 2;
        data.dd = -0.02f;
        data.df = -0.03f;
        data.dof = -0.01f;
        data.pP1s = 3.5f; // a CAT45 has no pressures or flame pressures: NS
        data.fpInput = 7;
        data.equipmentType = 2;
        data.fuelType = 1;
        // The same MockPackage goes out as the response and, wrapped in a FLAMEWALKER, as the
        // tool, under the "SIKResponseFound" action.
        GetPackageData.MockPackage response = new GetPackageData().new MockPackage(data);
        Intent intent = new Intent("SIKResponseFound");
        intent.putExtra("tool", new FLAMEWALKER(response));
        intent.putExtra("response", response);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // Idling after each broadcast handles every data set before the next one is sent, so their
        // order holds.
        idle();
    }

    /** A live and a saved data set 1, then data sets 2 and 3: more than the 39 values the tab waits for. */
    private void sendCat45Readings() throws Exception {
        // Data set 1 is sent live (mark 1) and then saved (mark 0), before sets 2 and 3.
        sendCat45DataSet(1, 1);
        sendCat45DataSet(1, 0);
        sendCat45DataSet(2, 1);
        sendCat45DataSet(3, 1);
    }

    private static String shownValue(View root, int recyclerViewId, int position) {
        RecyclerView list = root.findViewById(recyclerViewId);
        // A RecyclerView creates no child views until it is measured and laid out. The height is
        // left unspecified so rows are not cut off at a screen height, and position then indexes
        // the child views from the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return ((TextView) list.getChildAt(position).findViewById(R.id.combustion_measurement_value)).getText().toString();
    }

    private static List<String> shownTests(CombustionFragment fragment) {
        ViewGroup tests = fragment.getView().findViewById(R.id.combustion_report_values_ll);
        List<String> names = new ArrayList<>();
        // Names come in the order of the children, and each child is cast to TestContainer.
        for (int i = 0; i < tests.getChildCount(); i++) names.add(((TestContainer) tests.getChildAt(i)).getTestName());
        return names;
    }

    @Test
    public void analyserDataSetsShowOnTheTabWithNaAndNsLeftOutOfTheReport() throws Exception {
        CombustionFragment fragment = open("000778", "BI");
        sendCat45Readings();

        View root = fragment.getView();
        // The stackTemp of 380 shows as "380.0" at position 0, while the co of 25 at position 2
        // shows as the integer "25".
        assertEquals("380.0", shownValue(root, R.id.combustion_container_setOne_recycler_view, 0));
        assertEquals("25", shownValue(root, R.id.combustion_container_setOne_recycler_view, 2));
        // qA came as NA: shown as a dash
        assertEquals("NA", fragment.getMeasurementFromCombustionContainer("qA").getValue());
        assertEquals("--", shownValue(root, R.id.combustion_container_setTwo_recycler_view, 5));
        // equipmentType 2 and fuelType 1 from the data set render as this label.
        assertEquals("Natural Gas / Power Burner", ((TextView) root.findViewById(R.id.equipment_fuel_type)).getText().toString());
        // the smoke test (NA) and the pressures a CAT45 lacks (NS) have nothing to report
        assertEquals(Arrays.asList("combustion", "ambient", "draft"), shownTests(fragment));
        // Once a hearted analyser reports, the link-tool prompt is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.link_tool_txt).getVisibility());
    }

    @Test
    public void savingSendsEachTestWithValuesAndTheReportWithItsAnalyser() throws Exception {
        open("000778", "BI");
        sendCat45Readings();

        // "pre_work" is passed through and comes back as the report's assessmentType.
        activity.sendToolValuestoWebview("pre_work");

        List<JSONObject> tests = new ArrayList<>();
        ReadableMap report = null;
        // Every recorded bridge event is scanned; each container event adds one test, and report
        // keeps the last save-tap event.
        for (JSBridge.Event event : bridge.getEvents()) {
            if (event.name.equals("onCombustionContainerDataReceived")) {
                tests.add(new JSONObject(((ReadableMap) event.data).getString("containerJSON")));
            } else if (event.name.equals("onMeasurementsReportSaveTap")) {
                report = (ReadableMap) event.data;
            }
        }
        // Three tests are sent, matching the three report entries of the first test; the NA qA
        // value stays out of the combustion data.
        assertEquals(3, tests.size());
        JSONObject combustion = tests.get(0);
        assertEquals("combustion", combustion.getString("name"));
        assertTrue(combustion.getJSONArray("data").toString().contains("{\"name\":\"stackTemp\",\"value\":\"380.0\"}"));
        assertFalse(combustion.getJSONArray("data").toString().contains("qA"));
        assertEquals("combustion", report.getString("reportName"));
        assertEquals("pre_work", report.getString("assessmentType"));
        // The tool field is a JSON string holding the analyser's serial and type.
        assertEquals("{\"serialNumber\":\"000778\",\"type\":\"BI\"}", report.getString("tool"));
    }

    @Test
    public void heldValuesReportedAfterTheAnalyserIsLostKeepEachUnderItsName() throws Exception {
        CombustionFragment fragment = open("000778", "BI");
        sendCat45Readings();
        View root = fragment.getView();
        // Hold is pressed before the connection is lost, so the values shown at that moment are
        // the ones kept.
        root.findViewById(R.id.combustion_container_live_hold_btn).performClick();
        Intent lost = new Intent("SIKToolLostConnection");
        // The lost tool is named by the same "serial|type" id that was hearted in open().
        lost.putExtra("tool", new FLAMEWALKER("000778|BI", 9));
        LocalBroadcastManager.getInstance(context).sendBroadcast(lost);
        idle();
        // report off, then on again: the held values go to the report
        root.findViewById(R.id.report_btn).performClick();
        root.findViewById(R.id.report_btn).performClick();
        idle();

        for (TestContainer test : fragment.getReport().getTestContainers()) {
            if (!test.getTestName().equals("combustion")) continue;
            for (CombustionMeasurementValue value : test.getMeasurementValues()) {
                if (value.getName().equals("stackTemp")) assertEquals("380.0", value.getValue());
                if (value.getName().equals("co")) assertEquals("25", value.getValue());
            }
        }
    }

    @Test
    public void mockAnalysersCustomFuelCo2MaximaReachTheTabEachUnderItsName() throws Exception {
        CombustionFragment fragment = open("000777", "BK");
        // The mock is driven directly, and the main looper is idled after each of the three timer
        // ticks, so whatever a tick posts runs before the next.
        MockDongleSikTools mock = new MockDongleSikTools(context);
        for (int tick = 0; tick < 3; tick++) {
            mock.timerFLAMEWALKERPerformed();
            idle();
        }

        // values maps each measurement name to a JSON object, and raw_value is read as a string,
        // so 11.7 compares as "11.7".
        assertEquals("11.7", fragment.values.get("customFuelCO2MaxA").getString("raw_value"));
        assertEquals("12.0", fragment.values.get("customFuelCO2MaxB").getString("raw_value"));
        assertEquals("12.5", fragment.values.get("customFuelCO2MaxC").getString("raw_value"));
    }
}
