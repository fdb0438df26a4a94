/*
 * Connects to a Bluetooth LE blood pressure monitor through the Nordic BleManager base and
 * forwards parsed readings to the registered callbacks. Service discovery looks up the Blood
 * Pressure Measurement characteristic, which is required, and the Intermediate Cuff Pressure
 * characteristic, which is optional. The init step enables notifications on the cuff pressure
 * characteristic when it is present and indications on the measurement characteristic. Both kinds
 * of update go to one parser that reads the flags, the pressure fields, an optional timestamp and
 * an optional pulse rate, and reports each through a separate callback. A static accessor hands
 * out one shared instance.
 */
package com.britevan.ehr.ble_managers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.britevan.ehr.callbacks.BPMManagerCallbacks;

import java.util.Calendar;
import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.Request;
import no.nordicsemi.android.log.Logger;

public class ANDBPManager extends BleManager<BPMManagerCallbacks> {
    public static final UUID BP_SERVICE_UUID = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");

    private static final UUID BPM_CHARACTERISTIC_UUID = UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");
    private static final UUID ICP_CHARACTERISTIC_UUID = UUID.fromString("00002A36-0000-1000-8000-00805f9b34fb");
    private BluetoothGattCharacteristic mBPMCharacteristic;
    private BluetoothGattCharacteristic mICPCharacteristic;
    private static ANDBPManager managerInstance=null;
    /**
     * Returns the instance created on the first call; the context passed on later calls is
     * ignored.
     */
    public static synchronized ANDBPManager getBPMManager(Context context){
        if(managerInstance == null){
            managerInstance = new ANDBPManager(context);
        }
        return managerInstance;
    }
    public ANDBPManager(Context context) {
        super(context);
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery,
     * receiving indication, etc.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // Cuff pressure notifications are enabled only when discovery found that
            // characteristic. Measurement indications are always requested, since
            // isRequiredServiceSupported rejects devices without that characteristic.
            if (mICPCharacteristic != null) {
                requests.add(Request.newEnableNotificationsRequest(mICPCharacteristic));
            }
            requests.add(Request.newEnableIndicationsRequest(mBPMCharacteristic));
            return requests;
        }

        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            final BluetoothGattService bpService = gatt.getService(BP_SERVICE_UUID);
            if (bpService != null) {
                mBPMCharacteristic = bpService.getCharacteristic(BPM_CHARACTERISTIC_UUID);
                // Both lookups run on the same discovery. mICPCharacteristic stays null when the
                // device lacks it, and isOptionalServiceSupported then reports that.
                mICPCharacteristic = bpService.getCharacteristic(ICP_CHARACTERISTIC_UUID);
            }
            return mBPMCharacteristic != null;
        }

        @Override
        protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
            // Reads the field set by isRequiredServiceSupported, so it reflects the current
            // discovery only when that method has run first.
            return mICPCharacteristic != null;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Cleared so the next connection looks up both characteristics again.
            mICPCharacteristic = null;
            mBPMCharacteristic = null;
        }

        // Notifications come from the cuff pressure characteristic and indications from the
        // measurement characteristic; both go to parseBPMValue, which tells them apart by UUID.
        @Override
        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Logger.a(mLogSession, "\"" + characteristic + "\" received");
            parseBPMValue(gatt, characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Logger.a(mLogSession, "\"" + characteristic + "\" received");
            parseBPMValue(gatt, characteristic);
        }

        private void parseBPMValue(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Log.d("Peripherals","Parse BPM Value");
            int offset = 0;

            // Flag bits: 0x01 is the unit, 0x02 a timestamp, 0x04 pulse rate, 0x08 user id and 0x10
            // measurement status. Fields start at offset 1.
            final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            // Bit 0 is passed on unchanged as the unit; in the Blood Pressure Measurement format,
            // 0 means mmHg and 1 means kPa.
            final int unit = flags & 0x01;
            final boolean timestampPresent = (flags & 0x02) > 0;
            final boolean pulseRatePresent = (flags & 0x04) > 0;
            final boolean measurementStatusPresent = (flags & 0x10) > 0;
            offset += 1;

            final StringBuilder status = new StringBuilder();
            // Status is the last field, after the pressures (offset 7) and the timestamp, pulse rate
            // and user id when present. Only bit 0x20 is reported, as "Improper measurement".
            if (measurementStatusPresent) {
                // Example: flags 0x16 (timestamp, pulse rate and status present, no user id) place
                // the status at 7 + 7 + 2 = 16.
                final int measurementStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
                        7 + (timestampPresent ? 7 : 0) + (pulseRatePresent ? 2 : 0) + ((flags & 0x08) > 0 ? 1 : 0));
                if ((measurementStatus & 0x20) > 0) {
                    status.append("\nImproper measurement");
                }
            }

            if (BPM_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                // Each pressure is a two-byte SFLOAT, so systolic, diastolic and mean arterial
                // pressure sit at offsets 1, 3 and 5, which leaves offset at 7 for the optional
                // fields.
                final float systolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                Log.d("Tiaperipheral", "Systolic: " + systolic);
                offset += 2;

                final float diastolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                Log.d("Tiaperipheral", "Diastolic: " + diastolic);
                offset += 2;

                final float meanArterialPressure = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                Log.d("Tiaperipheral", "meanArterialPressure: " + meanArterialPressure);

                offset += 2;

                // Fires before the timestamp and pulse callbacks, so receivers get the pressures
                // first and the timestamp and pulse rate in separate, later calls.
                mCallbacks.onBloodPressureMeasurementRead(gatt.getDevice(), systolic, diastolic, meanArterialPressure, unit, status.toString());
            } else if (ICP_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {

                final float cuffPressure = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                // The two pressure slots after the cuff pressure are skipped, which brings offset
                // to 7, as in the measurement branch.
                offset += 6;

                mCallbacks.onIntermediateCuffPressureRead(gatt.getDevice(), cuffPressure, unit);
            }

            if (timestampPresent) {
                final Calendar calendar = Calendar.getInstance();
                // The timestamp is seven bytes: a two-byte year, then one byte each for month,
                // day, hour, minute and second. The month is reduced by one because Calendar
                // months start at 0.
                calendar.set(Calendar.YEAR, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset).intValue());
                offset += 2;

                calendar.set(Calendar.MONTH, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset).intValue() - 1);
                offset += 1;

                calendar.set(Calendar.DATE, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset).intValue());
                offset += 1;

                calendar.set(Calendar.HOUR_OF_DAY, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset).intValue());
                offset += 1;

                calendar.set(Calendar.MINUTE, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset).intValue());
                offset += 1;

                calendar.set(Calendar.SECOND, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset).intValue());
                offset += 1;

                mCallbacks.onTimestampRead(gatt.getDevice(), calendar);
            } else {
                // onTimestampRead is called on every update; null marks a record without a
                // timestamp.
                mCallbacks.onTimestampRead(gatt.getDevice(), null /* unknown */);
            }

            if (pulseRatePresent) {
                // Offset here is 14 when a timestamp was read and 7 otherwise; any user id byte
                // follows the pulse rate and is not read.
                final float pulseRate = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);

                mCallbacks.onPulseRateRead(gatt.getDevice(), pulseRate, status.toString());
            } else {
                // -1 stands for a record without a pulse rate, and the status text is still
                // delivered.
                mCallbacks.onPulseRateRead(gatt.getDevice(), -1.0f /* unknown */, status.toString());
            }
        }
    };

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }
}
