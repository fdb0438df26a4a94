// Stand-in for the 1.x BleManagerCallbacks of Nordic's BLE library, written from its callers
// (ble_managers, callbacks and HomeActivity): only the callbacks BleManager makes.
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;

public interface BleManagerCallbacks {

    default void onDeviceConnected(BluetoothDevice device) {
    }

    /**
     * The required service was found and every request from initGatt has been done.
     */
    default void onDeviceReady(BluetoothDevice device) {
    }

    default void onDeviceDisconnected(BluetoothDevice device) {
    }

    /**
     * The device lacks the manager's required service; it is disconnected.
     */
    default void onDeviceNotSupported(BluetoothDevice device) {
    }
}
