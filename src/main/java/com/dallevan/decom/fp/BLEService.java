package com.dallevan.decom.fp;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the Bluetooth links of the app: the JL2 dongle's BluetoothGatt (getBtGatt) and the link
 * of a tool under firmware update or data logging. GATT runs one operation at a time, so a write
 * waits until the previous one was acknowledged (onCharacteristicWrite), and waitIdle lets the
 * writer wait for its own. The system creates the service when BasicBLEManager binds it;
 * getInstance is null until then.
 */
public class BLEService extends Service {

    private static final String LOG_TAG = "BLEService";

    /** How long a write waits for the previous one to be acknowledged before it goes anyway. */
    private static final int WRITE_WAIT = 500;

    private static BLEService instance;

    private volatile BluetoothGatt btGatt;

    private final List<BluetoothGatt> links = new CopyOnWriteArrayList<>();

    private final Object lock = new Object();

    private boolean busy = false;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        for (BluetoothGatt gatt : links) {
            close(gatt);
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public static BLEService getInstance() {
        return instance;
    }

    /**
     * The dongle's link once its notifications are on, else null.
     */
    public static BluetoothGatt getBtGatt() {
        BLEService service = instance;
        return service != null ? service.btGatt : null;
    }

    void setBtGatt(BluetoothGatt gatt) {
        btGatt = gatt;
    }

    /**
     * Opens a link to the device. The callback gets the link's events; the acknowledgement of a
     * write also frees the service for the next one.
     */
    BluetoothGatt connect(BluetoothDevice device, BluetoothGattCallback callback) {
        BluetoothGatt gatt = device.connectGatt(this, false, new Link(callback), BluetoothDevice.TRANSPORT_LE);
        if (gatt != null) {
            links.add(gatt);
        }
        return gatt;
    }

    void close(BluetoothGatt gatt) {
        links.remove(gatt);
        if (gatt == btGatt) {
            btGatt = null;
        }
        gatt.disconnect();
        gatt.close();
        writeDone();
    }

    /**
     * Sends the characteristic's value through the link it belongs to. Returns false when no open
     * link has it or the write could not start.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = linkOf(characteristic);
        if (gatt == null) {
            Log.e(LOG_TAG, "No open link holds characteristic " + characteristic.getUuid());
            return false;
        }
        synchronized (lock) {
            waitIdle(WRITE_WAIT);
            busy = true;
        }
        boolean started = gatt.writeCharacteristic(characteristic);
        if (!started) {
            writeDone();
        }
        return started;
    }

    /**
     * Blocks until the last write was acknowledged or timeout ms passed. Returns whether the
     * service is idle.
     */
    public boolean waitIdle(int timeout) {
        long end = System.currentTimeMillis() + timeout;
        synchronized (lock) {
            long left = timeout;
            while (busy && left > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                left = end - System.currentTimeMillis();
            }
            return !busy;
        }
    }

    private void writeDone() {
        synchronized (lock) {
            busy = false;
            lock.notifyAll();
        }
    }

    private BluetoothGatt linkOf(BluetoothGattCharacteristic characteristic) {
        for (BluetoothGatt gatt : links) {
            for (BluetoothGattService service : gatt.getServices()) {
                if (service == characteristic.getService()) {
                    return gatt;
                }
            }
        }
        return null;
    }

    /**
     * Hands every event of a link to its owner's callback, and frees the service when a write is
     * acknowledged.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback owner;

        Link(BluetoothGattCallback owner) {
            this.owner = owner;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            owner.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            owner.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            owner.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeDone();
            owner.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            owner.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            owner.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            owner.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            owner.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            owner.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            owner.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            owner.onMtuChanged(gatt, mtu, status);
        }
    }
}
