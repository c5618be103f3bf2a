package com.dallevan.decom.fp.ClampMeter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dallevan.decom.fp.MainActivity;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSBridge;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The measurements screen opened as the JS opens it, in mock mode with only the JL2 dongle's clamp
 * meter of MockDongle's three devices, and with the permissions the app asks for granted. The mock
 * runs on timers and worker threads, so the main looper is run in step with real time.
 */
final class MockScreen {
    static final String MODULE = "NativeMeasurementsModule";
    private static final String ARGS = "{\"unitsConversion\":\"{\\\"temperature\\\":\\\"F\\\",\\\"pressure\\\":\\\"PSIG\\\",\\\"weight\\\":\\\"lb\\\",\\\"length\\\":\\\"ft\\\",\\\"capacity\\\":\\\"BTU\\\"}\",\"altitude\":0}";

    final JSBridge bridge;
    final MeasurementsViewActivity activity;

    MockScreen() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean("mock_sman4", false).putBoolean("mock_sdp2", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        bridge = ((ReactApplication) application).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getBridge();
        bridge.call(MODULE, "setMockDongleEnabled", new JSONArray().put(true));
        bridge.call(MODULE, "showMeasurements", new JSONArray().put(new JSONArray().put(ARGS)));
        activity = Robolectric.buildActivity(MeasurementsViewActivity.class,
                shadowOf(application).getNextStartedActivity()).setup().get();
    }

    /** Calls the module's method as the JS does, with one string in an array. */
    void call(String method, String argument) throws Exception {
        bridge.call(MODULE, method, new JSONArray().put(new JSONArray().put(argument)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last event the JS received. */
    JSBridge.Event lastEvent() {
        return bridge.getEvents().get(bridge.getEvents().size() - 1);
    }

    /** Runs the screen until the condition holds, for at most 15 seconds. */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; step < 300 && !condition.getAsBoolean(); step++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }
}
