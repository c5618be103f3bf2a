/*
 * Drives the unit-settings flow from start to finish under Robolectric. The main activity brings
 * up the React bridge, a showMeasurements call opens the measurements screen, the dialog toggle
 * opens the builder, and the builder's Units button opens the settings screen. The test keeps its
 * own stack of activity controllers: it pauses the screen below before building the next one and
 * stops it afterwards, as Android does, and tears all of them down after the test. JS answers go
 * back through the bridge as status objects, and every step idles the main looper before
 * asserting. The saved units are checked twice: once in the event sent to the JS and once in the
 * intent that reopens the measurements screen.
 */
package com.dallevan.decom.fp.UnitSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.dallevan.decom.fp.MainActivity;
import com.dallevan.decom.fp.MeasurementBuilder.MeasurementBuilderActivity;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.WeightScale.WeightScaleFragment;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSBridge;
import com.facebook.react.bridge.WritableMap;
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

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Unit settings as the measurement builder's Units button opens them, and the JS's answers to a save. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class UnitSettingsTest {
    /**
     * Each category offers two choices, each with a display label and a value. The pickers show
     * the labels, but the save event and the reopened screen carry the values. That is why the
     * test picks "°C" and expects "C". The string is also expected back unchanged, character for
     * character, in the reopened args.
     */
    private static final String AVAILABLE = "{\"airflow\":[{\"label\":\"CFM\",\"value\":\"CFM\"},{\"label\":\"m3/h\",\"value\":\"m3h\"}],"
            + "\"length\":[{\"label\":\"ft\",\"value\":\"ft\"},{\"label\":\"m\",\"value\":\"m\"}],"
            + "\"capacity\":[{\"label\":\"Btu\",\"value\":\"BTU\"},{\"label\":\"kW\",\"value\":\"kW\"}],"
            + "\"manometer\":[{\"label\":\"inWC\",\"value\":\"inWC\"},{\"label\":\"Pa\",\"value\":\"pa\"}],"
            + "\"pressure\":[{\"label\":\"psig\",\"value\":\"PSIG\"},{\"label\":\"kPa\",\"value\":\"kPa\"}],"
            + "\"temperature\":[{\"label\":\"°F\",\"value\":\"F\"},{\"label\":\"°C\",\"value\":\"C\"}],"
            + "\"vacuum\":[{\"label\":\"microns\",\"value\":\"microns\"},{\"label\":\"mBar\",\"value\":\"mBar\"}],"
            + "\"weight\":[{\"label\":\"lb\",\"value\":\"lb\"},{\"label\":\"kg\",\"value\":\"kg\"}]}";
    /**
     * These are the starting units. Any category the test leaves alone must come back in the save
     * event exactly as listed here.
     */
    private static final String UNITS = "{\"length\":\"ft\",\"airflow\":\"CFM\",\"capacity\":\"BTU\",\"manometer\":\"inWC\","
            + "\"pressure\":\"PSIG\",\"temperature\":\"F\",\"vacuum\":\"microns\",\"weight\":\"lb\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The front screen sits at the head of the deque. open() peeks at the head to find the screen
     * below and pushes the new one there. close() pops from the head, so the newest screen is
     * destroyed first.
     */
    private final Deque<ActivityController<?>> screens = new ArrayDeque<>();
    /**
     * This is set only after MainActivity is set up in the test, and js() uses it, so js() cannot
     * run before that point.
     */
    private JSBridge bridge;

    /**
     * Runs after every test, even one that failed partway, so each screen still on the stack goes
     * through pause, stop and destroy.
     */
    @After
    public void close() {
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
        // Runs whatever the destroy calls posted to the main looper.
        idle();
    }

    private static void idle() {
        // Robolectric's main looper runs posted messages only when told to. Every helper calls
        // this after an action, so that handlers and local broadcasts have finished before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Takes the oldest started-activity intent not yet read, or null when none is pending. The
        // error case relies on that null to show that nothing was reopened.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the activity the app asked for over the one in front, as Android does. */
    private <T extends android.app.Activity> T open(Class<T> type) {
        Intent started = nextStarted();
        // Fails at once if the app started a different activity from the one this step expects.
        assertEquals(type.getName(), started.getComponent().getClassName());
        ActivityController<?> below = screens.peek();
        // The screen below is paused before the new one is created, and stopped only after the new
        // one has been set up.
        if (below != null) below.pause();
        // setup() takes the new activity through create, start, post-create, resume and visible.
        ActivityController<T> screen = Robolectric.buildActivity(type, started).setup();
        if (below != null) below.stop();
        screens.push(screen);
        idle();
        return screen.get();
    }

    /**
     * putOpt adds nothing for a null title or message, so a status-only answer carries just the
     * "status" key.
     */
    private void js(String method, String status, String title, String message) throws Exception {
        JSONObject answer = new JSONObject().put("status", status).putOpt("message_title", title).putOpt("message", message);
        // The answer is wrapped in a one-element array, which serves as the argument list of the
        // native method.
        bridge.call("NativeMeasurementsModule", method, new JSONArray().put(answer));
        idle();
    }

    /** The unit row with that title. */
    private static View row(UnitSettingsActivity settings, String title) {
        // Searches only the rows the RecyclerView has bound as children. A row that is not laid
        // out on the screen size set in @Config will not be found and ends in the AssertionError.
        RecyclerView rows = settings.findViewById(R.id.unit_root_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.unit_title_label)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError(title + " is not in the unit settings");
    }

    /** Taps the row's unit, turns the picker to the label and taps Done. */
    private void choose(UnitSettingsActivity settings, int title, String label) {
        // The title arrives as a string resource id and is resolved here to compare it with the
        // row's text.
        View row = row(settings, context.getString(title));
        row.findViewById(R.id.btn_unit_cell).performClick();
        NumberPicker picker = row.findViewById(R.id.uc_number_picker);
        // Finds the label's index among the picker's displayed values. The label must match one of
        // those strings exactly, or indexOf gives -1.
        picker.setValue(List.of(picker.getDisplayedValues()).indexOf(label));
        row.findViewById(R.id.uc_btn_number_picker).performClick();
        idle();
    }

    @Test
    public void savedUnitsAreSentAndReopenTheScreenInThemOrShowTheError() throws Exception {
        // Bluetooth and location permissions and an enabled adapter are all set before
        // MainActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        bridge = ((ReactApplication) context).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge();
        // The screen starts at altitude 1000 with length in ft. The save later expects the typed
        // 300 instead.
        JSONObject args = new JSONObject().put("unitsConversion", UNITS).put("availableUnits", AVAILABLE).put("altitude", 1000);
        // The args JSON is passed as a string inside an array, and that array is wrapped again as
        // the bridge call's argument list.
        bridge.call("NativeMeasurementsModule", "showMeasurements", new JSONArray().put(new JSONArray().put(args.toString())));
        MeasurementsViewActivity measurements = open(MeasurementsViewActivity.class);
        // the scale tab in front, with a logged weight
        ((TabLayout) measurements.findViewById(R.id.tabs)).getTabAt(MeasurementsViewActivity.WEIGHT_SCALE_TAB_INDEX).select();
        // A weight is logged on the front tab, so the reopen can be checked for carrying both the
        // log and the tab index.
        measurements.getWeightScaleFragment().setLoggedValues(new JSONArray("[{\"weight\":\"2500\",\"weight_unit\":\"lb\",\"tag\":\"Tag\"}]"));
        idle();

        measurements.findViewById(R.id.btn_dialog_toggle).performClick();
        open(MeasurementBuilderActivity.class).findViewById(R.id.units_btn).performClick();
        UnitSettingsActivity settings = open(UnitSettingsActivity.class);
        View save = settings.findViewById(R.id.unit_save_button);
        // Save is off while nothing has changed, and on after the three choices and the altitude
        // edit below.
        assertFalse(save.isEnabled());

        choose(settings, R.string.unit_settings_Temperature, "°C");
        choose(settings, R.string.unit_settings_pressure, "kPa");
        choose(settings, R.string.unit_settings_altitude, "m");
        EditText altitude = row(settings, context.getString(R.string.unit_settings_altitude)).findViewById(R.id.edit_unit);
        // The text is set while the field has focus and focus is cleared afterwards; once focus
        // leaves, the field shows the number with the chosen unit appended.
        altitude.requestFocus();
        altitude.setText("300");
        altitude.clearFocus();
        assertEquals("300 m", altitude.getText().toString());
        assertTrue(save.isEnabled());

        // the JS gets the units' values (not their labels) and the altitude as typed
        save.performClick();
        // The save tap sent the last event the bridge recorded.
        JSBridge.Event saved = bridge.getEvents().get(bridge.getEvents().size() - 1);
        assertEquals("onSaveUnitsTapped", saved.name);
        // Map.of gives an immutable map, so it is copied into a HashMap to add the altitude.
        // Length is "m" because the altitude row's unit choice is saved under length. The altitude
        // goes out as the string "300".
        Map<String, Object> expected = new HashMap<>(Map.of("length", "m", "airflow", "CFM", "capacity", "BTU", "manometer", "inWC",
                "pressure", "kPa", "temperature", "C", "vacuum", "microns", "weight", "lb"));
        expected.put("altitude", "300");
        assertEquals(expected, ((WritableMap) saved.data).toHashMap());

        // saving: a spinner in the Save button's place
        js("nativeUnitProcessCallback", "progress", null, null);
        assertEquals(View.GONE, save.getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.loading_save_button).getVisibility());

        // an error: Save comes back, the error popup shows, nothing is reopened
        js("nativeUnitProcessCallback", "error", null, null);
        // These are two separate callbacks. The unit process callback with "error" brings Save
        // back, and the message callback shows the popup with the title and message passed here.
        js("nativeMessageCallback", "error", "Units not saved", "No internet connection.");
        assertEquals(View.VISIBLE, save.getVisibility());
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("Units not saved", ((TextView) error.findViewById(R.id.txt_default_dialog_title)).getText().toString());
        assertEquals("No internet connection.", ((TextView) error.findViewById(R.id.txt_default_dialog_subtitle)).getText().toString());
        // An error leaves no started-activity intent pending.
        assertNull(nextStarted());
        error.findViewById(R.id.btn_default_ok_dialog).performClick();

        // success: the measurements screen again, over the ones it clears, with the new units
        save.performClick();
        // After Save, the success message alone starts the measurements screen again.
        js("nativeMessageCallback", "success", null, null);
        Intent reopened = nextStarted();
        assertEquals(MeasurementsViewActivity.class.getName(), reopened.getComponent().getClassName());
        // Masks out the CLEAR_TOP bit, because other flags may be set on the intent too.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, reopened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The "args" extra is a string list. Its first item has the same JSON shape that
        // showMeasurements received.
        JSONObject reopenedArgs = new JSONObject(reopened.getStringArrayListExtra("args").get(0));
        JSONObject units = new JSONObject(reopenedArgs.getString("unitsConversion"));
        assertEquals("C", units.getString("temperature"));
        assertEquals("kPa", units.getString("pressure"));
        assertEquals("m", units.getString("length"));
        // 300 m is 984 ft, the altitude's unit on the screen
        assertEquals(984, reopenedArgs.getInt("altitude"));
        assertEquals(AVAILABLE, reopenedArgs.getString("availableUnits"));
        assertTrue(reopened.getBooleanExtra("comesFromUnits", false));
        assertEquals(MeasurementsViewActivity.WEIGHT_SCALE_TAB_INDEX, reopened.getIntExtra("selectedTab", -1));
        // logsInfo holds a serializable HashMap whose weightScale entry is the logged JSON. The
        // assertion message is that entry, so a failure prints it.
        HashMap<?, ?> logs = (HashMap<?, ?>) reopened.getSerializableExtra("logsInfo");
        assertTrue(String.valueOf(logs.get("weightScale")), String.valueOf(logs.get("weightScale")).contains("2500"));

        // Android closes the screens that the flags clear, then opens the new one
        while (screens.size() > 1) screens.pop().pause().stop().destroy();
        idle();
        // This screen is built only from the reopened intent, after the screens below it have been
        // destroyed.
        screens.push(Robolectric.buildActivity(MeasurementsViewActivity.class, reopened).setup());
        idle();
        MeasurementsViewActivity again = (MeasurementsViewActivity) screens.peek().get();
        assertEquals("C", again.getUserUnits().get("temperature"));
        assertEquals(984f, again.getAltitude(), 0f);
        // The pager's current page follows the selectedTab extra.
        assertEquals(MeasurementsViewActivity.WEIGHT_SCALE_TAB_INDEX, ((ViewPager2) again.findViewById(R.id.container)).getCurrentItem());
        WeightScaleFragment scale = again.getWeightScaleFragment();
        assertTrue(scale.hasLogs());
    }
}
