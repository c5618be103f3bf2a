// Stand-in for the Bluetooth devices the app talks to: the JL2 dongle (with the SMAN4, SDP2 and SC
// synced to it) and the SIK tools. They can't be had here, so this plays them on Robolectric's
// Bluetooth shadows: every second each device advertises to the app's active scans (SIK tools in
// measuring mode: their readings as "FP" manufacturer data; the dongle and tools in update mode:
// their names), and a device the app connects to answers its writes with notifications, in the
// byte formats the app's parsers read (JL2 commands and device pages; a tool's firmware update
// and data logging). It also has Robolectric create the app's own services when they are bound
// (robolectric.bindRealServices), as the system would BLEService.
//
// Devices.start(json) takes the devices and their values; Devices.stop() takes them away (links
// drop). The JSON:
// {
//   "dongle": {                                   the JL2 dongle; leave it out for none
//     "serial": "JL2000000123", "battery": 80, "boot": "1.0.2", "main": "2.1.7",
//     "calibrationDate": "20240101", "reference": "R0000042",
//     "sman4": {                                  on channel 0 (VERSION_2) unless "channel": 2
//       "serial": "15110799AJAL", "battery": 100, "rssi": 90, "hardware": "H1", "firmware": "F2",
//       "calibrationDate": "20240101", "reference": "REF1",
//       "values": {"rti": 3, "slp": 120.5, "llp": 310.2, "slt": 45.1, "llt": 95.3, "odb": 88,
//                  "asc": 10.2, "ash": 8.4, "vacuum": 0, "idb": 65, "idwbBattery": 4,
//                  "oddbBattery": 4, "targetSH": 10, "vsat": 40, "lsat": 100, "leakRate": 0}},
//     "sdp2": {...same fields, channel 1 (or 3),
//              "values": {"rdb", "rwb", "rrh", "rdp", "rEnthalpy", "sdb", "swb", "srh", "sdp", "sEnthalpy"}},
//     "sc":   {...same fields, channel 4,
//              "values": {"aData", "aDecimalPlaces", "aParameterCode", "bData", "bDecimalPlaces",
//                         "bParameterCode", "dataStatus"}}
//   },
//   "sik": [                                      the SIK tools
//     {"type": "BF", "serial": "00123456",        product code; 8 hex digits (BK/BI: 8 digits)
//      "battery": 100, "rssi": -60, "returnSupply": false, "calibrationDate": "20171212",
//      "mode": "update",                          advertise for a firmware update / data logging
//      "values": {"temp": 72.5, "apo": false, "firmwareVersion": 1.012},
//      "log": {"start": "240105083000", "interval": 5, "duration": 60, "indicator": 0,
//              "barometer": 14.7, "readings": [70.1, 70.4]}}
//   ]
// }
// Values by product code, named and scaled as the app's tool data holds them (as the mocks give
// theirs: a BG barometer of 147 shows as 14.7, a BH enthalpy of 280 as 28.0):
//   BR BT BQ BS CO CP: slp llp slt llt barometer microns leakRate oddb idwb apo refrigerant firmwareVersion
//   BF: temp apo firmwareVersion          BG: pressure barometer compensatedPsia compensatedPsig apo repeaterLevel firmwareVersion
//   BH: db wb humidity dp enthalpy apo firmwareVersion     BV BU: microns leakRate apo repeaterLevel firmwareVersion
//   BO CK CL: weight firmwareVersion      BX: pressure apo repeaterLevel firmwareVersion
//   CA CB: aData aDecimalPlaces aParameterCode aUnit dataStatus bData bDecimalPlaces bParameterCode bUnit apo firmwareVersion
//   BK BI: the three data sets of SikTool.FLAMEWALKER (stackTemp oxygen co ... efficiencyCalc)
// A log's readings: BF temperatures; BG pressures; BH rows [db, humidity, wb, dp, enthalpy].
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dallevan.decom.fp.BasicBLEManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Devices {

    private static final int ADVERT_PERIOD = 1000;

    private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";

    /** One device on the air. */
    private static final class Entry {
        final BluetoothDevice device;
        final Link.Peripheral peripheral;
        final String name;
        Link link;

        Entry(String address, Link.Peripheral peripheral, String name) {
            this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            this.peripheral = peripheral;
            this.name = name;
            shadowOf(device).setGattConnectionInterceptor(gatt -> link = new Link(gatt, peripheral, handler));
        }

        /** The advert's bytes, or null while the device holds a link. */
        byte[] advert() {
            SikTool tool = peripheral instanceof SikTool ? (SikTool) peripheral : null;
            if (tool != null && !tool.updateMode) {
                return structure(0xFF, tool.packet());
            }
            if (link != null && link.isOpen()) {
                return null;
            }
            ByteArrayOutputStream advert = new ByteArrayOutputStream();
            advert.writeBytes(structure(0x01, new byte[] {0x06}));
            advert.writeBytes(structure(0x09, (tool != null ? tool.updateName() : name).getBytes(StandardCharsets.US_ASCII)));
            return advert.toByteArray();
        }

        int rssi() {
            return peripheral instanceof SikTool ? ((SikTool) peripheral).rssi() : -50;
        }
    }

    private static final List<Entry> entries = new ArrayList<>();

    private static Handler handler;

    private static String bindRealServices;

    private Devices() {
    }

    /**
     * Puts the devices of the JSON (see the top of this file) on the air and turns Bluetooth on.
     * Call on the main thread, before the app binds BLEService.
     */
    public static void start(String json) throws JSONException {
        stop();
        bindRealServices = System.getProperty(BIND_REAL_SERVICES);
        System.setProperty(BIND_REAL_SERVICES, "true");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        handler = new Handler(Looper.getMainLooper());
        JSONObject file = new JSONObject(json);
        if (file.has("dongle")) {
            entries.add(new Entry("00:11:22:33:44:00", new Jl2Dongle(file.getJSONObject("dongle")), BasicBLEManager.DONGLE_NAME));
        }
        JSONArray sik = file.optJSONArray("sik");
        for (int i = 0; sik != null && i < sik.length(); i++) {
            entries.add(new Entry(String.format("00:11:22:33:45:%02X", i), new SikTool(sik.getJSONObject(i)), null));
        }
        handler.post(advertise);
    }

    /** Takes the devices off the air; open links drop. */
    public static void stop() {
        if (handler != null) {
            handler.removeCallbacks(advertise);
        }
        for (Entry entry : entries) {
            shadowOf(entry.device).setGattConnectionInterceptor(null);
            if (entry.link != null && entry.link.isOpen()) {
                entry.link.drop();
            }
        }
        entries.clear();
        if (handler != null) {
            if (bindRealServices == null) {
                System.clearProperty(BIND_REAL_SERVICES);
            } else {
                System.setProperty(BIND_REAL_SERVICES, bindRealServices);
            }
            handler = null;
        }
    }

    /** The SIK tool with that serial, to read what it received or to switch its mode. */
    public static SikTool tool(String serial) {
        for (Entry entry : entries) {
            if (entry.peripheral instanceof SikTool && ((SikTool) entry.peripheral).serial.equals(serial)) {
                return (SikTool) entry.peripheral;
            }
        }
        return null;
    }

    private static final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            for (Entry entry : new ArrayList<>(entries)) {
                byte[] advert = entry.advert();
                if (advert != null) {
                    deliver(entry.device, advert, entry.rssi());
                }
            }
            if (handler != null) {
                handler.postDelayed(this, ADVERT_PERIOD);
            }
        }
    };

    /** Hands the advert to every scan the app runs. */
    public static void deliver(BluetoothDevice device, byte[] advert, int rssi) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** One advertising structure: length, type, data. */
    static byte[] structure(int type, byte[] data) {
        byte[] out = new byte[data.length + 2];
        out[0] = (byte) (data.length + 1);
        out[1] = (byte) type;
        System.arraycopy(data, 0, out, 2, data.length);
        return out;
    }
}
