// Stand-in for the 1.x Request of Nordic's BLE library, written from its callers (ble_managers):
// only the requests that enable notifications or indications.
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public final class Request {

    final BluetoothGattCharacteristic characteristic;
    final byte[] descriptorValue;

    private Request(BluetoothGattCharacteristic characteristic, byte[] descriptorValue) {
        this.characteristic = characteristic;
        this.descriptorValue = descriptorValue;
    }

    public static Request newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
        return new Request(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public static Request newEnableIndicationsRequest(BluetoothGattCharacteristic characteristic) {
        return new Request(characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }
}
