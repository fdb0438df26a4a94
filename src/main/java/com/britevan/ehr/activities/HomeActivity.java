/*
 * Runs a BLE scan filtered to the thermometer and cuff service UUIDs once the scan permission is
 * held, and hands the first matching device of each kind to its manager to connect. The managers
 * answer through the callback methods below, and each device callback posts its work to the UI
 * thread, where it writes into the vitals map and fills a text view. Save sends a copy of that map
 * to the presenter, and onVitalsSaved then closes the screen. Scanning stops in onStop and starts
 * again in onStart, while connections last until onDestroy.
 */
package com.britevan.ehr.activities;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.britevan.ehr.R;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.ble_managers.ADTempManager;
import com.britevan.ehr.ble_managers.ANDBPManager;
import com.britevan.ehr.callbacks.BPMManagerCallbacks;
import com.britevan.ehr.callbacks.TemperatureManagerCallbacks;
import com.britevan.ehr.presenters.VitalsPresenter;
import com.britevan.ehr.views.VitalsView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Vitals: scans for a thermometer and a blood-pressure cuff, connects each through its manager,
 * shows what they send and saves the readings for Session's patient.
 */
public class HomeActivity extends BaseActivity implements TemperatureManagerCallbacks, BPMManagerCallbacks, VitalsView {
    /**
     * From Android 12 on, scanning needs the two Bluetooth permissions; earlier versions need fine
     * location. Only the first entry is checked before scanning.
     */
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Scan filters that are matched twice: once by the scanner, and again in scanCallback, to tell
     * which kind of device a result is.
     */
    private final ScanFilter tempFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(ADTempManager.TEMP_SERVICE_UUID)).build();
    private final ScanFilter bpFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(ANDBPManager.BP_SERVICE_UUID)).build();
    /**
     * The readings to save, by the server's field names.
     */
    private final HashMap<String, String> vitals = new HashMap<>();

    private TextView textTemperature, textSystolic, textDiastolic, textMean, textPulse, textCuffPressure, textMeasuredAt;
    private Button save;
    private VitalsPresenter presenter;
    private ADTempManager tempManager;
    private ANDBPManager bpManager;
    private BluetoothLeScanner scanner;
    /**
     * The devices being connected or connected; null again once they disconnect, so that their
     * next advertisement connects them again.
     */
    private BluetoothDevice thermometer, cuff;

    /**
     * The patient's name from Session becomes the toolbar title, with the generic title when it is
     * empty. Both managers get this activity as their callbacks before any scan can connect a
     * device through them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        String patientName = Session.getPatientName();
        setToolBar(TextUtils.isEmpty(patientName) ? getString(R.string.vitals_title) : patientName);
        setNavigationDrawer();
        initControls();
        initConnectionStatusViews();
        presenter = new VitalsPresenter(this);
        tempManager = ADTempManager.getTempMManager(this);
        tempManager.setGattCallbacks(this);
        bpManager = ANDBPManager.getBPMManager(this);
        bpManager.setGattCallbacks(this);
    }

    private void initControls() {
        textTemperature = findViewById(R.id.text_temperature);
        textSystolic = findViewById(R.id.text_systolic);
        textDiastolic = findViewById(R.id.text_diastolic);
        textMean = findViewById(R.id.text_mean);
        textPulse = findViewById(R.id.text_pulse);
        textCuffPressure = findViewById(R.id.text_cuff_pressure);
        textMeasuredAt = findViewById(R.id.text_measured_at);
        save = findViewById(R.id.btn_save);
        // Shows the wait dialog until onVitalsSaved hides it.
        save.setOnClickListener(view -> {
            showLoading(HomeActivity.this, getString(R.string.msg_please_wait));
            // Sends a copy, so readings that arrive while the request is in flight do not change
            // the map being saved.
            presenter.saveVitals(new HashMap<>(vitals));
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With the permission already held, scanning starts at once; otherwise it starts from
        // onRequestPermissionsResult after a grant.
        if (ContextCompat.checkSelfPermission(this, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
            startScan();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, matching the single check in onStart; a denial
        // leaves the screen without a scan.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }

    @Override
    protected void onStop() {
        // The scan stops whenever the screen is hidden; a null scanner means startScan never ran
        // or found no scanner, so there is nothing to stop.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The managers hold the connections, which outlive onStop, so they are closed only when
        // the activity is destroyed.
        tempManager.disconnect();
        bpManager.disconnect();
        super.onDestroy();
    }

    private void startScan() {
        // getBluetoothLeScanner returns null while the adapter is off, which is reported by a
        // toast instead of a scan.
        scanner = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            showToast(getString(R.string.vitals_bluetooth_off));
            return;
        }
        // Default settings; the two filters are alternatives, so a result matching either one is
        // delivered.
        scanner.startScan(Arrays.asList(tempFilter, bpFilter), new ScanSettings.Builder().build(), scanCallback);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A device field that is not null makes later advertisements of that kind be ignored,
            // so only one thermometer and one cuff connect at a time. A result that matches both
            // filters goes to the thermometer branch only.
            if (thermometer == null && tempFilter.matches(result)) {
                thermometer = result.getDevice();
                tempManager.connect(thermometer);
            } else if (cuff == null && bpFilter.matches(result)) {
                cuff = result.getDevice();
                bpManager.connect(cuff);
            }
        }
    };

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        runOnUiThread(() -> {
            // Both checks run because the same callback serves both managers; clearing a field
            // lets the next advertisement of that kind connect again.
            if (device.equals(thermometer)) {
                thermometer = null;
            }
            if (device.equals(cuff)) {
                cuff = null;
            }
        });
    }

    @Override
    public void onTemperatureValueReceived(BluetoothDevice device, double value, String unit) {
        runOnUiThread(() -> {
            // Map keys are the server's field names; each new reading overwrites the last.
            vitals.put("temperature", number(value));
            vitals.put("temperature_unit", unit);
            show(textTemperature, number(value) + " °" + unit);
            // Either a temperature or a full blood-pressure reading is enough to allow saving.
            save.setEnabled(true);
        });
    }

    @Override
    public void onBloodPressureMeasurementRead(BluetoothDevice device, float systolic, float diastolic, float meanArterialPressure, int unit, String status) {
        runOnUiThread(() -> {
            // Every value shares the unit of the measurement it came with.
            String suffix = " " + pressureUnit(unit);
            vitals.put("systolic", number(systolic));
            vitals.put("diastolic", number(diastolic));
            vitals.put("mean_arterial_pressure", number(meanArterialPressure));
            vitals.put("pressure_unit", pressureUnit(unit));
            show(textSystolic, number(systolic) + suffix);
            show(textDiastolic, number(diastolic) + suffix);
            show(textMean, number(meanArterialPressure) + suffix);
            save.setEnabled(true);
        });
    }

    @Override
    public void onIntermediateCuffPressureRead(BluetoothDevice device, float cuffPressure, int unit) {
        runOnUiThread(() -> show(textCuffPressure, number(cuffPressure) + " " + pressureUnit(unit)));
    }

    @Override
    public void onTimestampRead(BluetoothDevice device, Calendar calendar) {
        runOnUiThread(() -> {
            // A missing timestamp clears both the stored and the shown time instead of keeping an
            // older one.
            String time = calendar == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
            vitals.put("measured_at", time);
            show(textMeasuredAt, time);
        });
    }

    @Override
    public void onPulseRateRead(BluetoothDevice device, float pulseRate, String status) {
        runOnUiThread(() -> {
            // A negative rate counts as no pulse: an empty value is stored, and show leaves only
            // the label.
            String rate = pulseRate < 0 ? "" : number(pulseRate);
            vitals.put("pulse_rate", rate);
            show(textPulse, rate.isEmpty() ? "" : rate + " bpm");
        });
    }

    @Override
    public void onVitalsSaved(String message) {
        hideLoading();
        showToast(message);
        finish();
    }

    /**
     * Shows text after the view's label (its hint); empty text leaves only the label.
     */
    private static void show(TextView view, String text) {
        // An empty text makes TextView display its hint on its own; otherwise the hint becomes a
        // prefix, e.g. hint "Systolic" and "120 mmHg" give "Systolic: 120 mmHg".
        view.setText(text.isEmpty() ? "" : view.getHint() + ": " + text);
    }

    private static String pressureUnit(int unit) {
        // Code 0 is mmHg; every other code is shown as kPa.
        return unit == 0 ? "mmHg" : "kPa";
    }

    /**
     * One decimal at most, e.g. 36.6 or 120.
     */
    private static String number(double value) {
        // Rounds to tenths: 36.64 becomes 366.4, rounds to 366, then 36.6. 120.0 becomes 1200,
        // then 120.0; stripTrailingZeros makes that 1.2E+2, and toPlainString turns it back into
        // "120".
        return BigDecimal.valueOf(Math.round(value * 10) / 10.0).stripTrailingZeros().toPlainString();
    }
}
