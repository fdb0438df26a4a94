/*
 * Sets the radio buttons from the stored home-screen code and, on save, stores the code of
 * whichever button is checked, then goes to the home screen. A code's position in CHOICES is the
 * code minus one; for example, "2" checks rbPatients.
 */
package com.britevan.ehr.activities;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.britevan.ehr.R;
import com.britevan.ehr.Sessions.Session;

/**
 * Picks which list opens as the home screen: "1" appointments, "2" patients, "3" doctors.
 */
public class HomeConfigurationActivity extends BaseActivity {

    /**
     * Order matters: index i stands for the stored code i + 1.
     */
    private static final int[] CHOICES = {R.id.rbAppointments, R.id.rbPatients, R.id.rbDoctors};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_configuration);
        setToolBar(getString(R.string.menu_home));
        setNavigationDrawer();
        initConnectionStatusViews();

        RadioGroup choices = findViewById(R.id.rgHome);
        // The stored code must be "1" to "3", or the index falls outside CHOICES.
        choices.check(CHOICES[Integer.parseInt(Session.getHomeScreen()) - 1]);
        findViewById(R.id.btnSaveHome).setOnClickListener(view -> {
            for (int i = 0; i < CHOICES.length; i++) {
                // With no button checked, nothing matches and the stored code stays as it was.
                if (CHOICES[i] == choices.getCheckedRadioButtonId()) {
                    Session.setHomeScreen(String.valueOf(i + 1));
                }
            }
            goToHomeActivity();
        });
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
}
