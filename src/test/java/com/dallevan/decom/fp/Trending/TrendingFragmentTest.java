package com.dallevan.decom.fp.Trending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.DEV.SMAN4;
import com.dallevan.decom.fp.MainActivity;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.facebook.react.ReactApplication;
import com.github.mikephil.charting.data.LineData;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** The trending tab of the measurements screen opened by the JS, fed by a SMAN on the dongle. */
@RunWith(RobolectricTestRunner.class)
public class TrendingFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MeasurementsViewActivity activity;
    private TrendingFragment fragment;
    private TrendingContainer trending;

    /** Starts the program, opens the measurements screen as the JS does and shows the trending tab. */
    @Before
    public void open() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        String units = "{\"length\":\"ft\",\"airflow\":\"CFM\",\"capacity\":\"BTU\",\"manometer\":\"inWC\",\"pressure\":\"PSIG\","
                + "\"temperature\":\"F\",\"vacuum\":\"microns\",\"weight\":\"lb\"}";
        String args = new JSONObject().put("unitsConversion", units).put("altitude", 0).toString();
        ((ReactApplication) context).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge()
                .call("NativeMeasurementsModule", "showMeasurements", new JSONArray().put(new JSONArray().put(args)));
        activity = Robolectric.buildActivity(MeasurementsViewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(MeasurementsViewActivity.TRENDING_TAB_INDEX).select();
        idle();
        fragment = activity.getTrendingFragment();
        trending = fragment.trending;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dongle's SMAN with a reading. */
    private static SMAN4 sman(float suctionPressure, float liquidPressure) {
        Map<String, Object> values = new HashMap<>();
        for (String key : new String[] {"rti", "slt", "llt", "odb", "asc", "ash", "vacuum", "idb", "targetSH", "leakRate", "vsat", "lsat"}) {
            values.put(key, 0);
        }
        values.put("serialNumber", "15110799AJAL");
        values.put("slp", suctionPressure);
        values.put("llp", liquidPressure);
        SMAN4 sman = new SMAN4();
        sman.updateValues(values);
        return sman;
    }

    /** Broadcasts a reading as the dongle's loop does. */
    private void send(SMAN4 reading) {
        Intent intent = new Intent("HGEventLegacyToolUpdated");
        intent.putExtra("device", reading);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        idle();
    }

    /**
     * Links a slot to the SMAN as the tool selection does: the setup pop-up's first free parameter,
     * line and colour go into the cell, then "TrendingDataSettingUpdated".
     */
    private MeasurementValue link(int slot) {
        SMAN4 sman = sman(0f, 0f);
        MeasurementValue cell = trending.getLinkToolsValues().get(slot);
        SelectTrendingSetupPopUp setup = new SelectTrendingSetupPopUp();
        setup.showTrendingSetupDialog(activity, "SMAN", sman, cell);
        cell.initMeasurementValues(setup.itemCode, setup.txtParameter.getText().toString(), "", null, false, false);
        cell.setSerialNumber(sman.getSerialNumber());
        cell.setLegacyTool(sman);
        cell.setShowLineType(true);
        cell.lineStyle = setup.lineStyle;
        cell.lineColor = setup.lineColor;
        cell.updateCell();
        setup.dismiss();
        Intent intent = new Intent("TrendingDataSettingUpdated");
        intent.putExtra("isDataUpdated", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        idle();
        return cell;
    }

    /** Runs the main looper until the trending timer (a real one-second timer) has taken a sample. */
    private void nextSample() throws Exception {
        float x = trending.xValue;
        for (long end = System.currentTimeMillis() + 3000; trending.xValue == x && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(x + 1, trending.xValue, 0f);
    }

    private int entries(MeasurementValue cell, int set) {
        return ((LineData) trending.mChart.getData()).getDataSetByIndex(cell.trendIndex.get(set)).getEntryCount();
    }

    @Test
    public void linkedSlotsGainOneEntryPerSample() throws Exception {
        MeasurementValue pressure = link(0);
        MeasurementValue liquid = link(1);
        assertEquals("slp", pressure.name);
        assertEquals("llp", liquid.name);
        send(sman(118.5f, 320.2f));
        activity.findViewById(R.id.start_btn).performClick();
        idle();
        nextSample();
        nextSample();

        int samples = (int) trending.xValue;
        assertEquals(samples, entries(pressure, 0));
        assertEquals(samples, entries(liquid, 0));
        assertEquals(118.5f, ((LineData) trending.mChart.getData()).getDataSetByIndex(pressure.trendIndex.get(0)).getEntryForIndex(0).getY(), 0.01f);
    }

    /** Opens one of the preset panel's pickers, turns it to the given position and confirms. */
    private void choose(int valueLabel, int picker, int confirm, int position) {
        fragment.preset.findViewById(valueLabel).performClick();
        ((NumberPicker) fragment.preset.findViewById(picker)).setValue(position);
        fragment.preset.findViewById(confirm).performClick();
        idle();
    }

    private String shown(int textView) {
        return ((TextView) fragment.preset.findViewById(textView)).getText().toString();
    }

    @Test
    public void presetKeepsItsTimeWindowNameAndSlots() throws Exception {
        link(0);
        choose(R.id.tv_tw_value_label, R.id.oc_tw_picker, R.id.btn_tw_picker, 10);
        choose(R.id.tv_twb_value_label, R.id.oc_twb_picker, R.id.btn_twb_picker, 1);
        // Auto-Zoom shows the whole window; Auto-Scroll shows at most four minutes of it
        assertEquals(600, trending.xRangeMinimum);
        fragment.preset.findViewById(R.id.btn_edit_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.preset_edit_text)).setText("Roof unit");
        rename.findViewById(R.id.btn_preset_yes_dialog).performClick();
        idle();

        // the second preset: its own defaults and no slots
        choose(R.id.tv_preset_name_label, R.id.oc_preset_name_picker, R.id.btn_preset_name_picker, 1);
        assertEquals("Preset 2", shown(R.id.tv_preset_name_label));
        assertEquals("5", shown(R.id.tv_tw_value_label));
        assertEquals(240, trending.xRangeMinimum);
        assertNull(trending.getLinkToolsValues().get(0).name);

        // back to the first: read back from parameters 11 and 12
        choose(R.id.tv_preset_name_label, R.id.oc_preset_name_picker, R.id.btn_preset_name_picker, 0);
        assertEquals("Roof unit", shown(R.id.tv_preset_name_label));
        assertEquals("10", shown(R.id.tv_tw_value_label));
        assertEquals("Auto-Zoom", shown(R.id.tv_twb_value_label));
        assertEquals(600, trending.xRangeMinimum);
        MeasurementValue slot = trending.getLinkToolsValues().get(0);
        assertEquals("slp", slot.name);
        assertEquals("15110799AJAL", slot.getSerialNumber());
        JSONObject settings = new JSONObject(activity.getTrendingSettings());
        assertEquals("0", settings.getString("preset_index"));
        assertEquals("Roof unit", settings.getJSONArray("preset_list").getString(0));
        assertEquals("[\"10\",\"1\"]", settings.getJSONArray("preset_0").toString());
    }

    @Test
    public void silentToolEndsItsLineAndStartsANewOneWhenItSpeaksAgain() throws Exception {
        MeasurementValue pressure = link(0);
        send(sman(118.5f, 320.2f));
        activity.findViewById(R.id.start_btn).performClick();
        idle();
        nextSample();
        int drawn = entries(pressure, 0);
        // a reading 8 s old is still drawn on the same line
        pressure.setTimeLastUpdate(System.currentTimeMillis() - 8000);
        nextSample();
        assertEquals(drawn + 1, entries(pressure, 0));

        // no reading for more than 10 s: the line stops and the slot shows the break
        pressure.setTimeLastUpdate(System.currentTimeMillis() - 11000);
        nextSample();
        assertEquals(drawn + 1, entries(pressure, 0));
        assertEquals(activity.getString(R.string.trending_break_line), pressure.getValue());

        // the tool speaks again: its readings go to a new data set (one entry per sample since),
        // the old one stays as it was
        float spoke = trending.xValue;
        send(sman(119.0f, 320.2f));
        nextSample();
        assertEquals(2, pressure.trendIndex.size());
        assertEquals(drawn + 1, entries(pressure, 0));
        assertTrue(entries(pressure, 1) >= 1 && entries(pressure, 1) <= trending.xValue - spoke);
    }

    @Test
    public void editingADashedSlotKeepsItsColour() throws Exception {
        link(0);
        MeasurementValue liquid = link(1);
        // the first slot keeps blue as a line; the second is a green dash
        String green = String.valueOf(activity.getResources().getColor(R.color.green));
        liquid.lineStyle = activity.getString(R.string.trending_dash_label);
        liquid.lineColor = green;
        SelectTrendingSetupPopUp edit = new SelectTrendingSetupPopUp();
        edit.showTrendingSetupDialog(activity, "SMAN", liquid.getLegacyTool(), liquid);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.trending_line_style_value_label).performClick();
        dialog.findViewById(R.id.btn_number_picker_line_style).performClick();
        assertEquals(green, edit.lineColor);
        edit.dismiss();
    }
}
