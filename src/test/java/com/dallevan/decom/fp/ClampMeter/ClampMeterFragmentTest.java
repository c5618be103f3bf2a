package com.dallevan.decom.fp.ClampMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.R;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The electrical tab fed by the mock JL2 clamp meter. */
@RunWith(RobolectricTestRunner.class)
public class ClampMeterFragmentTest {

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
        assertEquals("--", text(tab, R.id.valueA_textview));
        ((TabLayout) screen.activity.findViewById(R.id.tabs)).getTabAt(0).select();
        screen.runUntil(() -> "245.0".equals(text(tab, R.id.valueA_textview)));
        assertEquals("VAC", text(tab, R.id.unitA_textview));
        assertEquals("12.30", text(tab, R.id.valueB_textview));
        assertEquals("AAC", text(tab, R.id.unitB_textview));

        tab.findViewById(R.id.log_button_clamp_meter).performClick();
        RecyclerView logs = tab.findViewById(R.id.list_view_container_logs);
        screen.runUntil(() -> logs.getChildCount() == 1);
        assertEquals("Log values 1", text(logs.getChildAt(0), R.id.clamp_meter_log_title));
        assertEquals("245.0", text(logs.getChildAt(0), R.id.valueA_textview));
        assertTrue(electrical.hasUnsavedLogs());
        JSONObject log = new JSONArray(electrical.getLoggedValues()).getJSONObject(0);
        assertEquals("245.0", log.getString("aData"));
        assertEquals("AAC", log.getString("bParameterCode"));
    }
}
