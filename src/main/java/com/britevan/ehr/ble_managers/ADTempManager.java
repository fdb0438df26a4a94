/*
 * Connects to a Bluetooth LE thermometer through the Nordic BleManager base and turns each
 * temperature measurement indication into a value and unit for the registered callbacks. Service
 * discovery finds the measurement characteristic, and the init step queues a request enabling its
 * indications. Each indication is decoded into the temperatureValue and unit fields, and those
 * fields are then passed to onTemperatureValueReceived. A static accessor hands out one shared
 * instance.
 */
package com.britevan.ehr.ble_managers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.britevan.ehr.callbacks.TemperatureManagerCallbacks;
import com.britevan.ehr.utilities.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.Request;

public class ADTempManager extends BleManager<TemperatureManagerCallbacks> {

    /**
     * Standard Bluetooth SIG identifiers for the Health Thermometer service and its Temperature
     * Measurement characteristic.
     */
    public static final UUID TEMP_SERVICE_UUID                      = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    private static final UUID TEMP_MEASUREMENT_CHARACTERISTIC_UUID  = UUID.fromString("00002A1C-0000-1000-8000-00805f9b34fb");

    private final static int SHIFT_LEFT_16BITS      = 16;
    private final static int SHIFT_LEFT_8BITS       = 8;
    private final static int HIDE_MSB_8BITS_OUT_OF_16BITS   = 0x000000FF;
    private final static int GET_BIT24              = 0x00400000;
    private final static int HIDE_MSB_8BITS_OUT_OF_32BITS   = 0x00FFFFFF;
    private final static int FIRST_BIT_MASK         = 0x01;

    private BluetoothGattCharacteristic mHTCharacteristic;

    private String timeStamp;
    private double temperatureValue;
    private String unit;
    private Date lastDate;
    private static ADTempManager managerInstance=null;


    public ADTempManager(final Context context) {
        super(context);
    }
    /**
     * Returns the instance created on the first call; the context passed on later calls is
     * ignored. The public constructor can still create separate instances.
     */
    public static synchronized ADTempManager getTempMManager(Context context){
        if(managerInstance == null){
            managerInstance = new ADTempManager(context);
        }
        return managerInstance;
    }


    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indication, etc.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            // Stores the current time, as a string and as a Date, when the connection is set up.
            timeStamp = Utils.getCurrentDate();

            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            calendar.set(year, month, day, hours, minutes);
            lastDate = calendar.getTime();

            final LinkedList<Request> requests = new LinkedList<>();
            // mHTCharacteristic was set by isRequiredServiceSupported during service discovery;
            // indications on it arrive in onCharacteristicIndicated.
            requests.add(Request.newEnableIndicationsRequest(mHTCharacteristic));
            return requests;
        }

        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            final BluetoothGattService healthService = gatt.getService(TEMP_SERVICE_UUID);
            if (healthService != null) {
                mHTCharacteristic = healthService.getCharacteristic(TEMP_MEASUREMENT_CHARACTERISTIC_UUID);
            }
            // Returns false when either the service or the characteristic is absent, signalling
            // that the device lacks what this manager needs.
            return mHTCharacteristic != null;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Cleared so a later connection has to find the characteristic again during discovery.
            mHTCharacteristic = null;
        }

        @Override
        protected void onCharacteristicIndicated(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicIndicated(gatt, characteristic);
            Log.d("tiamdmobile","onCharacteristicIndicated");
            // A value shorter than five bytes makes decodeTemperature throw; the exception is
            // logged, and no callback is made for that indication.
            try {
                decodeTemperature(characteristic.getValue());

                mCallbacks.onTemperatureValueReceived(gatt.getDevice(), temperatureValue, unit);
            } catch (Exception e) {
                Log.e("tiamdmobile", "Invalid temperature value", e);
            }
        }
    };
    /**
     * Reads byte 0 as flags and bytes 1 to 4 as a FLOAT: a 24-bit little-endian mantissa in bytes
     * 1 to 3 and a signed exponent in byte 4. Example: bytes 00 72 01 00 FF give mantissa 0x72 +
     * (0x01 << 8) = 370 and exponent -1, so the result is 37.0 with unit C.
     */
    private void decodeTemperature(byte[] value){
        byte valueMark = value[0];
        // Kept as a signed byte, so 0xFF yields the exponent -1.
        byte exponent = value[4];
        short octet1 = convertNegativeByteToPositiveShort(value[1]);
        short octet2 = convertNegativeByteToPositiveShort(value[2]);
        short octet3 = convertNegativeByteToPositiveShort(value[3]);
        int mantissa = ((octet3 << SHIFT_LEFT_16BITS) | (octet2 << SHIFT_LEFT_8BITS) | octet1 & HIDE_MSB_8BITS_OUT_OF_32BITS);
        mantissa = getTwosComplimentOfNegativeMantissa(mantissa);

        // Value Marker 0 means we have temperature value in celsius
        //  1 = otherwise Fahrenheit
        unit = (valueMark & FIRST_BIT_MASK) == 0 ? "C" : "F";
        temperatureValue = mantissa * Math.pow(10, exponent);
    }
    /**
     * Gives the unsigned value of a byte (for example, -1, which is 0xFF, becomes 255), so
     * shifting it into the mantissa does not spread sign bits.
     */
    private short convertNegativeByteToPositiveShort(byte octet) {
        if (octet < 0) {
            return (short) (octet & HIDE_MSB_8BITS_OUT_OF_16BITS);
        } else {
            return octet;
        }
    }
    /**
     * When the bit tested by GET_BIT24 is set, the mantissa is treated as negative: it is inverted
     * within 24 bits, incremented and negated.
     */
    private int getTwosComplimentOfNegativeMantissa(int mantissa) {
        if ((mantissa & GET_BIT24) != 0){
            return ((((~mantissa) & HIDE_MSB_8BITS_OUT_OF_32BITS) + 1) * (-1));
        } else{
            return mantissa;
        }
    }
}
