/*
 * Checks ClampMeterPowerEfficiencyTest on its own, without a screen: each voltage/current reading
 * fills the next cell for the chosen system and phase, and the results are derived from those
 * cells. Power is shown in kW to two decimals, EER is capacity over watts to one decimal, and SEER
 * comes from a quadratic curve in EER. When capacity is missing, SDP2 is absent, or EER is past
 * the end of the curve, the cells show the matching message string instead.
 */
package com.dallevan.decom.fp.ClampMeter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.dallevan.decom.fp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The power-efficiency test: which cell each clamp meter reading fills, and kW, EER and SEER. */
@RunWith(RobolectricTestRunner.class)
public class ClampMeterPowerEfficiencyTestTest {

    /**
     * The layout is inflated in an AppCompat-themed context; capacity is a nullable Long, so null
     * stands for no capacity entered.
     */
    private ClampMeterPowerEfficiencyTest newTest(boolean splitSystem, int phase, Long capacity, boolean sdp2) {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light);
        ClampMeterPowerEfficiencyTest test = new ClampMeterPowerEfficiencyTest(
                LayoutInflater.from(context).inflate(R.layout.clamp_meter_power_efficiency_test, null, false), context);
        test.setSplitSystem(splitSystem);
        test.setPhase(phase);
        test.capacity = capacity;
        test.isSDP2Connected = sdp2;
        return test;
    }

    /**
     * The values are put in the JSON without escaping, so they must not contain quotes.
     */
    private static String reading(String volts, String amps, String voltsCode, String ampsCode) {
        return "{\"aData\":\"" + volts + "\",\"bData\":\"" + amps + "\",\"aParameterCode\":\"" + voltsCode + "\",\"bParameterCode\":\"" + ampsCode + "\"}";
    }

    @Test
    public void splitSinglePhaseFillsOutdoorThenIndoorAndComputesPowerEerAndSeer() {
        // Split system, single phase, capacity 24000, SDP2 connected.
        ClampMeterPowerEfficiencyTest test = newTest(true, 1, 24000L, true);

        test.onLogSCValues(reading("240", "10", "VAC", "AAC"));
        // Inputs the wrong way round are refused: nothing is stored and the next slot stays the same
        test.onLogSCValues(reading("99", "99", "AAC", "VAC"));
        // Two more outdoor readings follow, then two indoor ones.
        test.onLogSCValues(reading("240", "12", "VAC", "AAC"));
        test.onLogSCValues(reading("230", "2", "VAC", "AAC"));
        test.onLogSCValues(reading("230", "4", "VAC", "AAC"));

        // The outdoor cells hold amps, volts, amps in that order: 10, 240, 12.
        assertEquals("10", test.outdoorDataArr.get(0).value);
        assertEquals("240", test.outdoorDataArr.get(1).value);
        assertEquals("12", test.outdoorDataArr.get(2).value);
        // The indoor readings go to L1, L1L2 and L2: 2 A, 230 V, 4 A.
        assertEquals("2", test.getCellWithName("L1").value);
        assertEquals("230", test.getCellWithName("L1L2").value);
        assertEquals("4", test.getCellWithName("L2").value);
        // (outdoor 11 A x 240 V + indoor 3 A x 230 V) x PF 0.90 = 2997 W
        assertEquals("3.00", test.getCellWithName("POWER").value);
        // 24000 / 2997 is about 8.008, shown as "8.0" with US formatting.
        double eer = 24000 / 2997.0;
        assertEquals(String.format(java.util.Locale.US, "%.1f", eer), test.getCellWithName("EER").value);
        // With EER 8.008, the radicand is 1.2544 - 0.6406 = 0.6138, its root is 0.7834, and SEER
        // is (1.12 - 0.7834) / 0.04, about 8.41. The radicand reaches zero at 1.2544 / 0.08 =
        // 15.68.
        assertEquals((1.12 - Math.sqrt(1.2544 - 0.08 * eer)) / 0.04, Double.parseDouble(test.getCellWithName("SEER").value), 1e-4);
    }

    @Test
    public void threePhaseWithoutCapacityOrSdp2OrAboveTheSeerCurveSaysWhy() {
        // A plain application context is enough to look up the expected message strings.
        Context context = RuntimeEnvironment.getApplication();
        // Three equal legs, one reading for each phase.
        String[] legs = {reading("208", "5", "VAC", "AAC"), reading("208", "5", "VAC", "AAC"), reading("208", "5", "VAC", "AAC")};

        ClampMeterPowerEfficiencyTest noCapacity = newTest(false, 3, null, true);
        ClampMeterPowerEfficiencyTest noSdp2 = newTest(false, 3, 24000L, false);
        ClampMeterPowerEfficiencyTest efficient = newTest(false, 3, 60000L, true);
        // Every case gets the same three readings, so only capacity and SDP2 tell them apart.
        for (String leg : legs) {
            noCapacity.onLogSCValues(leg);
            noSdp2.onLogSCValues(leg);
            efficient.onLogSCValues(leg);
        }

        // 5 A x 208 V x 0.90 x sqrt(3) = 1621 W
        assertEquals("1.62", efficient.getCellWithName("POWER").value);
        // Without capacity, EER can't be computed and shows the enter_CFM prompt.
        assertEquals(context.getString(R.string.enter_CFM), noCapacity.getCellWithName("EER").value);
        // Without SDP2, the SEER cell asks for the tool to be reconnected.
        assertEquals(context.getString(R.string.reconnect_required_tool), noSdp2.getCellWithName("SEER").value);
        // EER 37.0 is past the 15.68 where the SEER curve ends
        assertEquals("37.0", efficient.getCellWithName("EER").value);
        // Past 15.68 the SEER root is undefined, so the cell shows not_calculable.
        assertEquals(context.getString(R.string.not_calculable), efficient.getCellWithName("SEER").value);
    }
}
