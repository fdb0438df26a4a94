/*
 * Plays a thermometer and a blood-pressure cuff through Robolectric's Bluetooth shadows and checks
 * what HomeActivity shows for the bytes each sends. advertise puts a scan result for the device's
 * service in front of the app's scan. It also makes the connection report success and offer that
 * service. send then checks that the app wrote the CCCD and delivers a value as a changed
 * characteristic. Payloads follow the Bluetooth SIG formats: little-endian fields, SFLOAT for
 * pressure and FLOAT for temperature. The thermometer test also saves the reading through the stub
 * server and reads it back on the patient history screen.
 */
package com.britevan.ehr;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.widget.TextView;

import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.activities.HomeActivity;
import com.britevan.ehr.activities.PatientHistoryActivity;
import com.britevan.ehr.ble_managers.ADTempManager;
import com.britevan.ehr.ble_managers.ANDBPManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/**
 * Robolectric's Bluetooth shadows play a thermometer and a blood-pressure cuff.
 */
@RunWith(RobolectricTestRunner.class)
public class VitalsTest {

    /**
     * The standard Client Characteristic Configuration descriptor, which an app writes to
     * subscribe to notifications or indications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void setUp() {
        Session.setServerUrl(StubServer.url);
        // Lets the app's scan and connect permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String id, int property) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb"), property, 0);
        // Each characteristic gets a CCCD, since send asserts that the app wrote one before a
        // value may be sent.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * A device that advertises service by its 16-bit UUID and serves it once connected.
     */
    private static BluetoothDevice advertise(String address, BluetoothGattService service) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Runs when the app calls connectGatt: the service becomes discoverable and the connection
        // is reported as made, so the app goes on to discover services.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(address);
        });
        // For a UUID on the Bluetooth base, such as 0000180F-0000-1000-8000-00805f9b34fb, the top
        // 32 bits give the 16-bit short id, 0x180F.
        long id = service.getUuid().getMostSignificantBits() >>> 32;
        // One advertising structure: length 3, type 0x03 (complete list of 16-bit service UUIDs),
        // then the id low byte first.
        byte[] record = {3, 0x03, (byte) id, (byte) (id >> 8)};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
        return device;
    }

    /**
     * Sends bytes as the device does once the app has subscribed.
     */
    private static void send(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int... bytes) {
        assertNotNull(characteristic.getDescriptor(CCCD).getValue());
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        // Setting the value matters: an app callback that reads characteristic.getValue() would
        // otherwise see none.
        characteristic.setValue(value);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Calls the three-argument callback; on the platform it falls back to the older
        // two-argument one, which the app's manager may override.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    private static String shown(HomeActivity home, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            // An empty TextView still adds its " | " separator, which gives the trailing " |  | "
            // when no pulse or time is shown.
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) home.findViewById(id)).getText());
        }
        return texts.toString();
    }

    @Test
    public void cuffMeasurementsWithAndWithoutTimeAndPulseAndCuffPressure() {
        BluetoothGattService service = new BluetoothGattService(ANDBPManager.BP_SERVICE_UUID, SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = characteristic(service, "2A35", PROPERTY_INDICATE);
        BluetoothGattCharacteristic cuffPressure = characteristic(service, "2A36", PROPERTY_NOTIFY);
        BluetoothDevice cuff = advertise("00:11:22:33:44:02", service);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int[] views = {R.id.text_systolic, R.id.text_diastolic, R.id.text_mean, R.id.text_pulse, R.id.text_measured_at};

        // Flags 0x06 mean mmHg with a time stamp and pulse; 120, 80 and 93 are the pressures; 0xE8
        // 0x07 is year 2024, then 5-1 10:30:00; the pulse is 72.
        send(cuff, measurement, 0x06, 120, 0, 80, 0, 93, 0, 0xE8, 0x07, 5, 1, 10, 30, 0, 72, 0);
        assertEquals("Systolic: 120 mmHg | Diastolic: 80 mmHg | Mean arterial pressure: 93 mmHg | Pulse: 72 bpm"
                + " | Measured at: 2024-05-01 10:30:00", shown(home, views));
        // Flag 0x01 means kPa; 0xF0A0 is SFLOAT with exponent -1 and mantissa 160, so 16.0; 0x07FF
        // is SFLOAT NaN for the unused fields.
        send(cuff, cuffPressure, 0x01, 0xA0, 0xF0, 0xFF, 0x07, 0xFF, 0x07);
        assertEquals("Cuff pressure: 16 kPa", shown(home, R.id.text_cuff_pressure));
        // In kPa with no time or pulse: 0xF06B is 10.7 and 0xF07C is 12.4, and the pulse and time
        // views go blank.
        send(cuff, measurement, 0x01, 0xA0, 0xF0, 0x6B, 0xF0, 0x7C, 0xF0);
        assertEquals("Systolic: 16 kPa | Diastolic: 10.7 kPa | Mean arterial pressure: 12.4 kPa |  | ", shown(home, views));
    }

    @Test
    public void thermometerReadingsSavedAsThePatientsVitals() throws Exception {
        // Only this test logs in, because saving vitals goes to the server.
        StubServer.logIn();
        Session.setPatientId("101");
        BluetoothGattService service = new BluetoothGattService(ADTempManager.TEMP_SERVICE_UUID, SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = characteristic(service, "2A1C", PROPERTY_INDICATE);
        BluetoothDevice thermometer = advertise("00:11:22:33:44:01", service);
        PatientHistoryActivity history = Robolectric.buildActivity(PatientHistoryActivity.class).setup().get();
        history.findViewById(R.id.btn_vitals).performClick();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(history).getNextStartedActivity()).setup().get();

        // Flags 0x00 mean Celsius; the FLOAT has mantissa 0x00016E (366) and exponent 0xFF (-1),
        // so 36.6.
        send(thermometer, measurement, 0x00, 0x6E, 0x01, 0x00, 0xFF);
        assertEquals("Temperature: 36.6 °C", shown(home, R.id.text_temperature));
        // Flag 0x01 means Fahrenheit; mantissa 0x0003DA (986) with exponent -1 gives 98.6.
        send(thermometer, measurement, 0x01, 0xDA, 0x03, 0x00, 0xFF);
        assertEquals("Temperature: 98.6 °F", shown(home, R.id.text_temperature));

        home.findViewById(R.id.btn_save).performClick();
        // The screen finishes only once the server has answered the save.
        StubServer.await(home::isFinishing);
        TextView vital = Robolectric.buildActivity(PatientHistoryActivity.class).setup().get().findViewById(R.id.text_vital);
        // A newly opened history screen loads from the server, so "Recorded" shows that the saved
        // vitals were stored for patient 101.
        StubServer.await(() -> "Recorded".contentEquals(vital.getText()));
    }
}
