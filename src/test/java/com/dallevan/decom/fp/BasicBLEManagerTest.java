/*
 * Starts BasicBLEManager through HGDataController against the Devices simulator, then checks what
 * reaches the app as local broadcasts. One receiver records every broadcast in arrival order, and
 * the tests filter that record by action. AsyncTask work is held on a paused executor and runs
 * only when the test advances time, so scan callbacks, parsing and broadcasts happen in a fixed
 * order on the test thread. Each test starts Devices with a JSON description, begins the dongle
 * connection, delivers raw adverts or lets the simulated dongle talk, and then asserts on the
 * broadcast extras.
 */
package com.dallevan.decom.fp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.DEV.JL2Data;
import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.TOOLS.PRESSURE;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMAN;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import devices.Devices;

/**
 * BasicBLEManager, started as the measurements screen starts it (HGDataController, mock mode
 * off), against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicBLEManagerTest {

    /**
     * JUnit builds a new test instance for each test method, so this record starts empty in every
     * test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Tasks submitted here wait until runAll() is called, so background parsing runs only inside
     * run().
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private HGDataController controller;

    /**
     * One receiver serves all four actions registered in setUp, which keeps the record in one
     * global order.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The permissions are granted before anything starts, so the manager can scan without a
        // permission prompt.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(BasicBLEManager.BLUETOOTH_PERMISSIONS);
        // The module is built by reflection with setAccessible, so its constructor's visibility
        // doesn't matter here.
        Constructor<MeasurementModule> module = MeasurementModule.class.getDeclaredConstructor(ReactApplicationContext.class);
        module.setAccessible(true);
        module.newInstance(new ReactApplicationContext(app));
        // AsyncTasks are sent to the paused executor from here on, so they can't run on their own
        // threads in the middle of an assertion.
        ShadowPausedAsyncTask.overrideExecutor(background);
        for (String action : new String[] {"SIKResponseFound", "HGEventJL2Connected", "HGEventLegacyToolUpdated", "HGEventJL2Disconnected"}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @After
    public void tearDown() {
        // The null check covers a test that failed before begin() assigned the controller.
        if (controller != null) {
            controller.dongleConnectionIsEnded();
        }
        // Devices.stop runs even after a test has already stopped it, as lostLinkEndsTheDongleLoop
        // does.
        Devices.stop();
    }

    /**
     * Devices must be started before the controller, so the simulated devices exist when the scan
     * begins; two seconds then let the scan and any dongle link get going.
     */
    private void begin(String devices) throws Exception {
        Devices.start(devices);
        controller = new HGDataController();
        controller.dongleConnectionIsBegun();
        run(2);
    }

    /** Runs the main looper and the background tasks for the given number of seconds. */
    private void run(int seconds) {
        // Each step is 50 ms of looper time, so run(2) makes 40 steps, or 2000 ms. Background
        // tasks are drained before each idle, so results they post reach the main looper in the
        // same step.
        for (int i = 0; i < seconds * 20; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Returns matches in arrival order, and an empty list when none came, so size checks never see
     * null.
     */
    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Builds one advertising data structure of the manufacturer-specific type (0xFF). The length
     * byte counts the type byte plus the data, so advert('F', 'P') gives {3, 0xFF, 'F', 'P'}. Each
     * int is cut to its low byte, so 0xB5 is stored as -75.
     */
    private static byte[] advert(int... manufacturerData) {
        byte[] advert = new byte[manufacturerData.length + 2];
        advert[0] = (byte) (manufacturerData.length + 1);
        advert[1] = (byte) 0xFF;
        for (int i = 0; i < manufacturerData.length; i++) {
            advert[2 + i] = (byte) manufacturerData[i];
        }
        return advert;
    }

    private static void deliver(String address, byte[] advert) {
        // A fixed signal strength of -60 goes with each advert; the tests never assert on it.
        Devices.deliver(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), advert, -60);
    }

    @Test
    public void advertBecomesTheToolItsProductCodeNames() throws Exception {
        begin("{}");
        // "FP" "BG" serial 00345678, return side and battery 3/4, calibration date, then pressure
        // 120.5, barometer 147.0, psia 135.2, psig 120.5, flags, firmware 1.012 (LE, /10)
        deliver("00:11:22:33:45:01", advert('F', 'P', 'B', 'G', 0x00, 0x34, 0x56, 0x78, 0x13, 0x20, 0x17, 0x12, 0x12,
                0xB5, 0x04, 0xBE, 0x05, 0x48, 0x05, 0xB5, 0x04, 0x00, 0xF4, 0x03));
        // "FP" "BR" serial 00789012 (no flag byte), then slp 120.5, llp 310.2, slt 45.1, llt 95.3,
        // barometer, microns 500, leak rate, oddb 88.0, idwb 65.0, battery 4/4, refrigerant 3, firmware
        deliver("00:11:22:33:45:02", advert('F', 'P', 'B', 'R', 0x00, 0x78, 0x90, 0x12,
                0xB5, 0x04, 0x1E, 0x0C, 0xC3, 0x01, 0xB9, 0x03, 0x93, 0xF4, 0x01, 0x00, 0x00, 0x00,
                0x70, 0x03, 0x8A, 0x02, 0x40, 0x03, 0x8B));
        // Adverts only become broadcasts once the background parse has run and the main looper has
        // been idled.
        run(1);

        List<Intent> found = received("SIKResponseFound");
        // Responses come out in delivery order, so index 0 is the BG advert and index 1 is the BR
        // advert.
        assertEquals(2, found.size());
        PRESSURE pressure = (PRESSURE) found.get(0).getSerializableExtra("tool");
        assertNotNull(found.get(0).getSerializableExtra("response"));
        assertEquals("00345678", pressure.getSerialNumber());
        assertEquals("BG", pressure.getDeviceType());
        assertEquals(2, pressure.getIndex());
        // Battery 3/4 in the advert shows up as 75.
        assertEquals(75, pressure.getBatteryLevel());
        assertTrue(pressure.getReturnSupply());
        JSONObject values = new JSONObject(pressure.getJSONData());
        assertEquals(120.5, values.getDouble("compensatedPsig"), 1e-3);
        assertEquals(135.2, values.getDouble("compensatedPsia"), 1e-3);
        assertEquals(1.012, pressure.getFirmwareVersion(), 1e-4);

        SIKSMAN sman = (SIKSMAN) found.get(1).getSerializableExtra("tool");
        assertEquals("00789012", sman.getSerialNumber());
        assertEquals(0, sman.getIndex());
        values = new JSONObject(sman.getJSONData());
        assertEquals(120.5, values.getDouble("slp"), 1e-3);
        assertEquals(310.2, values.getDouble("llp"), 1e-3);
        assertEquals(95.3, values.getDouble("llt"), 1e-3);
    }

    @Test
    public void malformedAdvertsAreDroppedAsTheParserSays() throws Exception {
        begin("{}");
        // another maker's data (company 0x004C), and a vacuum gauge's advert cut short
        deliver("00:11:22:33:45:03", advert(0x4C, 0x00, 0x02, 0x15, 0x01, 0x02));
        deliver("00:11:22:33:45:04", advert('F', 'P', 'B', 'V', 0, 0, 2, 0x25, 0x04, 0x20, 0x24, 0x01, 0x01, 0xF4, 0x01));
        run(1);
        // Neither the foreign company's data nor the cut-short advert yields a response.
        assertEquals(0, received("SIKResponseFound").size());
        boolean startCode = false;
        // The flag is OR-ed over every log line of the tag, so one "Start Code" message anywhere
        // is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BasicBLEManager")) {
            startCode |= item.msg.contains("Start Code");
        }
        assertTrue(startCode);

        // the scan goes on: a whole advert still comes through
        deliver("00:11:22:33:45:05", advert('F', 'P', 'B', 'F', 0, 0x12, 0x34, 0x56, 0x04, 0x20, 0x17, 0x12, 0x12,
                0xD5, 0x02, 0x00, 0xF4, 0x03));
        // The record covers everything since setUp, so a count of 1 means the whole advert is the
        // only one accepted in this test.
        run(1);
        assertEquals(1, received("SIKResponseFound").size());
    }

    /**
     * The dongle description handed to Devices.start: a JL2 with an SMAN4 attached, whose values
     * the exchange test expects back.
     */
    private static final String DONGLE = "{\"dongle\": {\"serial\": \"JL2000000123\", \"battery\": 80,"
            + " \"boot\": \"1.0.2\", \"main\": \"2.1.7\", \"calibrationDate\": \"20240101\", \"reference\": \"R0000042\","
            + " \"sman4\": {\"serial\": \"15110799AJAL\", \"hardware\": \"H1\", \"firmware\": \"F2\","
            + " \"values\": {\"rti\": 3, \"slp\": 120.5, \"llp\": 310.2, \"slt\": 45.1, \"llt\": 95.3, \"odb\": 88,"
            + " \"idb\": 65, \"targetSH\": 10, \"leakRate\": 2.5}}}}";

    @Test
    public void jl2ExchangeEndsInSman4Data() throws Exception {
        // begin() already ran two seconds; the extra three give the JL2 exchange time to finish.
        begin(DONGLE);
        run(3);

        JL2Data jl2 = (JL2Data) received("HGEventJL2Connected").get(0).getSerializableExtra("jl2Data");
        assertEquals("JL2000000123", jl2.serialNumber);
        assertEquals(80, jl2.batteryLevel, 0);

        List<Intent> updated = received("HGEventLegacyToolUpdated");
        assertTrue(updated.size() > 0);
        Device sman4 = (Device) updated.get(0).getSerializableExtra("device");
        assertEquals("SMAN", sman4.getDeviceType());
        assertEquals("15110799AJAL", sman4.getSerialNumber());
        JSONObject values = new JSONObject(sman4.getJSONData());
        // Pressures may differ by up to 0.05, while the other values must match within 1e-3.
        assertEquals(120.5, values.getDouble("slp"), 0.05);
        assertEquals(310.2, values.getDouble("llp"), 0.05);
        assertEquals(45.1, values.getDouble("slt"), 1e-3);
        assertEquals(88.0, values.getDouble("odb"), 1e-3);
        assertEquals(10.0, values.getDouble("targetSH"), 1e-3);
        assertEquals(3, values.getInt("rti"));
    }

    @Test
    public void lostLinkEndsTheDongleLoop() throws Exception {
        begin(DONGLE);
        run(3);
        assertEquals(0, received("HGEventJL2Disconnected").size());
        // A GATT handle is held while the dongle link is up.
        assertNotNull(BLEService.getBtGatt());

        // Stopping the devices in the middle of the test drops the link, much like a dongle going
        // out of range.
        Devices.stop();
        run(1);
        assertEquals(1, received("HGEventJL2Disconnected").size());
        // After the disconnect broadcast the GATT handle is cleared, not left pointing at the dead
        // link.
        assertEquals(null, BLEService.getBtGatt());
    }
}
