/*
 * Checks end to end that, once mock mode is enabled through the bridge, the mock dongle's first
 * SMAN reading reaches the suction-temperature cell of the measurements screen's refrigerant
 * container. The mock's commands run as AsyncTasks on a paused executor that the test advances one
 * task at a time, idling the main looper after each task so the screen takes the resulting
 * broadcasts. Destroying the screen at the end stops the mocks.
 */
package com.dallevan.decom.fp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dallevan.decom.fp.Measurements.MeasurementContainerAbstract;
import com.dallevan.decom.fp.Measurements.MeasurementsRefrigerant;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSBridge;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/** Mock mode: the mock JL2 dongle's readings reach the measurements screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class MockModeTest {

    @Test
    public void mockSman4ReadingReachesTheTeetCells() throws Exception {
        // the mock dongle's commands run as AsyncTasks: here one at a time, when the test says
        PausedExecutorService dongleTasks = new PausedExecutorService();
        // Routes AsyncTask work to the paused executor, where it waits until runNext() is called
        // instead of running on its own.
        ShadowPausedAsyncTask.overrideExecutor(dongleTasks);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        JSBridge bridge = ((ReactApplication) application).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge();

        // Mock mode must be set before showMeasurements, so the screen that opens already reads
        // it.
        bridge.call("NativeMeasurementsModule", "setMockDongleEnabled", new JSONArray().put(true));
        // Unlike the other tests' arguments, this one carries only unitsConversion and no
        // altitude.
        bridge.call("NativeMeasurementsModule", "showMeasurements", new JSONArray().put(new JSONArray().put(
                "{\"unitsConversion\":\"{\\\"length\\\":\\\"ft\\\",\\\"capacity\\\":\\\"BTU\\\",\\\"temperature\\\":\\\"F\\\",\\\"pressure\\\":\\\"PSIG\\\",\\\"weight\\\":\\\"lb\\\"}\"}")));
        Intent started = shadowOf(application).getNextStartedActivity();
        ActivityController<MeasurementsViewActivity> controller = Robolectric.buildActivity(MeasurementsViewActivity.class, started).setup();
        MeasurementsViewActivity screen = controller.get();

        MeasurementsRefrigerant refrigerant = null;
        // Finds the refrigerant container among the tab's containers; with more than one, the last
        // match is used.
        for (MeasurementContainerAbstract container : screen.getMeasurementsSideTab()._arrContainers) {
            if (container instanceof MeasurementsRefrigerant) refrigerant = (MeasurementsRefrigerant) container;
        }
        assertNotNull(refrigerant);
        MeasurementValue suctionTemperature = refrigerant.getMeasurementValueSlt();
        // MockManager starts the mock dongle 2 s after the screen resumes
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Advancing the main looper's clock by 2 s lets the delayed mock start fire.
        looper.idleFor(Duration.ofSeconds(2));
        // each step, the mock dongle answers one command of the loop (JL2, channels, then each
        // device's pages) and the screen takes the broadcasts
        for (int step = 0; step < 100 && suctionTemperature.toolType == null; step++) {
            dongleTasks.runNext();
            looper.idle();
        }
        assertEquals("SMAN", suctionTemperature.toolType);
        // The serial number comes from the mock SMAN device.
        assertEquals("15110799AJA4", suctionTemperature.toolSerialNumber);
        // default_mock_slt, in the user's unit (F)
        assertEquals("48.0", suctionTemperature.value);
        assertEquals("48.0", ((TextView) suctionTemperature.getCellView().findViewById(R.id.measure_level)).getText().toString());

        // leaving the screen stops the mocks
        screen.dismissView();
        controller.pause().stop().destroy();
        looper.idle();
        assertTrue(screen.isFinishing());
    }
}
