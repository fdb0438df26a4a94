// Stand-in for the 1.x BleManager of Nordic's BLE library, written from its callers (ble_managers,
// callbacks and HomeActivity): only the members they use, doing the GATT work on android.bluetooth.
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.Deque;
import java.util.UUID;

import no.nordicsemi.android.log.ILogSession;

/**
 * Connects to one device at a time: discovers its services, asks the manager's
 * BleManagerGattCallback whether they are supported, runs its initGatt requests one after
 * another (each enables notifications or indications and writes the CCCD), then hands every
 * changed characteristic to onCharacteristicIndicated or onCharacteristicNotified.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    private BluetoothGatt mBluetoothGatt;
    private Deque<Request> mInitQueue;
    protected E mCallbacks;
    /**
     * Stays null: Logger ignores a null session.
     */
    protected ILogSession mLogSession;

    /**
     * Keeps the application context, so a manager held as a singleton outlives the screen
     * that made it.
     */
    public BleManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setGattCallbacks(E callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Closes the previous connection, if any, and connects to device.
     */
    public void connect(BluetoothDevice device) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    protected abstract BleManagerGattCallback getGattCallback();

    private void nextRequest(BluetoothGatt gatt) {
        Request request = mInitQueue.poll();
        if (request == null) {
            mCallbacks.onDeviceReady(gatt.getDevice());
            return;
        }
        gatt.setCharacteristicNotification(request.characteristic, true);
        BluetoothGattDescriptor descriptor = request.characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(request.descriptorValue);
        gatt.writeDescriptor(descriptor);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mCallbacks.onDeviceConnected(gatt.getDevice());
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                getGattCallback().onDeviceDisconnected();
                gatt.close();
                mCallbacks.onDeviceDisconnected(gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BleManagerGattCallback callback = getGattCallback();
            if (!callback.isRequiredServiceSupported(gatt)) {
                mCallbacks.onDeviceNotSupported(gatt.getDevice());
                gatt.disconnect();
                return;
            }
            callback.isOptionalServiceSupported(gatt);
            mInitQueue = callback.initGatt(gatt);
            nextRequest(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            nextRequest(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            int properties = characteristic.getProperties();
            if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                getGattCallback().onCharacteristicIndicated(gatt, characteristic);
            } else {
                getGattCallback().onCharacteristicNotified(gatt, characteristic);
            }
        }
    };

    /**
     * What a manager tells about its device: the services it needs, the requests that set it up,
     * and the values it sends.
     */
    protected abstract class BleManagerGattCallback {

        protected abstract Deque<Request> initGatt(BluetoothGatt gatt);

        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        protected boolean isOptionalServiceSupported(BluetoothGatt gatt) {
            return false;
        }

        protected abstract void onDeviceDisconnected();

        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }
    }
}
