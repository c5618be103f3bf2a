/*
 * Robolectric tests of MeasurementBuilderActivity opened from the measurements screen's menu
 * button. They check that choices made there are saved as parameter 7 and change the screen's
 * containers. Each test calls openBuilder first: it starts MainActivity for the bridge, opens the
 * measurements screen through showMeasurements, then builds the builder from the intent the toggle
 * button starts. The row helpers find a builder row by its title among the list's laid-out
 * children and work its picker or check mark. backToMeasurements closes the builder and brings the
 * screen back, after which the saved settings are read.
 */
package com.dallevan.decom.fp.MeasurementBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.MainActivity;
import com.dallevan.decom.fp.MeasurementContainerValues;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.UnitSettings.UnitSettingsActivity;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The measurement builder as the measurements screen's menu button opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MeasurementBuilderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both stay null until openBuilder sets them. close checks each before tearing it down.
     */
    private ActivityController<MeasurementsViewActivity> screen;
    private ActivityController<MeasurementBuilderActivity> builder;

    /** Starts the program, opens the measurements screen through the bridge, then its builder. */
    private void openBuilder() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        JSBridge bridge = ((ReactApplication) context).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge();
        String args = "{\"unitsConversion\":\"{\\\"temperature\\\":\\\"F\\\",\\\"pressure\\\":\\\"PSIG\\\",\\\"weight\\\":\\\"lb\\\",\\\"length\\\":\\\"ft\\\",\\\"capacity\\\":\\\"BTU\\\"}\",\"altitude\":0}";
        // The outer array is the bridge's argument list; its single argument is the array of
        // screen arguments.
        bridge.call("NativeMeasurementsModule", "showMeasurements", new JSONArray().put(new JSONArray().put(args)));
        screen = Robolectric.buildActivity(MeasurementsViewActivity.class, nextStarted()).setup();
        idle();

        screen.get().findViewById(R.id.btn_dialog_toggle).performClick();
        Intent started = nextStarted();
        assertEquals(MeasurementBuilderActivity.class.getName(), started.getComponent().getClassName());
        // The screen is paused before the builder is set up and stopped after it, as when one
        // activity opens over another.
        screen.pause();
        builder = Robolectric.buildActivity(MeasurementBuilderActivity.class, started).setup();
        screen.stop();
        idle();
    }

    /** The toolbar's back arrow on the builder; Android then closes it and shows the measurements screen. */
    private void backToMeasurements() {
        Toolbar toolbar = builder.get().findViewById(R.id.toolbar);
        // The toolbar's back arrow is an ImageButton child, and every such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(builder.get().isFinishing());
        builder.pause().stop().destroy();
        builder = null;
        // The screen comes back through restart and resume, where it picks up the builder's
        // choices.
        screen.restart().resume();
        // the builder's delayed clean-up of the side tab's stored tools
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @After
    public void close() {
        // The builder is torn down before the screen it was opened from.
        if (builder != null) builder.pause().stop().destroy();
        if (screen != null) screen.pause().stop().destroy();
        idle();
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The builder's row with that title. */
    private View row(int title) {
        // Only rows that are laid out are children, so the class's tall screen qualifier gives the
        // list room for the rows the tests use.
        RecyclerView rows = builder.get().findViewById(R.id.radio_panel_listing);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.option_title)).getText().toString().equals(context.getString(title))) return row;
        }
        throw new AssertionError(context.getString(title) + " is not in the builder");
    }

    /** Taps the row's value, turns its picker to the value and taps Done. */
    private void pick(int title, int value) {
        View row = row(title);
        // The picker and its Done button act only after the value label is tapped.
        row.findViewById(R.id.tv_value_label).performClick();
        ((NumberPicker) row.findViewById(R.id.oc_number_picker)).setValue(value);
        row.findViewById(R.id.btn_number_picker).performClick();
        idle();
    }

    private void check(int title) {
        row(title).findViewById(R.id.itv_check).performClick();
        idle();
    }

    private String mark(int title) {
        // The mark is an icon string, compared with circle_icon for off and check_icon for on.
        return ((TextView) row(title).findViewById(R.id.itv_check)).getText().toString();
    }

    private JSONObject parameter7() throws Exception {
        // A new ParameterData is read on each call, so it returns what is stored now; parameter 7
        // holds the container settings as JSON text.
        return new JSONObject(new ParameterData(context).getParameter(7).getValue());
    }

    @Test
    public void menuOpensTheBuilderWhoseChoicesChangeTheTeetTab() throws Exception {
        openBuilder();
        // The default layout shows one manometer.
        assertEquals("1", ((TextView) row(R.string.MB_display_manometer).findViewById(R.id.tv_value_label)).getText().toString());

        pick(R.string.MB_display_manometer, 2);
        check(R.string.MB_display_pressure_differential);
        backToMeasurements();

        assertEquals(2, parameter7().getInt("manometer"));
        assertEquals(1, parameter7().getInt("pressure_differential"));
        List<String> containers = new ArrayList<>();
        for (MeasurementContainerValues container : screen.get().getMeasurementsSideTab().getValues()) containers.add(container.getType());
        // Picking 2 manometers makes the first two containers manometers.
        assertEquals(List.of("manometer", "manometer"), containers.subList(0, 2));
        assertTrue(containers.toString(), containers.contains("pressure_differential"));
    }

    @Test
    public void diagnosticsNeedExactlyOneMatchingContainerAndOutdoorDryBulbKeepsTwoFlags() throws Exception {
        // two airside containers with their diagnostics on; outdoor dry bulb 3 = hidden, live
        new ParameterData(context).save(new Parameter(7, "containers_settings", "{\"manometer\":1,\"measurements_air\":2,"
                + "\"measurements_refrigerant\":1,\"pressure_differential\":0,\"capacity\":1,\"diagnostics_air\":1,"
                + "\"diagnostics_refrigerant\":1,\"outdoor_dry_bulb\":3,\"temperature_water\":0}"));
        // The settings are saved before the builder opens, so it starts from them.
        openBuilder();
        String off = context.getString(R.string.circle_icon);
        String on = context.getString(R.string.check_icon);
        assertEquals(off, mark(R.string.MB_display_airside_diagnostic));
        assertEquals(off, mark(R.string.MB_display_airside_BTU));
        assertEquals(on, mark(R.string.MB_display_refrigerant_side_diagnostic));
        assertEquals(off, mark(R.string.MB_display_outdoor_dry_bulb));
        // Stored value 3 shows the live label on the outdoor dry bulb row.
        assertEquals(context.getString(R.string.MB_live), ((TextView) row(R.string.MB_display_outdoor_dry_bulb).findViewById(R.id.tv_value_label)).getText().toString());

        // disabled while there are two: a tap doesn't turn them on
        check(R.string.MB_display_airside_diagnostic);
        assertEquals(off, mark(R.string.MB_display_airside_diagnostic));
        // one airside container: they can be turned on
        pick(R.string.MB_airside_containers_to_display, 1);
        check(R.string.MB_display_airside_diagnostic);
        assertEquals(on, mark(R.string.MB_display_airside_diagnostic));
        // no refrigerant side container: its diagnostics go off
        pick(R.string.MB_refrigerant_side_containers_to_display, 0);
        assertEquals(off, mark(R.string.MB_display_refrigerant_side_diagnostic));
        // outdoor dry bulb shown, typed by hand
        check(R.string.MB_display_outdoor_dry_bulb);
        pick(R.string.MB_display_outdoor_dry_bulb, 0);

        // the rules still hold after the unit settings were opened from the builder and left
        builder.get().findViewById(R.id.units_btn).performClick();
        assertEquals(UnitSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        pick(R.string.MB_airside_containers_to_display, 2);
        // Going back to two airside containers turns their diagnostics off again.
        assertEquals(off, mark(R.string.MB_display_airside_diagnostic));
        backToMeasurements();

        JSONObject settings = parameter7();
        assertEquals(2, settings.getInt("measurements_air"));
        assertEquals(0, settings.getInt("diagnostics_air"));
        // capacity is saved as 0 though its row was never tapped.
        assertEquals(0, settings.getInt("capacity"));
        assertEquals(0, settings.getInt("measurements_refrigerant"));
        assertEquals(0, settings.getInt("diagnostics_refrigerant"));
        // The starting value 3 (hidden, live) becomes 4 after showing the row and picking 0, so
        // the one number keeps both the shown state and the picker's choice.
        assertEquals(4, settings.getInt("outdoor_dry_bulb"));
    }
}
