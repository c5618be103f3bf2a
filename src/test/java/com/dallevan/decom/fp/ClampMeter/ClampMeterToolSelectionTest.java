package com.dallevan.decom.fp.ClampMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;

import com.dallevan.decom.fp.FPD.TOOLS.CLAMPMETER;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.SelectionToolFilter.ToolSelectionDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** Choosing the electrical tab's clamp meter in the tool selection. */
@RunWith(RobolectricTestRunner.class)
public class ClampMeterToolSelectionTest {

    @Test
    public void pickingAClampMeterInToolSelectionLinksItToThisTab() throws Exception {
        MockScreen screen = new MockScreen();
        ClampMeterFragment electrical = screen.activity.getClampMeterFragment();
        // the measurement ClampMeterFragment.setElectricalMode hands the tool selection
        MeasurementValue measurement = new MeasurementValue(screen.activity);
        measurement.name = "electrical";
        measurement.setToolIndex(8);
        screen.runUntil(() -> !screen.activity.getToolsManager().getConnectedToolsWithIndex(measurement, false).isEmpty());
        List<Tool> listed = screen.activity.getToolsManager().getConnectedToolsWithIndex(measurement, false);
        assertEquals("SC", listed.get(0).getDeviceType());
        // the TEET tab is in front, so no reading has given the tab its tool
        assertNull(electrical.tool);

        // the selection as its dialog holds it once open (its layout belongs to the tool selection)
        ToolSelectionDialogFragment selection = ToolSelectionDialogFragment.newInstance(measurement);
        selection.onAttach((Context) screen.activity);
        Field held = ToolSelectionDialogFragment.class.getDeclaredField("measurement");
        held.setAccessible(true);
        held.set(selection, measurement);
        Field view = ToolSelectionDialogFragment.class.getDeclaredField("selectionView");
        view.setAccessible(true);
        view.set(selection, new View(screen.activity));

        selection.selectToolRow(listed.get(0), null);
        assertSame(listed.get(0), electrical.tool);

        CLAMPMETER sikClampMeter = new CLAMPMETER("2201234", 8);
        sikClampMeter.setIsHearted(true);
        selection.selectToolRow(sikClampMeter, null);
        assertSame(sikClampMeter, electrical.tool);
    }
}
