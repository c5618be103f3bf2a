/*
 * Tests the tool selection list that tapping the P1 cell on the TEET side tab opens, with two BX
 * manometers reported by the Devices service. open grants the Bluetooth and location permissions,
 * routes AsyncTask work to a paused executor, starts Devices, starts the app and opens the screen
 * through the bridge. run then drives both the background tasks and the main looper in 100 ms
 * steps. The test hearts a tool, links another with the check and unhearts the first. After each
 * step it compares the favourites in parameter 2, the tools manager's list, and the tool and value
 * on the P1 cell. The helpers are static and take the application and the executor as arguments,
 * so they hold no test-instance state.
 */
package com.dallevan.decom.fp.SelectionToolFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.BasicBLEManager;
import com.dallevan.decom.fp.MainActivity;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsSideTab2;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.models.ParameterData;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSBridge;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Arrays;

import devices.Devices;

/**
 * Tool selection as the user opens it from the TEET tab's P1 cell, with two manometers of the
 * device stand-in on the air.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ToolSelectionDialogFragmentTest {
    /**
     * Two BX entries with serials 00000123 and 00000456. Their pressures, 0.512 and 0.498, show on
     * P1 as "0.51" and "0.50".
     */
    public static final String DEVICES = "{\"sik\": ["
            + "{\"type\": \"BX\", \"serial\": \"00000123\", \"returnSupply\": true, \"values\": {\"pressure\": 0.512, \"firmwareVersion\": 1.5}},"
            + "{\"type\": \"BX\", \"serial\": \"00000456\", \"returnSupply\": true, \"values\": {\"pressure\": 0.498, \"firmwareVersion\": 1.6}}]}";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Holds every submitted task until runAll is called, so background work only runs inside run.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<MeasurementsViewActivity> screen;
    private MeasurementsViewActivity activity;

    @After
    public void close() {
        // The screen is destroyed only if it was opened, but Devices is always stopped so the next
        // test starts from a fresh set of devices.
        if (screen != null) {
            screen.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Devices.stop();
    }

    /** Puts the devices on the air, starts the program and opens the screen through the bridge. */
    public static ActivityController<MeasurementsViewActivity> open(Application application, PausedExecutorService background) throws Exception {
        // Permissions and the executor override are set before Devices and the app start, so that
        // work started during start-up already sees the granted permissions and lands in the
        // paused executor.
        shadowOf(application).grantPermissions(BasicBLEManager.BLUETOOTH_PERMISSIONS);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowPausedAsyncTask.overrideExecutor(background);
        Devices.start(DEVICES);
        Robolectric.buildActivity(MainActivity.class).setup();
        String args = "{\"unitsConversion\":\"{\\\"temperature\\\":\\\"F\\\",\\\"pressure\\\":\\\"PSIG\\\",\\\"weight\\\":\\\"lb\\\",\\\"length\\\":\\\"ft\\\",\\\"capacity\\\":\\\"BTU\\\"}\",\"altitude\":0}";
        bridge(application).call("NativeMeasurementsModule", "showMeasurements", new JSONArray().put(new JSONArray().put(args)));
        return Robolectric.buildActivity(MeasurementsViewActivity.class, shadowOf(application).getNextStartedActivity()).setup();
    }

    public static JSBridge bridge(Application application) {
        return ((ReactApplication) application).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge();
    }

    /** Runs the main looper and the background tasks for the given number of seconds. */
    public static void run(PausedExecutorService background, int seconds) {
        // Runs seconds × 10 rounds. run(background, 3), for example, gives 30 rounds and 3 s of
        // main-looper time. Each round first runs the queued background tasks, so tasks posted
        // during the previous round's looper work run in the next round.
        for (int i = 0; i < seconds * 10; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Taps the P1 cell and returns the rows of the tool selection it opens. */
    public static RecyclerView openToolSelection(MeasurementsViewActivity activity, PausedExecutorService background) {
        MeasurementsSideTab2 tab = activity.getMeasurementsSideTab();
        tab.findMeasurement(tab.getValues(), "p1").getCellView().performClick();
        // One second lets the dialog's list fill before it is looked up by its tag.
        run(background, 1);
        ToolSelectionDialogFragment selection = (ToolSelectionDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ToolSelectionDialogFragment.TAG);
        return selection.getDialog().findViewById(R.id.rv_tool_selection);
    }

    private String favourites() {
        // Parameter 2 is the same favourites entry that SaveMeasurementTest writes, stored as
        // "serial|type" pairs joined by commas.
        return new ParameterData(application).getParameter(2).getValue();
    }

    @Test
    public void heartMakesAToolAFavouriteThatFeedsItsCellAndTheCheckLinksIt() throws Exception {
        screen = open(application, background);
        activity = screen.get();
        // Gives the two devices 3 s to be found before the first check.
        run(background, 3);
        MeasurementsSideTab2 tab = activity.getMeasurementsSideTab();
        MeasurementValue p1 = tab.findMeasurement(tab.getValues(), "p1");
        // tools that are not favourites feed nothing
        assertNull(p1.getTool());

        RecyclerView rows = openToolSelection(activity, background);
        // One row per device. Row 0 is 00000123, as the favourites after its heart show.
        assertEquals(2, rows.getChildCount());
        View heart = rows.getChildAt(0).findViewById(R.id.tool_selection_heart_button);
        assertFalse(heart.isSelected());
        heart.performClick();
        run(background, 2);
        assertTrue(heart.isSelected());
        // A favourite is stored as serial|type.
        assertEquals("00000123|BX", favourites());
        assertEquals(Arrays.asList("00000123|BX"), activity.getToolsManager().getFavoriteToolsFromDatabase());
        assertEquals("00000123", p1.getTool().getSerialNumber());
        assertEquals("0.51", p1.value);

        // the check on the other manometer links it to P1, and makes it a favourite too
        rows.getChildAt(1).findViewById(R.id.itv_check).performClick();
        run(background, 2);
        assertEquals("00000456", p1.getTool().getSerialNumber());
        assertEquals("0.50", p1.value);
        assertEquals(Arrays.asList("00000123|BX", "00000456|BX"), activity.getToolsManager().getFavoriteToolsFromDatabase());

        // a second tap on a heart takes the tool out of the favourites
        rows = openToolSelection(activity, background);
        heart = rows.getChildAt(0).findViewById(R.id.tool_selection_heart_button);
        assertTrue(heart.isSelected());
        heart.performClick();
        // Unhearting is asserted straight after the click, without run, so the button state and
        // the stored favourites change within the click itself.
        assertFalse(heart.isSelected());
        assertEquals("00000456|BX", favourites());
        assertEquals(Arrays.asList("00000456|BX"), activity.getToolsManager().getFavoriteToolsFromDatabase());
    }
}
