package com.britevan.ehr.callbacks;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * Readings of the thermometer that ADTempManager reads.
 */
public interface TemperatureManagerCallbacks extends BleManagerCallbacks {

    /**
     * unit is "C" or "F".
     */
    void onTemperatureValueReceived(BluetoothDevice device, double value, String unit);
}
