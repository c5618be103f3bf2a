package com.dallevan.decom.fp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.BLEDongle;
import com.dallevan.decom.fp.FPD.CMD.GetPackageData;
import com.dallevan.decom.fp.FPD.InvalidBLEPackageException;
import com.dallevan.decom.fp.FPD.SIKResponse;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.TOOLS.CLAMPMETER;
import com.dallevan.decom.fp.FPD.TOOLS.FLAMEWALKER;
import com.dallevan.decom.fp.FPD.TOOLS.MANOMETER;
import com.dallevan.decom.fp.FPD.TOOLS.PIPECLAMP;
import com.dallevan.decom.fp.FPD.TOOLS.PRESSURE;
import com.dallevan.decom.fp.FPD.TOOLS.PSYCHROMETER;
import com.dallevan.decom.fp.FPD.TOOLS.SCALE;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMAN;
import com.dallevan.decom.fp.FPD.TOOLS.VACUUM;
import com.dallevan.decom.fp.FirmwareUpdate.FPDUpdateManager;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;

import java.util.UUID;

/**
 * Scans for the devices and hands their bytes to the parsers. SIK tools only advertise: each "FP"
 * advert becomes a SIKResponse and the tool its product code names, broadcast as
 * "SIKResponseFound". The JL2 dongle is connected through BLEService and its notifications go to
 * an FPDDongleManager. A tool advertising in update mode ("BLE" + serial + type) is offered to the
 * FPDUpdateManager, and connected for it when it is the tool to update or to log.
 * The constructor calls init(), which subclasses (MockManager) replace.
 */
public class BasicBLEManager {

    /** The runtime permissions of Android 12 and later that scanning and connecting need. */
    public static final String[] BLUETOOTH_PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /** The serial-port service of the dongle and the tools; Constants.WT_SPP_DATA_UUID writes. */
    public static final UUID SPP_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID SPP_NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The name the JL2 dongle advertises starts with this. */
    public static final String DONGLE_NAME = "JL2";

    /** A tool in update mode advertises "BLE" + 8 digits + 2 letters + its type. */
    public static final String UPDATE_MODE_NAME = "BLE";

    /** Scans are restarted this often (ms), as Android stops long-running scans. */
    private static final int SCAN_PERIOD = 10000;

    private String LOG_TAG = "BasicBLEManager";

    protected Context context;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private BLEService bleService;

    private boolean isBound = false;

    private boolean isScanning = false;

    private FPDUpdateManager updateManager;

    private FPDDongleManager dongleManager;

    private BluetoothGatt dongleGatt;

    private volatile BluetoothGatt toolGatt;

    public BasicBLEManager() {
        init();
    }

    /**
     * Binds BLEService; scanning starts once it is connected.
     */
    protected void init() {
        context = MeasurementModule.getAppContext();
        isBound = context.bindService(new Intent(context, BLEService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof BLEService.LocalBinder)) {
                Log.e(LOG_TAG, "BLEService gave no binder");
                return;
            }
            bleService = ((BLEService.LocalBinder) binder).getService();
            resetScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            stopTimerBLEScan();
            bleService = null;
        }
    };

    public static boolean checkBluetoothPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        for (String permission : BLUETOOTH_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The characteristic with that UUID among the link's services, or null when there is no link
     * or it has none.
     */
    public static BluetoothGattCharacteristic getWritableCharacteristic(UUID uuid, BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    public void setUpdateManager(FPDUpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    /**
     * Restarts the scan now, then every SCAN_PERIOD, so a tool that just entered update mode is
     * seen. Does nothing until BLEService is bound.
     */
    public void resetScan() {
        if (bleService == null) {
            return;
        }
        handler.removeCallbacks(timerBLEScan);
        handler.post(timerBLEScan);
    }

    public void stopTimerBLEScan() {
        handler.removeCallbacks(timerBLEScan);
        stopScan();
    }

    private final Runnable timerBLEScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
            startScan();
            handler.postDelayed(this, SCAN_PERIOD);
        }
    };

    private void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || !checkBluetoothPermissions(context)) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(null, settings, scanCallback);
        isScanning = true;
    }

    private void stopScan() {
        if (!isScanning) {
            return;
        }
        isScanning = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            advertFound(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(LOG_TAG, "Scan failed: " + errorCode);
            isScanning = false;
        }
    };

    private void advertFound(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return;
        }
        String name = record.getDeviceName();
        if (name != null && name.startsWith(DONGLE_NAME)) {
            connectDongle(result.getDevice());
        } else if (name != null && name.startsWith(UPDATE_MODE_NAME)) {
            // checkIfIsUpdateTool also lists every other tool in update mode.
            if (updateManager != null && updateManager.checkIfIsUpdateTool(name) && toolGatt == null && bleService != null) {
                toolGatt = bleService.connect(result.getDevice(), toolCallback);
            }
        } else {
            SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
            for (int i = 0; manufacturerData != null && i < manufacturerData.size(); i++) {
                sikAdvertFound(manufacturerData.keyAt(i), manufacturerData.valueAt(i), result.getRssi());
            }
        }
    }

    /**
     * The advert's manufacturer data, its two-byte company id ("FP") first, is parsed as a SIK
     * package; a package the parser refuses is dropped.
     */
    private void sikAdvertFound(int companyId, byte[] data, int rssi) {
        byte[] packet = new byte[data.length + 2];
        packet[0] = (byte) companyId;
        packet[1] = (byte) (companyId >> 8);
        System.arraycopy(data, 0, packet, 2, data.length);
        try {
            SIKResponse response = new GetPackageData().new BLEPackage(packet, rssi);
            response.processHeaderBytes();
            SIKTool tool = createSIKTool(response);
            if (tool == null) {
                return;
            }
            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", tool);
            intent.putExtra("response", response);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (InvalidBLEPackageException | RuntimeException e) {
            Log.d(LOG_TAG, "Advert dropped: " + e);
        }
    }

    /**
     * The tool class of the response's type index; null for a type without one.
     */
    private SIKTool createSIKTool(SIKResponse response) throws InvalidBLEPackageException {
        switch (response.getIndex()) {
            case 0:
                return new SIKSMAN(response);
            case 1:
                return new PIPECLAMP(response);
            case 2:
                return new PRESSURE(response);
            case 3:
                return new PSYCHROMETER(response);
            case 4:
                return new VACUUM(response);
            case 5:
                return new SCALE(response);
            case 7:
                return new MANOMETER(response);
            case 8:
                return new CLAMPMETER(response);
            case 9:
                return new FLAMEWALKER(response);
            default:
                return null;
        }
    }

    private void connectDongle(BluetoothDevice device) {
        if (dongleGatt == null && bleService != null) {
            dongleGatt = bleService.connect(device, dongleCallback);
        }
    }

    /**
     * Turns on the notifications of the link's serial-port service; onDescriptorWrite follows.
     */
    private static boolean enableNotifications(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(SPP_SERVICE_UUID);
        BluetoothGattCharacteristic notify = service != null ? service.getCharacteristic(SPP_NOTIFY_UUID) : null;
        if (notify == null || !gatt.setCharacteristicNotification(notify, true)) {
            return false;
        }
        BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG_UUID);
        if (config == null) {
            return false;
        }
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(config);
    }

    /**
     * Link events come on a Binder thread; this callback moves them to the main thread, so the
     * dongle's responses are handled one at a time.
     */
    private abstract class LinkCallback extends BluetoothGattCallback {
        abstract void ready(BluetoothGatt gatt);

        abstract void lost(BluetoothGatt gatt);

        abstract void received(byte[] value);

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handler.post(() -> lost(gatt));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS || !enableNotifications(gatt)) {
                Log.e(LOG_TAG, "No serial-port service on " + gatt.getDevice().getAddress());
                handler.post(() -> lost(gatt));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> ready(gatt));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            received(characteristic.getValue().clone());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(value.clone());
        }
    }

    private final LinkCallback dongleCallback = new LinkCallback() {
        @Override
        void ready(BluetoothGatt gatt) {
            if (gatt != dongleGatt || bleService == null) {
                return;
            }
            bleService.setBtGatt(gatt);
            dongleManager = new FPDDongleManager();
            dongleManager.initWithPeripheralWithDongle(gatt, new BLEDongle(dongleManager));
            dongleManager.start();
        }

        /**
         * Closes the link and ends the dongle loop, if it runs; the next advert of the dongle
         * connects it again.
         */
        @Override
        void lost(BluetoothGatt gatt) {
            if (gatt != dongleGatt) {
                return;
            }
            boolean looping = dongleManager != null;
            dongleGatt = null;
            dongleManager = null;
            if (bleService != null) {
                bleService.close(gatt);
            }
            if (looping) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BasicBLEPeripheralDeviceNoConnection"));
            }
        }

        @Override
        void received(byte[] value) {
            handler.post(() -> {
                if (dongleManager != null) {
                    dongleManager.processResponse(value);
                }
            });
        }
    };

    private final LinkCallback toolCallback = new LinkCallback() {
        @Override
        void ready(BluetoothGatt gatt) {
            if (gatt != toolGatt || updateManager == null) {
                return;
            }
            updateManager.setOTAPeripheral(gatt);
            updateManager.start();
        }

        @Override
        void lost(BluetoothGatt gatt) {
            if (gatt == toolGatt) {
                unbindService();
            }
        }

        @Override
        void received(byte[] value) {
            handler.post(() -> {
                if (updateManager != null) {
                    updateManager.processResponse(value);
                }
            });
        }
    };

    /**
     * Lets go of the link of the tool that was updated or logged, so the next one can be
     * connected. The dongle's link stays.
     */
    public void unbindService() {
        BluetoothGatt gatt = toolGatt;
        toolGatt = null;
        if (gatt != null && bleService != null) {
            bleService.close(gatt);
        }
    }

    /**
     * Stops scanning, closes the links (the dongle loop ends on "BasicBLEPeripheralDeviceNoConnection")
     * and unbinds BLEService.
     */
    public void closeConnection() {
        stopTimerBLEScan();
        if (dongleGatt != null) {
            dongleCallback.lost(dongleGatt);
        }
        unbindService();
        if (isBound) {
            isBound = false;
            context.unbindService(serviceConnection);
        }
        bleService = null;
    }
}
