// Part of the stand-in for the Bluetooth devices (see Devices): a device's end of the GATT link
// that the app opens with BluetoothDevice.connectGatt (Robolectric's ShadowBluetoothGatt).
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import com.dallevan.decom.fp.BasicBLEManager;
import com.dallevan.decom.fp.Constants;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Offers the device's serial-port service (write: Constants.WT_SPP_DATA_UUID, notify:
 * BasicBLEManager.SPP_NOTIFY_UUID), connects, and answers each write the app makes with the
 * device's frames, as notifications on the main thread. It sits between the link and the app's
 * callback and hands every event on to the app.
 */
final class Link extends BluetoothGattCallback {

    /** A device that answers a request with zero or more notification frames. */
    interface Peripheral {
        byte[][] answer(byte[] request);

        /** Whether the device ends the link after its last answer (a tool that restarts). */
        default boolean hangsUp() {
            return false;
        }
    }

    /** The radio's delay between a write and its answer (ms). */
    private static final int ANSWER_DELAY = 20;

    private final BluetoothGatt gatt;
    private final ShadowBluetoothGatt shadow;
    private final BluetoothGattCallback app;
    private final BluetoothGattCharacteristic notify;
    private final Peripheral peripheral;
    private final Handler handler;
    private volatile boolean open = true;

    Link(BluetoothGatt gatt, Peripheral peripheral, Handler handler) {
        this.gatt = gatt;
        this.peripheral = peripheral;
        this.handler = handler;
        shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(BasicBLEManager.SPP_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(Constants.WT_SPP_DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(BasicBLEManager.SPP_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BasicBLEManager.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(this);
        handler.post(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
    }

    boolean isOpen() {
        return open && !shadow.isClosed();
    }

    /** The device goes out of range: the app sees the link drop. */
    void drop() {
        shadow.notifyDisconnection(gatt.getDevice().getAddress());
        open = false;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            open = false;
        }
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] request = characteristic.getValue().clone();
        app.onCharacteristicWrite(gatt, characteristic, status);
        handler.postDelayed(() -> {
            for (byte[] frame : peripheral.answer(request)) {
                if (open) {
                    notify.setValue(frame);
                    app.onCharacteristicChanged(gatt, notify, frame);
                }
            }
            if (open && peripheral.hangsUp()) {
                handler.postDelayed(this::drop, ANSWER_DELAY);
            }
        }, ANSWER_DELAY);
    }
}
