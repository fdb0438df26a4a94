package com.britevan.ehr.callbacks;

import android.bluetooth.BluetoothDevice;

import java.util.Calendar;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * Readings of the blood-pressure cuff that ANDBPManager reads. unit is 0 for mmHg, 1 for kPa.
 */
public interface BPMManagerCallbacks extends BleManagerCallbacks {

    void onBloodPressureMeasurementRead(BluetoothDevice device, float systolic, float diastolic, float meanArterialPressure, int unit, String status);

    void onIntermediateCuffPressureRead(BluetoothDevice device, float cuffPressure, int unit);

    /**
     * calendar is null when the reading carries no time.
     */
    void onTimestampRead(BluetoothDevice device, Calendar calendar);

    /**
     * pulseRate is -1 when the reading carries none.
     */
    void onPulseRateRead(BluetoothDevice device, float pulseRate, String status);
}
