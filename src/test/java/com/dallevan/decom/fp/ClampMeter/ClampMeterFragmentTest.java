/*
 * Drives the electrical tab of MockScreen, where a JL2 clamp meter feeds readings into
 * ClampMeterFragment. The first test checks that readings show only once tab 0 is selected, and
 * that the log button adds a row and a JSON entry. The second test replaces the live log with
 * archived report logs sent by broadcast. It then asks for the logged values and parses the JSON
 * back out of the script posted for the web side. Waiting is done with MockScreen.runUntil on a
 * condition, not on fixed durations.
 */
package com.dallevan.decom.fp.ClampMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.R;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The electrical tab fed by the mock JL2 clamp meter. */
@RunWith(RobolectricTestRunner.class)
public class ClampMeterFragmentTest {

    /**
     * The cast fails if the id doesn't name a TextView in the given parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void aReadingBecomesTheTabsValuesAndALog() throws Exception {
        MockScreen screen = new MockScreen();
        ClampMeterFragment electrical = screen.activity.getClampMeterFragment();
        View tab = electrical.getView();

        // readings reach the tab only while it is the one selected
        screen.runUntil(() -> screen.activity.getToolsManager().getConnectedLegacyToolsCount() == 1);
        // A legacy tool is already connected, but the tab isn't selected, so it still shows the
        // "--" placeholder.
        assertEquals("--", text(tab, R.id.valueA_textview));
        ((TabLayout) screen.activity.findViewById(R.id.tabs)).getTabAt(0).select();
        // Once tab 0 is selected, the next reading fills the value fields.
        screen.runUntil(() -> "245.0".equals(text(tab, R.id.valueA_textview)));
        assertEquals("VAC", text(tab, R.id.unitA_textview));
        // Channel B has two decimals ("12.30") while channel A has one ("245.0").
        assertEquals("12.30", text(tab, R.id.valueB_textview));
        assertEquals("AAC", text(tab, R.id.unitB_textview));

        tab.findViewById(R.id.log_button_clamp_meter).performClick();
        RecyclerView logs = tab.findViewById(R.id.list_view_container_logs);
        // The log row is added through the RecyclerView, so the test waits for the layout, not for
        // the click.
        screen.runUntil(() -> logs.getChildCount() == 1);
        // Live logs are titled "Log values" followed by their number, starting at 1.
        assertEquals("Log values 1", text(logs.getChildAt(0), R.id.clamp_meter_log_title));
        assertEquals("245.0", text(logs.getChildAt(0), R.id.valueA_textview));
        // A fresh log counts as unsaved until it is stored.
        assertTrue(electrical.hasUnsavedLogs());
        // getLoggedValues returns a JSON array string; each entry keeps the readings and their
        // parameter codes.
        JSONObject log = new JSONArray(electrical.getLoggedValues()).getJSONObject(0);
        assertEquals("245.0", log.getString("aData"));
        assertEquals("AAC", log.getString("bParameterCode"));
    }

    @Test
    public void archivedReportLogsTakeTheListRowForRowAndGoToTheJsAsJson() throws Exception {
        MockScreen screen = new MockScreen();
        ClampMeterFragment electrical = screen.activity.getClampMeterFragment();
        View tab = electrical.getView();
        ((TabLayout) screen.activity.findViewById(R.id.tabs)).getTabAt(0).select();
        screen.runUntil(() -> "245.0".equals(text(tab, R.id.valueA_textview)));
        tab.findViewById(R.id.log_button_clamp_meter).performClick();
        RecyclerView logs = tab.findViewById(R.id.list_view_container_logs);
        screen.runUntil(() -> logs.getChildCount() == 1);

        // a report's logs replace the live one: a plain log and a power efficiency log
        JSONObject plain = new JSONArray(electrical.getLoggedValues()).getJSONObject(0).put("tag", "Archived");
        // One cell for each name the power efficiency log uses, every value "1".
        JSONArray cells = new JSONArray();
        for (String name : new String[] {"L1", "L1L2", "L2", "POWER", "EER", "SEER"}) {
            cells.put(new JSONObject().put("label", name).put("name", name).put("unit", "").put("value", "1"));
        }
        // A power efficiency log holds its cells under "data", with "outdoorData" and
        // "power_factor" next to them.
        JSONObject power = new JSONObject().put("data", cells).put("outdoorData", new JSONArray())
                .put("power_factor", 0.9).put("tag", "Power");
        Intent report = new Intent("HGEventArchivedReportLogsUpdate");
        // The logs travel as one JSON array string, with the power log first and the plain log
        // second.
        report.putExtra("logs", new JSONArray().put(power).put(plain).toString());
        LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(report);
        // Two rows means the archived logs replaced the live one instead of being added to it.
        screen.runUntil(() -> logs.getChildCount() == 2);
        // The plain log, second in the array, takes the first row.
        assertEquals("Archived", text(logs.getChildAt(0), R.id.clamp_meter_log_title));

        // the logs that the JS asks for with the clamp meter are JSON, the power log's cells too
        List<String> scripts = new ArrayList<>();
        // Collects the scripts the fragment posts for the web side.
        LocalBroadcastManager.getInstance(screen.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scripts.add(intent.getStringExtra("script"));
            }
        }, new IntentFilter("HGEventWebCall"));
        Intent ask = new Intent("EventClampMeterGetLoggedValues");
        // The request names the tab's own tool, so this fragment is the one that answers.
        ask.putExtra("device", (Device) electrical.tool);
        LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(ask);
        screen.runUntil(() -> !scripts.isEmpty());
        String script = scripts.get(0);
        // The script wraps a JSON object in a call, so the text from the first '{' up to, but not
        // including, the last ')' is the object; for example "f({...})" yields "{...}".
        JSONArray sent = new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf(')'))).getJSONArray("logs");
        // Entry 1 is the power log, and its cells arrive as JSON objects with their names.
        assertEquals("L1", sent.getJSONObject(1).getJSONArray("data").getJSONObject(0).getString("name"));
    }
}
